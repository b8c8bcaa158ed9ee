/*
 * Handles the forum config response by reading the app's mandatory and newest Android version
 * numbers and saving them in default SharedPreferences. The legacy cloud config object is turned
 * back into JSON and parsed as RemoteConfig. Any exception is only logged, and failures and other
 * data types are ignored.
 */
package mobi.quarador.music.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.swagger.client.forum.model.ForumGetConfigResponse;

import mobi.quarador.music.config.RemoteConfig;
import mobi.quarador.music.standard.application.SysApplication;

public final class FeedApiCallbackA implements ApiCallback {
    final ApiManager apiManager;

    public FeedApiCallbackA(ApiManager apiManager) {
        this.apiManager = apiManager;
    }

    @Override
    public final void onSuccess(Object data) {
        if (data instanceof ForumGetConfigResponse) {
            try {
                JsonParser jsonParser = new JsonParser();
                // Serialising and re-parsing the object lets Gson map it onto RemoteConfig,
                // whatever runtime type Gson gave it.
                Object legacyCloudConfig = ((ForumGetConfigResponse) data).getData().getLegacyCloudConfig();
                JsonElement jsonElement = jsonParser.parse(new Gson().toJson(legacyCloudConfig));
                JsonObject config = jsonElement.getAsJsonObject();

                RemoteConfig remoteConfig = new Gson().fromJson(config, RemoteConfig.class);
                // Dots are removed before parsing, so "2.5.1" becomes 251; what remains must be
                // digits, or parseLong throws and the catch logs it.
                long mandatoryVersion = Long.parseLong(remoteConfig.checkVersion.android.must.replace(".", ""));
                Context context = SysApplication.getAppContext();
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                sharedPreferences.edit().putLong("mandatoryVersion", mandatoryVersion).commit();

                // Parsed after the mandatory version has been committed, so if only this step
                // fails, the mandatory value is still saved.
                long optionVersion = Long.parseLong(remoteConfig.checkVersion.android.newest.replace(".", ""));
                sharedPreferences.edit().putLong("optionVersion", optionVersion).commit();
            } catch (Exception e) {
                Log.w("FeedApiCallbackA", "Could not read app versions from config", e);
            }
        }
    }

    @Override
    public final void onFailure(Object data) {

    }
}
