/*
 * Stores JSON and string data as files under a path prefix and tracks each file's modification
 * time in memory. Names resolve by prepending the prefix, and network entries go in a per-ad-type
 * subdirectory. A successful write records the current time. A failed write, or stored text that
 * fails to parse as JSON, deletes the file along with its timestamp. A timestamp lookup reads the
 * file's last-modified time once and caches it.
 */
package com.elderix.sdk.layout;

import com.elderix.sdk.util.FileUtil;
import com.elderix.sdk.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class FileCache {

    /**
     * Keyed by full path; a plain HashMap, so concurrent use needs outside locking.
     */
    private Map<String, Long> timestamps = new HashMap<>();
    private String keyPrefix;

    public FileCache(String prefix) {
        keyPrefix = prefix;
    }

    public final boolean updateCachedValue(String name, String json) {
        return putIfChanged(resolvePath(name), json);
    }

    /**
     * On success the tracked timestamp becomes now; on failure the file is deleted and its
     * timestamp forgotten.
     */
    public final boolean putIfChanged(String absPath, String content) {
        boolean written = FileUtil.writeString(absPath, content);
        if (written) {
            timestamps.put(absPath, System.currentTimeMillis());
        } else {
            removeFile(absPath);
        }
        return written;
    }

    public final long getTimestamp(String key) {
        return loadTimestamp(resolvePath(key));
    }

    /**
     * Cached after the first lookup, so changes made outside this class are not seen later.
     * Whatever FileUtil.lastModified returns for a missing file is cached too.
     */
    public final long loadTimestamp(String absPath) {
        if (this.timestamps.containsKey(absPath)) {
            return this.timestamps.get(absPath);
        }

        long timestamp = FileUtil.lastModified(absPath);
        this.timestamps.put(absPath, timestamp);
        return timestamp;
    }

    /**
     * The parameter is a name relative to the prefix, not JSON text. Missing or empty content
     * gives null, and content that fails to parse is logged and its file deleted.
     */
    public final JSONObject readJson(String json) {
        JSONObject jsonObject = null;
        try {
            String dataString = FileUtil.readString(resolvePath(json));
            if (dataString != null && dataString.length() > 0) {
                jsonObject = new JSONObject(dataString);
            }
        } catch (Exception e) {
            Logger.error(e);
            deleteEntry(json);
        }

        return jsonObject;
    }

    /**
     * Same as readJson but for network_<adtype>/<cacheId>; building the path also creates the
     * directory.
     */
    public final JSONObject readNetworkJson(int adtype, String cacheId) {
        String cacheKey = networkPath(adtype, cacheId);
        JSONObject jsonObject = null;
        try {
            String dataString = FileUtil.readString(cacheKey);
            if (dataString != null && dataString.length() > 0) {
                jsonObject = new JSONObject(dataString);
            }
        } catch (Exception e) {
            Logger.error(e);
            removeFile(cacheKey);
        }
        return jsonObject;
    }

    public final boolean exists(String name) {
        return FileUtil.exists(resolvePath(name));
    }

    /**
     * Entries are split on "#!#%", and a missing file gives an empty list.
     */
    public final List<String> readList(String name) {
        List<String> data = new ArrayList<>();
        String str = FileUtil.readString(resolvePath(name));
        if (str != null) {
            try {
                data.addAll(splitList(str));
            } catch (Exception e) {
            }
        }
        return data;
    }

    public final void deleteEntry(String json) {
        removeFile(resolvePath(json));
    }

    private void removeFile(String absPath) {
        FileUtil.delete(absPath);
        timestamps.remove(absPath);
    }

    private String resolvePath(String name) {
        return keyPrefix + name;
    }

    /**
     * With prefix "/c/", adtype 3 and id "abc" this returns "/c/network_3/abc" after creating
     * "/c/network_3".
     */
    public final String networkPath(int adtype, String cacheId) {
        String baseDir = keyPrefix + "network_" + adtype;
        FileUtil.mkdirs(baseDir);
        return baseDir + "/" + cacheId;
    }

    private static List<String> splitList(String str) {
        List<String> varray = new ArrayList<>();
        if (str != null)
            try {
                // An empty string yields an empty list rather than one empty entry; Arrays.asList
                // is fixed-size, so readList copies it through addAll.
                if (str.length() != 0)
                    varray = Arrays.asList(str.split("#!#%"));
            } catch (Exception e) {
                Logger.error(e);
            }
        return varray;
    }
}
