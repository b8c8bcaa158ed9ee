/*
 * Builds the app's remote and ad configuration by reading bundled JSON asset defaults, then laying
 * the legacy sections of a stored forum config over them. The forum config lives in a private app
 * file and is read on first access of the object. syncConfigs merges the two layers and publishes
 * the results to RemoteConfigHolder and AdConfigHolder. updateForumConfig merges new values into
 * the stored file and forwards any dynamic section to ServerContentManager. reset returns to the
 * asset defaults and deletes that file.
 */
package mobi.quarador.music.config

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParser
import io.swagger.client.forum.model.ForumConfig
import java.io.IOException
import java.nio.charset.Charset
import mobi.quarador.music.content.DynamicConfigSwitch
import mobi.quarador.music.content.ServerContentManager
import mobi.quarador.music.standard.application.SysApplication
import mobi.quarador.music.standard.officialApp.DecodedForumConfig

object ForumConfigManager {
    private val TAG = "ForumConfigManager"
    private val OFFICIAL_CONFIG_FILENAME = "official_config.txt"
    var forumConfig: ForumConfig? = null
    @JvmStatic var officialAppConfig: DecodedForumConfig? = null
    @JvmField val gson = Gson()

    @JvmStatic lateinit var appConfig: RemoteConfig
    lateinit var adConfig: ConfigAd

    /**
     * Both asset loads must come before syncConfigs, which reads the lateinit appConfig and
     * adConfig, so both assets must exist and be non-empty.
     */
    init {
        loadAppConfig()
        loadAdConfig()
        forumConfig = loadForumConfig()
        syncConfigs()
    }

    /**
     * Server sections win field by field, but only where non-null. For example, if the asset sets
     * a field to 1 and the server section has it null, the merged value stays 1.
     */
    fun syncConfigs() {
        forumConfig?.let { forumConfig ->
            officialAppConfig = DecodedForumConfig(forumConfig)

            officialAppConfig?.legacyCloudConfig?.let {
                this.appConfig = mergeObject(it, appConfig, RemoteConfig::class.java) as RemoteConfig
            }

            officialAppConfig?.legacyAdConfig?.let {
                this.adConfig = mergeObject(it, adConfig, ConfigAd::class.java) as ConfigAd
                Log.d(TAG, "AdConfig - server: $it")
                Log.d(TAG, "AdConfig - merge: $adConfig")
            }
        }

        // The holder gets appConfig even when no forum config is stored. The key overrides below
        // change that same object in place, and only non-empty values replace the defaults.
        RemoteConfigHolder.config = appConfig
        officialAppConfig?.let {
            if (!it.pubnubPublishKey.isNullOrEmpty())
                RemoteConfigHolder.config.notification.publishKey = it.pubnubPublishKey

            if (!it.pubnubSubscribeKey.isNullOrEmpty())
                RemoteConfigHolder.config.notification.subscribeKey = it.pubnubSubscribeKey

            if (!it.spotifyClientId.isNullOrEmpty())
                RemoteConfigHolder.config.misc.spotifyClientId = it.spotifyClientId
        }

        AdConfigHolder.config = adConfig
    }

    /**
     * Returns null when the file is missing or empty, or when the config has neither legacy
     * section. A stored config without both sections therefore counts as absent.
     */
    @JvmStatic fun loadForumConfig(): ForumConfig? {
        val json = loadJsonFromFile(OFFICIAL_CONFIG_FILENAME)

        return if (!TextUtils.isEmpty(json)) {
            val jsonParser = JsonParser()
            val jsonObject = jsonParser.parse(json).asJsonObject

            val config = gson.fromJson(jsonObject, ForumConfig::class.java)
            if (config.legacyCloudConfig != null || config.legacyAdConfig != null) {
                config
            } else {
                null
            }
        } else {
            null
        }
    }

    private fun loadAppConfig() {
        val json = loadJsonFromAsset("app_config.json")

        if (!TextUtils.isEmpty(json))
            appConfig = gson.fromJson(json, RemoteConfig::class.java)
    }

    private fun loadAdConfig() {
        val json = loadJsonFromAsset("app_ad_config.json")

        if (!TextUtils.isEmpty(json)) {
            adConfig = gson.fromJson(json, ConfigAd::class.java)
            Log.d(TAG, "AdConfig - default: $adConfig")
        }
    }

