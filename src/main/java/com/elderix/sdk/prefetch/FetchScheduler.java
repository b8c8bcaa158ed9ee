/*
 * Turns a queue of candidate ad slots for one display unit into network requests and asset
 * downloads. collectCandidates walks the candidates while the unit has depth left. It sends slots
 * with an item to DepthResolver, which files them in layer queues, and item-less slots to
 * LoopResolver, which dispatches requests, then packs the layer queues into a FetchRequest.
 * dispatch walks those queues from the highest layer down, queues asset downloads or skips slots,
 * and starts or fires the PrefetchTimer. Each download entry carries a listener that calls
 * postProcess on completion and notifies the AdEventListener.
 */
package com.elderix.sdk.prefetch;

import android.content.Context;
import android.os.Handler;

import com.elderix.sdk.contract.AdEventListener;
import com.elderix.sdk.contract.AdRequestStore;
import com.elderix.sdk.contract.SdkContext;
import com.elderix.sdk.controller.EventDispatcher;
import com.elderix.sdk.asset.AdDeliveryHelper;
import com.elderix.sdk.download.DownloadEntry;
import com.elderix.sdk.download.DownloadEntry.PriorityComparator;
import com.elderix.sdk.download.DownloadManager;
import com.elderix.sdk.download.DownloadManager.DownloadFlags;
import com.elderix.sdk.download.DownloadManager.DownloadListener;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.AdSlot;
import com.elderix.sdk.model.DisplayState;
import com.elderix.sdk.model.FetchRequest;
import com.elderix.sdk.model.asset.AdAsset;
import com.elderix.sdk.model.asset.ImageAsset;
import com.elderix.sdk.model.asset.StringParameter;
import com.elderix.sdk.model.asset.VideoAsset;
import com.elderix.sdk.util.AdUtils;
import com.elderix.sdk.util.ErrorReporter;
import com.elderix.sdk.util.FileStorage;
import com.elderix.sdk.util.Logger;
import com.torrobex.sdk.InternalRequestInfo;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeMap;

public final class FetchScheduler {
	boolean debug = false;
	/**
	 * Must be set before dispatch, which posts onto it; download completion callbacks also post
	 * fill notices here.
	 */
	public Handler handler = null;
	/**
	 * Must be set before collectCandidates, which uses its start time as the batch id.
	 */
	public SdkContext requestContext = null;
	private AdRequestStore jobs = null;
	Context context = null;
	private DownloadManager cache = null;
	EventDispatcher errorReporter = null;
	/**
	 * Timeout passed to postProcess for preparing video assets.
	 */
	long timeoutMs = 100;
	/**
	 * globalFr and targetFr go unchanged to LoopResolver. A targetFr of 1 makes its goal 0, so a
	 * run of item-less slots continues until the queue yields an item or runs out, or the fill
	 * rates drive the cumulative probability to 0.
	 */
	double globalFr = 0;
	double targetFr = 1;
	/**
	 * Must be set before dispatch; debug logging in collectCandidates also reads it.
	 */
	public PrefetchTimer prefetchTimer = null;
	private DepthResolver depthResolver = null;
	private LoopResolver loopResolver = null;

	public FetchScheduler(boolean debug, Context context, DownloadManager cache,
			AdRequestStore jobs,
			EventDispatcher errorReporter,
			DepthResolver depthResolver,
			LoopResolver loopResolver) {
		super();
		this.debug = debug;
		this.context = context;
		this.jobs = jobs;
		this.cache = cache;
		this.errorReporter = errorReporter;
		this.depthResolver = depthResolver;
		this.loopResolver = loopResolver;
	}

