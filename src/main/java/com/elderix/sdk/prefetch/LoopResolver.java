/*
 * Dispatches network requests for a run of consecutive candidate slots that carry no ad item. It
 * stops once the chance that all requests so far fail, built from each slot's fill rate from
 * jobs.interpolate, drops to the goal 1 - targetFR. A slot whose session key is already in the
 * store is reported as ongoing instead of being requested again. The whole run consumes a single
 * unit of depth.
 */
package com.elderix.sdk.prefetch;

import com.elderix.sdk.contract.AdEventListener;
import com.elderix.sdk.contract.AdRequestStore;
import com.elderix.sdk.contract.SdkContext;
import com.elderix.sdk.repository.AdRepository;
import com.elderix.sdk.config2.AdSourceSettings;
import com.elderix.sdk.model.AdSlot;
import com.elderix.sdk.model.DisplayState;
import com.elderix.sdk.util.Logger;
import com.torrobex.sdk.InternalRequestInfo;

import java.util.PriorityQueue;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoopResolver extends ResolverBase {

	public LoopResolver(boolean verbose) {
		super(verbose);
	}

	/**
	 * currentAdHolder must be non-null with a non-null format. Returns the slot that ended the
	 * run: null when the list is empty, a slot with an item for DepthResolver, or another
	 * item-less slot left for the next call when the goal is met.
	 */
	final AdSlot resolveLoop(InternalRequestInfo info,
            long batchId, DisplayState unitState, AdSlot currentAdHolder,
            SdkContext requestContext, AdRequestStore jobs,
            double globalFR, double targetFR, PriorityQueue<AdSlot> candidateList,
            AdEventListener listener) {

        // For example, targetFR 0.9 gives goal 0.1. Slots with unitFR 0.5 bring prob to 0.5, 0.25,
        // 0.125 and then 0.0625, and that fourth slot stops the run, so four requests cost one
        // depth.
        double goal = 1 - targetFR;
        double prob = 1;
        final double fr_offset = requestContext.getLatitude();

        final String _token = unitState.key;
        do {
            final AdSourceSettings currentAdFormat = currentAdHolder.format;
            final String unitId = unitState.key;

            final double unitFR = jobs.interpolate(globalFR, currentAdFormat, fr_offset);

            // cumulative probability that every unit tried so far fails to fill
            prob = prob * (1 - unitFR);

            // The session key comes from the unit key and the format width; its presence in the
            // store marks a request that is still running.
            final String sessionId = jobs.getStringValue(unitId, currentAdFormat.width);

            if (!jobs.hasKey(sessionId)) {
                final JSONObject metadata = new JSONObject();
                // A JSON failure is only logged, and the partly filled metadata is still sent.
                try {
                    if (unitState.token != null) {
                    	metadata.put("placement", unitState.token);
                    }

                    metadata.put("placement_group", unitState.label);
                    metadata.put("batch_id", batchId);
                    if (info != null) {
                        metadata.put("local_extra", info.getLocalExtra());
                        metadata.put("request_info", info.toJson());
                    }
                } catch (final JSONException e) {
                    Logger.error(e);
                }
                if (this.verbose) {
                    Logger.debug("    [" + unitId + "][" + currentAdFormat.width + "] unit start to resolve, provider[" + currentAdFormat.height + "]");
                }

                final String tag = _token;
                final AdSourceSettings format = currentAdFormat;
                // The handle's cancel and release only log, and getSettings returns the format.
                jobs.dispatchRequest(currentAdHolder.format, new AdRepository.UnitHandle() {
                    @Override
                    public void cancel() {
                        if (LoopResolver.this.verbose) {
                            Logger.debug("    [" + tag + "][" + format.width + "] unit resolve success , provider[" + format.height + "]");
                        }
                    }
                    @Override
                    public void release() {
                        if (LoopResolver.this.verbose) {
                            Logger.debug("    [" + tag + "][" + format.width + "] unit resolve fail , provider[" + format.height + "]");
                        }
                    }
                    @Override
                    public AdSourceSettings getSettings() {
                        return format;
                    }
                }, metadata, info);
                if (listener != null) {
                    listener.onResponseReceived(currentAdHolder);
                }
            } else {
                if (listener != null) {
                    listener.onResponseError(currentAdHolder, "has Ongoing Resolver");
                }
            }

            currentAdHolder = candidateList.poll();

            // The run continues only while the goal is not yet reached and the next slot also
            // lacks an item.
            boolean shouldKeepResolve = goal < prob && currentAdHolder != null && currentAdHolder.item == null;
            if (this.verbose) {
                Logger.debug("    [" + _token + "][" + currentAdFormat.width + "] unitFR[" + unitFR + "]");
                Logger.debug("    [" + _token + "][" + currentAdFormat.width + "] cumuFFR[" + prob + "]");
                Logger.debug("    [" + _token + "][" + currentAdFormat.width + "] goal[" + goal + "]");
                Logger.debug("    [" + _token + "][" + currentAdFormat.width + "] targetFR[" + targetFR + "]");
                Logger.debug("    [" + _token + "][" + currentAdFormat.width + "] frOffset[" + fr_offset + "] req[" + currentAdFormat.refreshInterval + "], resp[" + currentAdFormat.priority + "]");
                Logger.debug("    [" + _token + "][" + currentAdFormat.width + "] unitGlobalFR[" + currentAdFormat.bidFloor + "], globalFR[" + globalFR + "]");
                Logger.debug("    [" + _token + "] shouldKeepResolve[" + shouldKeepResolve + "]");
                Logger.debug("    =====================================");
            }

            // Depth is consumed once, when the run ends, not once per request.
            if (!shouldKeepResolve) {
        		unitState.decrementDepth();

                if (this.verbose) {
                    Logger.debug("    [" + _token + "] consumed depth, hasRemainDepth[" + unitState.hasDepth() + "], hasAdHolder[" + (currentAdHolder != null) + "]");
                }
        		break;
        	}
        } while (true);

        return currentAdHolder;
	}
}
