// The ad-source script of the local server's providers, the house ad list (ADLIST) and the
// mediation units (ADSDK), run by the ad SDK's script engine (com.elderix.script.engine.ScriptEngine)
// through the object i2wAPI. The server hands it out as {"script": <this file>} from
// /sdk/scripts/{providerId}.

// The SDK asks for the provider's ad list: fetch it from the provider's ad-list URL.
function getAdListTag(params) {
    var url = i2wAPI.call("getProviderProperty", {key: "adlist_url"}).value;
    var crystalId = i2wAPI.call("getAppProperty", {key: "crystal_id"}).value;
    i2wAPI.call("log", {key: " ad list from " + url});
    return {retValue: {action: "HTTP", method: "GET", type: "JSON", callback: "onAdList",
        url: url + "?crystal_id=" + encodeURIComponent(crystalId)}};
}

// The ad list arrived (or failed). Ads with a VAST tag get their video from it first.
function onAdList(args) {
    if (args.result && args.result.value == "OK" && args.data && args.data.items) {
        i2wAPI.map("adlist", JSON.stringify(args.data));
        return nextVast(args.data, 0);
    }
    return ready();
}

// Asks for the VAST of the next ad from index on that has a vast_url, or hands the list over.
function nextVast(list, index) {
    for (var i = index; i < list.items.length; i++) {
        if (list.items[i].vast_url) {
            return {retValue: {action: "HTTP", method: "GET", type: "VAST", callback: "onVast",
                url: list.items[i].vast_url, ext: {index: i}}};
        }
    }
    i2wAPI.call("emit", {type: "UPDATE_AD_LIST", adlist: list});
    return ready();
}

// The VAST of one ad: its first media file, duration and click-through go into the ad's video.
function onVast(args) {
    var list = JSON.parse(i2wAPI.map("adlist"));
    var index = args.ext.index;
    var ad = list.items[index];
    if (args.result.value == "OK" && args.data.media_files.length > 0) {
        ad.assets.video.url = args.data.media_files[0].url;
        ad.assets.video.duration = Math.round(args.data.duration / 1000);
        ad.click_through = args.data.click_through;
    } else {
        list.items.splice(index, 1);
        list.count = list.items.length;
        index--;
    }
    i2wAPI.map("adlist", JSON.stringify(list));
    return nextVast(list, index + 1);
}

function ready() {
    i2wAPI.call("emit", {type: "READY"});
    return {retValue: {action: "NOP"}};
}

// A mediation (ADSDK) provider hands the SDK its units as the ad source lists them; each names the
// kind of ad, the publisher's custom event class and the placement groups it serves.
function getAdUnits(params) {
    var units = [];
    for (var i = 0; i < params.units.items.length; i++) {
        var u = params.units.items[i];
        units.push({unit_id: u.unit_id, provider_id: u.provider_id, weight: u.weights[0], type: u.props.type,
            pkey: u.props.class_name, placement_groups: u.props.placement_groups, has_video: u.props.has_video, props: u.props});
    }
    i2wAPI.call("emit", {type: "UPDATE_AD_UNIT", units: units});
    return ready();
}

// The SDK asks a unit for an ad: the publisher's custom event loads it.
function resolveUnit(params) {
    var props = params.unit.props;
    return {retValue: {action: "CUSTOM_EVENT", type: props.type, class_name: props.class_name,
        callback: "onCustomEvent", ext: params.ext}};
}

// The custom event loaded (the SDK keeps it under cache_key) or failed: the unit's campaign
// becomes the ad profile that carries it, or the unit has none.
function onCustomEvent(args) {
    var unit = args.ext.unit;
    if (args.result.value == "OK") {
        var profile = unit.props.campaign;
        profile.unit_id = unit.unit_id;
        profile.cache_key = args.cache_key;
        i2wAPI.call("emit", {type: "NEW_AD_PROFILE", unit_id: unit.unit_id, placement_group: args.ext.placement_group,
            profile: profile, ext: args.ext});
    } else {
        i2wAPI.call("emit", {type: "NO_AD_PROFILE", unit_id: unit.unit_id, placement_group: args.ext.placement_group,
            ext: args.ext});
    }
    return {retValue: {action: "NOP"}};
}