	/**
	 * Consumes candidateList destructively and lowers the state's depth through the resolvers;
	 * slots still in the list when depth runs out stay there. adTypeSetInRound is updated by
	 * DepthResolver as labels are claimed.
	 */
	final FetchRequest collectCandidates(InternalRequestInfo request, DisplayState currentState, Set<String> scheduledSet, HashSet<String> adTypeSetInRound, PriorityQueue<AdSlot> candidateList, AdEventListener listener) {
		synchronized(this) {

			final int fetchType = request.getFetchType();

			// Reverse key order makes dispatch visit the highest layer first, for example layers
			// 3, 1, 0.
			TreeMap<Integer, PriorityQueue<AdSlot>> orderedHolders = new TreeMap<Integer, PriorityQueue<AdSlot>>(Collections.reverseOrder());

			if (debug) {
				Logger.debug(currentState + " candidate size[" + candidateList.size() + "]");
				Logger.debug("    [" + currentState.key + "] onGoing[" + jobs.getIntValue(currentState.key) + "] isRunning["
					+ this.prefetchTimer.isScheduled(currentState.key) + "]");
				Logger.debug("    =====================================");
			}

			AdSlot currentAdHolder = candidateList.poll();
			long batchId = this.requestContext.getStartTime();

			// Each resolver call polls at least one more slot, so the loop ends even when a label
			// clash leaves depth untouched.
			while (currentAdHolder != null && currentState.hasDepth()) {
				if (currentAdHolder.item != null) {
					currentAdHolder = this.depthResolver.resolveDepth(
							currentState, currentAdHolder, candidateList, scheduledSet, orderedHolders, adTypeSetInRound, listener);
				} else {
					currentAdHolder = this.loopResolver.resolveLoop(request,
							batchId, currentState, currentAdHolder, this.requestContext, this.jobs,
							this.globalFr, this.targetFr, candidateList, listener);
				}
			}

			FetchRequest request2resolve = new FetchRequest();
			request2resolve.fetchType = fetchType;
			request2resolve.state = currentState;
			request2resolve.requestInfo = request;
			request2resolve.holders = orderedHolders;
			request2resolve.listener = listener;
			return request2resolve;
		}
	}

	/**
	 * Runs on the FetchRequest built by collectCandidates and empties each layer queue as it goes.
	 * An IOException from postProcess propagates out of the layer loop, so no downloads from this
	 * call are handed to the download manager.
	 */
	final void dispatch(FetchRequest request2resolve) throws IOException {

		synchronized(this) {
			final int fetchType = request2resolve.fetchType;
			final DisplayState finalState = request2resolve.state;
			final TreeMap<Integer, PriorityQueue<AdSlot>> orderedHolders = request2resolve.holders;
			final AdEventListener listener = request2resolve.listener;
			final InternalRequestInfo finaRequest = request2resolve.requestInfo;

			// fetch type 5 always downloads; types 0 and 2 may start the prefetch timer
			final boolean force = fetchType == 5;
            boolean allowTimer = fetchType == 0
                    || fetchType == 2;
			final String _token = finalState.key;
			final PriorityQueue<DownloadEntry> downloadTaskList = new PriorityQueue<DownloadEntry>(10, new PriorityComparator());
			Iterator<Integer> iter = orderedHolders.keySet().iterator();
			while (iter.hasNext()) {
				Integer layer = iter.next();
				final PriorityQueue<AdSlot> holderQueue = orderedHolders.get(layer);
				boolean anyMiss = false;

				AdSlot currentAdHolder = holderQueue.poll();
				while (currentAdHolder != null) {
					final AdModel adModel = currentAdHolder.item;
					// Type 5 always downloads. Otherwise, a type that allows no timer downloads
					// when no timer is pending for this key. Only when the type allows a timer, or
					// a timer is already pending, does jobs.storeAdUnit decide, and only then is
					// it called. For example, type 1 with no timer gives true without touching the
					// store, while type 0 uses the storeAdUnit result.
					final boolean shouldDl = force
					        || !(allowTimer || this.prefetchTimer.isScheduled(_token))
					        || jobs.storeAdUnit(_token, adModel);

					if (shouldDl) {
						enqueueDownloads(finalState, currentAdHolder, adModel, downloadTaskList, listener);
					} else {
						// A skipped slot marks the layer so that the prefetch timer can be started
						// once the layer is drained.
						anyMiss = true;
						if (debug) {
							Logger.debug("    [" + _token + "] skip [" + (adModel.getCreativeId() != -1 ? adModel.getCreativeId() : adModel.getAdId()) + "] layer[" + currentAdHolder.getLayer() + "]");
						}
					}

					currentAdHolder = holderQueue.poll();
				}

				// Checked once per layer; schedule itself does nothing for a group that already
				// has a pending timer.
				if (allowTimer && !this.prefetchTimer.isScheduled(_token) && anyMiss) {
					if (debug) {
						Logger.debug("    [" + _token + "] layer[" + layer + "] should start timer");
					}
					this.prefetchTimer.schedule(finaRequest);
				}
			}

			// Entries from every layer reach the download manager in one call, ordered by
			// PriorityComparator.
			if (downloadTaskList.size() > 0) {
				cache.enqueueAll(downloadTaskList);
			}

			// Forced fetches leave the timer alone. If a timer is pending and the store reports
			// zero for this key, the timer is fired early on the handler thread through cancel,
			// which runs the prefetch at once.
			if (!force) {
				final int onGoingWorker = jobs.getIntValue(_token);
				boolean isRunning = this.prefetchTimer.isScheduled(_token);
				if (isRunning) {
					if (onGoingWorker == 0) {
						this.handler.post(new Runnable() {
							@Override
							public void run() {

								try {
									Logger.debug("    [" + _token + "] earlier finish.");
									prefetchTimer.cancel(finaRequest);
								} catch (Exception e) {
									Logger.error(e);
								}
							}
						});
					}
				} else {
					// With no timer pending and a type that allows one, an ongoing count above 1
					// for this key starts the timer.
					if (onGoingWorker > 1 && allowTimer) {
						if (this.debug) {
							Logger.debug("    [" + _token + "] more than one resolving unit");
						}
						this.prefetchTimer.schedule(finaRequest);
						return;
					}
				}
			}
		}
	}

