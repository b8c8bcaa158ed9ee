/*
 * Drives one interstitial ad from loading to display for a host app. Construction and loadAd2 both
 * hand the request to an inherited preloader when that preloader is not yet ready, and loadAd2
 * then loads with a timeout. show takes one of two paths. When the loaded model carries a custom
 * event adapter, it binds a callback object that turns renderer events into listener calls and
 * tracking reports, then lets the adapter show. Otherwise it starts InterstitialAdActivity with
 * the model and request state packed into intent extras. destroy unregisters the listener from the
 * shared AdSdk instance and releases the adapter.
 */
package com.elderix.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.elderix.sdk.ad.render.BaseAdView;
import com.elderix.sdk.ad.render.CardFactory;
import com.elderix.sdk.controller.AdSdk;
import com.elderix.sdk.customevent.CustomEventAdapter;
import com.elderix.sdk.customevent.InterstitialAdapter;
import com.elderix.sdk.customevent.RewardedVideoAdapter;
import com.elderix.sdk.tracking.TrackingEvent;
import com.elderix.sdk.util.FileStorage;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.model.AdModel;
import com.torrobex.sdk.AdError;
import com.torrobex.sdk.CEAdBreak;
import com.torrobex.sdk.InterstitialAd;
import com.torrobex.sdk.InterstitialAdActivity;
import com.torrobex.sdk.RequestInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class InterstitialAdController extends AdController {
	/**
	 * Receives the ad callbacks; show also stores it in AdSdk.hostObjectA, and destroy removes it
	 * from there.
	 */
	private InterstitialAd.__InterstitialAdListener	listener	= null;
	/**
	 * Both animation ids stay -1 until showWithAnim sets them, and show only uses them when
	 * hasEnterAnim is true.
	 */
	private int enterAnimId = -1;
	private int exitAnimId = -1;
	private boolean hasEnterAnim = false;
	private boolean	autoCloseWhenEngaged		= false;
	private Map<String, Object> extras = null;
	/**
	 * Rebuilt as an empty set on each adapter-path show, so the impression is reported at most
	 * once per display; destroy clears it.
	 */
	Set<TrackingEvent> trackedEvents = null;
	private CEAdBreak adBreak = null;
	private long adBreakTime = 0;

	/**
	 * Only reachable through the public constructor below. With a null context only the log line
	 * runs, so assetBase, adSdk, token and sdkReady stay unset, and show later does nothing
	 * because it requires a context.
	 */
	private InterstitialAdController(Context context, RequestInfo requestInfo) {
		super(context, false, requestInfo);

		tag = "InterstitialAd_AD";
		handler = new Handler(Looper.getMainLooper());
		this.context = context;

		if (this.context != null) {
			this.assetBase = FileStorage.getInstance(context).rootDir;
			this.adSdk = AdSdk.getInstance(context);
			this.adType = 1;
			this.token = AdSdk.generateToken();
			this.sdkReady = adSdk.isSdkReady();

			// Field initializers have already run here, so adBreak is still null and adBreakTime
			// is 0; nothing in this class assigns them later, so every preload gets those values.
			sendAdBreak(requestInfo, adBreak, adBreakTime);

			Logger.log(tag, this + "Interstitial Ad init");
		}
		else {
			Logger.log(tag, this + "init context is null");
		}
	}

	/**
	 * extras is assigned only after the chained constructor returns, so it is still null while
	 * that constructor starts the preload; show reads it later for SILENT_START.
	 */
	public InterstitialAdController(Context context, Map<String, Object> extras, RequestInfo requestInfo) {
		this(context, requestInfo);
		this.extras = extras;
	}

	/**
	 * The requestInfo argument supplies only the placement; the preloader is handed the
	 * requestInfo field rather than the argument.
	 */
	private void sendAdBreak(RequestInfo requestInfo, CEAdBreak adBreak, long adBreakTime) {
		// Skips the call when there is no preloader or it already reports ready, so repeated loads
		// do not restart a finished preload.
		if( preloader != null && !preloader.ready ) {
			String placement = requestInfo != null ? requestInfo.getPlacement() : null;
			preloader.startPreload(placement, adBreak, adBreakTime, this.requestInfo);
		}
	}

	public final void setAdListener(InterstitialAd.__InterstitialAdListener listener) {
		Logger.log(tag, this + "setAdListener is null " + (listener == null));
		this.listener = listener;

		// A listener attached after the ad has loaded still learns that the ad is ready; setting a
		// new listener on a loaded ad fires onAdLoaded again for the new one.
		if (adModel != null) {
			if (this.listener != null) {
				this.listener.onAdLoaded();
			}
		}
	}

	@Override
	protected final Object getListener() {
		return this.listener;
	}

	@Override
	protected final void notifyAdLoaded() {
		if (listener != null) {
			listener.onAdLoaded();
		}
	}

	@Override
	protected final void onError(AdError error) {
		if (listener != null) {
			listener.onError(error);
		}
	}

	@Override
	protected final boolean canRender() {
		return true;
	}

	/**
	 * Applies the request, restarts the preload if needed and loads; any Throwable is logged and
	 * swallowed, so the caller never gets an exception from this call.
	 */
	public final void loadAd2(RequestInfo requestInfo) {
		try {
			applyRequest(requestInfo,true);

			sendAdBreak(requestInfo, adBreak, adBreakTime);

			// The timeout defaults to 0 when there is no request or its timeout is negative: a
			// getTimeout() of -1 gives 0, while 5000 passes through as 5000.
			long timeoutTime = 0;

			if( requestInfo != null && requestInfo.getTimeout() >= 0 )
				timeoutTime = requestInfo.getTimeout();

			loadAd(timeoutTime, true, -1);
		}
		catch(Throwable t) {
			Logger.log(t);
		}
	}

	public final void setAutoCloseWhenEngaged(boolean isAutoClose) {
		Logger.log(tag, this + "setAutoCloseWhenEngaged isAutoClose=" + isAutoClose);
		this.autoCloseWhenEngaged = isAutoClose;
	}

	/**
	 * Does nothing unless an ad model is loaded and a context exists. Listener registration with
	 * AdSdk happens first, then exactly one display path runs: the custom event adapter when
	 * present, otherwise the ad activity.
	 */
	public final void show() {
		Logger.log(tag, this + " show " + (adModel != null && context != null));

		if (adModel != null && context != null) {
			if (this.listener != null) {
				AdSdk sdk = AdSdk.getInstance(context);
				InterstitialAd.__InterstitialAdListener listener = this.listener;
				boolean notReady = false;
				try {
					// When the SDK is disabled or uninitialized, the dismissal is reported
					// immediately, yet the method still goes on to the display code below.
					if (!sdk.enabled || !sdk.initialized) {
						if (listener != null) {
							// The call goes through reflection, so the lookup needs a public
							// no-argument onInterstitialDismissed on the listener's runtime class.
							// If it throws, notReady stays false and the listener is registered
							// anyway.
							listener.getClass().getMethod("onInterstitialDismissed").invoke(listener);
						}
						notReady = true;
					}
				} catch (Throwable e) {
					Logger.log(e);
				}
				// a not-ready SDK only reports the dismissal and keeps no listener
				if (!notReady) {
					sdk.hostObjectA = listener;
				}
			}

			final CustomEventAdapter adapter = adModel.customEvent;
			if (adapter != null) {

				// A fresh set per show lets each display report its own impression once.
				trackedEvents = new HashSet<>();

				final InterstitialAd.__InterstitialAdListener listener = this.listener;
				// The same key is passed to bindCallbacks and to reportImpression, tying the
				// impression to this binding.
				final String adKey = token + "_00";

				// The handler names do not match what they trigger, so read each body: for
				// example, onSkip reports START, onVideoResume signals dismissal, and
				// onVideoComplete signals display plus impression. Every handler catches its own
				// exception, so a failing report never propagates back into the rendering code.
				BaseAdView.bindCallbacks(adModel, new CardFactory.CardListener() {
					@Override
					public void onVideoStart() {
						try {
							Logger.log(tag, InterstitialAdController.this + "Start");
						} catch (Exception e) {
							Logger.log(e);
						}
					}

					@Override
					public void onVideoPause() {
						try {

							Logger.log(tag, InterstitialAdController.this + "Stop");
						} catch (Exception e) {
							Logger.log(e);
						}
					}

					@Override
					public void onClickThrough(String url) {
						try {

							Logger.log(tag, InterstitialAdController.this + "Click");
							// The listener hears about a click only when reportClick returns true;
							// onImageLoaded and onVideoUrlLoaded below gate mute and unmute the
							// same way.
							if (reportClick(url) && listener != null) {
								listener.onAdClicked();
							}
						} catch (Exception e) {
							Logger.log(e);
						}
					}

					@Override
					public void onImageLoaded(String url) {
						try {
							Logger.log(tag, InterstitialAdController.this + "Mute");
							if (reportMute(url) && listener != null) {
								listener.onAdMute();
							}
						} catch (Exception e) {
							Logger.log(e);
						}
					}

					@Override
					public void onVideoUrlLoaded(String url) {
						try {
							Logger.log(tag, InterstitialAdController.this + "Unmute");
							if (reportUnmute(url) && listener != null) {
								listener.onAdUnmute();
							}
						} catch (Exception e) {
							Logger.log(e);
						}
					}

					@Override
					public void onVideoError(String url) {
						try {
							Logger.log(tag, InterstitialAdController.this + "Replay");
							reportReplay(url);
						} catch (Exception e) {
							Logger.log(e);
						}
					}

					@Override
					public void onVideoResume() {
						try {
							Logger.log(tag, InterstitialAdController.this + "Dismiss");
							if (listener != null) {
								listener.onInterstitialDismissed();
							}
						} catch (Exception e) {
							Logger.log(e);
						}
					}

					@Override
					public void onVideoComplete() {
						try {
							Logger.log(tag, InterstitialAdController.this + "Show");
							if (listener != null) {
								listener.onInterstitialDisplayed();
							}
							// The event is added before reporting, so a second call skips the
							// report even if the first reportImpression returned false; for
							// example, two calls give one report and at most one onAdImpression.
							if (trackedEvents != null) {
								if (!trackedEvents.contains(TrackingEvent.IMPRESSION)) {
									trackedEvents.add(TrackingEvent.IMPRESSION);
									if (reportImpression(adKey) && listener != null) {
										listener.onAdImpression();
									}
								}
							}
						} catch (Exception e) {
							Logger.log(e);
						}
					}

					@Override
					public void onSkip() {
						try {
							report(TrackingEvent.START);
						} catch (Exception e) {
							Logger.log(e);
						}
					}

					@Override
					public void onClose() {
						try {
							report(TrackingEvent.FIRST_QUARTILE);
						}
						catch(Exception e) {
							Logger.log(e);
						}
					}

					@Override
					public void onReplay() {
						try {
							report(TrackingEvent.MIDPOINT);
						}
						catch(Exception e) {
							Logger.log(e);
						}
					}

					@Override
					public void onMute() {
						try {
							report(TrackingEvent.THIRD_QUARTILE);
						}
						catch(Exception e) {
							Logger.log(e);
						}
					}

					@Override
					public void onUnmute() {
						try {
							report(TrackingEvent.COMPLETE);
						}
						catch(Exception e) {
							Logger.log(e);
						}
					}

					@Override
					public void onExpand() {
						try {
							report(TrackingEvent.SKIP);
						}
						catch(Exception e) {
							Logger.log(e);
						}
					}

					@Override
					public void onCollapse() {
						try {
							Logger.log(tag, InterstitialAdController.this + "Video Start");
							if (listener != null) {
								listener.onVideoStart();
							}
						}
						catch(Exception e) {
							Logger.log(e);
						}
					}

					@Override
					public void onShow() {
						try {
							Logger.log(tag, InterstitialAdController.this + "Video End");
							if (listener != null) {
								listener.onVideoEnd();
							}
						} catch (Exception e) {
							Logger.log(e);
						}
					}

					@Override
					public void onProgressChanged(int position, int duration) {
						try {
							if (listener != null) {
								listener.onVideoProgress(position, duration);
							}
						}
						catch(Exception e) {
							Logger.log(e);
						}
					}

					@Override
					public void onDismiss() {
						try {
							report(TrackingEvent.REWIND);
						}
						catch(Exception e) {
							Logger.log(e);
						}
					}

					@Override
					public void onTrackingUrls(List<String> tracking) {
						try {
							reportProgress(tracking);
						}
						catch(Exception e) {
							Logger.log(e);
						}
					}

					@Override
					public void onFullScreen() {
						try {
							report(TrackingEvent.PAUSE);
						}
						catch(Exception e) {
							Logger.log(e);
						}
					}

					@Override
					public void onExitFullScreen() {
						try {
							report(TrackingEvent.RESUME);
						}
						catch(Exception e) {
							Logger.log(e);
						}
					}

					@Override
					public void onFallbackUrl(String url) {
						try {
							reportError(url);
						}
						catch(Exception e) {
							Logger.log(e);
						}
					}

					@Override
					public void onRewind() {
						try {
							Logger.log(tag, InterstitialAdController.this + "Rewarded");
							if( listener != null ) listener.onRewarded();
						}
						catch(Exception e) {
							Logger.log(e);
						}
					}

					@Override
					public void onUnmuteUrl(String url) {
						try {
							Logger.log(tag, InterstitialAdController.this + "Custom Event Impression");
							reportCustomImpression(url);
						}
						catch(Exception e) {
							Logger.log(e);
						}
					}

					@Override
					public void onSkipUrl(String url) {
						try {
							Logger.log(tag, InterstitialAdController.this + "Impression");
						}
						catch(Exception e) {
							Logger.log(e);
						}
					}

					@Override
					public void onOpenUrl(String url) {
						try {
							Logger.log(tag, InterstitialAdController.this + "Viewable Impression");
							reportViewable(url);
						}
						catch(Exception e) {
							Logger.log(e);
						}
					}

					@Override
					public void onFinish() {
						try {
							reportAttached();
						}
						catch(Exception e) {
							Logger.log(e);
						}

					}

					@Override
					public void onRetry() {
						try {
							report(TrackingEvent.AD_MARKER_CLICK);
						}
						catch(Exception e) {
							Logger.log(e);
						}
					}
				}, null, null, adKey);

				// Each adapter branch shows its already created ad object directly and falls back
				// to the adapter's own show method only when that object is null. Both branches
				// return, so the activity path below never runs.
				if (adapter instanceof RewardedVideoAdapter) {
					RewardedVideoAdapter rewardedAdapter = (RewardedVideoAdapter) adapter;
					if (rewardedAdapter.rewardedVideo != null) {
						try {
							rewardedAdapter.rewardedVideo.show();
						} catch (Throwable e) {
							Logger.log(e);
						}
						return;
					}
					rewardedAdapter.showRewarded();
					return;
				} else if (adapter instanceof InterstitialAdapter) {
					InterstitialAdapter interstitialAdapter = (InterstitialAdapter) adapter;
					if (interstitialAdapter.interstitialAd != null) {
						try {
							interstitialAdapter.interstitialAd.show();
						} catch (Throwable e) {
							Logger.log(e);
						}
						return;
					}
					interstitialAdapter.showInterstitial();
				}
				// An adapter that is neither rewarded nor interstitial returns here with nothing
				// shown.
				return;
			}

			// On the activity path, everything the activity needs travels in the bundle, including
			// the model JSON under PROFILE and the auto-close flag as 1 or 0.
			Bundle extrasBundle;
			Intent intent = new Intent();
			intent.setClass(context, InterstitialAdActivity.class);

			// Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is
			// not an Activity, such as the application context.
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}

			extrasBundle = new Bundle();
			extrasBundle.putString("PROFILE", adModel.getJson().toString());
			extrasBundle.putString("PLACEMENT", placement);
			extrasBundle.putString("TOKEN", token);
			extrasBundle.putInt("IS_AUTO_CLOSE_WHEN_ENGAGED", this.autoCloseWhenEngaged ? 1 : 0);
			extrasBundle.putString("PLACEMENT_GROUP", groupName != null ? groupName : "");
			extrasBundle.putLong("app_req_token", requestTime);
			extrasBundle.putInt("seq_no",preloadIndex);
			extrasBundle.putInt("ad_break_type", adBreakType);
			extrasBundle.putLong("ad_break_value", adBreakValue);
			extrasBundle.putLong("cppt", getViewableSince());
			extrasBundle.putInt("cue_point_type", cuePointType);
			extrasBundle.putLong("cue_point_value", getViewableUntil());

			// SILENT_START is only put when extras were given. It then defaults to true if the key
			// is missing, and a present value must be a Boolean because it is cast and unboxed.
			if( extras != null ) {
				boolean silentStart = extras.containsKey("SILENT_START") ? (Boolean)extras.get("SILENT_START") : true;
				extrasBundle.putBoolean("SILENT_START", silentStart );
			}

			extrasBundle.putParcelable("request_info", requestInfo);

			// The enter animation id also goes to the activity. overridePendingTransition must
			// follow startActivity and only applies to an Activity context, so other contexts get
			// no transition.
			if (hasEnterAnim) {
				extrasBundle.putInt("ENTER_ANIM_ID", enterAnimId);
				intent.putExtras(extrasBundle);
				context.startActivity(intent);
				if (context instanceof Activity) {
					((Activity) context).overridePendingTransition(enterAnimId, exitAnimId);
				}
			} else {
				intent.putExtras(extrasBundle);
				context.startActivity(intent);
			}
		}
	}

	/**
	 * Sets the animation flag and ids permanently, so later plain show calls keep using them.
	 */
	public final void showWithAnim(int enterAnimId, int exitAnimId) {
		this.enterAnimId = enterAnimId;
		this.exitAnimId = exitAnimId;
		this.hasEnterAnim = true;

		show();
	}

	/**
	 * Errors anywhere are logged and swallowed, so super.destroy is skipped if an earlier step
	 * throws.
	 */
	@Override
	public final void destroy() {
		try {
			if (context != null && listener != null) {
				AdSdk sdk = AdSdk.getInstance(context);
				InterstitialAd.__InterstitialAdListener listener = this.listener;
				// Clears the shared slot only when it still holds this controller's listener, so a
				// listener registered by another controller is left in place.
				if (sdk.hostObjectA != null && listener != null) {
					if (sdk.hostObjectA == listener) {
						sdk.hostObjectA = null;
					}
				}
			}
			this.listener = null;
			// The tracked-event set is only cleared on the adapter path. The adapter is destroyed
			// and detached from the model, so it cannot be shown again through this model.
			if (adModel != null) {
				CustomEventAdapter adapter = adModel.customEvent;
				if (adapter != null) {
					if (trackedEvents != null) {
						trackedEvents.clear();
					}
					adapter.destroy();
					adModel.customEvent = null;
				}
			}

			super.destroy();
		} catch (Throwable e) {
			Logger.log(e);
		}
	}

	/**
	 * Finishes whatever the SDK holds in hostObjectB, which must be an ActivityLifecycle; a wrong
	 * type or a failing finish is caught and logged. The context argument only locates the AdSdk
	 * instance and need not be the controller's own.
	 */
	public final void close(Context context) {
		Logger.log(tag, this + " close " + (context != null));

		if (context != null) {
			try {
				Object current = AdSdk.getInstance(context).hostObjectB;
				if (current != null) {
					((ActivityLifecycle) current).finish();
				}
			} catch (Exception e) {
				Logger.log(e);
			}
		}
	}

	/**
	 * Stores the given Rect itself in the inherited visibleRect field, with no copy, and
	 * getViewRect returns that same object.
	 */
	public final void setViewRect(Rect rect){
		this.visibleRect = rect;
	}

	public final Rect getViewRect(){ return visibleRect; }
}