    // Overlays the non-null values of mergeRight onto mergeLeft; on failure mergeLeft is returned unchanged.
    @JvmStatic fun mergeObject(mergeRight: Any, mergeLeft: Any, theClass: Class<*>): Any? {
        // Both objects are turned into JSON trees so GsonTools can merge them. The merge changes
        // only the copy made from mergeLeft, never mergeLeft itself, and the result is rebuilt as
        // theClass.
        val jsonParser = JsonParser()
        try {
            val jsonObject = jsonParser.parse(gson.toJson(mergeLeft)).asJsonObject
            val jsonMergeRight = jsonParser.parse(gson.toJson(mergeRight)).asJsonObject

            GsonTools.merge(jsonObject, GsonTools.MergeStrategy.PREFER_SECOND_NON_NULL, jsonMergeRight)

            return gson.fromJson(jsonObject, theClass)
        }
        catch (ex: Exception) {
            Log.e(TAG, "mergeContent - ex: $ex")
            return mergeLeft
        }
    }

    fun updateForumConfig(newForumConfig: ForumConfig) {
        // With a stored config, the new values are laid over it. Without one, the new
        // config is written as it is.
        loadForumConfig()?.let {
            val mForumConfig = mergeObject(newForumConfig, it, it.javaClass) as ForumConfig
            val json = gson.toJson(mForumConfig)

            writeStringToFile(json, OFFICIAL_CONFIG_FILENAME)
        } ?: run {
            val json = gson.toJson(newForumConfig)
            writeStringToFile(json, OFFICIAL_CONFIG_FILENAME)
        }

        // The dynamic section is applied only when a decoded official config already exists. The
        // switch is turned off before the content is handed over as JSON. forumConfig is not
        // reassigned here; only the file changes.
        newForumConfig.legacyDynamicConfig?.let {
            if (officialAppConfig != null) {
                officialAppConfig!!.legacyDynamicConfig = it
                DynamicConfigSwitch.getInstance().enabled = false
                ServerContentManager.peekInstance().processServerContent(Gson().toJson(it))
            }
        }
    }

    /**
     * In-memory state goes back to the asset defaults and both holders are republished. Deleting
     * the file makes the next loadForumConfig return null.
     */
    @JvmStatic fun reset() {
        forumConfig = null
        officialAppConfig = null
        loadAppConfig()
        loadAdConfig()
        RemoteConfigHolder.config = appConfig
        AdConfigHolder.config = adConfig
        SysApplication.getAppContext().deleteFile(OFFICIAL_CONFIG_FILENAME)
    }

    /**
     * Reads the whole asset into one buffer sized by available() and decodes it as UTF-8. Returns
     * null on IOException.
     */
    private fun loadJsonFromAsset(filename: String): String? {
        return try {
            val ins = SysApplication.getAppContext().assets.open(filename)
            val size = ins.available()
            val buffer = ByteArray(size)
            ins.read(buffer)
            ins.close()

            String(buffer, Charset.forName("UTF-8"))
        } catch (e: IOException) {
            Log.e(TAG, "loadJSONFromAsset - ex: $e")
            null
        }
    }

    /**
     * MODE_PRIVATE replaces any earlier content of the file. Returns true only when the write and
     * close finish without an IOException.
     */
    @JvmStatic fun writeStringToFile(data: String, filename: String): Boolean {
        var result = false

        try {
            SysApplication.getAppContext().openFileOutput(filename, Context.MODE_PRIVATE).use {
                it.write(data.toByteArray())
            }
            result = true
        } catch (e: IOException) {
            Log.e(TAG, "File write failed: $e")
        }

        return result
    }

    /**
     * Does the same as loadJsonFromAsset, but reads from app-private storage. A missing file ends
     * in the catch and gives null.
     */
    private fun loadJsonFromFile(filename: String): String? {
        return try {
            val ins = SysApplication.getAppContext().openFileInput(filename)
            val size = ins.available()
            val buffer = ByteArray(size)
            ins.read(buffer)
            ins.close()

            String(buffer, Charset.forName("UTF-8"))
        } catch (e: IOException) {
            Log.e(TAG, "loadJSONFromAsset - ex: $e")
            null
        }
    }

    /**
     * Returns the first four characters of forumId, so "abcdef" gives "abcd" and "ab" stays "ab".
     * Returns an empty string when no official config is loaded.
     */
    @JvmStatic fun getForumIdPrefix() = officialAppConfig?.let {
        if (it.forumId.length > 4) {
            it.forumId.substring(0, 4)
        } else {
            it.forumId
        }} ?: ""

    /**
     * Looks up a drawable named from the forum prefix in the app package. With no official config,
     * the name is just "oa_icon_". getIdentifier returns 0 when no such resource exists.
     */
    @JvmStatic fun getIconResId(): Int {
        val resources = SysApplication.getAppContext().resources
        return resources.getIdentifier("oa_icon_" + getForumIdPrefix(), "drawable",  SysApplication.getInstance().packageNameValue)
    }
}
