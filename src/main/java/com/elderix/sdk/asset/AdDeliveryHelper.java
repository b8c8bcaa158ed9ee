/*
 * Decides whether an ad model may be shown, and prepares its on-disk assets before display.
 * isBlockedForDisplay chains the private checks in a fixed order and stops at the first one that
 * blocks. isEligibleForDisplay reuses most of the same checks but also requires an enabled model
 * in READY state. The schedule and slot helpers come in pairs: a wrapper that returns false for a
 * null or disabled model, and a pure version that takes the Schedule itself. prepareVideoAssets
 * writes text assets, queues at most one VPAID preload per file name through the shared
 * preloadedUrls set, and extracts cover and end-card frames from the downloaded video, rewriting
 * both the model's asset objects and its "assets" JSON.
 */
package com.elderix.sdk.asset;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elderix.sdk.config.SdkConfig;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.asset.AdAsset;
import com.elderix.sdk.model.asset.AdParamAsset;
import com.elderix.sdk.model.asset.AdParameters;
import com.elderix.sdk.model.asset.AssetType;
import com.elderix.sdk.model.asset.ImageAsset;
import com.elderix.sdk.model.asset.StringParameter;
import com.elderix.sdk.model.asset.VideoAsset;
import com.elderix.sdk.model.format.AdFormat;
import com.elderix.sdk.tracking.NetworkHelper;
import com.elderix.sdk.animation.WebViewSettings;
import com.elderix.sdk.util.AdUtils;
import com.elderix.sdk.util.BitmapUtils;
import com.elderix.sdk.util.FileStorage;
import com.elderix.sdk.util.FileUtil;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Stateless ad delivery checks and asset preparation.
 */
public final class AdDeliveryHelper {

    // ===== 1. isBlockedForDisplay =====

    /**
     * Returns true if the ad must not be displayed: inactive, paused, expired, shown too recently,
     * over its frequency cap, out of quota, over its pacing ratio, blocked by a trigger record,
     * outside its schedule slot or not allowed on the current network.
     */
    public static boolean isBlockedForDisplay(AdModel adModel, long currentTime,
                                               long displayIntervalLimit, int hour,
                                               boolean checkInterval,
                                               AdStorage storage, int networkCode) {
        // The result is false only when every check passes. The display-interval check runs only
        // when checkInterval is true, and each check returns at the first rule that blocks.
        if (!adModel.isActive()) return true;
        if (adModel.isPaused()) return true;
        if (isExpired(adModel, currentTime)) return true;
        // Passing false skips the minimum gap since the last display. The six-argument overload
        // always passes true.
        if (checkInterval && isWithinDisplayInterval(adModel, currentTime, displayIntervalLimit)) return true;
        if (exceedsFrequencyCap(adModel)) return true;
        if (!hasRemainingQuota(adModel)) return true;
        if (exceedsPacing(adModel)) return true;
        // Reads adModel.frequency directly, and a null frequency passes this step. exceedsPacing
        // above has already dereferenced frequency, so by this point it must be non-null.
        if (matchesTriggerHistory(adModel.frequency, currentTime, storage)) return true;
        // The hour is used as the slot number. isInScheduleSlot also returns false for a disabled
        // model, so a disabled model is blocked here even when it is active.
        if (!isInScheduleSlot(adModel, hour)) return true;
        if (!isAllowedForPlacement(networkCode, adModel.getFormat())) return true;
        return false;
    }

    /**
     * A null schedule never expires, and an expireTime of -1 means no expiry. The comparison is
     * strict: with expireTime 1000, a time of 1000 still passes and 1001 is expired.
     */
    private static boolean isExpired(AdModel adModel, long currentTime) {
        if (adModel.schedule == null) return false;
        long expireTime = adModel.schedule.expireTime;
        return expireTime != -1L && currentTime > expireTime;
    }

    /**
     * Example: last display at 10_000, now 12_000, limit 5_000 gives a gap of 2_000, which is
     * below the limit, so the ad is blocked.
     */
    private static boolean isWithinDisplayInterval(AdModel adModel, long currentTime, long intervalLimit) {
        return (currentTime - adModel.getLastDisplayTime()) < intervalLimit;
    }

