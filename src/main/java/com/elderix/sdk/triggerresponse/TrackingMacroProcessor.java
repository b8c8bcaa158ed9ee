/*
 * Expands macros in third-party tracking URLs and callback payloads, stores each request as a file
 * in the tracking directory, and later sends those files over HTTP on the SDK executor.
 * sendTrackingUrls is the entry point: it checks the response's CAN_TRACKING flag, picks the URLs,
 * has sendRequests write one GET or POST file per request, then calls flushPending. Writing and
 * listing files happen under the context lock. The shared pending map, keyed by file path, keeps
 * two send tasks from working on one file at once. A file is deleted after a successful send or
 * after its last failed attempt, so unsent requests remain for a later flush.
 */
package com.elderix.sdk.triggerresponse;

import com.elderix.sdk.config.AppConfig;
import com.elderix.sdk.config.SdkConfig;
import com.elderix.sdk.repository.MacroMap;
import com.elderix.sdk.util.FileUtil;
import com.elderix.sdk.util.HttpHeaders;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.util.StringUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TrackingMacroProcessor {

    /**
     * A delimiter must wrap a macro name on both sides, as in %%NAME%% or __NAME__; this set feeds
     * both the regex and the delimiter checks below.
     */
    private static Set<String> macroDelimiters = new HashSet<String>();
    /**
     * Built on the first replaceMacrosWithOverrides call and reused afterward.
     */
    private static Pattern macroPattern = null;

    static {
        macroDelimiters.add("%%");
        macroDelimiters.add("__");
    }

    public static void sendTrackingUrls(final ResponseContext context, final String[] defUrls, final JSONArray callbackBody) {
        ResponseConfig config = context.config;
        // The keys are looked up in upper case, as CAN_TRACKING and TRACKING_URLS. A value of
        // exactly "0" ends this call before anything is written or flushed.
        if (config != null && config.hasKey("can_tracking".toUpperCase(Locale.ROOT))) {
            String canTracking = config.getValue("can_tracking".toUpperCase(Locale.ROOT));
            if (canTracking.equals("0")) {

                return;
            }
        }

        String[] urls = null;
        if (config != null && config.hasKey("tracking_urls".toUpperCase(Locale.ROOT))) {
            String urlsString = "tracking_urls".toUpperCase(Locale.ROOT);
            JSONArray ja = null;
            if (config.root != null) {
                ja = config.root.optJSONArray(urlsString);
            }
            // A non-empty TRACKING_URLS array replaces defUrls entirely. An element that cannot be
            // read as a string leaves a null slot in urls.
            if (ja != null && ja.length() > 0) {
                urls = new String[ja.length()];
                for (int i = 0; i < ja.length(); i++) {
                    try {
                        urls[i] = ja.getString(i);
                    }
                    catch (JSONException e) {
                        Logger.logException(e);
                    }
                }
            }
        }

        String[] actualUrls = defUrls;
        if (urls != null && urls.length != 0) {
            actualUrls = urls;
        }

        // Files are written before the flush, so the task flushPending submits finds them along
        // with any older files left from earlier calls.
        sendRequests(context, actualUrls, callbackBody);
        flushPending(context);
    }

    private static String replaceMacrosWithOverrides(final String originStr, final MacroMap settings, final ResponseConfig config, final JSONObject override) {
        String output = originStr;

        if (macroPattern == null) {
            // Compose macro pattern
            StringBuilder builder = new StringBuilder();
            for (String delimiter : macroDelimiters) {
                builder.append(delimiter).append("|");
            }
            if (builder.length() > 0) {
                builder.setLength(builder.length() - 1);
            }
            String delimitersStr = builder.toString();
            // The alternation allows mismatched ends such as %%NAME__, which are filtered out
            // below. The name class also accepts underscores, so matching is greedy: "__A__B__" is
            // one match whose name is "A__B".
            macroPattern = Pattern.compile("(" + delimitersStr + ")[A-Z0-9_]+(" + delimitersStr + ")");
        }

        Matcher m = macroPattern.matcher(originStr);
        StringBuffer buffer = new StringBuffer();

        while (m.find()) {
            String group = m.group();
            boolean foundMacro = false;

            // The delimiter is stripped only when the same one opens and closes the match.
            // Otherwise foundMacro stays false, nothing is appended, and the next
            // appendReplacement or appendTail copies the matched text unchanged.
            for (String macroDelimiter : macroDelimiters) {
                if (group.startsWith(macroDelimiter) && group.endsWith(macroDelimiter)) {
                    group = group.substring(macroDelimiter.length(), group.length() - macroDelimiter.length());
                    foundMacro = true;
                    break;
                }
            }

            if (foundMacro) {
                // Look up response config
                if (config != null && config.hasKey(group)) {
                    m.appendReplacement(buffer, Matcher.quoteReplacement(config.getValue(group)));
                    continue;
                }

                // Look up settings
                if (settings.hasMacro(group)) {
                    String resolve = settings.resolveMacro(group);
                    m.appendReplacement(buffer, Matcher.quoteReplacement(resolve));
                    continue;
                }

                // An unknown macro keeps its full text, delimiters included, URL-encoded. %%NAME%%
                // becomes %25%25NAME%25%25, while __NAME__ stays unchanged because "_" is not
                // encoded.
                group = m.group();
                try {
                    group = URLEncoder.encode(group, "utf-8");
                } catch (Exception e) {
                    Logger.logException(e);
                }

                m.appendReplacement(buffer, group);
            }
        }

        m.appendTail(buffer);
        output = buffer.toString();

        // The mapping pass runs after delimiter macros, so macros inside a mapping value are
        // resolved in replaceKeysFromObject, not here.
        if (output != null && override != null) {
            output = replaceKeysFromObject(output, settings, config, override);
        }

        return output;
    }

    public static String replaceMacros(final String originStr, final MacroMap settings, final ResponseConfig config) {
        // This public entry applies the config's ce_macro_mapping, when present, as the override
        // object.
        return replaceMacrosWithOverrides(originStr, settings, config, (config != null) ? config.macroMapping : null);
    }

    /**
     * For each mapping key found in the string, every occurrence is replaced by a value derived
     * from the mapping. A delimited macro that settings or config knows is expanded. An unknown
     * macro leaves the key itself URL-encoded. Any other value is URL-encoded as literal text.
     * With mapping {"{k}": "%%M%%"}, "a={k}" becomes "a=" plus M's value when M is known, else
     * "a=%7Bk%7D".
     */
    private static String replaceKeysFromObject(final String originStr, final MacroMap settings, final ResponseConfig config, final JSONObject object) {
        String output = originStr;
        Iterator<String> keys = object.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            if (output.contains(key)) {
                String replace = object.optString(key, "");

                boolean foundMacro = false;
                String macroName = "";
                for (String macroDelimiter : macroDelimiters) {
                    if (replace.startsWith(macroDelimiter) && replace.endsWith(macroDelimiter)) {
                        foundMacro = true;
                        macroName = replace.substring(macroDelimiter.length(), replace.length() - macroDelimiter.length());
                        break;
                    }
                }

                if (foundMacro) {
                    if (settings.hasMacro(macroName) || (config != null && config.hasKey(macroName))) {
                        // The null override keeps the nested call from applying the mapping again,
                        // so expansion does not recurse.
                        replace = replaceMacrosWithOverrides(replace, settings, config, null);
                    }
                    else {
                        try {
                            if (SdkConfig.developEnabled) {
                                Logger.debug("there is no " + key + " : " + replace);
                            }

                            replace = URLEncoder.encode(key, "utf-8");
                        } catch (Exception e) {
                            Logger.logException(e);
                        }
                    }
                }
                else {
                    try {
                        replace = URLEncoder.encode(replace, "utf-8");
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }

                if (SdkConfig.developEnabled) {
                    Logger.debug("replace " + key + " to " + replace);
                }

                // Later keys see the output of earlier replacements, so the result can depend on
                // the order in which the mapping's keys are iterated.
                output = output.replace(key, replace);
            }
        }

        return output;
    }

    private static void sendRequests(final ResponseContext context, final String[] urls, final JSONArray callbackBody) {
        // Holding the class lock and then the context lock serializes writers and keeps
        // listFilesWithPrefix, which takes the same context lock, from listing in the middle of a
        // batch.
        synchronized (TrackingMacroProcessor.class) {
            if (context == null) {
                return;
            }

            synchronized (context.getLock()) {
                if (urls != null) {
                    for (int i = 0; i < urls.length; i++) {
                        String url = urls[i];
                        if (StringUtils.isEmpty(url)) {
                            continue;
                        }

                        url = replaceMacros(url, context.getSettings(), context.config);
                        // Each stored line is method, tab, URL; flushPending splits on tabs to
                        // read it back.
                        writeTrackingFile(context, "GET\t" + url);
                    }
                }

                if (callbackBody != null) {
                    try {
                        String url =  null;
                        JSONObject body = null;

                        // Expands macros in every string of the callback array in place, including
                        // each command's url and payload, so the caller's JSONArray is changed.
                        replaceInArray(context, callbackBody);
                        for (int i = 0; i < callbackBody.length(); ++i) {
                            try {
                                // Each command needs a "url" string and a "payload" object. A
                                // command missing either is logged and skipped without stopping
                                // the rest.
                                JSONObject command = callbackBody.getJSONObject(i);
                                url = command.getString("url");
                                if (StringUtils.isEmpty(url)) {
                                    continue;
                                }

                                body = command.getJSONObject("payload");
                                writeTrackingFile(context, "POST\t" + url + "\t" + body.toString());
                            }
                            catch (Throwable e) {
                                Logger.logException(e);
                            }
                        }
                    }
                    catch (JSONException e) {
                        Logger.logException(e);
                    }
                }
            }
        }
    }

    private static void replaceInObject(final ResponseContext context, final JSONObject jo) throws JSONException {
        Iterator<String> keys = jo.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (jo.get(key) instanceof String) {
                String s = jo.getString(key);
                jo.put(key, TrackingMacroProcessor.replaceMacros(s, context.getSettings(), context.config));
            } else if (jo.get(key) instanceof  JSONObject){
                replaceInObject(context, jo.getJSONObject(key));
            } else if (jo.get(key) instanceof JSONArray){
                replaceInArray(context, jo.getJSONArray(key));
            }
        }
    }

    private static void replaceInArray(final ResponseContext context, final JSONArray ja) throws JSONException {
        for (int i = 0; i < ja.length(); ++i) {
            if (ja.get(i) instanceof String) {
                String s = ja.getString(i);
                ja.put(i, TrackingMacroProcessor.replaceMacros(s, context.getSettings(), context.config));
            } else if (ja.get(i) instanceof JSONObject) {
                replaceInObject(context, ja.getJSONObject(i));
            } else if (ja.get(i) instanceof JSONArray){
                replaceInArray(context,ja.getJSONArray(i));
            }
        }
    }

    private static void writeTrackingFile(final ResponseContext context, final String content) {
        // The millisecond time keeps name order close to write order for the sort in
        // listFilesWithPrefix. The 0-99 suffix is drawn again until the name is not already
        // taken, so two writes in the same millisecond do not share a name.
        String filename;
        do {
            filename = "t_" + System.currentTimeMillis() + "_" + new Random().nextInt(100);
        } while (new File(context.getTrackingDir(), filename).exists());
        FileUtil.writeString(context.getTrackingDir().getAbsolutePath() + "/" + filename, content);
        if (SdkConfig.developEnabled) {
            File file = new File(context.getTrackingDir().getAbsolutePath() + "/" + filename);
            if (!file.exists() || !file.isFile()) {
                Logger.debug("third-party tracking write error ! [%s] [%s]", filename, content);
            }
        }
    }

    public static void flushPending(final ResponseContext context) {
        // Nothing is sent while the SDK is not connected; the files stay on disk for a later
        // flush.
        if (context == null || !context.isActive()) {
            return;
        }

        // One HttpHeaders instance is shared by all per-file tasks, and each task sets its timeout
        // before sending.
        final HttpHeaders headers = new HttpHeaders(SdkConfig.developEnabled, context.getMacroValues());
        final ConcurrentHashMap<String, Boolean> pending = context.getPendingMap();
        final Object lock = context.getLock();

        // The outer task only lists files; each file then gets its own task on the same executor.
        context.getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    List<File> files = TrackingMacroProcessor.listFilesWithPrefix(context.getTrackingDir(), lock, "t_");
                    if (files == null) {
                        return;
                    }

                    for (final File file : files) {
                        context.getExecutor().submit(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (lock) {
                                    try {
                                        // The check and the claim both happen under the lock, so
                                        // overlapping flushes cannot send one file twice. The
                                        // exists check drops files another task has already
                                        // deleted.
                                        if (pending.containsKey(file.getAbsolutePath())) {
                                            return;
                                        }

                                        if (!file.exists()) {
                                            return;
                                        }

                                        pending.put(file.getAbsolutePath(), true);
                                    } catch (Exception e) {
                                        Logger.logException(e);
                                    }
                                }

                                try {
                                    // One segment is a bare URL sent with GET, two give the method
                                    // and URL, and a third is parsed as the JSON payload. A read
                                    // or JSON failure lands in the catch and leaves the file for a
                                    // later flush.
                                    String[] segments = FileUtil.readString(file.getAbsolutePath()).split("\t");
                                    String httpType = "GET";
                                    String url = segments[0];
                                    JSONObject body = null;

                                    if (segments.length > 1) {
                                        httpType = segments[0];
                                        url = segments[1];
                                        if (segments.length > 2) {
                                            body = new JSONObject(segments[2]);
                                        }
                                    }

                                    // set timeout & retry count
                                    AppConfig appConfig = context.source.getServingConfig();
                                    // The timeout defaults to 3000 when there is no serving
                                    // config.
                                    headers.timeout = ((appConfig != null) ? appConfig.thirdPartyTrackingTimeout : 3000);
                                    int retry = 1;
                                    appConfig = context.source.getServingConfig();
                                    if (appConfig != null) {
                                        retry = appConfig.thirdPartyTrackingRetryCount;
                                    }

                                    // The loop runs retry times. With a count of 3, three attempts
                                    // are made with 5-second pauses between them, and the file is
                                    // deleted after the third failure. A count of 0 or less makes
                                    // no attempt and keeps the file.
                                    while (--retry >= 0) {
                                        // Losing the connection mid-retry returns without
                                        // deleting, so the request is sent again on a later flush.
                                        if (!context.isActive()) {
                                            return;
                                        }

                                        boolean handled = false;
                                        // A method other than GET or POST is never handled; it
                                        // just uses up the attempts, and then the file is deleted.
                                        if (httpType.equals("GET")) {
                                            handled = headers.sendGet(url, 0);
                                        }
                                        else if (httpType.equals("POST")) {
                                            handled = headers.sendPost(url, body, null, 0);
                                        }
                                        if (handled) {
                                            file.delete();
                                            return;
                                        }

                                        if (retry == 0) {
                                            file.delete();
                                        }
                                        else {
                                            try {
                                               Thread.sleep(5000);
                                            }
                                            catch (Exception eSleep) {
                                                Logger.logException(eSleep);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    Logger.logException(e);
                                } finally {
                                    synchronized (lock) {
                                        // Runs on every exit after the claim, early returns
                                        // included, so a kept file can be claimed again by a later
                                        // flush.
                                        pending.remove(file.getAbsolutePath());
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        });
    }

    /**
     * Returns null when the directory cannot be listed, otherwise the files with the prefix sorted
     * by name. With t_<millis>_<n> names this is time order as long as the millisecond parts have
     * the same number of digits.
     */
    private static List<File> listFilesWithPrefix(File root, Object lock, final String prefix) {
        synchronized (lock) {
            List<File> files = null;
            File[] list = root.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.startsWith(prefix);
                }
            });

            if (list != null) {
                files = Arrays.asList(list);
                Collections.sort(files, new Comparator() {
                    @Override
                    public final int compare(final Object leftObj, final Object rightObj) {
                        File left = (File) leftObj;
                        File right = (File) rightObj;
                        return left.getName().compareTo(right.getName());
                    }
                });
            }

            return files;
        }
    }
}
