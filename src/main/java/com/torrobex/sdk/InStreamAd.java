package com.torrobex.sdk;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.elderix.sdk.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * InStreamAd implementation.
 *
 * <p>This is InStreamAd class. Integrate this class to publisher's view, and your
 * party will serve the AD.
 */
public class InStreamAd implements ActivityStatusListener {

	public static final int CE_AD_BREAK_REMAIN_TIME_INVALID = -1;
	public static final int CE_AD_REMAIN_TIME_INVALID = -1;
	public static final int CE_CURRENT_AD_NUM_INVALID = -1;
	public static final int CE_TOTAL_AD_NUM_INVALID = -1;

	public static final int AD_PREPARE_ADVANCE_TIME = 30000; // Prepare AD in how much time before mid-roll AD plays

	private Context context = null;
	private String placement = null;
	private DisplayAd displayAd = null;

	private ViewGroup container = null;

	private Handler handler = null;

	private CEContentProgressProvider contentProgressProvider = null;

	private CEAdSize adSize = null;

	private InStreamAdListener adListener = null;

	private View dismissView = null;

	private List<Long> cuePoints = null;
	private List<CEAdBreak> adBreaks = null;
	private boolean cuePointsLoaded = false;

	private boolean testMode = false;

	private boolean adPlaying = false;
	private boolean requestPending = false;
	private boolean adUnavailable = false;
	private boolean autoRequestStarted = false;

	private InStreamAd self = this;

	private AdBreakMgr breakMgr = null;

	private HashSet<Long> impressedCuePoints = null;
	private HashSet<View> friendlyObstructions = null;
	private HashSet<Long> failedCuePoints = null;

	private Map<String, Object> adOptions = null;
	private TreeMap<Long, CEAdBreak> cuePointBreaks = null; // Use for showing AD.
	private long playPosition = -1;
	private long contentDuration = -1;
	private long key = -1;
	private RequestInfo requestInfo = null;