    /**
     * The cap applies only to enabled models; a disabled model gets realCap -1, which means
     * uncapped. When enabled, frequency must be non-null. Example: cap 3 with 3 total impressions
     * blocks the ad.
     */
    private static boolean exceedsFrequencyCap(AdModel adModel) {
        int realCap = adModel.enabled ? adModel.frequency.cap : -1;
        if (realCap != -1 && adModel.getTotalImpressions() >= realCap) return true;
        return false;
    }

    /**
     * -1 means unlimited. Zero or any other negative value counts as no quota left.
     */
    private static boolean hasRemainingQuota(AdModel adModel) {
        int remaining = adModel.getRemainingQuota();
        return remaining == -1 || remaining > 0;
    }

    /**
     * Both counts are shifted by one, so an ad with no impressions yields 1/1 = 1.0 and the
     * division never hits zero. Example: impressionCount 2 and 9 total impressions give 3/10 =
     * 0.3; with pacingRatio 0.5 the ad is blocked.
     */
    private static boolean exceedsPacing(AdModel adModel) {
        double effectivePacing = adModel.impressionCount + 1;
        double totalCount = adModel.getTotalImpressions() + 1;
        return (effectivePacing / totalCount) < adModel.frequency.pacingRatio;
    }

    /**
     * Returns true if any trigger record of the frequency's trigger types lies within its
     * time window and has reached its threshold.
     */
    public static boolean matchesTriggerHistory(
            AdModel.AdFrequency frequency, long currentTime, AdStorage storage) {
        // A null frequency means there are no trigger limits to match.
        if (frequency == null) return false;
        for (String triggerType : frequency.triggerTypes()) {
            // Every value stored under a trigger type must be a map of Integer to CapEntry.
            // The unchecked cast only fails once entries are read.
            @SuppressWarnings("unchecked")
            Map<Integer, AdStorage.CapEntry> records =
                    (Map<Integer, AdStorage.CapEntry>) storage.get(triggerType);

            // A trigger type with nothing stored is skipped.
            if (records != null) {
                for (Map.Entry<Integer, AdStorage.CapEntry> entry : records.entrySet()) {
                    AdStorage.CapEntry val = entry.getValue();
                    // Math.abs makes the window reach both ways, so a record whose periodStart
                    // lies in the future by less than period also counts. Example: periodStart
                    // 1_000, period 500, now 1_400 gives 400 < 500, so the record is in the
                    // window. A period of zero or less never matches.
                    boolean inTimeWindow = Math.abs(currentTime - val.periodStart) < val.period;
                    boolean meetsThreshold = val.count >= val.limit;
                    if (inTimeWindow && meetsThreshold) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same as the seven-argument form with checkInterval fixed to true.
     */
    public static boolean isBlockedForDisplay(AdModel adModel, long currentTime,
                                               long displayIntervalLimit, int hour,
                                               AdStorage storage, int networkCode) {
        return isBlockedForDisplay(adModel, currentTime, displayIntervalLimit,
                hour, true, storage, networkCode);
    }

    /**
     * Only VPAID formats consult NetworkHelper with the network code; every other format passes.
     */
    private static boolean isAllowedForPlacement(int networkCode, AdFormat format) {
        if (!AdFormat.isVpaid(format)) return true;
        return NetworkHelper.isAllowed(networkCode);
    }

    // ===== 2. isWithinSchedule =====

    /**
     * Schedule validity check with enabled gate. Always wraps isWithinScheduleAt.
     */
    public static boolean isWithinSchedule(AdModel adModel, long currentTime) {
        // A null or disabled model is never within schedule, whatever the times say.
        if (!isEnabled(adModel)) return false;
        return isWithinScheduleAt(adModel.schedule, currentTime);
    }

    /**
     * Pure schedule time check. Does NOT gate on enabled flag.
     * <p>A null schedule is treated as not within.
     */
    public static boolean isWithinScheduleAt(AdModel.Schedule schedule, long currentTime) {
        if (schedule == null) return false;

        // Added to the GMT hour as a possibly fractional number of hours. It is used only in the
        // GMT branch.
        float currentOffset = schedule.timezoneOffset;

        int currentDay;
        float currentHour;
        
        // Local time uses the device's default time zone, ignores timezoneOffset, and takes whole
        // hours without minutes.
        if (schedule.useLocalTime) {
            Date date = new Date(currentTime);
            currentHour = date.getHours();
            currentDay = date.getDay();
        } else {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            cal.setTimeInMillis(currentTime);
            // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday in every locale, so
            // subtracting 1 gives 0 for Sunday through 6 for Saturday, the same numbering
            // Date.getDay() gives in the local-time branch.
            currentDay = (cal.get(Calendar.DAY_OF_WEEK) - 1);
            // Minutes are folded in as a fraction so that half-hour offsets land correctly.
            // Example: 23:30 GMT with offset +5.5 gives 23.5 + 5.5 = 29.0, which wraps below to
            // 5.0 on the next day.
            currentHour = cal.get(Calendar.HOUR_OF_DAY) + (float) cal.get(Calendar.MINUTE) / 60 + currentOffset;
            
            // A single wrap normalises results only within one day either side, so the offset must
            // stay between -24 and +24 hours.
            if (currentHour < 0) {
                currentHour += 24;
                currentDay--;
            } else if (currentHour >= 24) {
                currentHour -= 24;
                currentDay++;
            }
            // Keeps the day in 0..6 after a wrap. Example: Saturday (6) plus one becomes 7, which
            // becomes 0 (Sunday).
            if (currentDay < 0) {
                currentDay += 7;
            } else if (currentDay > 6) {
                currentDay -= 7;
            }
        }

        // The fractional hour is truncated toward zero, so 5.99 is checked as hour 5.
        if (!schedule.matchesDayHour(currentDay, (int) currentHour)) return false;

        // startTime is inclusive and endTime exclusive. With start 100 and end 200, time 100 is
        // within and 200 is not.
        if (schedule.startTime > currentTime) return false;
        if (schedule.endTime <= currentTime) return false;

        return true;
    }

    // ===== 3. isInScheduleSlot =====

    /**
     * Checks the slot against the schedule's included or excluded slots.
     */
    public static boolean isInScheduleSlot(AdModel adModel, int currentSlot) {
        // A null or disabled model has no slot, which makes isBlockedForDisplay block and
        // isEligibleForDisplay reject.
        if (!isEnabled(adModel)) return false;
        return matchesIncludedValues(adModel.schedule, currentSlot);
    }

    /**
     * A non-null included set takes priority and the excluded set is then ignored. An empty
     * included set matches no slot, and when neither set exists every slot matches.
     */
    public static boolean matchesIncludedValues(AdModel.Schedule schedule, int slot) {
        if (schedule == null) return false;

        Set<Integer> included = schedule.includedSlots;
        Set<Integer> excluded = schedule.excludedSlots;

        if (included != null) {
            return included.contains(slot);
        } else if (excluded != null) {
            return !excluded.contains(slot);
        }
        return true;
    }

    // ===== 4. matchesTargetGroups =====

    public static boolean matchesTargetGroups(AdModel.AdType adTargets, Set<String> fetchedTargets) {
        // Groups are OR-ed and the targets inside a group are AND-ed. Example: with groups
        // [[a,b],[c]] and fetched {c}, the second group matches. An empty group matches trivially.
        // fetchedTargets must be non-null whenever groups exist.
        if (adTargets == null || adTargets.groups.length == 0) return true;

        for (AdModel.AdType.TargetGroup group : adTargets.groups) {
            boolean allMatched = true;
            for (String target : group) {
                if (!fetchedTargets.contains(target)) {
                    allMatched = false;
                    break;
                }
            }
            if (allMatched) return true;
        }
        return false;
    }

    /**
     * Build human-readable matched target string for ad model.
     * Lists each fetched target found in any target group: [a,b,c]
     */
    public static String buildMatchedTargets(AdModel adModel, Set<String> fetchedTargets) {
        // Unlike matchesTargetGroups, targets must be non-null here. Returns null when there are
        // no groups or no fetched targets, and "[]" when no fetched target appears in any group.
        // The order follows the iteration order of fetchedTargets.
        AdModel.AdType adTargets = adModel.targets;
        if (adTargets.groups.length == 0) return null;
        if (fetchedTargets.size() <= 0) return null;

        AdModel.AdType.TargetGroup[] targets = adTargets.groups;
        StringBuilder matchedBuilder = new StringBuilder();

        matchedBuilder.append("[");
        for (String fetchedTarget : fetchedTargets) {
            for (AdModel.AdType.TargetGroup target : targets) {
                // The inner break lists each fetched target once, even when several groups contain
                // it.
                int index = target.indexOf(fetchedTarget);
                if (index != -1) {
                    matchedBuilder.append(fetchedTarget).append(",");
                    break;
                }
            }
        }
        // Trims the trailing comma only when something was appended: "[a,b," becomes "[a,b]",
        // while "[" is left as is.
        if (matchedBuilder.length() > 1) {
            matchedBuilder.setLength(matchedBuilder.length() - 1);
        }
        matchedBuilder.append("]");

        return matchedBuilder.toString();
    }

    // ===== 5. isEligibleForDisplay =====

    /**
     * Display eligibility check with 8 sub-checks, including state == READY and the
     * placement/network check.
     */
    public static boolean isEligibleForDisplay(AdModel adModel, int hour, int networkCode) {
        // Unlike isBlockedForDisplay, this skips the expiry, display-interval and trigger-history
        // checks, and it also requires an enabled model.
        if (!isEnabled(adModel)) return false;
        if (adModel.getState() != AdModel.AdState.READY) return false;
        if (adModel.isPaused()) return false;
        if (exceedsFrequencyCap(adModel)) return false;
        if (!hasRemainingQuota(adModel)) return false;
        if (exceedsPacing(adModel)) return false;
        if (!isInScheduleSlot(adModel, hour)) return false;
        if (!isAllowedForPlacement(networkCode, adModel.getFormat())) return false;
        return true;
    }

    // ===== 6. isCoverMissing =====

    /**
     * Check if a video ad's cover image is missing or its file is absent.
     * Used during asset preparation to determine if a cover needs to be extracted.
     */
    public static boolean isCoverMissing(Context context, AdParameters adParameters) {
        // Only parameters that carry a VIDEO asset can report a missing cover. A cover asset whose
        // isEmpty() is true is not treated as missing.
        if (adParameters == null) return false;
        
        if (adParameters.hasAsset(AssetType.VIDEO)) {
            if (!adParameters.hasAsset(AssetType.COVER)) {
                Logger.d("video no cover ");
                return true;
            }
            ImageAsset cover = (ImageAsset) adParameters.getAsset(AssetType.COVER);
            if (!cover.isEmpty()) {
                // The path is plain concatenation of rootDir and the file name, with no separator
                // added.
                String coverPath = FileStorage.getInstance(context).rootDir + cover.fileName;
                File coverFile = new File(coverPath);
                Logger.d("video has cover " + coverPath);
                if (!coverFile.exists()) {
                    Logger.d("video has cover but no file");
                    return true;
                }
            }
        }
        return false;
    }

    // ===== 7. buildCoverFileName =====

    /**
     * Build the cover image file name (portrait or landscape) from the ad id and the IMAGE1 url.
     */
    public static String buildCoverFileName(AdModel adModel, boolean isPortrait) {
        // Portrait names take the first 2 hash characters plus "coverp", landscape names the first
        // 3 plus "cover". Example: id 1234567, a hash starting "abc" and an IMAGE1 url ending in
        // ".jpg" give "34567_abcoverp.jpg" and "34567_abccover.jpg". IMAGE1 must exist.
        String fileSuffix = isPortrait ? "coverp" : "cover";
        int hashLength = isPortrait ? 2 : 3;
        String endCardUrl = ((ImageAsset) adModel.getAsset(AssetType.IMAGE1)).url;
        String fileName = StringUtils.getHash(endCardUrl).substring(0, hashLength) + fileSuffix;
        // An id of -1 falls back to the source id.
        String adBaseFileName = String.valueOf(
                adModel.getId() == -1 ? adModel.getSourceId() : adModel.getId()
        );
        // Keeps the last five characters; shorter ids such as "42" are used whole.
        String shortId = adBaseFileName.substring(Math.max(0, adBaseFileName.length() - 5));
        // The dot is added only for a non-empty extension, so a url without one yields a name with
        // no extension.
        String extension = StringUtils.getExtension(endCardUrl);
        if (!extension.equals("")) {
            extension = "." + extension;
        }
        return String.format("%s_%s%s", shortId, fileName, extension);
    }

    /**
     * Collect cover image file names into the given map (both portrait and landscape),
     * only for formats that use cover images.
     */
    public static void collectCoverFileNames(AdModel adModel, Map<String, Boolean> fileNames) {
        // Other formats leave the map untouched. Existing keys are overwritten with true.
        if (AdFormat.isPanoramic(adModel.getFormat())) {
            fileNames.put(buildCoverFileName(adModel, true), true);
            fileNames.put(buildCoverFileName(adModel, false), true);
        }
    }

    // ===== 8. prepareVideoAssets =====

    /**
     * Prepare ad-specific asset files.
     * Handles text file writing, VPAID preloading, and cover and end card image extraction from the video.
     *
     * @param context      application context
     * @param adModel      the ad model to prepare assets for
     * @param deltaInMS    milliseconds to seek for cover extraction, or -1 for default (100ms)
     */
    public static boolean prepareVideoAssets(
            final Context context,
            final AdModel adModel,
            final long deltaInMS) throws IOException {
        // Declared outside the try so that finally can release whichever of them were created,
        // including on every early return of false.
        FileOutputStream outStream = null;
        MediaMetadataRetriever medataRetriever = null;
        Bitmap thumbnail = null;

        try {
            AdParameters adParameters = adModel.getParameters();

            // 1. Write text file assets
            if (adParameters != null && adParameters.kinds.contains(AdAsset.AssetKind.TEXT_FILE)) {
                String assetDir = FileStorage.getInstance(context).rootDir;
                for (AdAsset asset : adParameters.values()) {
                    if (asset.kind != AdAsset.AssetKind.TEXT_FILE) continue;
                    AdParamAsset textAsset = (AdParamAsset) asset;
                    String content = textAsset.content;
                    if (content == null) continue;

                    String filePath = assetDir + textAsset.fileName;
                    File file = new File(filePath);
                    if (file.exists() && content.equals(FileUtil.readString(filePath))) {
                        continue;
                    }
                    FileUtil.writeString(filePath, content);
                    if (SdkConfig.developEnabled) {
                        Logger.d("save " + file.getName());
                    }
                }
            }

            // 2. VPAID preloading, once per VPAID file
            if (AdFormat.isVpaid(adModel.getFormat())) {
                // The preload runs only when the VPAID parameter exists and AdUtils reports
                // download state 4.
                StringParameter vpaidParam = (StringParameter) adModel.getAsset(AssetType.VPAID);
                if (vpaidParam != null
                        && AdUtils.getDownloadState(context, vpaidParam) == 4) {
                    final String vpaidPath = FileStorage.getInstance(context).rootDir + vpaidParam.value;
                    final String vpaidFileName = vpaidParam.value;
                    // Synchronizing on the set makes the check-and-add atomic across threads.
                    // Entries are never removed, so each file name is preloaded at most once per
                    // process.
                    synchronized (preloadedUrls) {
                        if (!preloadedUrls.contains(vpaidFileName)) {
                            preloadedUrls.add(vpaidFileName);

                            // The WebView is created on the main looper's thread. The post returns
                            // at once, so this method continues without waiting for the load.
                            Handler handler = new Handler(context.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        WebView wv = new WebView(context);
                                        new WebViewSettings();
                                        WebViewSettings.applyDefaultSettings(wv.getSettings());
                                        WebViewSettings.applyFileAccessSettings(wv.getSettings());

                                        if (SdkConfig.developEnabled) {
                                            Logger.d("preload " + vpaidPath);
                                        }

                                        WebViewClient wvc = new WebViewClient() {
                                            @Override
                                            public void onPageFinished(WebView view, String url) {
                                                try {
                                                    // Only the finish of the VPAID page itself triggers
                                                    // the switch to about:blank, which unloads the
                                                    // preloaded page.
                                                    if (url.indexOf(vpaidFileName) != -1) {
                                                        view.loadUrl("about:blank");
                                                    }
                                                } catch (Throwable e) {
                                                    Logger.e(e);
                                                }
                                            }
                                        };
                                        wv.setWebViewClient(wvc);
                                        wv.loadUrl("file://" + vpaidPath);
                                    } catch (Throwable e) {
                                        // Errors are only logged here; they cannot reach
                                        // prepareVideoAssets, which has already moved on.
                                        Logger.e(e);
                                    }
                                }
                            });
                        }
                    }
                }
            }

            // 3. Cover (video thumbnail) extraction
            if (isCoverMissing(context, adParameters)) {
                String videoUrl;
                VideoAsset videoAsset;
                File videoFile;
                String rootDir;
                String coverFileName;
                {
                    videoAsset = ((VideoAsset) adModel.getAsset(AssetType.VIDEO));
                    rootDir = FileStorage.getInstance(context).rootDir;
                    videoUrl = rootDir + videoAsset.fileName;
                    // The base name is the video file name up to its first dot: "clip.v2.mp4"
                    // gives "clip", so the cover is written as "clip.jpg" in rootDir.
                    coverFileName = videoAsset.fileName.split("\\.")[0];
                    videoFile = new File(videoUrl);
                    if (!videoFile.exists()) return false;
                    // A video under 50 KiB (51,200 bytes) is deleted, and preparation ends with
                    // false.
                    if (videoFile.length() < (50 * 1024)) {
                        videoFile.delete();
                        Logger.d("delete " + videoUrl);
                        return false;
                    }
                }

                // deltaInMS -1 keeps the 100 ms default, while 0 asks for the first frame.
                // getFrameAtTime takes microseconds, hence the factor of 1000: 100 ms becomes
                // 100_000 µs.
                long desiredTimeMS = 100;
                if (deltaInMS > -1) {
                    desiredTimeMS = deltaInMS;
                }

                medataRetriever = new MediaMetadataRetriever();
                medataRetriever.setDataSource(videoUrl);
                String videoDuration = medataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                Logger.d("get duration = " + videoDuration);
                // A missing or zero duration deletes the video. A non-numeric duration makes
                // parseLong throw, which the outer catch logs before the method returns false.
                if (StringUtils.isEmpty(videoDuration) || Long.parseLong(videoDuration) == 0) {
                    videoFile.delete();
                    Logger.d("delete " + videoUrl);
                    return false;
                }

                // OPTION_CLOSEST_SYNC returns the nearest sync frame, so the image may not come
                // from exactly desiredTimeMS.
                thumbnail = medataRetriever.getFrameAtTime(desiredTimeMS * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (thumbnail == null) {
                    Logger.d("can not retrieve cover bitmap " + videoUrl);
                    videoFile.delete();
                    return false;
                }

                {
                    File covetFile = new File(rootDir, coverFileName + ".jpg");
                    // An existing JPEG is not overwritten, but the cover asset and JSON are still
                    // rebuilt from this thumbnail's dimensions.
                    if (!covetFile.exists()) {
                        outStream = new FileOutputStream(covetFile);
                        thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                        outStream.flush();
                    }

                    int w = thumbnail.getWidth();
                    int h = thumbnail.getHeight();

                    // getJSONObject throws when "assets" is absent; that exception is caught below
                    // and the method returns false.
                    JSONObject assetsJson = adModel.getJson().getJSONObject("assets");
                    // The thumbnail size is taken as the real video size and is written both to
                    // the VideoAsset and to the model's JSON, so the two stay in agreement.
                    if (w != videoAsset.width || h != videoAsset.height) {
                        videoAsset.width = w;
                        videoAsset.height = h;

                        JSONObject videoJson = assetsJson.getJSONObject("video");
                        videoJson.put("width", w);
                        videoJson.put("height", h);
                    }

                    // The JSON goes into "assets" under "cover" before ImageAsset.create is built
                    // from the same object, so the model and its JSON describe the same local
                    // file. The size of -1 and the updated_time of 0 are fixed values.
                    JSONObject coverJson = new JSONObject();
                    coverJson.put("type", "IMAGE");
                    coverJson.put("width", w);
                    coverJson.put("height", h);
                    coverJson.put("size", -1);
                    coverJson.put("updated_time", 0L);
                    coverJson.put("url", "file://" + covetFile.getAbsolutePath());
                    assetsJson.put("cover", coverJson);

                    ImageAsset cover = ImageAsset.create(adModel.getId(), "cover", coverJson);

                    adModel.setAsset(AssetType.COVER, cover);

                    // Replace the video asset when the measured duration differs from the stored one.
                    {
                        // Re-reads the VIDEO asset so that the rebuilt JSON carries the width and
                        // height just measured. Example: a stored duration of 30000 against a
                        // measured 30040 replaces the asset and calls setDuration(30040).
                        VideoAsset va = (VideoAsset) adModel.getAsset(AssetType.VIDEO);
                        long duration = Long.parseLong(videoDuration);
                        if (va.duration != duration) {
                            JSONObject vjo = new JSONObject();
                            vjo.put("type", "VIDEO");
                            vjo.put("width", va.width);
                            vjo.put("height", va.height);
                            vjo.put("size", va.fileSize);
                            vjo.put("updated_time", va.updatedTime);
                            vjo.put("url", va.url);
                            vjo.put("md5", va.hash);
                            vjo.put("duration", duration);
                            Logger.d("renew video asset, old duration: " + va.duration + " , new duration: " + duration);
                            VideoAsset nva = VideoAsset.create(adModel.getId(), "video", vjo);
                            adModel.setAsset(AssetType.VIDEO, nva);
                            adModel.setDuration(duration);
                            adModel.getJson().getJSONObject("assets").put("video", vjo);
                        }
                    }
                }
            }

            // 4. End card extraction
            {
                // Mirrors isCoverMissing for ENDCARD1, but only for splash-endcard formats. An
                // end-card asset that reports isEmpty() is not treated as missing.
                boolean needsEndCard = false;
                if (AdFormat.isSplashEndcard(adModel.getFormat())
                        && adParameters != null && adParameters.hasAsset(AssetType.VIDEO)) {
                    if (!adParameters.hasAsset(AssetType.ENDCARD1)) {
                        Logger.d("video no end card");
                        needsEndCard = true;
                    } else {
                        ImageAsset endCardImg = (ImageAsset) adParameters.getAsset(AssetType.ENDCARD1);

                        if (!endCardImg.isEmpty()) {
                            String endcardPath = FileStorage.getInstance(context).rootDir + endCardImg.fileName;
                            File endcardFile = new File(endcardPath);
                            Logger.d("video has end card " + endcardPath);
                            if (!endcardFile.exists()) {
                                Logger.d("video has end card but no file");
                                needsEndCard = true;
                            }
                        }
                    }
                }

                if (needsEndCard) {
                    String videoUrl;
                    VideoAsset videoAsset;
                    File videoFile;
                    String rootDir;
                    String endCardFileName;
                    {
                        videoAsset = ((VideoAsset) adModel.getAsset(AssetType.VIDEO));
                        rootDir = FileStorage.getInstance(context).rootDir;
                        videoUrl = rootDir + videoAsset.fileName;
                        endCardFileName = videoAsset.fileName.split("\\.")[0];
                        videoFile = new File(videoUrl);
                        if (!videoFile.exists()) return false;
                        if (videoFile.length() < (50 * 1024)) {
                            videoFile.delete();
                            Logger.d("delete " + videoUrl);
                            return false;
                        }
                    }

                    // The retriever from the cover step must be released before the variable is
                    // reassigned, because finally sees only the last one.
                    if (medataRetriever != null) {
                        medataRetriever.release();
                    }
                    medataRetriever = new MediaMetadataRetriever();
                    medataRetriever.setDataSource(videoUrl);
                    String videoDuration = medataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    Logger.d("get duration = " + videoDuration);
                    if (StringUtils.isEmpty(videoDuration) || Long.parseLong(videoDuration) == 0) {
                        videoFile.delete();
                        Logger.d("delete " + videoUrl);
                        return false;
                    }

                    // Takes the frame 100 ms before the end; durations of 100 ms or less use the
                    // duration itself. Example: 15_000 ms becomes 14_900 ms, requested as
                    // 14_900_000 µs.
                    long endTime = Long.valueOf(videoDuration);
                    if (endTime > 100) {
                        endTime -= 100;
                    }
                    // Recycles the cover bitmap before the variable is replaced, since finally
                    // only reaches the last bitmap.
                    if (thumbnail != null && !thumbnail.isRecycled()) {
                        thumbnail.recycle();
                    }
                    thumbnail = medataRetriever.getFrameAtTime(endTime * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    if (thumbnail == null) {
                        Logger.d("can not retrieve end card bitmap " + videoUrl);
                        videoFile.delete();
                        return false;
                    }

                    {
                        File outPutFile = new File(rootDir, endCardFileName + "_endcard.jpg");
                        if (!outPutFile.exists()) {
                            // Closes the cover's stream before the variable is reused for the
                            // end-card file.
                            if (outStream != null) {
                                outStream.close();
                            }
                            outStream = new FileOutputStream(outPutFile);

                            // The JPEG is written from the bitmap returned by BitmapUtils.copy,
                            // which is recycled right after. The thumbnail itself stays alive so
                            // its size can be read below.
                            Bitmap bitmap = BitmapUtils.copy(thumbnail);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                            outStream.flush();
                            bitmap.recycle();
                        }

                        int w = thumbnail.getWidth();
                        int h = thumbnail.getHeight();

                        JSONObject assetsJson = adModel.getJson().getJSONObject("assets");
                        if (w != videoAsset.width || h != videoAsset.height) {
                            videoAsset.width = w;
                            videoAsset.height = h;

                            JSONObject videoJson = assetsJson.getJSONObject("video");
                            videoJson.put("width", w);
                            videoJson.put("height", h);
                        }

                        JSONObject endcardJson = new JSONObject();
                        endcardJson.put("type", "IMAGE");
                        endcardJson.put("width", w);
                        endcardJson.put("height", h);
                        endcardJson.put("size", -1);
                        endcardJson.put("updated_time", 0L);
                        endcardJson.put("url", "file://" + outPutFile.getAbsolutePath());
                        // Stored under "endcard1" in the JSON and as ENDCARD1 on the model, with
                        // the same fixed size and updated_time values as the cover.
                        assetsJson.put("endcard1", endcardJson);

                        ImageAsset im = ImageAsset.create(adModel.getId(), "endcard1", endcardJson);
                        adModel.setAsset(AssetType.ENDCARD1, im);
                        thumbnail.recycle();
                    }
                }
            }

            // Reached only when no step returned early or threw. Any Throwable from file, JSON,
            // cast or parse errors is logged and ends in false.
            return true;
        } catch (Throwable e) {
            Logger.e(e);
        } finally {
            // Runs on every exit, including early returns: it closes the stream, recycles a bitmap
            // that is still live and releases the retriever.
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    Logger.e(e);
                }
            }
            if (thumbnail != null && !thumbnail.isRecycled()) {
                thumbnail.recycle();
            }
            if (medataRetriever != null) {
                medataRetriever.release();
            }
        }
        return false;
    }

    /**
     * Null-safe gate shared by the schedule, slot and eligibility checks.
     */
    private static boolean isEnabled(AdModel adModel) {
        return adModel != null && adModel.enabled;
    }

    /** VPAID file names that have already been queued for background preloading. */
    private static Set<String> preloadedUrls = new HashSet<>();

}
