/*
 * Loads four cached configuration objects from JSON files held by a FileCache, each under a fixed
 * key: placement hierarchy, geographic info, tag settings and serving config. Each reader returns
 * null when the file is missing, empty or fails to parse, and logs parse errors.
 * FileCache.readJson itself deletes a file whose text isn't valid JSON.
 */
package com.elderix.sdk.layout;

import com.elderix.sdk.config.AppConfig;
import com.elderix.sdk.config.SdkConfig;
import com.elderix.sdk.model.GeoInfo;
import com.elderix.sdk.model.HierarchyConfig;
import com.elderix.sdk.model.TagSetting;
import com.elderix.sdk.util.Logger;

import org.json.JSONObject;

public final class ConfigReader {

    FileCache fileStore = null;

    public ConfigReader(FileCache fileStore) {
        super();
        this.fileStore = fileStore;
    }

    /**
     * When HierarchyConfig.fromJson throws, the error is logged and null returned, but the file
     * stays in place because only invalid JSON text triggers deletion.
     */
    public final HierarchyConfig readPlacementConfig() {
        String key = ".ph_cfg";
        JSONObject json = fileStore.readJson(key);

        if (json != null) {
            try {
                return HierarchyConfig.fromJson(json);
            } catch (Exception e) {
                Logger.error(e);
            }
        }

        return null;
    }

    public final GeoInfo readGeoConfig() {
        String key = ".geographic_info";
        JSONObject json = fileStore.readJson(key);

        if (json != null) {
            try {
                return GeoInfo.fromJson(json);
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        return null;
    }

    public final TagSetting readTagSetting() {
        String key = ".tag_setting";
        JSONObject json = fileStore.readJson(key);

        if (json != null) {
            try {
                return TagSetting.fromJson(json);
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        return null;
    }

    public final AppConfig readServingConfig() {
        String key = ".serving_cfg";
        JSONObject json = fileStore.readJson(key);
        if (json != null)
            try {
                // In develop mode the raw serving config is logged with a two-space indent before
                // parsing; a failure in toString(2) falls into the same catch and yields null.
                if (SdkConfig.developEnabled) {
                    Logger.debug("%s", new Object[]{"======ServingCfg======"});
                    Logger.debug("%s", new Object[]{json.toString(2)});
                    Logger.debug("%s", new Object[]{"================"});
                }
                return AppConfig.fromJson(json);
            } catch (Exception e) {
                Logger.error(e);
            }
        return null;
    }
}