	private Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {
			pollProgress();
		}
	};

	private DisplayAd.InStreamListener displayListener = new DisplayAd.InStreamListener() {

		@Override
		public void onAdLoaded(Ad ad) {
			try {
				Logger.log("INSTREAM_AD", InStreamAd.this + "onAdLoaded");

				breakMgr.adView = displayAd.getView();
				ad.setCuePointValue(breakMgr.cuePointTime);

				// A loaded ad without a view is reported as a render error (111). The content is
				// resumed only if play() had already started.
				if (breakMgr.adView != null) {
					if (adListener != null && !breakMgr.playing) {
						// The type defaults to 1 when the loaded break has no CEAdBreak.
						int cuePointType = 1;

						if (breakMgr.adBreak != null) {
							cuePointType = breakMgr.adBreak.getType();
						}

						adListener.onRequestContentPause(self, cuePointType, breakMgr.cuePointTime);
					}
				} else {
					if (adListener != null) {
						adListener.onAdError(self, createAdError(placement, 111,
							testMode));
						if (breakMgr.playing) {
							adListener.onRequestContentResume(self, 0);
						}
					}
				}
			} catch (Exception e) {
				Log.e("INSTREAM_AD", e.getMessage(), e);
			}
		}

		@Override
		public void onError(Ad ad, AdError error) {
			try {
				Logger.log("INSTREAM_AD", InStreamAd.this + "onError: " + error.getErrorCode());
				switch (error.getErrorCode()) {
					case 102:
					case 106:
					case 107:
					case 108:
					case 109:
					case 110:
						// These error codes mark the ad as unavailable. pollProgress then returns
						// at once, and onActivityResume no longer restarts polling, so no further
						// breaks are requested.
						adUnavailable = true;
						break;

					default:
						break;
				}

				// During playback the content is resumed and the break is torn down. Before
				// playback the error is only passed to the listener.
				if (breakMgr.playing) {
					if (adListener != null) {
						adListener.onRequestContentResume(self, 0);
					}
					stop();

				} else {
					if (adListener != null) {
						adListener.onAdError(self, error);
					}
				}
			} catch (Exception e) {
				Log.e("INSTREAM_AD", e.getMessage(), e);
			}
		}

		@Override
		public void onAdClicked(Ad ad) {
			try {
				Logger.log("INSTREAM_AD", InStreamAd.this + "onAdClicked");

				if (adListener != null) {
					adListener.onAdClicked(self);
				}
			} catch (Exception e) {
				Log.e("INSTREAM_AD", e.getMessage(), e);
			}
		}

		@Override
		public void onAdImpression(Ad ad) {
			try {
				Logger.log("INSTREAM_AD", InStreamAd.this + "onAdImpression");

				impressedCuePoints.add(breakMgr.cuePointTime);

				if (adListener != null) {
					adListener.onAdImpression(self);
				}
			} catch (Exception e) {
				Log.e("INSTREAM_AD", e.getMessage(), e);
			}
		}

		@Override
		public void onAdMute(Ad ad) {
			try {
				Logger.log("INSTREAM_AD", InStreamAd.this + "onAdMute");

				if (adListener != null) {
					adListener.onAdMute(self);
				}
			} catch (Exception e) {
				Log.e("INSTREAM_AD", e.getMessage(), e);
			}
		}

		@Override
		public void onAdUnmute(Ad ad) {
			try {
				Logger.log("INSTREAM_AD", InStreamAd.this + "onAdUnmute");

				if (adListener != null) {
					adListener.onAdUnmute(self);
				}
			} catch (Exception e) {
				Log.e("INSTREAM_AD", e.getMessage(), e);
			}
		}

		@Override
		public void onVideoStart(Ad ad) {
			try {
				Logger.log("INSTREAM_AD", InStreamAd.this + "onVideoStart");

				if (adListener != null) {
					adListener.onVideoStart(self);
				}

				// The ad number counts consecutive ads from the same campaign. A different
				// campaign restarts the count at 1.
				if (breakMgr.campaignId != null && breakMgr.campaignId.equals(ad.getCampaignId())) {
					breakMgr.currentAdNum++;
				} else {
					breakMgr.currentAdNum = 1;
					breakMgr.campaignId = ad.getCampaignId();
				}
			} catch (Exception e) {
				Log.e("INSTREAM_AD", e.getMessage(), e);
			}
		}

		@Override
		public void onVideoEnd(Ad ad) {
			try {
				Logger.log("INSTREAM_AD", InStreamAd.this + "onVideoEnd");

				// Resetting to -1 lets the next ad's first progress call reseed the remaining
				// time.
				breakMgr.adRemainTime = -1;

				if (adListener != null) {
					adListener.onVideoEnd(self);
				}

				// The content resumes only after the last ad of the break has ended, not after
				// each ad.
				if (displayAd.controller.isAdBreakFinished()) {
					if (adListener != null) {
						adListener.onRequestContentResume(self, 0);
					}
					stop();
				}
			} catch (Exception e) {
				Log.e("INSTREAM_AD", e.getMessage(), e);
			}
		}

		@Override
		public void onVideoProgress(Ad ad, int totalTime, int currentTime) {
			try {
				CEAdBreak cuePointBreak = cuePointBreaks.get(breakMgr.cuePointTime);

				if (cuePointBreak != null) {
					int cuePointType = cuePointBreak.getType();

					switch (cuePointType) {
						case 1:
							breakMgr.currentAdNum = 1;
							breakMgr.totalAdNum = 1;
							breakMgr.adRemainTime = totalTime - currentTime;
							breakMgr.adBreakRemainTime = breakMgr.adRemainTime > 0 ? breakMgr.adRemainTime : 0;

							if (breakMgr.adBreak != null) {
								long latestNonSkippableTime = breakMgr.adBreak.getLatestNonSkippableTime();
								long breakRemainTime;

								// A latest non-skippable time below 0 or beyond the ad length
								// falls back to the whole ad. For example, total 30000, latest
								// 5000 and current 2000 give 3000 ms left in the break.
								if (latestNonSkippableTime < 0 || latestNonSkippableTime > totalTime) {
									breakRemainTime = totalTime - currentTime;
								} else {
									breakRemainTime = latestNonSkippableTime - currentTime;
								}
								breakMgr.adBreakRemainTime = breakRemainTime > 0 ? breakRemainTime : 0;
							}
							break;

						case 3:
							breakMgr.totalAdNum = cuePointBreak.getMaxAd();
							breakMgr.adRemainTime = totalTime - currentTime;
							// Breaks of type 3 report no break-level countdown. Only the per-ad
							// remaining time is tracked.
							breakMgr.adBreakRemainTime = -1;
							break;

						case 2:
							breakMgr.totalAdNum = -1;

							// A value of -1 marks the first progress call of an ad (onVideoEnd
							// resets it). Seeding with totalTime makes the first forward step
							// count only what has played so far.
							if (breakMgr.adRemainTime == -1) {
								breakMgr.adRemainTime = totalTime;
							}

							// Time played since the last progress update
							long forwrad = breakMgr.adRemainTime - (totalTime - currentTime);
							breakMgr.adRemainTime = totalTime - currentTime;

							if (breakMgr.adBreakRemainTime == -1) {
								breakMgr.adBreakRemainTime = cuePointBreak.getDuration();
							}

							breakMgr.adBreakRemainTime = breakMgr.adBreakRemainTime - forwrad;
							breakMgr.adBreakRemainTime = breakMgr.adBreakRemainTime < 0 ? 0 : breakMgr.adBreakRemainTime;

							// The non-skippable button is shown at most once per break, once the
							// break's time is used up and more than 1000 ms of the ad is left. The
							// content is asked to resume with that remaining time.
							if (breakMgr.adBreakRemainTime <= 0 && !breakMgr.nonSkippableShown && breakMgr.adRemainTime > 1000) {
								breakMgr.nonSkippableShown = true;
								displayAd.showNonSkippableButton();

								if (adListener != null) {
									adListener.onRequestContentResume(self, breakMgr.adRemainTime);
								}
							}
							break;

						default:
							break;
					}
				}

				if (adListener != null && breakMgr.adView != null) {
					adListener.onProgress(self, totalTime, currentTime);
				}
			} catch (Exception e) {
				Log.e("INSTREAM_AD", e.getMessage(), e);
			}
		}

		@Override
		public void onAdDismiss(Ad ad) {
			Logger.log("INSTREAM_AD", InStreamAd.this + "onAdDismiss");

			if (adListener != null) {
				adListener.onRequestContentResume(self, 0);
			}

			stop();
		}
	};

	/**
	 * This method use for create In-Stream Ad object.
	 *
	 * @param context                application context.
	 * @param placementId            placement ID for the ad.
	 * @param options                ad options, use for customized ad.
	 * @param contentContainer       ad container which ad view will attach to.
	 */
	@Deprecated
	public InStreamAd(Context context, String placementId, Map<String, Object> options, ViewGroup
					  contentContainer)
	{
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.setPlacement(placementId);
		initialize(context, options, contentContainer, requestInfo);
	}

	/**
	 *
	 * @param context               application context.
	 * @param placementId           placement ID for the ad.
	 * @param options               ad options, use for customized ad.
	 * @param contentContainer      ad container which ad view will attach to.
	 * @param requestInfo		    request targeting
	 */
	@Deprecated
	public InStreamAd(Context context, String placementId, Map<String, Object>
					  options, ViewGroup contentContainer, RequestInfo requestInfo)
	{
		// A null requestInfo is replaced by a new one, so the placement is always kept.
		if (requestInfo == null) {
			requestInfo = new RequestInfo();
		}
		requestInfo.setPlacement(placementId);
		initialize(context, options, contentContainer, requestInfo);
	}
	/**
	 *
     * @param context               application context.
	 * @param options                ad options, use for customized ad.
	 * @param contentContainer       ad container which ad view will attach to.
	 * @param requestInfo			 requestInfo
     */
	public InStreamAd(Context context, Map<String, Object> options, ViewGroup contentContainer,
					  RequestInfo requestInfo)
    {
        initialize(context, options, contentContainer, requestInfo);
    }


	private void initialize(Context context, Map<String, Object> options, ViewGroup
		contentContainer, RequestInfo requestInfo)
	{
		this.context = context;
		this.placement = (requestInfo != null) ? requestInfo.getPlacement() : null;
		// A null options map becomes an empty one, so later putAll calls always have a map.
		this.adOptions = options ==  null ? new HashMap<String, Object>() : options;

		this.container = contentContainer;
		// The handler runs on the main looper, so polling calls the progress provider on the main
		// thread, as that interface requires.
		this.handler = new Handler(context.getMainLooper());
		this.impressedCuePoints = new HashSet<Long>();
		this.failedCuePoints = new HashSet<Long>();

		this.breakMgr = new AdBreakMgr();
		this.cuePointBreaks = new TreeMap<Long, CEAdBreak>();
		this.testMode = I2WAPI.isTestMode(context);
		this.key = I2WAPI.getKey(context);
		this.friendlyObstructions = new HashSet<View>();
		this.requestInfo = requestInfo;
		prepareRequestInfo();
	}

	/**
	 * Add an specific view for user to dismiss ads.
	 *
	 * @param dismissView   view for user to dismiss, ads will not dismissed if this value is null.
	 */
	public void registerViewForDismiss(View dismissView) {
		Logger.log("INSTREAM_AD", this + "registerViewForDismiss(" + dismissView + ")");

		this.dismissView = dismissView;
	}

	/**
	 * Registered the obstructions that do not need to be measured in active area .
	 *
	 * @param viewlist all UI module outside play AD rectangle.
	 */
	public void registerFriendlyObstruction(List<View> viewlist) {
		Logger.log("INSTREAM_AD", this + "registerFriendlyObstruction(" + viewlist + ")");
		if (viewlist == null)
			return;
		// This removes already registered views from the caller's own list. Only views not seen
		// before are passed to the display ad and recorded.
		viewlist.removeAll(friendlyObstructions);
		// If the new viewlist should register, we update the friendlyObstruction.
		if(viewlist.size() > 0) {
			// Notify the display AD that friendly obstruction changed.
			if (displayAd != null)
				displayAd.setFriendlyObstructions(new ArrayList<View>(viewlist));

			// Update the friendly obstruction.
			friendlyObstructions.addAll(viewlist);
		}
	}

	/**
	 *  Set ListenerDismiss for In-Stream Ad.
	 *
	 * @param listener  listener which will listen in-stream events, like ad loaded, fail.
	 */
	public void setAdListener(InStreamAdListener listener) {
		Logger.log("INSTREAM_AD", this + "setAdListener(" + listener + ")");

		this.adListener = listener;
	}

	/**
	 * Set ContentProgressProvider for in-stream AD.
	 *
	 * @param provider  provider which will help in-stream AD get publisher content playing progress.
	 */
	public void setContentProgressProvider(CEContentProgressProvider provider) {
		Logger.log("INSTREAM_AD", this + "setContentProgressProvider(" + provider + ")");

		this.contentProgressProvider = provider;
	}

	/**
	 * Set Ad view size.
	 *
	 * @param adSize    In-stream AD view size.
	 */
	public void setAdSize(CEAdSize adSize) {
		Logger.log("INSTREAM_AD", this + "setAdSize(" + ((adSize == null) ? "null" : ("width: " +
				adSize.getWidth() + ", height: " + adSize.getHeight())) + ")");

		this.adSize = adSize;
		if (displayAd != null) {
			displayAd.resize(this.adSize);
		}
	}

	/**
	 * To start the monitoring before/middle roll's ad interval per X second.
	 *
	 * <p>Call setContentProgressProvider() before starting In-Stream.
	 */
	public void startAutoRequestAd()
	{
		if (contentProgressProvider == null || container == null) {
			Logger.log("INSTREAM_AD", this + "startAutoRequestAd() but content process provider is null" +
				" or container is null");
			long duration = (contentProgressProvider == null) ? -1 :
				contentProgressProvider.getContentTotalDuration();

			// With a missing provider or container, the request is tracked with code 110 and
			// reported. Polling never starts.
			requestAd(duration, 110);

			if (adListener != null) {
				adListener.onAdError(self, createAdError(placement, 110, testMode));
			}
			return;
		}

		Logger.log("INSTREAM_AD", this + "startAutoRequestAd()");

		// Clearing this lets the next requestAd() call be tracked again.
		requestPending = false;

		// The activity status listener is registered only once per instance, however often this
		// method is called.
		if (!autoRequestStarted) {
			autoRequestStarted = true;
			I2WAPI.registerActivityStatusListener(context, InStreamAd.this);
		}

		// Pending callbacks are removed before polling directly, so only one 500 ms loop runs.
		handler.removeCallbacks(pollRunnable);
		pollProgress();
	}

	/**
	 * To inform ad that the content is complete.
	 *
	 * <p><strong>Do not forget to call this method after the stream is over.</strong>
	 */
	public void contentComplete() {
		if (context == null) {
			Logger.log("INSTREAM_AD", this + "contentComplete(), context is null");
			return;
		}

		Logger.log("INSTREAM_AD", this + "contentComplete()");

		// This acts only when the last cue point equals the content duration, which is where a
		// post-roll is mapped. It lets the post-roll fire even if polling never reaches the final
		// position.
		if (cuePoints != null && cuePoints.size() > 0 && contentDuration ==
			(cuePoints.get(cuePoints.size() - 1))) {
			checkCuePoint(contentDuration, cuePoints, impressedCuePoints, breakMgr.cuePointTime);
		}
	}

	/**
	 * Play the ad, auto call by SDK.
	 */
	public void play() {

		if (breakMgr.playing) {
			Logger.log("INSTREAM_AD", this + "play(), ad played");
			return;
		}

		if (context == null) {
			Logger.log("INSTREAM_AD", this + "play(), context is null");
			return;
		}

		Logger.log("INSTREAM_AD", this + "play()");

		// This is set before the checks below so that repeated play() calls return early.
		breakMgr.playing = true;

		handler.removeCallbacks(pollRunnable);

		if (breakMgr.adView != null && container != null) {

			if (displayAd != null) {
				if(contentProgressProvider != null) {
					playPosition = contentProgressProvider.getContentCurrentPosition();
					if (breakMgr.adBreak != null) {
						CECuePoint cuePoint = breakMgr.adBreak.getCuePoint();
						// Post-roll cue points play at the end of the content
						if (cuePoint != null && cuePoint.getType() == 5)
							playPosition = contentDuration;
					}

					displayAd.setCuePointProgressTime(playPosition);
				}
				displayAd.play();

			}

			adPlaying = true;

			container.addView(breakMgr.adView);
			// The dismiss view is added only for type 1 breaks. releaseAd() removes it under the
			// same condition, so both checks must change together.
			if(dismissView != null &&
				breakMgr.adBreak != null &&
				breakMgr.adBreak.getType() == 1)
			{
				container.addView(dismissView);
			}
		} else {
			if (adListener != null) {
				adListener.onAdError(self, createAdError(placement, 111, testMode));
				adListener.onRequestContentResume(self, 0);
			}
			stop();
		}
	}

	/**
	 * Stop the ad, auto call by SDK.
	 */
	public synchronized void stop() {
		if (!breakMgr.playing) {
			Logger.log("INSTREAM_AD", this + "stop(), ad does not play");
			return;
		}

		handler.removeCallbacks(pollRunnable);

		// Views are removed and the ad is released before the context check, so this also happens
		// after destroy().
		releaseAd();

		if (context == null) {
			Logger.log("INSTREAM_AD", this + "stop(), context is null");
			return;
		}

		Logger.log("INSTREAM_AD", this + "stop()");
		// After a break, polling resumes so that the following cue points are checked.
		handler.post(pollRunnable);
	}

	/**
	 * Destroy current ad resource.
	 */
	public void destroy() {
		Logger.log("INSTREAM_AD", this + "destroy()");

		handler.removeCallbacks(pollRunnable);
		releaseAd();

		// A null context turns later play(), stop(), contentComplete() and polling into early
		// returns.
		context = null;
		adListener = null;
	}

	/**
	 * Get current cue point list.
	 *
	 * @return Cue point list
	 */
	public List<Long> getCuePoints() {
		Logger.log("INSTREAM_AD", this + "getCuePoints(): " + ((cuePoints == null) ?
			"null" : cuePoints.toString()));

		// This returns a copy, so callers cannot change the internal cue point list.
		return (cuePoints == null) ? new ArrayList<Long>() : new ArrayList<Long>(cuePoints);
	}

	/**
	 * Get current ad count of current cue point AD break.
	 *
	 * @return Current ad num of current cue point AD break.
	 */
	public int getCurrentAdNum() {
		Logger.log("INSTREAM_AD", this + "getCurrentAdNum(): " + breakMgr.currentAdNum);

		return breakMgr.currentAdNum;
	}

	/**
	 * Get total ads count of current cue point AD break.
	 *
	 * @return Total ad num of current cue point AD break.
	 */
	public int getTotalAdNum() {
		Logger.log("INSTREAM_AD", this + "getTotalAdNum(): " + breakMgr.totalAdNum);

		return breakMgr.totalAdNum;
	}

	/**
	 * Get AD break remain time (milliseconds)
	 *
	 * @return Break remain time.
	 */
	public long getAdBreakRemainTime() {
		Logger.log("INSTREAM_AD", this + "getAdBreakRemainTime(): " + breakMgr.adBreakRemainTime);

		return breakMgr.adBreakRemainTime;
	}

	/**
	 * Get remain time of the current AD (milliseconds).
	 *
	 * @return Remain time for current ad.
	 *
	 * @see #getAdBreakRemainTime()
	 */
	public long getAdRemainTime() {
		Logger.log("INSTREAM_AD", this + "getAdRemainTime(): " + breakMgr.adRemainTime);

		return breakMgr.adRemainTime;
	}

	public void setRequestInfo(RequestInfo requestInfo) {
		this.requestInfo = requestInfo;
		// A placement already set on the new requestInfo is kept. Only a missing one is filled in.
		if (this.requestInfo.getPlacement() == null)
		    this.requestInfo.setPlacement(this.placement);
	}

	public RequestInfo getRequestInfo() {
		return this.requestInfo;
	}

	@Override
	public void onActivityResume() {
		Logger.log("INSTREAM_AD", this + "Activity Resume, Ad Playing: " + adPlaying);

		handler.removeCallbacks(pollRunnable);

		if (!adPlaying && context != null && adListener != null && !adUnavailable) {
			handler.post(pollRunnable);
		}
	}

	@Override
	public void onActivityPause() {
		Logger.log("INSTREAM_AD", this + "Activity Pause, Ad Playing: " + adPlaying);

		handler.removeCallbacks(pollRunnable);
	}


	@Override
	public String toString() {
		// This string is used as the prefix of every log line from this class.
		return "tid[" + Thread.currentThread().getId() + "]" +
			"Key[" + key + "]" +
			"CPPT[" + playPosition + "]" +
			"CTD[" + contentDuration + "]" +
			"CCP[" + cuePointsLoaded + "]" +
			"CTX[" + ((context != null) ? context.hashCode() : "null") + "]" +
			"=> ";
	}

	private void checkCuePoint(long currentTime, List<Long> cuePoints, HashSet<Long>
		impressed, long currentCuePointTime)
	{
		// A ready config that is not serving ads stops all further polling, through adUnavailable.
		if (I2WAPI.isConfigReady(context) && !I2WAPI.isAdServing(context)) {
			Logger.log("INSTREAM_AD", this + "Ad not serving error");

			adUnavailable = true;
			if (adListener != null) {
				adListener.onAdError(self, createAdError(placement, 107, testMode));
			}
			return;
		}

		Logger.log("INSTREAM_AD", "Content current position: " + currentTime);
		// A negative position means the player is not usable yet, so no cue point is checked.
		if (currentTime < 0)
			return;

		// The index points at the next cue point, or at the last one when the content is past all
		// of them. The branches below therefore tell reaching a cue point apart from approaching
		// one.
		int cuePointIndex = findCuePointIndex(currentTime, cuePoints);
		if (cuePointIndex >= 0) {
			long timePoint = cuePoints.get(cuePointIndex);
			// This is true only when the position sits exactly on the cue point or is past the
			// last one. Otherwise the earlier cue point, if any, is the one that was just crossed.
			if (currentTime >= timePoint) {
				if (!impressed.contains(timePoint)) {
					requestInfo.setCuePointTime(timePoint);
					if (currentCuePointTime != timePoint) {
						loadAdBreak(cuePointIndex, 0);
					}

					if (breakMgr.adView == null) {
						if (I2WAPI.hasReadyAd(context, this.requestInfo))
						{
							displayAd.loadAd(false, key, requestInfo);
						}
						else {
							// When no ad is ready, a cue point gets only one load attempt,
							// recorded in failedCuePoints. When an ad is ready, a load is issued
							// on every poll while adView is still null.
							if (!failedCuePoints.contains(timePoint)) {
								failedCuePoints.add(timePoint);
								displayAd.loadAd(false, key, requestInfo);
							}
						}
					}
				}
			} else {
				// The position is between two cue points, so the earlier one was crossed without
				// an impression. That missed break is loaded and shown before the upcoming one is
				// looked at.
				if (cuePointIndex != 0 && !impressed.contains(cuePoints.get(cuePointIndex - 1))) {
					long lastCuePointTime = cuePoints.get(cuePointIndex - 1);
					requestInfo.setCuePointTime(lastCuePointTime);
					if (currentCuePointTime != lastCuePointTime) {
						loadAdBreak(cuePointIndex - 1, 0);
					}

					if (breakMgr.adView == null) {
						if (I2WAPI.hasReadyAd(context, requestInfo)) {
							displayAd.loadAd(false, key, requestInfo);
						}
						else {
							if (!failedCuePoints.contains(lastCuePointTime)) {
								failedCuePoints.add(lastCuePointTime);
								displayAd.loadAd(false, key, requestInfo);
							}
						}
					}
					return;
				}

				if (timePoint > currentTime) {
					long forwardTime = timePoint - currentTime;
					// Only the next break within AD_PREPARE_ADVANCE_TIME is prepared early.
					// forwardTime is passed on as the lead time, so a cue point at 90000 seen at
					// 70000 is loaded with a lead of 20000 ms.
					if (forwardTime < AD_PREPARE_ADVANCE_TIME && currentCuePointTime != timePoint && !impressed.contains(timePoint)) {
						loadAdBreak(cuePointIndex, forwardTime);
					}
				}
			}
		}
	}

	/**
	 * playTime is the lead time before the cue point, and 0 when the cue point has been reached.
	 * Any previous DisplayAd is destroyed first, so only one exists at a time.
	 */
	private void loadAdBreak(int cuePointIndex, long playTime) {
		if (cuePointIndex < 0 || cuePoints == null) {
			return;
		}

		if (adBreaks == null) {
			adBreaks = I2WAPI.getAdBreaks(context, placement);
		}

		CEAdBreak adBreak = cuePointBreaks.get(cuePoints.get(cuePointIndex));

		breakMgr.reset();
		breakMgr.adBreak = adBreak;
		breakMgr.cuePointTime = cuePoints.get(cuePointIndex);

		// Release current ad
		if (displayAd != null) {
			displayAd.destroy();
			displayAd = null;
		}

		Map<String, Object> options = new HashMap<String, Object>();

		options.putAll(adOptions);

		// A caller's SILENT_START is kept. The options put below always override the caller's
		// values.
		if (!options.containsKey("SILENT_START")) {
			options.put("SILENT_START", false);
		}

		options.put("HIDE_WIFITAG", true);
		options.put("AUTO_PLAY", true);
		options.put("VIDEO_AUTO_REPEAT", false);
		options.put("HIDE_AD_SPONSOR_ICON", true);
		options.put("IN_STREAM_AD", true);

		// With a dismiss view on a type 1 break, the SDK's own non-skippable button is hidden.
		if (this.dismissView != null && adBreak.getType() == 1) {
			options.put(AdProperty.HIDE_NON_SKIPPABLE_BUTTON, true);
		}

		// Set cue point targeting
		prepareRequestInfo();

		if (adBreak.getCuePoint() != null)
			setCuePointTargeting(adBreak.getCuePoint().getType());

		// Load ad break
		displayAd = new DisplayAd(context, options, adBreak, playTime, requestInfo);
		displayAd.setInStreamListener(displayListener);
		displayAd.setAdSize(adSize);
		displayAd.setIsVideoAutoRepeat(false);
		displayAd.useSpeaker();
		displayAd.setDismissView(dismissView);

		if (friendlyObstructions != null &&
			friendlyObstructions.size() > 0) {
			displayAd.setFriendlyObstructions(new ArrayList<View>(friendlyObstructions));
		}
	}

	private void setCuePointTargeting(int cuepointType) {
		// Any earlier cue point targeting is removed first. An unknown type returns before adding,
		// so the request then carries no cue point targeting.
		if (requestInfo.getTargeting() != null) {
			requestInfo.getTargeting().remove("CE_CUE_POINT");
		}
		CETargeting cetargeting = new CETargeting();
        switch (cuepointType)
		{
			case 1:
				cetargeting.equal("PREROLL");
				break;

			case 2:
			case 3:
			case 4:
				cetargeting.equal("MIDROLL");
				break;

			case 5:
				cetargeting.equal("POSTROLL");
				break;

			default:
				return;

		}
		requestInfo.addTargeting("CE_CUE_POINT", cetargeting);
    }

    private void pollProgress() {
        try {
            if (adPlaying || context == null || breakMgr.playing ||
                contentProgressProvider == null || adUnavailable) {
                return;
            }

            /**
             *  End the polling task when preRoll impressed and cuepoint size is 1
             */
            if (adBreaks != null && adBreaks.size() == 1 && adBreaks.get(0).getCuePoint() != null
                && adBreaks.get(0).getCuePoint().getType() == 1 &&
                impressedCuePoints.size() == 1) {
                    return;
            }

            /**
             *  End the polling task when ALL cuepoints impressed
             */
            if (cuePointsLoaded &&
               cuePoints.size() == impressedCuePoints.size()) {
                return;
            }

            long position;
            if (contentProgressProvider.isContentPlayerReady()) {
                position = contentProgressProvider.getContentCurrentPosition();
            } else {
                position = 0;
            }

            // If not preroll and content not ready, we will not check cuepoint
            if (!impressedCuePoints.isEmpty() && !contentProgressProvider.isContentPlayerReady()) {
                position = -1;
            }
            if (!cuePointsLoaded && I2WAPI.isConfigReady(context) && I2WAPI.isAdServing(context)) {

                if (adBreaks == null) {
                    adBreaks = I2WAPI.getAdBreaks(context, placement);
                }

                // A player that is not ready gives a duration of 0. cuePointsLoaded then stays
                // false, and the map is rebuilt on a later poll once a real duration is known.
                contentDuration = contentProgressProvider.isContentPlayerReady() ? contentProgressProvider.getContentTotalDuration()
                    : 0;
                cuePointBreaks.putAll(buildCuePointMap(contentDuration, adBreaks));

                // The TreeMap keys come out in ascending order, so cuePoints is sorted.
                // findCuePointIndex relies on that order.
                cuePoints = new ArrayList<Long>(Arrays.asList(cuePointBreaks.keySet().toArray(new Long[cuePointBreaks.size()])));
                if (contentDuration > 0) {
                    cuePointsLoaded = true;

                    // A known duration that yields no cue points is reported once as config not
                    // ready (102). cuePointsLoaded stays true, so this is not retried.
                    if (cuePoints.size() <= 0) {
                        Logger.log("INSTREAM_AD", this + "Cue point config not ready");
                        requestAd(contentProgressProvider.getContentTotalDuration(), 102);

                        if (adListener != null) {
                            adListener.onAdError(self, createAdError(placement, 102, testMode));
                        }
                        return;
                    } else {
                        requestAd(contentProgressProvider.getContentTotalDuration(),1);

                        // Drop the second to last cue point when it is less than one second before the last one
                        if (cuePoints.size() > 2 && (cuePoints.get(cuePoints.size()-1) - cuePoints.get(cuePoints.size()-2) < 1000))
                            cuePoints.remove(cuePoints.size()-2);

                        if (adListener != null)
                            adListener.onCuePointsReady(self);
                    }
                }
            }

            checkCuePoint(position, cuePoints, impressedCuePoints, breakMgr.cuePointTime);
            // Polling repeats every 500 ms only while this point is reached. Every early return
            // above ends the loop until stop(), onActivityResume() or startAutoRequestAd() posts
            // it again.
            handler.postDelayed(pollRunnable, 500);
        } catch(Exception e) {
            Log.e("INSTREAM_AD", e.getMessage(), e);
        }
    }
    /**
     * Returns the index of the first cue point at or after the given time. If the time is past
     * every cue point, it returns the last index, and it returns -1 for a null or empty list. For
     * example, with points [0, 60000, 120000], a time of 70000 gives 2, a time of 60000 gives 1,
     * and a time of 200000 gives 2.
     */
    private static int findCuePointIndex(long time, List<Long> timePoints) {
        int ret = -1;

        if (timePoints != null) {
            for (int idx = 0; idx < timePoints.size(); ++idx) {
                if (time <= timePoints.get(idx)) {
                    ret = idx;
                    break;
                }
                ret = idx;
            }
        }

        return ret;
    }

    /**
     * Maps each cue time to its ad break, sorted by time. Mid-roll times never replace an existing
     * key, so the earlier break in the list wins on collisions. Pre-roll (key 0) and post-roll
     * (key duration) are put unconditionally and overwrite.
     */
    private static TreeMap<Long, CEAdBreak> buildCuePointMap(long duration, List<CEAdBreak> adBreaks) {
        TreeMap<Long, CEAdBreak> cuePoints = new TreeMap<Long, CEAdBreak>();

        if (adBreaks != null) {
            for (CEAdBreak adBreak : adBreaks) {
                CECuePoint cuePoint = adBreak.getCuePoint();
                if (cuePoint != null) {
                    switch(cuePoint.getType()) {
                        case 1:
                            cuePoints.put(0L, adBreak);
                            break;

                        case 2:
                            if (cuePoint.getMidParams() != null && duration > 0) {
                                List<Long> intervals = cuePoint.getMidParams();
                                long midInterval = intervals.get(0);

                                // One cue point at every multiple of the interval
                                if (midInterval > 0 && midInterval <= duration) {
                                    // An interval of 60000 over a 300000 ms duration gives 5
                                    // points: 60000, 120000, 180000, 240000 and 300000. The last
                                    // one can coincide with the post-roll key.
                                    long midCount = duration / midInterval;

                                    for (int idx = 0; idx < midCount; ++idx) {
                                        long midTime = idx * midInterval + midInterval;
                                        if (!cuePoints.containsKey(midTime) && midTime <= duration) {
                                            cuePoints.put(midTime, adBreak);
                                        }
                                    }
                                }
                            }
                            break;

                        case 3:
                            if (cuePoint.getMidParams() != null && duration > 0) {
                                for (Long time : cuePoint.getMidParams()) {
                                    if (!cuePoints.containsKey(time) && time <= duration) {
                                        cuePoints.put(time, adBreak);
                                    }
                                }
                            }
                            break;

                        case 4:
                            if (cuePoint.getMidParams() != null && duration > 0) {
                                for (Long percent : cuePoint.getMidParams()) {
                                    // A percentage param is converted to a time. For example, 25
                                    // over a 200000 ms duration gives 50000.
                                    long time = (long) (duration * (percent / 100.0));

                                    if (!cuePoints.containsKey(time) && time <= duration) {
                                        cuePoints.put(time, adBreak);
                                    }
                                }
                            }
                        break;

                        case 5:
                            // The post-roll needs a known duration. With a duration of 0, only a
                            // pre-roll at 0 can be mapped.
                            if (duration > 0) {
                                cuePoints.put(duration, adBreak);
                            }
                            break;

                        default:
                    }
                }
            }
        }

        return cuePoints;
    }

    private void releaseAd() {
        adPlaying = false;

        // The dismiss view is removed under the same type 1 condition that play() used to add it.
        if (container != null) {
			/* Remove dismissView only when it was added in play() */
            if (dismissView != null &&
                breakMgr.adBreak != null &&
                breakMgr.adBreak.getType() == 1) {
                container.removeView(dismissView);
            }

            if (breakMgr.adView != null) {
                container.removeView(breakMgr.adView);
            }
        }

        if (displayAd != null) {
            displayAd.stop();
            displayAd.destroy();
            displayAd = null;
        }

        breakMgr.reset();
    }

    private static AdError createAdError(String placement,
        int errorCode, boolean testmode) {
            if (placement == null)
                placement = "null";

            String testModeStr = testmode ? "Test " : "";
            String message;
            int retErrorEvent;

            switch (errorCode) {
                case 102:
                    retErrorEvent = errorCode;
                    message = String.format("Request %sAD(%s), Config not ready",testModeStr, placement);
                    break;

                case 107:
                    retErrorEvent = errorCode;
                    message = String.format("Request %sAD(%s), Ad Not Serving Error",testModeStr,
                        placement);
                    break;

                case 111:
                    retErrorEvent = errorCode;
                    message = String.format("Request %sAD(%s), AD render error",testModeStr, placement);
                    break;
                case 110:
                    retErrorEvent = errorCode;
                    message = String.format("Request %sAD(%s), Parameter error",testModeStr,
                        placement);
                    break;
                default:
                    // Any code not listed here is reported as no fill (103).
                    retErrorEvent = 103;
                    message = String.format("Request %sAD(%s), No Fill Error",testModeStr,
                        placement);
                    break;
            }

            return new AdError(retErrorEvent, message);
    }

    public JSONObject getExtra() {
        return  (displayAd != null) ? displayAd.getExtra() : null;
    }

    public interface InStreamAdListener {
		/**
		 * This event will call when all preparations are ready, if this function was not called, SDK should not auto play AD.
         * Publisher need to stop his video player and call play() on Ad object.
         *
         * @param ad 	      InStrem AD object.
         * @param adPodType   AD break type.
         * @param cuePoint    AD break cue point time, this time is base on content timeline.
		 *
		 * @see InStreamAd#play()
         */
        void onRequestContentPause(InStreamAd ad, int adPodType, long cuePoint);

		/**
		 *   When abort AD or AD finish call this function and player can continue.
         *
         * @param ad 	 InStrem AD object.
         * @param time   Remain time which user not seen, this is a AD non-skippable feature.
         */
        void onRequestContentResume(InStreamAd ad, long time);

		/**
		 *  When InStream AD have an error will call this method. (e.g. config not ready).
		 *
		 * @param ad		InStrem AD object.
		 * @param error		The error which occurred.
         */
        void onAdError(InStreamAd ad, AdError error);

		/**
		 * Used to notify that the user interacted with the ad in a way that indicates they
         * intend to leave the current screen.
		 *
		 * @param ad 	InStrem AD object.
         */
        void onAdClicked(InStreamAd ad);

		/**
		 * Record a impression.
         * @param ad 	 InStrem AD object.
         */
        void onAdImpression(InStreamAd ad);

		/**
		 * Called when the in-stream AD mute.
         * @param ad 	 InStrem AD object.
         * @see #onAdUnmute(InStreamAd)
         */
        void onAdMute(InStreamAd ad);

		/**
		 * Called when the in-stream AD unmute.
         * @param ad 	 InStrem AD object.
		 * @see #onAdMute(InStreamAd)
         */
        void onAdUnmute(InStreamAd ad);

		/**
		 *  When an AD starts to play will call this method.
		 *  If you need implement your player controller, you can use this call-back to add your UI widgets.
         * @param ad 	 InStrem AD object.
         */
        void onVideoStart(InStreamAd ad);

		/**
		 *  When an AD finished, will call this method.
		 *  If you have custom player controller, you might need to remove this UI widget from view.
         * @param ad 	 InStrem AD object.
		 *
		 * @see #onRequestContentResume(InStreamAd, long)
         */
        void onVideoEnd(InStreamAd ad);

		/**
		 *  Notify every progress changed.
         * @param ad 	 InStrem AD object.
         * @param total  AD total duration (milliseconds).
         * @param current  The current play time of the ad (milliseconds).
		 *
         */
		void onProgress(InStreamAd ad, long total, long current);

		/**
		 *  Notify the cue points ready.
		 * @param ad 	 InStrem AD object.
         */
		void onCuePointsReady(InStreamAd ad);

	}

    public interface CEContentProgressProvider {
		/**
		 * In order to fetch the latest player information, you must request this method in the main thread.
         * @return content play position current in player
		 *
		 * @see #isContentPlayerReady()
         */
        long getContentCurrentPosition();

		/**
		 * In order to fetch the latest player information, you must request this method in the main thread.
         * @return content total duration
		 *
		 * @see #isContentPlayerReady()
         */
        long getContentTotalDuration();

		/**
		 * This method call for check whether the publisher's controllable player is ready.
         * @return true when the content player is ready
		 *
		 * @see #getContentCurrentPosition()
		 * @see #getContentTotalDuration()
         */
        boolean isContentPlayerReady();
    }

    /**
     * Holds the state of the current ad break. reset() returns every field to its invalid value,
     * -1 or null, and clears playing.
     */
    class AdBreakMgr {

        CEAdBreak adBreak = null;
        View adView = null;

        int currentAdNum = CE_CURRENT_AD_NUM_INVALID;
        int totalAdNum = CE_TOTAL_AD_NUM_INVALID;
        long cuePointTime = -1;
        long adBreakRemainTime = CE_AD_BREAK_REMAIN_TIME_INVALID;
        long adRemainTime = CE_AD_REMAIN_TIME_INVALID;
        String campaignId = null;
        boolean nonSkippableShown = false;
        boolean playing = false;

        final void reset() {
            adBreak = null;
            adView = null;
            cuePointTime = -1;

            currentAdNum = CE_CURRENT_AD_NUM_INVALID;
            totalAdNum = CE_TOTAL_AD_NUM_INVALID;
            adBreakRemainTime = CE_AD_BREAK_REMAIN_TIME_INVALID;
            adRemainTime = CE_AD_REMAIN_TIME_INVALID;

            campaignId = null;

            nonSkippableShown = false;
            playing = false;
        }
    }

	private void prepareRequestInfo() {
		if (requestInfo == null) {
			requestInfo = new RequestInfo();
		}
		requestInfo.setPlacement(placement);
		requestInfo.setTimeout(0);
	}

	private void requestAd(long duration, int errorCode){
        // Report only once until startAutoRequestAd() resets the flag
        if (requestPending) {
            return;
        }
        requestPending = true;
        I2WAPI.trackAdRequest(context, placement, duration, key, errorCode, requestInfo);
    }
}
