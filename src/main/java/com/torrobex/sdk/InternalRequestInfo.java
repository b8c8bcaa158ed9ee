/*
 * toJson writes every field, and parse reads each one back with the same defaults the field
 * initializers use: -1 for cue point time, unit id and fetch type, 0 for the other numbers, and
 * null for strings and tags. Parcelable goes through that JSON text, so Bundles and scripts share
 * one format. generateGroupName sorts the tags before joining them, so the order in which audience
 * and targeting tags were added does not change the name. retrievePlacementGroupName and
 * retrieveAudienceTags split such a name back apart at the separator.
 */
package com.torrobex.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The SDK's own record of one ad request, passed between its handlers in Bundles (Parcelable)
 * and to the ad-source scripts as JSON (toJson/parse). It holds the placement, the tags the ads
 * must match (audience tags plus "KEY:VALUE" targeting tags), and what the prefetcher adds while
 * it works: placement group, group name, unit id, fetch type/name, times and preload count.
 * The group name is the placement group followed by the sorted tags, each after a '|'.
 */
public class InternalRequestInfo implements Parcelable {
    /**
     * Used both to build and to split group names; at the split it must be regex-escaped.
     */
    private static final String SEPARATOR = "|";

    private String placement;
    private List<String> tagList;
    /**
     * -1 means no cue point, and parse falls back to the same value when the key is absent.
     */
    private long cuePointTime = -1;
    private JSONObject localExtra;
    private String placementGroupName;
    private String groupName;
    /**
     * -1 marks a unit not yet chosen, kept through JSON by parse's fallback.
     */
    private int unitId = -1;
    private long now;
    private long lookahead;
    /**
     * -1 marks no fetch type yet, again matched by parse.
     */
    private int fetchType = -1;
    private String fetchName;
    private long addedTime;
    private int preloadCount;

    /**
     * The audience tags and the request's targeting (as "KEY:VALUE" tags) make up the tag list;
     * it stays null when there are none. info may be null.
     */
    public InternalRequestInfo(String placement, List<String> audience, RequestInfo info) {
        this.placement = placement;
        // A fresh list, so the caller's audience list is never modified by the targeting tags
        // added below.
        List<String> tags = new ArrayList<String>();
        if (audience != null) {
            tags.addAll(audience);
        }
        if (info != null) {
            this.cuePointTime = info.getCuePointTime();
            if (info.getTargeting() != null) {
                for (Map.Entry<String, CETargeting> entry : info.getTargeting().entrySet()) {
                    // Each value of a condition becomes its own tag: key "genre" with values a and
                    // b gives "genre:a" and "genre:b".
                    for (String value : entry.getValue().values) {
                        tags.add(entry.getKey() + ":" + value);
                    }
                }
            }
        }
        // Null rather than empty keeps "tags" out of the JSON and leaves the group name without
        // any '|' part.
        this.tagList = tags.isEmpty() ? null : tags;
    }

    /**
     * Used by parse and the Parcel fallback; all fields keep their declared defaults.
     */
    private InternalRequestInfo() {
    }

    public static String generateGroupName(InternalRequestInfo info) {
        // A null placement group starts the name empty, so a name may begin with the separator.
        StringBuilder name = new StringBuilder(info.placementGroupName == null ? "" : info.placementGroupName);
        if (info.tagList != null) {
            // Sorted on a copy, so tagList keeps its own order.
            List<String> tags = new ArrayList<String>(info.tagList);
            Collections.sort(tags);
            for (String tag : tags) {
                // Placement group "pg" with tags [b:2, a:1] gives "pg|a:1|b:2".
                name.append(SEPARATOR).append(tag);
            }
        }
        return name.toString();
    }

    public static String retrievePlacementGroupName(String groupName) {
        if (groupName == null) {
            return null;
        }
        int end = groupName.indexOf(SEPARATOR);
        // Everything before the first separator: "pg|a:1|b:2" gives "pg"; a name with no separator
        // is returned whole.
        return end < 0 ? groupName : groupName.substring(0, end);
    }

