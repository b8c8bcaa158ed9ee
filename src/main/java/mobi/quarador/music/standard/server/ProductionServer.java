/*
 * Server settings for the production environment, whose URLs can be overridden at runtime. The web
 * and API URLs first try values from the forum's official app config. They then fall back to the
 * stub.server system property, and finally to a built-in host.
 */
package mobi.quarador.music.standard.server;

import android.text.TextUtils;

import mobi.quarador.music.config.ForumConfigManager;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.officialApp.OfficialDownloadConfigService;

public final class ProductionServer implements ServerConfig {
    @Override
    public String getEnvName() {
        return "proenv";
    }

    @Override
    public String getWebUrl() {
        // A config whose legacy URL is empty counts as no config, so the fallback below applies.
        if (ForumConfigManager.getOfficialAppConfig() != null
                && !ForumConfigManager.getOfficialAppConfig().getLegacyApiBaseUrl().isEmpty()) {
            return ForumConfigManager.getOfficialAppConfig().getLegacyApiBaseUrl();
        }
        // System.getProperty returns stub.server when it is set, so that one property redirects
        // both the web and the API URLs.
        return System.getProperty("stub.server", "https://s.musicstream.example");
    }

    @Override
    public String getApiUrl() {
        // Only the official package consults the app config and then the per-forum URL; other
        // packages go straight to the property or the default.
        if (SysApplication.getInstance().isOfficialPackage) {
            if (ForumConfigManager.getOfficialAppConfig() != null
                    && !ForumConfigManager.getOfficialAppConfig().getApiBaseUrl().isEmpty()) {
                return ForumConfigManager.getOfficialAppConfig().getApiBaseUrl();
            }
            if (!TextUtils.isEmpty(OfficialDownloadConfigService.OfficialConfigUtils.getApiBaseUrlByForum())) {
                return OfficialDownloadConfigService.OfficialConfigUtils.getApiBaseUrlByForum();
            }
        }
        return System.getProperty("stub.server", "https://proapi.musicstream.example");
    }

    @Override
    public String getShortCode() {
        return "P";
    }

    @Override public String getPrefix() {
        return "s";
    }

    @Override
    public String getRegion() {
        return "us_west_california";
    }

    @Override
    public String getArtistsChannel() {
        return "artists";
    }

    public String toString() {
        return "ServerProduction";
    }
}