	/**
	 * Adds a download entry for each of the model's assets that still needs a file. A model with
	 * nothing to download is post-processed right away and reported filled as reused.
	 * onResponseReceived is sent in both cases unless postProcess throws.
	 */
	private void enqueueDownloads(
			final DisplayState finalState, final AdSlot currentAdHolder, final AdModel adModel,
			PriorityQueue<DownloadEntry> downloadTaskList,
			final AdEventListener listener) throws IOException {

		// The model priority is scaled by 10 and truncated, so 0.75 gives 7.
		final int priority = (int)(adModel.getPriority() * 10);
		final DownloadFlags flags = new DownloadFlags(finalState.isActive(), finalState.priority,
				currentAdHolder.getLayer(), 0, priority, 0);
		boolean hasNewContent = false;

		if (adModel.getAssets() != null) {
			for (final Map.Entry<String, AdAsset> fileEntry : adModel.getAssets().entrySet()) {
				final AdAsset adAsset = fileEntry.getValue();

				// download state 4 means the asset needs no download
				if (!adAsset.isDownloadable() || AdUtils.getDownloadState(this.context, adAsset) == 4) {
					continue;
				}

				// Entries for unselected slots are marked as prefetch.
				final boolean shouldShow = currentAdHolder.selected;
				final DownloadEntry downloadEntry = genEntry(finalState, adModel, shouldShow, adAsset, listener);

				// genEntry returns null when the asset lacks a url, file name or non-zero size, so
				// such assets add nothing.
				if (downloadEntry != null) {
					downloadEntry.status = flags;
					downloadTaskList.add(downloadEntry);
					hasNewContent  = true;
				}
			}
		}

		final String _token = finalState.key;
		if (!hasNewContent) {
			// Only a failure here writes valid, so a model already marked invalid gets no fill
			// notice even if postProcess succeeds.
			if (!postProcess(adModel, timeoutMs)) {
				adModel.valid = false;
				if (listener != null) {
					listener.onResponseError(currentAdHolder, "is post processing error");
				}
			}
			if (adModel.valid && listener != null) {
				if (debug) {
					Logger.debug("    [" + _token + "][" + (adModel.getCreativeId() != -1 ? adModel.getCreativeId() : adModel.getAdId()) + "] "
							+ "profile ready reused[true] owner " + adModel.getOwner() + " " + Arrays.toString(adModel.getOwnerTags()));
				}
				listener.onUnitFilled(adModel, true, _token);
			}
		} else {
			if (debug) {
				Logger.debug("    [" + _token + "][" + (adModel.getCreativeId() != -1 ? adModel.getCreativeId() : adModel.getAdId()) + "] add to download queue");
			}
		}

		if (listener != null) {
			listener.onResponseReceived(currentAdHolder);
		}
	}

