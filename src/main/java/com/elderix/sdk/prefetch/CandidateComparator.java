/*
 * Orders AdSlot candidates so that the head of a PriorityQueue built with it is the most preferred
 * slot; DepthResolver uses it for each per-layer queue. Keys are checked in turn: layer, then
 * score, then whether an item is present, then either refresh interval and width or weight,
 * timestamp and rank.
 */
package com.elderix.sdk.prefetch;

import com.elderix.sdk.config2.AdSourceSettings;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.AdSlot;

import java.util.Comparator;

final class CandidateComparator implements Comparator{

    public final int compare(Object obj1, Object obj2) {
        final AdSlot adHolder1 = (AdSlot)obj1;
        final AdSlot adHolder2 = (AdSlot)obj2;

        // A higher layer sorts first: if obj1 has layer 3 and obj2 has layer 1, the result is 1 -
        // 3 = -2, so obj1 comes first.
        if (adHolder2.getLayer() != adHolder1.getLayer()) {
            return (adHolder2.getLayer() - adHolder1.getLayer());
        } else {
            // Scores within 0.0001 of each other count as equal; otherwise the higher score sorts
            // first.
            if (Math.abs(adHolder1.score - adHolder2.score) > 0.0001) {
                if (adHolder2.score > adHolder1.score) {
                	return 1;
                }else {
                	return -1;
                }
            } else {
                final AdModel model1 = adHolder1.item;
                final AdModel model2 = adHolder2.item;
                // A slot with an item comes before one without; past this check, either both items
                // are null or both are set.
                if (model1 == null ) {
                    if (model2 != null) {
                        return 1;
                    }
                }else if(model2 == null){
                	return -1;
                }
                // When neither slot has an item, the smaller refreshInterval sorts first, then the
                // smaller width.
                if (model1 == null) { //none ad
                    final AdSourceSettings format1 = adHolder1.format;
                    final AdSourceSettings format2 = adHolder2.format;

                    if (format1.refreshInterval != format2.refreshInterval) {
                        if(format1.refreshInterval > format2.refreshInterval) {
                        	return 1;
                        }else {
                        	return -1;
                        }
                    }else {
                    	return (format1.width - format2.width);
                    }
                }
                // When both slots have items, the higher weight sorts first.
                if (adHolder2.getWeight() != adHolder1.getWeight()) {
                	if (adHolder2.getWeight() - adHolder1.getWeight() > 0) {
                		return 1;
                	}else {
                		return -1;
                	}
                } else {
                    // A smaller timestamp on obj1 returns -1, so the older slot sorts first; after
                    // that, the higher rank wins.
                    if (adHolder2.getTimestamp() != adHolder1.getTimestamp()) {
                    	if (adHolder2.getTimestamp() - adHolder1.getTimestamp() > 0) {
                    		return -1;
                    	}else {
                    		return 1;
                    	}
                    } else {
                        return (adHolder2.getRank() - adHolder1.getRank());
                    }
                }
            }
        }
    }
}
