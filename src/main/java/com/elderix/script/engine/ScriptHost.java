package com.elderix.script.engine;

import org.json.JSONObject;

/** Answers a provider script's calls to i2wAPI.call(f, args). */
public interface ScriptHost {
    JSONObject handleCall(String f, JSONObject args);
}