	/**
	 * Reads url, file name, size and hash from image, video or remote-file assets; any other kind
	 * leaves them unset and yields null. The entry's listener closes over the model, the state and
	 * the event listener.
	 */
	private DownloadEntry genEntry(final DisplayState finalState, final AdModel adModel,
			boolean shouldShow, AdAsset adAsset, final AdEventListener listener) {
		DownloadEntry result = null;

		if (adModel != null && adAsset != null) {
			long fileSize = 0;
			String url = null;
			String fileName = null;
			String hash = null;
			switch (adAsset.kind) {
				case IMAGE:
					ImageAsset image = (ImageAsset) adAsset;
					fileSize = image.fileSize;
					url = image.url;
					fileName = image.fileName;
					hash = image.hash;
					break;
				case VIDEO:
					VideoAsset video = (VideoAsset) adAsset;
					fileSize = video.fileSize;
					url = video.url;
					fileName = video.fileName;
					hash = video.hash;
					break;
				case REMOTE_FILE:
					StringParameter stringAsset = (StringParameter) adAsset;
					fileSize = stringAsset.fileSize;
					url = stringAsset.url;
					fileName = stringAsset.fileName;
					hash = stringAsset.hash;
					break;
				default:
					break;
			}

			if (url != null && fileName != null && fileSize != 0) {
				final DownloadEntry downloadEntry = new DownloadEntry();
				downloadEntry.totalBytes = fileSize;
				downloadEntry.url = url;
				// The path joins the storage root and the file name as plain strings, with no
				// separator added.
				downloadEntry.path = FileStorage.getInstance(context).rootDir + fileName;
				downloadEntry.assetId = adModel.uid;
				downloadEntry.etag = hash;
				downloadEntry.timestamp = System.currentTimeMillis();
				downloadEntry.asset = adModel;
				downloadEntry.prefetch = !shouldShow;
				downloadEntry.type = finalState.key;
				downloadEntry.source = new DownloadListener() {
					@Override
					public boolean onPrepare(final DownloadEntry entry) {
						if (listener != null) {
							listener.shouldShowUnit(adModel, entry);
						}
						return true;
					}

					@Override
					public void onStateChanged(final DownloadEntry entry, final int state, final long freeSpace) {

						// When the model's cover is missing, the file just handled is deleted
						// before the state change is forwarded; errors from the delete are
						// reported, not thrown.
						if (AdDeliveryHelper.isCoverMissing(context, adModel.getAssets())) {
							final File downloadFile = entry.getFile();
							try {
								if (downloadFile != null && downloadFile.exists() && downloadFile.delete()) {
									if (debug) {
										Logger.debug("delete " + entry.url);
									}
								}
							} catch (Throwable e) {
								ErrorReporter.report(errorReporter, e);
							}
						}

						if (listener != null) {
							listener.onSlotRetry(entry, state, freeSpace);
						}
					}

					@Override
					public void onCompleted(final DownloadEntry entry, long timeTaken) {
						try {
							if (debug) {
								Logger.debug("    [" + entry.type + "][" + entry.getLength() + "] complete[%s]", entry.getFile().getName());
							}

							// Each completion rechecks every asset, so a fill is announced only
							// once post-processing succeeds and all assets are present; a model
							// already READY is not announced again.
							if (postProcess(adModel, timeoutMs)
									&& AdUtils.hasAllAssets(context, adModel.getAssets())) {
								if (adModel.getState() != AdModel.AdState.READY) {
									if (listener != null) {
										if (debug) {
											Logger.debug("    [" + finalState.key + "][" + (adModel.getCreativeId() != -1 ? adModel.getCreativeId() : adModel.getAdId()) + "] "
													+ "profile ready reused[false] owner " + adModel.getOwner() + " " + Arrays.toString(adModel.getOwnerTags()));
										}
										// The fill notice runs on the handler, and exceptions
										// inside it are only logged.
										handler.post(new Runnable() {
											@Override
											public void run() {
												try {
													listener.onUnitFilled(adModel, false, finalState.key);
												} catch(Throwable e) {
													Logger.error(e);
												}
											}
										});
									}
								}
							}
						} catch (Throwable e) {
							Logger.error(e);
							ErrorReporter.report(errorReporter, e);
						} finally {
							if (listener != null) {
								listener.onSlotTimeout(entry, timeTaken);
							}
						}
					}
				};
				result = downloadEntry;
			}
		}

		return result;
	}

	/**
	 * Returns false for a null model or one without JSON, and also when video preparation fails
	 * within timeoutMs. On success it stores the JSON text under the model's row id. IOException
	 * from the helpers propagates.
	 */
	final boolean postProcess(final AdModel adModel, long timeoutMs) throws IOException {
		if (adModel != null) {
			if (adModel.getJson() != null) {
				if (!AdDeliveryHelper.prepareVideoAssets(context, adModel, timeoutMs)) {
					return false;
				}

				jobs.setValue(adModel.getRowId(),
						adModel.getJson().toString());
				return true;
			}
		}

		return false;
	}
}
