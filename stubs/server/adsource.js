// The ad-source script of the local server's house provider (ADLIST), run by the ad SDK's script
// engine (com.elderix.script.engine.ScriptEngine) through the object i2wAPI. The server hands it
// out as {"script": <this file>} from /sdk/scripts/{providerId}.

// The SDK asks for the provider's ad list: fetch it from the provider's ad-list URL.
function getAdListTag(params) {
    var url = i2wAPI.call("getProviderProperty", {key: "adlist_url"}).value;
    var crystalId = i2wAPI.call("getAppProperty", {key: "crystal_id"}).value;
    i2wAPI.call("log", {key: " ad list from " + url});
    return {retValue: {action: "HTTP", method: "GET", type: "JSON", callback: "onAdList",
        url: url + "?crystal_id=" + encodeURIComponent(crystalId)}};
}

// The ad list arrived (or failed): hand it to the SDK, then tell it this provider is ready.
function onAdList(args) {
    if (args.result && args.result.value == "OK" && args.data && args.data.items) {
        i2wAPI.call("emit", {type: "UPDATE_AD_LIST", adlist: args.data});
    }
    i2wAPI.call("emit", {type: "READY"});
    return {retValue: {action: "NOP"}};
}
