/*
 * Parses one ad source configuration object into providers keyed by provider id, units grouped by
 * provider id, the raw inventories array, the app object and an update time. Provider.fromJson and
 * Unit.fromJson parse each entry; an entry they reject (null) is skipped and the rest of the
 * config still loads. A missing required top-level key, a non-object array entry or a null cfg
 * aborts the whole parse. In that case the exception and the config text are logged and null is
 * returned.
 */
package com.elderix.sdk.config2;

import android.util.SparseArray;

import com.elderix.sdk.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdSourceConfig {

    public SparseArray<Provider> providers;
    public SparseArray<List<Unit>> units;
    public JSONArray inventories;
    public JSONObject app;
    public long updatedTime;

    public static AdSourceConfig fromJson(JSONObject cfg) {
        try {
            AdSourceConfig adSourceCfg = new AdSourceConfig();

            JSONArray providers = cfg.getJSONArray("providers");
            JSONArray units = cfg.getJSONArray("units");
            adSourceCfg.inventories = cfg.getJSONArray("inventories");
            adSourceCfg.app = cfg.getJSONObject("app");

            adSourceCfg.providers = new SparseArray<Provider>();
            for (int i = 0; i < providers.length(); i++) {
                JSONObject provider = providers.getJSONObject(i);
                Provider p = Provider.fromJson(provider);
                if (p != null) {
                    // A later provider with the same providerId replaces the earlier one in the
                    // SparseArray.
                    adSourceCfg.providers.put(p.providerId, p);
                }
            }

            // units are grouped by the provider they belong to
            adSourceCfg.units = new SparseArray<List<Unit>>();
            for (int i = 0; i < units.length(); i++ ) {
                JSONObject unit = units.getJSONObject(i);
                Unit u = Unit.fromJson(unit);
                if (u != null) {
                    // The first unit seen for a provider creates its list, and later units are
                    // appended in input order. For example, units with provider ids 3, 5, 3 give 3
                    // → [first, third] and 5 → [second]. Units are kept even when no provider with
                    // that id was parsed.
                    if (adSourceCfg.units.get(u.providerId) == null) {
                        adSourceCfg.units.put(u.providerId, new ArrayList<Unit>());
                    }
                    adSourceCfg.units.get(u.providerId).add(u);
                }
            }

            // Optional key: when it is absent the time is 0.
            adSourceCfg.updatedTime = cfg.optLong("updated_time", 0L);

            return adSourceCfg;
        } catch (Exception e) {
            Logger.logException(e);
            // Logging the config text is guarded on its own, so a failure there is logged and the
            // method still returns null.
            try {
                if (cfg != null) {
                    Logger.log(cfg.toString(), new Object[0]);
                } else {
                    Logger.log("AdSourceCfg is null !", new Object[0]);
                }
            } catch (Exception e1) {
                Logger.logException(e1);
            }
            return null;
        }
    }
}