    /**
     * Null when the group name holds no tags.
     */
    public static List<String> retrieveAudienceTags(String groupName) {
        // A bare placement group with no tags gives null here, not an empty list.
        if (groupName == null || groupName.indexOf(SEPARATOR) < 0) {
            return null;
        }
        List<String> tags = new ArrayList<String>();
        // split takes a regex, and an unescaped "|" would match the empty string and split between
        // every character.
        String[] parts = groupName.split("\\" + SEPARATOR);
        // Index 0 is the placement group. "pg|a:1|b:2" gives [a:1, b:2]; "pg|" gives an empty
        // list, because split drops trailing empty parts.
        for (int i = 1; i < parts.length; i++) {
            tags.add(parts[i]);
        }
        return tags;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("placement", placement);
        // Left out when null, so parse leaves tagList null as well.
        if (tagList != null) {
            json.put("tags", new JSONArray(tagList));
        }
        json.put("cue_point_time", cuePointTime);
        // org.json drops a key whose value is null, so unset strings and localExtra are absent
        // from the text rather than written as JSON null.
        json.put("local_extra", localExtra);
        json.put("placement_group", placementGroupName);
        json.put("group_name", groupName);
        json.put("unit_id", unitId);
        json.put("now", now);
        json.put("lookahead", lookahead);
        json.put("fetch_type", fetchType);
        json.put("fetch_name", fetchName);
        json.put("added_time", addedTime);
        json.put("preload_count", preloadCount);
        return json;
    }

    public static InternalRequestInfo parse(JSONObject json) throws JSONException {
        InternalRequestInfo info = new InternalRequestInfo();
        // The null fallback keeps an absent key null instead of turning it into an empty string.
        info.placement = json.optString("placement", null);
        JSONArray tags = json.optJSONArray("tags");
        if (tags != null) {
            info.tagList = new ArrayList<String>();
            for (int i = 0; i < tags.length(); i++) {
                info.tagList.add(tags.getString(i));
            }
        }
        info.cuePointTime = json.optLong("cue_point_time", -1);
        info.localExtra = json.optJSONObject("local_extra");
        info.placementGroupName = json.optString("placement_group", null);
        info.groupName = json.optString("group_name", null);
        info.unitId = json.optInt("unit_id", -1);
        // optLong gives 0 for a missing key, which matches the field's default.
        info.now = json.optLong("now");
        info.lookahead = json.optLong("lookahead");
        info.fetchType = json.optInt("fetch_type", -1);
        info.fetchName = json.optString("fetch_name", null);
        info.addedTime = json.optLong("added_time");
        info.preloadCount = json.optInt("preload_count");
        return info;
    }

    public String getPlacement() {
        return placement;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public List<String> getTagList() {
        return tagList;
    }

    public void setTagList(List<String> tagList) {
        this.tagList = tagList;
    }

    public long getCuePointTime() {
        return cuePointTime;
    }

    public JSONObject getLocalExtra() {
        return localExtra;
    }

    public void setLocalExtra(JSONObject localExtra) {
        this.localExtra = localExtra;
    }

    public String getPlacementGroupName() {
        return placementGroupName;
    }

    public void setPlacementGroupName(String placementGroupName) {
        this.placementGroupName = placementGroupName;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getUnitId() {
        return unitId;
    }

    public void setUnitId(int unitId) {
        this.unitId = unitId;
    }

    public long getNow() {
        return now;
    }

    public void setNow(long now) {
        this.now = now;
    }

    public long getLookahead() {
        return lookahead;
    }

    public void setLookahead(long lookahead) {
        this.lookahead = lookahead;
    }

    public int getFetchType() {
        return fetchType;
    }

    public void setFetchType(int fetchType) {
        this.fetchType = fetchType;
    }

    public String getFetchName() {
        return fetchName;
    }

    public void setFetchName(String fetchName) {
        this.fetchName = fetchName;
    }

    public long getAddedTime() {
        return addedTime;
    }

    public void setAddedTime(long addedTime) {
        this.addedTime = addedTime;
    }

    public int getPreloadCount() {
        return preloadCount;
    }

    public void setPreloadCount(int preloadCount) {
        this.preloadCount = preloadCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Written as its JSON text.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole record travels as one string, so createFromParcel must read exactly one string
        // back.
        try {
            dest.writeString(toJson().toString());
        } catch (JSONException e) {
            // "{}" parses into an instance with every field at its default.
            dest.writeString("{}");
        }
    }

    public static final Parcelable.Creator<InternalRequestInfo> CREATOR = new Parcelable.Creator<InternalRequestInfo>() {
        @Override
        public InternalRequestInfo createFromParcel(Parcel source) {
            try {
                return parse(new JSONObject(source.readString()));
            } catch (JSONException e) {
                // An unreadable string yields the same all-default record as "{}".
                return new InternalRequestInfo();
            }
        }

        @Override
        public InternalRequestInfo[] newArray(int size) {
            return new InternalRequestInfo[size];
        }
    };
}
