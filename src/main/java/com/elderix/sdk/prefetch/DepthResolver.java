/*
 * Files a candidate slot that carries an ad item into a per-layer queue ordered by
 * CandidateComparator. It does not file the slot if the slot repeats a label already used this
 * round, or if it is already ready or scheduled. Each call polls and returns the next candidate,
 * so the caller's loop drives it.
 */
package com.elderix.sdk.prefetch;

import com.elderix.sdk.contract.AdEventListener;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.AdSlot;
import com.elderix.sdk.model.DisplayState;
import com.elderix.sdk.util.Logger;

import java.util.Collections;
import java.util.HashSet;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeMap;

public final class DepthResolver extends ResolverBase {

	public DepthResolver(boolean verbose) {
		super(verbose);
	}

	/**
	 * currentAdHolder.item must be non-null. Depth is consumed for slots that are filed or skipped
	 * as ready or scheduled, but not on a label clash.
	 */
	final AdSlot resolveDepth(DisplayState unitState,
			AdSlot currentAdHolder,
			PriorityQueue<AdSlot> candidateList,
			Set<String> scheduledSet,
			TreeMap<Integer, PriorityQueue<AdSlot>> holdersMap,
			HashSet<String> adTypeSetInRound,
			AdEventListener listener) {

		final AdModel adModel = currentAdHolder.item;
		final Integer layer = adModel.getLayer();

		// Only items with ad id -1 are checked for labels. The labels come from the item's
		// frequency, else from the format's adFormat, else from an empty set, which never clashes.
		if (adModel.getAdId() == -1) {
			Set<String> adTypeSet = null;
			if (currentAdHolder.item != null && currentAdHolder.item.frequency != null) {
				adTypeSet = currentAdHolder.item.frequency.getLabels();
			} else if (currentAdHolder.format != null && currentAdHolder.format.adFormat != null) {
				adTypeSet = currentAdHolder.format.adFormat.getLabels();
			} else {
				adTypeSet = new HashSet<String>();
			}

			boolean duplicateType = false;
			// A null round set turns the check off. A slot's labels join the round set only when
			// none of them is already there, so the first slot carrying a label wins.
			if (adTypeSetInRound != null && adTypeSet != null && adTypeSet.size() > 0) {
				if (!Collections.disjoint(adTypeSetInRound, adTypeSet)) {
					duplicateType = true;
				} else {
					adTypeSetInRound.addAll(adTypeSet);
				}
			}

			if (duplicateType) {
				if (listener != null) {
					listener.onResponseError(currentAdHolder, "the same label");
				}
				currentAdHolder = candidateList.poll();
				return currentAdHolder;
			}
		}

		if (adModel.getState() == AdModel.AdState.READY || scheduledSet.contains(adModel.uid)) {
			if (listener != null) {
				listener.onResponseError(currentAdHolder, "is ready[" + (adModel.getState() == AdModel.AdState.READY)
						+ "] or enqueued [" + scheduledSet.contains(adModel.uid) + "]");
			}
		} else {
			// Layer queues are created on first use, with initial capacity 5.
			PriorityQueue<AdSlot> adHolders = null;
			if (holdersMap.containsKey(layer)) {
				adHolders = holdersMap.get(layer);
			} else {
				adHolders = new PriorityQueue<AdSlot>(5, new CandidateComparator());
				holdersMap.put(layer, adHolders);
			}

			adHolders.add(currentAdHolder);
		}

		unitState.decrementDepth();
		currentAdHolder = candidateList.poll();

		if (this.verbose) {
			Logger.debug("    [" + unitState.key + "] consumed depth, hasRemainDepth[" + unitState.hasDepth() + "], hasAdHolder[" + (currentAdHolder != null) + "]");
		}

		return currentAdHolder;
	}
}
