/*
 * Loads a provider script from a JSON file, evaluates it once in a Rhino scope, and then lets Java
 * callers run its top-level functions, with JSON going in and coming out. The constructor first
 * fills the process-wide variable map from the saved file, but only while that map is empty. It
 * then exposes i2wAPI, which bridges to the host, to those shared variables and to the caller's
 * script map, and evaluates the source. Every entry point enters a Rhino context in interpreted
 * mode and exits it in finally. The scope built once in the constructor keeps the script's
 * functions and variables across calls.
 */
package com.elderix.script.engine;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.json.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs a provider's downloaded JavaScript (Rhino, interpreted), kept as the JSON the provider URL
 * answers ({"script": source}). The script sees the object i2wAPI:
 * call(f, args) goes to the host, global(key[, value]) reads or writes the variables shared by all
 * scripts (globalVars, saved to the file at {@link #script}), and map(key[, value]) the provider's
 * own script map. call(function, params) runs a top-level function of the script with a JSON
 * object and returns its JSON result.
 */
public final class ScriptEngine {

    /** The file the shared script variables are saved to; they are read from it when empty. */
    public static String script = null;
    /**
     * Static, so every engine in the process reads and writes the same variables.
     */
    public static final GlobalVars globalVars = new GlobalVars();

    /**
     * Read again on every i2wAPI.call, so it may be set or swapped after construction; while it is
     * null the script gets an empty object back.
     */
    public ScriptHost host;
    /**
     * The caller's own object, held by reference: map writes from the script show up wherever the
     * caller keeps it.
     */
    private final JSONObject scriptMap;
    /**
     * Built once and reused by every call, so top-level state the script sets survives from one
     * call to the next.
     */
    private final ScriptableObject scope;

    public static final class GlobalVars {
        /**
         * ConcurrentHashMap rejects null values, which is why global(key, null) removes the key
         * instead of storing null.
         */
        private final Map<String, Object> vars = new ConcurrentHashMap<String, Object>();

        public Map<String, Object> getAll() {
            return vars;
        }
    }

    /**
     * path names a JSON file with a "script" string; an unreadable file throws IOException, and
     * bad JSON or a missing key throws JSONException.
     */
    public ScriptEngine(String path, JSONObject scriptMap) throws IOException, JSONException {
        this.scriptMap = scriptMap;
        // Once any variable exists, the file is not read again. Values loaded here keep their JSON
        // types, while script writes store strings; reads call toString on both, so a saved
        // {"n":3} reads back as "3".
        if (globalVars.getAll().isEmpty() && script != null && new File(script).exists()) {
            JSONObject saved = new JSONObject(read(script));
            for (Iterator<String> it = saved.keys(); it.hasNext(); ) {
                String k = it.next();
                globalVars.getAll().put(k, saved.get(k));
            }
        }
        // Each enter is matched by Context.exit in finally, even if evaluation throws.
        Context cx = enter();
        try {
            scope = cx.initStandardObjects();
            Scriptable api = cx.newObject(scope);
            api.put("call", api, new BaseFunction() {
                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    // The host is read once, so the null check and the call use the same object.
                    ScriptHost h = host;
                    JSONObject result = h == null ? new JSONObject()
                            : h.handleCall(Context.toString(args[0]), toJson(cx, scope, args.length > 1 ? args[1] : null));
                    // The host's answer goes through its JSON text and comes back as a native JS
                    // value.
                    return fromJson(cx, scope, result.toString());
                }
            });
            api.put("global", api, new BaseFunction() {
                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    // Example: global("x", 5) stores "5", global("x") then returns "5", and
                    // global("x", undefined) removes the key.
                    String key = Context.toString(args[0]);
                    if (args.length > 1) {
                        if (args[1] == null || args[1] instanceof Undefined) globalVars.getAll().remove(key);
                        else globalVars.getAll().put(key, Context.toString(args[1]));
                        return Undefined.instance;
                    }
                    Object v = globalVars.getAll().get(key);
                    // A key that is not set reads as JS null.
                    return v == null ? null : v.toString();
                }
            });
            api.put("map", api, new BaseFunction() {
                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    String key = Context.toString(args[0]);
                    try {
                        if (args.length > 1) {
                            // org.json removes a key that is put with a null value, so map(key,
                            // null) deletes it.
                            ScriptEngine.this.scriptMap.put(key, args[1] == null || args[1] instanceof Undefined ? null : Context.toString(args[1]));
                            return Undefined.instance;
                        }
                    } catch (JSONException e) {
                        // Surfaces as a JS error that the script can catch.
                        throw Context.reportRuntimeError(e.getMessage());
                    }
                    // A missing key gives null; a non-string value comes back in its string form.
                    return ScriptEngine.this.scriptMap.optString(key, null);
                }
            });
            // Installed before evaluation, so top-level script code can already use i2wAPI.
            scope.put("i2wAPI", scope, api);
            cx.evaluateString(scope, new JSONObject(read(path)).getString("script"), path, 1, null);
        } finally {
            Context.exit();
        }
    }

    /** Runs the script's function with params; a missing function or a script error throws. */
    public JSONObject call(String function, JSONObject params) throws JSONException {
        Context cx = enter();
        try {
            // A missing name yields Rhino's NOT_FOUND marker, which is not a Function, so it ends
            // in the exception below.
            Object f = ScriptableObject.getProperty(scope, function);
            if (!(f instanceof Function)) {
                throw new IllegalStateException("No script function " + function);
            }
            // null params become {}, so the function always receives an object.
            Object arg = fromJson(cx, scope, params != null ? params.toString() : "{}");
            // The scope also serves as this.
            Object result = ((Function) f).call(cx, scope, scope, new Object[]{arg});
            // undefined, null or any non-object result comes back as an empty JSONObject.
            return toJson(cx, scope, result);
        } finally {
            Context.exit();
        }
    }

    /** Rhino keeps nothing between calls, so this only asks the VM to reclaim what the scripts left. */
    public void collectGarbage() {
        System.gc();
    }

    private static Context enter() {
        Context cx = Context.enter();
        // Level -1 runs the interpreter and generates no bytecode classes at run time.
        cx.setOptimizationLevel(-1);
        return cx;
    }

    static JSONObject toJson(Context cx, Scriptable scope, Object value) {
        // stringify can return Undefined, for a function for instance, and that is not a String,
        // so it falls to the empty object.
        Object text = value == null || value instanceof Undefined ? null : NativeJSON.stringify(cx, scope, value, null, null);
        try {
            // Only text starting with "{" becomes a JSONObject, so a result like [1] or "a" gives
            // {}.
            return text instanceof String && ((String) text).startsWith("{") ? new JSONObject((String) text) : new JSONObject();
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    static Object fromJson(Context cx, Scriptable scope, String json) {
        try {
            // Accepts any JSON value; malformed text becomes a JS runtime error.
            return new JsonParser(cx, scope).parseValue(json);
        } catch (JsonParser.ParseException e) {
            throw Context.reportRuntimeError(e.getMessage());
        }
    }

    private static String read(String path) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Decoded as UTF-8 whatever the platform default is.
        Reader in = new InputStreamReader(new FileInputStream(path), "UTF-8");
        try {
            char[] buf = new char[8192];
            // Reads 8 KB chunks until read returns -1 at end of stream.
            for (int n; (n = in.read(buf)) > 0; ) sb.append(buf, 0, n);
        } finally {
            in.close();
        }
        return sb.toString();
    }
}
