/*
 * Fetches a VAST ad document, parses it into a caller-supplied VastAd and follows Wrapper
 * redirects until an inline ad, an error or the wrapper limit ends the chain. load fetches through
 * HttpExecutor, may post each raw response to a report URL taken from options, and calls itself on
 * the wrapper's tag URI when parsing leaves hasWrapper set. Parsing is recursive descent over an
 * XmlPullParser: each parse method starts on its element's start tag and returns on the matching
 * end tag, so the caller's next() loop stays aligned, and unknown elements are skipped whole. One
 * VastAd carries state across the whole chain: events and media files accumulate, and most error
 * codes are written only while errorCode is still -1, so the first code recorded wins. Extension
 * elements become XmlElement trees that are then turned into JSON.
 */
package com.elderix.sdk.vast;

import android.util.Xml;

import com.elderix.sdk.download.HttpExecutor;
import com.elderix.sdk.util.Logger;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class VastParser {

    /**
     * Passing a null namespace to require() means only the event type and element name are
     * checked, never the namespace.
     */
    private static final String ns = null;
    /**
     * Limits the Wrapper elements counted in vastAd.wrapperCount over the whole chain; the sixth
     * wrapper makes parseAd stop with error 302, so at most five hops are taken.
     */
    private static final int MAX_WRAPPERS = 5;

    /**
     * Runs one leg of the chain; its result reaches the caller only through callback, either
     * directly or from the recursive call made for the next wrapper. vastAd must be non-null,
     * since it is written before any request goes out.
     */
    public static final void load(final VastAd vastAd, final HttpExecutor executor,
                                  final String url, final JSONObject options,
                                  final VastCallback callback, final String template) {

        // Cleared before each fetch because parseAd sets it true on every Wrapper and never on
        // InLine; without this, an inline document reached through a wrapper would keep the flag
        // and load would fetch the same tagUri again and again.
        vastAd.hasWrapper = false;

        // A null template selects a GET of url; otherwise the template is sent as an XML body by
        // POST.
        if ( template == null ) {
            executor.getString(
                    url,
                    new HttpExecutor.StringCallback() {
                        @Override
                        public final void onSuccess(final String payload) {

                            // The report is optional: optString returns an empty string when
                            // options has no "url", so the length check also covers an absent key.
                            // The report body is {url, payload, extra}, and any failure while
                            // building or sending it is swallowed so the load goes on.
                            if ( options != null ) {
                                String reportUrl = options.optString("url");
                                if ( reportUrl != null && reportUrl.length() > 0 ) {
                                    try {
                                        JSONObject o = new JSONObject();
                                        o.put("url", url);
                                        o.put("payload", payload);

                                        if ( options.optJSONObject("data") != null ) {
                                            o.put("extra", options.optJSONObject("data"));
                                        }

                                        // PingCallback ignores the reply, so the outcome of the
                                        // report never reaches callback.
                                        executor.postJson(reportUrl, o, new PingCallback());
                                    } catch (Exception e) {
                                    }
                                }
                            }

                            // An empty body is error 101 with status -1; unlike fetch failures,
                            // the current ad JSON is passed along.
                            if ( payload.equals("") ) {
                                vastAd.errorCode = 101;
                                callback.onError(-1, vastAd.toJson());
                                return;
                            }

                            try {
                                // Problems such as a second Ad or missing MediaFiles are recorded
                                // in vastAd.errorCode without throwing. Exceptions come from XML
                                // the pull parser rejects, from structure where require() fails,
                                // or from numbers Long.parseLong cannot read.
                                VastParser.parseVast(vastAd, payload);

                                // Wrapper follow-ups always use GET, because template is passed as
                                // null, and reuse the same callback, so the caller hears only
                                // about the last document of the chain.
                                if ( vastAd.hasWrapper ) {
                                    VastParser.load(vastAd, executor, vastAd.tagUri, options, callback, null);
                                } else {
                                    // Also reached when parsing recorded an error code without
                                    // throwing, such as 900 or 101, so onLoaded can receive an ad
                                    // whose errorCode was set. The second argument is the raw XML
                                    // of this last document, not of the first one fetched.
                                    callback.onLoaded(vastAd.toJson(), payload);
                                }
                            } catch ( Exception e ) {
                                // A thrown parse error becomes 101 unless parsing had already
                                // stored another code before it threw.
                                if ( vastAd != null && vastAd.errorCode == -1 ) {
                                    vastAd.errorCode = 101;
                                }
                                // Status -1 marks failures where a response was in hand; HTTP
                                // failures below pass the executor's own code and no ad JSON.
                                callback.onError(-1, vastAd != null? vastAd.toJson(): null);

                                Logger.logException(e);
                                Logger.logWarning(payload);
                            }
                        }

                        @Override
                        public final void onFailure(int errorCode) {

                            // Same report as on success, with the executor's error code as a
                            // string in place of the body.
                            if ( options != null ) {
                                String reportUrl = options.optString("url");
                                if ( reportUrl != null && reportUrl.length() > 0 ) {
                                    try {
                                        JSONObject o = new JSONObject();
                                        o.put("url", url);
                                        o.put("payload", String.valueOf(errorCode));

                                        if ( options.optJSONObject("data") != null ) {
                                            o.put("extra", options.optJSONObject("data"));
                                        }

                                        // ErrorPingCallback ignores the reply to the report.
                                        executor.postJson(reportUrl, o, new ErrorPingCallback());
                                    } catch (Exception e) {
                                    }
                                }
                            }

                            // On a fetch failure only the executor's code is passed on, and the ad
                            // JSON is null.
                            callback.onError(errorCode, null);
                        }
                    }
            );
        } else {
            // The Content-Type header is built only for this POST; wrapper follow-ups started from
            // here go out as plain GETs without it.
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/xml");
            executor.postString(
                    url,
                    template,
                    new HttpExecutor.StringCallback() {
                        // Success and failure handling here mirror the GET branch above exactly.
                        @Override
                        public final void onSuccess(final String payload) {

                            if ( options != null ) {
                                String reportUrl = options.optString("url");
                                if ( reportUrl != null && reportUrl.length() > 0 ) {
                                    try {
                                        JSONObject o = new JSONObject();
                                        o.put("url", url);
                                        o.put("payload", payload);

                                        if ( options.optJSONObject("data") != null ) {
                                            o.put("extra", options.optJSONObject("data"));
                                        }

                                        executor.postJson(reportUrl, o, new PingCallback());
                                    } catch (Exception e) {
                                    }
                                }
                            }

                            if ( payload.equals("") ) {
                                vastAd.errorCode = 101;
                                callback.onError(-1, vastAd.toJson());
                                return;
                            }

                            try {
                                VastParser.parseVast(vastAd, payload);

                                if ( vastAd.hasWrapper ) {
                                    VastParser.load(vastAd, executor, vastAd.tagUri, options, callback, null);
                                } else {
                                    callback.onLoaded(vastAd.toJson(), payload);
                                }
                            } catch ( Exception e ) {
                                if ( vastAd != null && vastAd.errorCode == -1 ) {
                                    vastAd.errorCode = 101;
                                }
                                callback.onError(-1, vastAd != null? vastAd.toJson(): null);

                                Logger.logException(e);
                                Logger.logWarning(payload);
                            }
                        }

                        @Override
                        public final void onFailure(int errorCode) {

                            if ( options != null ) {
                                String reportUrl = options.optString("url");
                                if ( reportUrl != null && reportUrl.length() > 0 ) {
                                    try {
                                        JSONObject o = new JSONObject();
                                        o.put("url", url);
                                        o.put("payload", String.valueOf(errorCode));

                                        if ( options.optJSONObject("data") != null ) {
                                            o.put("extra", options.optJSONObject("data"));
                                        }

                                        executor.postJson(reportUrl, o, new ErrorPingCallback());
                                    } catch (Exception e) {
                                    }
                                }
                            }

                            callback.onError(errorCode, null);
                        }
                    },
                    headers
            );
        }
    }

    // private
    private static final void parseVast(final VastAd vastAd, final String payload) throws IOException, XmlPullParserException {

        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(payload));
        // nextTag skips the prolog and whitespace to reach the root; require throws unless the
        // root is VAST, and load turns that into error 101.
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ns, "VAST");

        // Set once the first acceptable Ad has been parsed; it is used both to reject a second Ad
        // and to detect a document without ads.
        boolean hasAds = false;

        // Every branch leaves the parser on the END_TAG of the child it handled, so the next
        // END_TAG seen here belongs to VAST itself and ends the loop.
        while ( parser.next() != XmlPullParser.END_TAG ) {
            if ( parser.getEventType() != XmlPullParser.START_TAG ) {
                continue;
            }

            String name = parser.getName();

            // Only one Ad is accepted, and only if it has no sequence attribute. For example, <Ad
            // id="a"> followed by <Ad id="b"> parses a, then sets 900 on reaching b and stops,
            // while an Ad with sequence="1" sets 900 at once. Unlike most codes here, 900
            // overwrites any earlier code.
            if ( name != null && name.equals("Ad") ) {
                if ( !hasAds ) {
                    if ( parser.getAttributeValue(null, "sequence") == null ) {
                        hasAds = true;
                        // Overwritten by each document of a wrapper chain, so the final value is
                        // the id of the last Ad parsed.
                        vastAd.adId = parser.getAttributeValue(null, "id");
                        VastParser.parseAd(vastAd, parser);
                    } else {
                        vastAd.hasError = true;
                        vastAd.errorCode = 900;
                        break;
                    }
                } else {
                    vastAd.hasError = true;
                    vastAd.errorCode = 900;
                    break;
                }
            } else if ( name != null && name.equals("Error") ) {
                // Error URLs at VAST level are kept as "error" events alongside those found inside
                // the Ad.
                vastAd.addEvent(new VastEvent("error", VastParser.readTextElement(parser, "Error")));
            } else {
                VastParser.skipElement(parser);
            }
        }

        // With no accepted Ad, 303 is chosen when any earlier document in the chain was a wrapper,
        // since isWrapper is never cleared in this class, and 101 otherwise. An existing code such
        // as 900 is kept.
        if ( !hasAds ) {
            if ( vastAd != null && vastAd.errorCode == -1 ) {
                if ( vastAd.isWrapper ) {
                    vastAd.errorCode = 303;
                } else {
                    vastAd.errorCode = 101;
                }
            }
        }
    }

    private static final void parseAd(final VastAd vastAd, final XmlPullParser parser)
            throws IOException, XmlPullParserException {

        // Called on the Ad start tag and returns on the Ad end tag.
        parser.require(XmlPullParser.START_TAG, ns, "Ad");

        // Stays false when the Ad holds neither InLine nor Wrapper, which ends in error 101.
        boolean hasAdTypeTag = false;

        while ( parser.next() != XmlPullParser.END_TAG ) {
            if ( parser.getEventType() == XmlPullParser.START_TAG ) {
                String name = parser.getName();

                if ( name != null && name.equals("InLine") ) {
                    hasAdTypeTag = true;
                    parser.require(XmlPullParser.START_TAG, ns, "InLine");

                    // Walks InLine's children and stops on InLine's own END_TAG, which keeps the
                    // outer loop aligned.
                    while ( parser.next() != XmlPullParser.END_TAG ) {
                        if ( parser.getEventType() == XmlPullParser.START_TAG ) {

                            String subName = parser.getName();
                            if ( subName != null && subName.equals("AdSystem") ) {
                                // AdSystem and AdTitle overwrite values from earlier documents,
                                // while impressions, creatives, extensions and errors add to what
                                // earlier wrappers collected.
                                vastAd.adSystem = VastParser.readTextElement(parser, "AdSystem");
                            } else if ( subName != null && subName.equals("AdTitle") ) {
                                vastAd.adTitle = VastParser.readTextElement(parser, "AdTitle");
                            } else if ( subName != null && subName.equals("Impression") ) {
                                vastAd.addEvent(new VastEvent("impression", VastParser.readTextElement(parser, "Impression")));
                            } else if ( subName != null && subName.equals("Creatives") ) {
                                VastParser.parseCreatives(vastAd, parser);
                            } else if ( subName != null && subName.equals("Extensions") ) {
                                VastParser.parseExtensions(vastAd, parser);
                            } else if ( subName != null && subName.equals("Error") ) {
                                vastAd.addEvent(new VastEvent("error", VastParser.readTextElement(parser, "Error")));
                            } else {
                                VastParser.skipElement(parser);
                            }
                        }
                    }

                } else if ( name != null && name.equals("Wrapper") ) {

                    // hasWrapper asks load to follow tagUri. isWrapper stays set for the rest of
                    // the chain and makes parseVast choose 303 if a later document has no Ad.
                    vastAd.hasWrapper = true;
                    vastAd.isWrapper = true;
                    hasAdTypeTag = true;

                    parser.require(XmlPullParser.START_TAG, ns, "Wrapper");
                    // Records whether VASTAdTagURI appeared, since without it there is no URL for
                    // the next hop.
                    boolean isUriSet = false;
                    while ( parser.next() != XmlPullParser.END_TAG ) {

                        if ( parser.getEventType() == XmlPullParser.START_TAG ) {

                            String subName = parser.getName();
                            if ( subName != null && subName.equals("Impression") ) {
                                vastAd.addEvent(new VastEvent("impression", VastParser.readTextElement(parser, "Impression")));
                            } else if ( subName != null && subName.equals("Creatives") ) {
                                // Wrapper creatives go through the same parser as inline ones, so
                                // their tracking events and media files merge into the same ad.
                                VastParser.parseCreatives(vastAd, parser);
                            } else if ( subName != null && subName.equals("VASTAdTagURI") ) {
                                isUriSet = true;
                                // Becomes the URL of the next hop; if several appear, the last one
                                // wins.
                                vastAd.tagUri = VastParser.readTextElement(parser, "VASTAdTagURI");
                            } else if ( subName != null && subName.equals("Extensions") ) {
                                VastParser.parseExtensions(vastAd, parser);
                            } else if ( subName != null && subName.equals("Error") ) {
                                vastAd.addEvent(new VastEvent("error", VastParser.readTextElement(parser, "Error")));
                            } else {
                                VastParser.skipElement(parser);
                            }

                        }
                    }

                    // A wrapper without its tag URI, or past the wrapper limit (VAST's error 302),
                    // is not followed: the ad is handed back with its error code.
                    if ( !isUriSet ) {
                        if ( vastAd != null && vastAd.errorCode == -1 ) {
                            vastAd.errorCode = 101;
                        }
                        vastAd.hasWrapper = false;
                    }
                    // wrapperCount is pre-incremented and never reset here, so it counts wrappers
                    // across the chain. Wrappers one to five are followed, and the sixth sets 302
                    // (if no code is set yet) and ends the chain. The count rises even when the
                    // URI was missing.
                    if ( ++vastAd.wrapperCount > MAX_WRAPPERS ) {
                        if ( vastAd.errorCode == -1 ) {
                            vastAd.errorCode = 302;
                        }
                        vastAd.hasWrapper = false;
                    }

                } else {
                    VastParser.skipElement(parser);
                }
            }
        }

        if ( !hasAdTypeTag ) {
            if ( vastAd != null && vastAd.errorCode == -1 ) {
                vastAd.errorCode = 101;
            }
        }
    }

    private static final void parseCreatives(final VastAd vastAd, final XmlPullParser parser)
            throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, ns, "Creatives");

        while ( parser.next() != XmlPullParser.END_TAG ) {
            if ( parser.getEventType() != XmlPullParser.START_TAG ) {
                continue;
            }

            String name = parser.getName();
            if ( name != null && name.equals("Creative") ) {
                // Overwritten for each Creative, so the id of the last Creative wins even if that
                // Creative has no Linear.
                vastAd.creativeId = parser.getAttributeValue(null, "id");
                VastParser.parseCreative(vastAd, parser);
            } else {
                VastParser.skipElement(parser);
            }
        }
    }

    private static final void parseCreative(final VastAd vastAd, final XmlPullParser parser)
            throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, ns, "Creative");

        while ( parser.next() != XmlPullParser.END_TAG ) {
            if ( parser.getEventType() != XmlPullParser.START_TAG ) {
                continue;
            }

            String subName = parser.getName();
            if ( subName != null && subName.equals("Linear") ) {
                // Attributes must be read while the parser sits on Linear's start tag, before
                // parseLinear moves past it.
                String skipOffset = parser.getAttributeValue(null, "skipoffset");
                // Reset for each Linear, so a later Linear without skipoffset clears the flag set
                // by an earlier one; skipOffset itself keeps its old number.
                vastAd.hasSkipOffset = false;
                if ( skipOffset != null ) {
                    vastAd.hasSkipOffset = true;

                    // Without a colon the value is taken as a percentage with its last character
                    // dropped, so "25%" gives 25. With colons it is a time, so "00:00:05" gives
                    // 5000 ms. A non-numeric percentage throws NumberFormatException, which load
                    // reports as 101, while a bad time only yields 0.
                    if ( !skipOffset.contains(":") ) {
                        vastAd.skipOffsetIsPercent = true;
                        vastAd.skipOffset = Long.parseLong(skipOffset.substring(0, skipOffset.length() - 1));
                    } else {
                        vastAd.skipOffsetIsPercent = false;
                        vastAd.skipOffset = VastParser.parseTimeMillis(skipOffset);
                    }
                }

                VastParser.parseLinear(vastAd, parser);
            } else {
                VastParser.skipElement(parser);
            }
        }
    }

    private static final void parseLinear(final VastAd vastAd, final XmlPullParser parser)
            throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, ns, "Linear");

        while ( parser.next() != XmlPullParser.END_TAG ) {
            String subName = parser.getName();
            if ( parser.getEventType() != XmlPullParser.START_TAG ) {
                continue;
            }

            if ( subName != null && subName.equals("Duration") ) {
                // A malformed or empty Duration gives 0 rather than an error, since
                // parseTimeMillis swallows its exceptions.
                vastAd.durationMillis = VastParser.parseTimeMillis(VastParser.readTextElement(parser, "Duration"));
            } else if ( subName != null && subName.equals("TrackingEvents") ) {
                VastParser.parseTrackingEvents(vastAd, parser);
            } else if ( subName != null && subName.equals("MediaFiles") ) {
                VastParser.parseMediaFiles(vastAd, parser);
            } else if ( subName != null && subName.equals("AdParameters") ) {
                // Stored trimmed; readTextElement throws if AdParameters holds child elements.
                vastAd.adParameters = VastParser.readTextElement(parser, "AdParameters");
            } else if ( subName != null && subName.equals("VideoClicks") ) {
                VastParser.parseVideoClicks(vastAd, parser);
            } else {
                VastParser.skipElement(parser);
            }
        }
    }

    private static final void parseTrackingEvents(final VastAd vastAd, final XmlPullParser parser)
            throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, ns, "TrackingEvents");

        while ( parser.next() != XmlPullParser.END_TAG ) {
            if ( parser.getEventType() != XmlPullParser.START_TAG ) {
                continue;
            }

            String name = parser.getName();
            if ( name != null && name.equals("Tracking") ) {
                // The event name is taken as given, null included, and becomes the VastEvent type.
                String event = parser.getAttributeValue(null, "event");

                long offset = 0;
                boolean isOffsetSet = false;
                boolean offsetIsPercent = false;
                boolean isProgressTracking = false;

                if ( event != null && event.equals("progress") ) {
                    isProgressTracking = true;

                    String progressOffset = parser.getAttributeValue(null, "offset");
                    // An empty offset counts as missing, and such a progress event is dropped
                    // below.
                    if ( progressOffset != null && !progressOffset.equals("") ) {
                        isOffsetSet = true;
                        // Offsets parse like skipoffset: "10%" gives 10 as a percentage, and
                        // "00:00:10" gives 10000 ms. A bad percentage throws up to load.
                        if (progressOffset.indexOf(":") < 0) {
                            offset = Long.parseLong(progressOffset.substring(0, progressOffset.length() - 1));
                            offsetIsPercent = true;
                        } else {
                            offset = VastParser.parseTimeMillis(progressOffset);
                            offsetIsPercent = false;
                        }
                    }
                }

                // Reading the URL consumes the element through its END_TAG before the checks, so
                // the continue below leaves the loop aligned.
                String url = VastParser.readTextElement(parser, "Tracking");
                VastEvent vastEvent = new VastEvent(event, url);

                if ( isProgressTracking ) {
                    // A progress tracker without a usable offset is logged and not added.
                    if ( !isOffsetSet ) {
                        Logger.logWarning("Wrong progress no offset tracking url %s", url);
                        continue;
                    }
                    vastEvent.offsetIsPercent = offsetIsPercent;
                    vastEvent.offset = offset;
                }

                // Non-progress events keep whatever offset defaults VastEvent sets.
                vastAd.addEvent(vastEvent);
            } else {
                VastParser.skipElement(parser);
            }
        }
    }

    private static final void parseMediaFiles(final VastAd vastAd, final XmlPullParser parser)
            throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, ns, "MediaFiles");

        // Set by any MediaFile element, even one later filtered out, so a list of only unsupported
        // files does not cause 101.
        boolean isMediaFileFound = false;

        while ( parser.next() != XmlPullParser.END_TAG ) {
            if ( parser.getEventType() != XmlPullParser.START_TAG ) {
                continue;
            }

            String name = parser.getName();
            if ( name != null && name.equals("MediaFile") ) {
                isMediaFileFound = true;

                parser.require(XmlPullParser.START_TAG, ns, "MediaFile");
                // All attributes are read on the start tag, before readText advances the parser
                // past it.
                String type = parser.getAttributeValue(null, "type");
                String bitrate = parser.getAttributeValue(null, "bitrate");
                String width = parser.getAttributeValue(null, "width");
                String height = parser.getAttributeValue(null, "height");
                String apiFramework = parser.getAttributeValue(null, "apiFramework");
                // The parser has already decoded entities once, and these replacements undo a
                // second level. For example, "a=1&amp;amp;b=2" in the XML arrives as "a=1&amp;b=2"
                // and ends as "a=1&b=2".
                String uri = VastParser.readText(parser).replaceAll("&amp;", "&").replaceAll("&lt;", "<").replaceAll("&gt;", ">");

                // Files without a type are dropped. The type is lower-cased first, so "VIDEO/MP4"
                // is accepted.
                if ( type != null ) {
                    type = type.toLowerCase();
                    if ( VastParser.isSupportedMediaType(type, apiFramework) ) {
                        vastAd.mediaFiles.add(new MediaFile(uri, type, bitrate, width, height, apiFramework));
                    }
                }

                // Confirms that readText stopped on MediaFile's end tag; a MediaFile holding child
                // elements throws here.
                parser.require(XmlPullParser.END_TAG, ns, "MediaFile");
            } else {
                VastParser.skipElement(parser);
            }
        }

        // Error 101 is set only when the MediaFiles element held no MediaFile at all; a Linear
        // without MediaFiles never reaches this check.
        if ( !isMediaFileFound ) {
            if ( vastAd != null && vastAd.errorCode == -1 ) {
                vastAd.errorCode = 101;
            }
        }

    }

    /**
     * && binds tighter than ||, so MP4 is accepted with any apiFramework, and JavaScript only when
     * apiFramework is VPAID in any case. Callers pass the type already lower-cased.
     */
    private static final boolean isSupportedMediaType(final String type, final String apiFramework) {
        return "video/mp4".equals(type) || "application/javascript".equals(type) && ( apiFramework != null && apiFramework.equalsIgnoreCase("VPAID") );
    }

    private static final void parseVideoClicks(final VastAd vastAd, final XmlPullParser parser)
            throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, ns, "VideoClicks");

        while ( parser.next() != XmlPullParser.END_TAG ) {
            if ( parser.getEventType() != XmlPullParser.START_TAG ) {
                continue;
            }

            String name = parser.getName();
            if ( name != null && name.equals("ClickThrough") ) {
                // The last ClickThrough wins, while every ClickTracking URL becomes its own
                // "click" event.
                vastAd.clickThroughUrl = VastParser.readTextElement(parser, "ClickThrough");
            } else if ( name != null && name.equals("ClickTracking") ) {
                vastAd.addEvent(new VastEvent("click", VastParser.readTextElement(parser, "ClickTracking")));
            } else {
                VastParser.skipElement(parser);
            }
        }
    }

    // util
    // Parses "HH:MM:SS[.mmm]" into milliseconds; returns 0 on malformed input
    private static final long parseTimeMillis(final String str) {
        // Example: "01:02:03.500" gives 3600000 + 120000 + 3000 + 500 = 3723500 ms. Parts beyond
        // the third are ignored, and fewer parts are read from the hours end, so "05:30" means 5 h
        // 30 min.
        long timeMillis = 0;

        String[] arr = str.split(":");
        try {
            for ( int i = 0, n = Math.min(arr.length, 3); i < n; ++i ) {
                switch ( i ) {
                    case 0: {
                        timeMillis += Long.parseLong(arr[0]) * 60 * 60 * 1000;
                    };break;

                    case 1: {
                        timeMillis += Long.parseLong(arr[1]) * 60 * 1000;
                    };break;

                    case 2: {
                        if ( arr[2].indexOf(".") >= 0 ) {
                            String[] timeArr = arr[2].split("\\.");
                            timeMillis += Long.parseLong(timeArr[0]) * 1000;

                            // The digits after the dot are added as a count of milliseconds, so
                            // ".250" adds 250 and ".5" adds 5.
                            timeMillis += Long.parseLong(timeArr[1]);
                        } else {
                            timeMillis += Long.parseLong(arr[2]) * 1000;
                        }
                    };break;
                }
            }
        } catch (Exception e) {
            // The partial sum is reset, so "01:xx:00" returns 0 rather than the hour already
            // added.
            Logger.logException(e);
            timeMillis = 0;
        }

        return timeMillis;
    }

    private static final String readTextElement(final XmlPullParser parser, final String tag)
            throws IOException, XmlPullParserException {

        // Requires the parser on the start tag and leaves it on the matching end tag; an element
        // holding child elements fails the second require and throws.
        parser.require(XmlPullParser.START_TAG, ns, tag);
        String result = VastParser.readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, tag);
        return result;
    }

    private static final String readText(final XmlPullParser parser) throws IOException, XmlPullParserException {
        // Returns "" for an empty element such as <Error/>, where next() goes straight to the end
        // tag.
        String result = "";
        if ( parser.next() == XmlPullParser.TEXT ) {
            result = parser.getText();
            // After the text, nextTag moves onto the following tag, which for a text-only element
            // is its end tag; the result is trimmed.
            parser.nextTag();
        }
        return result.trim();
    }

    private static final void skipElement(final XmlPullParser parser) throws IOException, XmlPullParserException {
        // Must start on a start tag and stops on the matching end tag. Depth counts open elements:
        // for <a><b/></a> it goes 1, 2, 1, 0 and stops on </a>, and text events leave it
        // unchanged.
        if ( parser.getEventType() != XmlPullParser.START_TAG ) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while ( depth != 0 ) {
            switch ( parser.next() ) {
                case XmlPullParser.END_TAG: {
                    depth--;
                } break;

                case XmlPullParser.START_TAG: {
                    depth++;
                } break;
            }
        }
    }

    private static final void parseExtensions(final VastAd vastAd, final XmlPullParser parser)
            throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, ns, "Extensions");

        while ( parser.next() != XmlPullParser.END_TAG ) {
            if ( parser.getEventType() != XmlPullParser.START_TAG ) {
                continue;
            }

            String name = parser.getName();
            if ( name != null && name.equals("Extension") ) {
                // Each Extension becomes a tree rooted at an empty path, with its attributes
                // stored as leaf children named after them. For example, attribute type="x" turns
                // into child "type" with text "x" and path "/type".
                XmlElement extension = new XmlElement("", "Extension");
                for ( int i = 0, n = parser.getAttributeCount(); i < n; ++i ) {
                    String attrName = parser.getAttributeName(i);
                    String attrValue = parser.getAttributeValue(i);
                    String path = extension.path + "/" + attrName;
                    XmlElement e = new XmlElement(path, attrName);
                    e.setText(attrValue);
                    extension.addChild(e);
                }

                // Fills the tree from the Extension's contents and returns on the Extension end
                // tag, which keeps this loop aligned.
                VastParser.parseExtensionChildren(extension, parser);
                // Each Extension is converted to JSON on its own and added to the ad separately.
                vastAd.addExtension(VastParser.toJson(extension));
            } else {
                VastParser.skipElement(parser);
            }
        }

    }

    /**
     * Builds the subtree below parent by recursion. Each child start tag gets a node whose path
     * extends parent's, its attributes become leaf children, and a recursive call reads its
     * contents. The call returns on parent's end tag.
     */
    private static final void parseExtensionChildren(final XmlElement parent, final XmlPullParser parser) {
        try {
            int eventType;
            do {
                eventType = parser.next();
                if ( eventType == XmlPullParser.START_TAG ) {
                    String name = parser.getName();
                    String path = parent.path + "/" + name;
                    XmlElement child = new XmlElement(path, name);
                    parent.addChild(child);

                    for ( int i = 0, n = parser.getAttributeCount(); i < n; ++i ) {
                        String attrName = parser.getAttributeName(i);
                        String attrValue = parser.getAttributeValue(i);
                        String p = child.path + "/" + attrName;
                        XmlElement e = new XmlElement(p, attrName);
                        e.setText(attrValue);
                        child.addChild(e);
                    }

                    VastParser.parseExtensionChildren(child, parser);
                } else if ( eventType == XmlPullParser.TEXT ) {
                    String content = parser.getText();
                    // setText keeps only non-blank trimmed text, so whitespace between children
                    // leaves earlier text alone and the last non-blank segment wins.
                    parent.setText(content);
                } else if ( eventType == XmlPullParser.END_TAG ) {
                    return;
                } else {
                    // With next(), the only other event possible here is the end of the document,
                    // which is logged and ends the loop.
                    Logger.logError("unknown xml eventType " + String.valueOf(eventType));
                }
            } while ( eventType != XmlPullParser.END_DOCUMENT );
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Converts a node to a JSONObject. Its own text goes under "text" and its children are grouped
     * by name. For example, <Extension type="x"><Id>7</Id><Tag>a</Tag><Tag>b</Tag></Extension>
     * gives {"type":"x","Id":7,"Tag":[{"text":"a"},{"text":"b"}]}.
     */
    private static final JSONObject toJson(final XmlElement extension) {

        JSONObject obj = new JSONObject();

        if ( extension.text != null ) {
            VastParser.putValue(obj, "text", extension.text);
        }

        try {
            HashMap<String, ArrayList<XmlElement>> groupedChild = extension.groupChildrenByName();
            for ( ArrayList<XmlElement> child: groupedChild.values() ) {
                if ( child.size() == 1 ) {
                    XmlElement tag = child.get(0);
                    // A lone child with children of its own becomes a nested object, and a lone
                    // leaf becomes a typed value, or "" when it had no text.
                    boolean isArray = tag.children.size() > 0;
                    if ( isArray ) {
                        obj.put(tag.tagName, VastParser.toJson(tag));
                    } else {
                        VastParser.putValue(obj, tag.tagName, tag.text);
                    }
                } else {
                    // array
                    JSONArray arr = new JSONArray();
                    // Repeated names, including an attribute and an element that share a name,
                    // form an array whose items are always objects, so leaves appear as {"text":
                    // ...}, or {} when blank.
                    for (XmlElement t : child) {
                        arr.put(VastParser.toJson(t));
                    }
                    obj.put(child.get(0).tagName, arr);
                }
            }

        } catch (Exception e) {
            Logger.logException(e);
        }

        return obj;
    }

    /**
     * Types a string: "true" and "false" in any case become booleans, integers that fit an int
     * become ints, and other numbers become doubles, so "9999999999" is stored as a double.
     * Anything else stays a string, and null is stored as "".
     */
    private static final void putValue(final JSONObject obj, final String key, final String value) {
        try {
            if ( value != null ) {
                if ( value.equalsIgnoreCase("true") ) {
                    obj.put(key, true);
                } else if ( value.equalsIgnoreCase("false") ) {
                    obj.put(key, false);
                } else {
                    // try int
                    try {
                        int n = Integer.parseInt(value);
                        obj.put(key, n);
                    } catch ( NumberFormatException e1 ) {
                        // try double
                        try {
                            double f = Double.parseDouble(value);
                            obj.put(key, f);
                        } catch ( NumberFormatException e2 ) {
                            // put string value
                            obj.put(key, value);
                        }
                    }
                }
            } else {
                obj.put(key, "");
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * load reports the outcome of a whole wrapper chain once, through one of these methods.
     */
    public static interface VastCallback {
        /**
         * statusCode is -1 when a response arrived but was empty or could not be parsed, and vast
         * then holds the ad JSON. Otherwise it is the executor's failure code and vast is null.
         */
        public void onError(int statusCode, JSONObject vast);
        /**
         * vast is built from the ad after the whole chain, and cache is the raw XML of the last
         * document fetched.
         */
        public void onLoaded(JSONObject vast, String cache);
    }

}
