package com.elderix.sdk.core.image;

import org.json.JSONObject;

/** Told of a playback error ({"what", "extra"} or the page's error); true when handled. */
public interface ErrorListener {
    boolean onError(PlayerEngine player, JSONObject error);
}
