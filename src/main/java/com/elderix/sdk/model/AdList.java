/*
 * Builds an ad list from a JSON object. It keeps only the valid parsed items and stamps each with
 * the list reference. It then makes the count match the kept items. When the ads carry weights, it
 * shuffles them into a weighted random order and assigns ranks. Any exception leaves an empty list
 * with a zero count.
 */
package com.elderix.sdk.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import com.elderix.sdk.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdList {
    private String adListRef = null;
    private int count = 0;
    public List<AdModel> ads = new ArrayList();

    private AdList() {
    }

    /**
     * The "items" array is required, and a missing one ends in the empty result below.
     * "ad_list_ref" and "count" are optional.
     */
    public static AdList fromJson(JSONObject jsonObject) {
        AdList adList = new AdList();

        try {
            if(jsonObject.has("ad_list_ref")) {
                adList.adListRef = jsonObject.getString("ad_list_ref");
            }

            JSONArray adListObj = jsonObject.getJSONArray("items");

            //items attribute field
            for(int i = 0; i < adListObj.length(); ++i) {
                JSONObject adObj = adListObj.getJSONObject(i);
                AdModel ad = AdModel.fromJson(adObj);
                if(ad != null && ad.valid) {
                    if(adList.adListRef != null) {
                        ad.adListRef = adList.adListRef;
                    }
                    adList.ads.add(ad);
                }
            }
            adList.count = jsonObject.optInt("count", 0);

            // The number of kept items wins over the declared count, because null or invalid items
            // are dropped. For example, a count of 5 with 4 valid items becomes 4.
            if(adList.count != adList.ads.size()) {
                Logger.warn("Mismatch property : count != items.length");
                adList.count = adList.ads.size();
            }

            //only reorder when the ads carry a weight
            if(adList.count != 0 && adList.ads.get(0).getWeight() != -1L) {
                long totalWeight = 0L;
                for(int i = 0; i < adList.ads.size(); ++i) {
                    AdModel weighted = (AdModel)adList.ads.get(i);
                    totalWeight += (long)weighted.getWeight();
                }

                //weighted random reordering: each pick is proportional to the remaining ads' weights
                Random rand = new Random();
                // Each pass draws a value in [0, totalWeight) and walks the unplaced ads until the
                // running weight reaches it. With weights 3 and 1, a draw of at most 3 picks the
                // first ad. The picked ad moves to position i and gets rank count - i.
                for(int i = 0; i < adList.count; ++i) {
                    long fixedValue = (long)(rand.nextDouble() * (double)totalWeight);

                    long sumWeight = 0L;
                    for(int j = i; j < adList.count; ++j) {
                        AdModel ad = (AdModel)adList.ads.get(j);
                        sumWeight += (long)ad.getWeight();
                        if(sumWeight >= fixedValue) {
                            ad.rank = adList.count - i;
                            Collections.swap(adList.ads, i, j);
                            break;
                        }
                    }

                    // The placed ad's weight is removed so later draws cover only the remaining
                    // ads.
                    totalWeight -= (long)((AdModel)adList.ads.get(i)).getWeight();
                }
            }
        } catch (Exception e) {
            Logger.error(e);
            adList.count = 0;
            adList.ads = new ArrayList();
        }

        return adList;
    }
}
