/*
 * Downloads a forum's configuration in the background and reports progress to the app through
 * local broadcasts carrying a percentage. A value of 90 or more means done, a negative value means
 * failure, and either one stops the service. The full path first looks up the forum list to record
 * its API base URL (40%), then fetches the config (50%). In the official app it then fetches four
 * images worth 10% each. Instance fields carry progress, per-image retry counts and image URLs
 * between these asynchronous callbacks, while the companion object holds cache helpers, sticker
 * preloading and a separate config refresh usable without a service instance.
 */
package mobi.quarador.music.standard.officialApp

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.IBinder
import android.support.v4.content.LocalBroadcastManager
import android.text.TextUtils
import android.util.Log
import android.view.View
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener
import io.swagger.client.forum.model.ForumGetConfigResponse
import io.swagger.client.forum.model.ForumGetForumsResponse
import java.io.File
import java.io.FileOutputStream
import mobi.quarador.music.content.ServerContentManager
import mobi.quarador.music.api.ApiCallback
import mobi.quarador.music.api.ApiManager
import mobi.quarador.music.config.ForumConfigManager
import mobi.quarador.music.standard.application.SysApplication
import mobi.quarador.music.standard.crypto.DesCipher
import mobi.quarador.music.standard.util.StickerAssetUtil
import mobi.quarador.music.standard.util.UserPrefs
import org.joda.time.DateTime

class OfficialDownloadConfigService : Service() {
    /**
     * Failure counts per image; each is handed to retryDownload before being incremented, so the
     * first failure passes 0.
     */
    private var artistRetries: Int = 0
    private var stickerRetries: Int = 0
    /**
     * Last value sent by updateProgress; the image steps add 10 to it, so it is the running total
     * each later step builds on.
     */
    private var progress: Int = 0
    /**
     * Set only by DelayedStartTask; fetchForumConfig reads it to choose between merging the
     * fetched config and replacing the stored one.
     */
    private var delayElapsed: Boolean = false


    /**
     * Scheduled 3000 ms after a single-artist start; it raises progress to 50 only while it is
     * between 0 and 49, leaving a failed (negative) or higher value alone.
     */
    private inner class DelayedStartTask : Runnable {
        override fun run() {
            delayElapsed = true
            if (progress in 0..49) {
                updateProgress(50)
            }
        }
    }

    private var sbRetries: Int = 0
    private var spotifyRetries: Int = 0

    /**
     * Each holds the URL last handed to downloadImage for that image; onImageFailed compares a
     * failed URL against them to pick which one to retry, and a URL matching none causes neither a
     * retry nor a progress step.
     */
    private var artistUrl: String = ""
    private var sbUrl: String = ""
    private var spotifyUrl: String = ""
    private var stickerUrl: String = ""

    /**
     * Handles the forum lookup of the full path: the first result's apiBaseUrl goes into the
     * companion, cached API clients are released via releaseAll, progress moves to 40 and the
     * config is fetched with an empty updatedAt.
     */
    internal inner class ForumListCallback(private val forumId: String) : ApiCallback {
        override fun onSuccess(`object`: Any?) {
            try {
                if (`object` is ForumGetForumsResponse) {
                    val reponse = `object`
                    val results = reponse.data
                    // A null or empty result list, a response of another type, or any exception
                    // all report -1, which stops the service.
                    if (results != null && results.isNotEmpty()) {
                        apiBaseUrlByForum = results[0].apiBaseUrl
                        ApiManager.getInstance().releaseAll()
                        updateProgress(40)
                        fetchForumConfig(this.forumId, "")
                    } else {
                        updateProgress(-1)
                    }
                } else {
                    updateProgress(-1)
                }
            } catch (e: Exception) {
                Log.e("OfficialDownloadService", e.toString())
                updateProgress(-1)
            }

        }

        override fun onFailure(`object`: Any?) {
            updateProgress(-1)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Proceeds only when the intent carries a non-empty forumId extra; a null intent or a
        // missing or empty id stops the service at once.
        if (intent != null && intent.extras?.getString("forumId", "") ?: "" != "") {
            if (intent.action == "downloadConfig") {
                val forumId = intent.extras.getString("forumId")
                // Full path: forum lookup first, then the config and images from
                // ForumListCallback.
                ApiManager.getInstance().getForums(forumId, ForumListCallback(forumId))
            } else if (intent.action == "downloadSingleArtistConfig") {
                val forumId = intent.extras.getString("forumId")
                // The single-artist path skips the forum lookup and fetches the config directly,
                // with a timer that can lift progress to 50 after 3 seconds.
                fetchForumConfig(forumId, "")
                Handler().postDelayed(DelayedStartTask(), 3000)
            }
        } else {
            stopSelf()
        }
        // If the system kills the service it is not recreated to redo the download.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        TODO("not implemented")
    }

    /**
     * Both start paths pass an empty updatedAt. On success it stores the config and preloads
     * stickers, then either starts the four image downloads or, outside the official app, adds 40.
     * Worked totals: official app 50 + 4 × 10 = 90, otherwise 50 + 40 = 90; either way the service
     * stops.
     */
    private fun fetchForumConfig(forumId: String, updatedAt: String) {
        ApiManager.getInstance().getForumConfig(forumId, updatedAt, object : ApiCallback {
            override fun onSuccess(`object`: Any?) {
                if (`object` is ForumGetConfigResponse) {
                    try {
                        val response = `object`
                        val d = response.data
                        if (d == null) {
                            updateProgress(-1)
                            return
                        } else {
                            // Outside the official app, once the single-artist timer has fired,
                            // the data is merged via updateForumConfig. In every other case it
                            // replaces the stored config, is synced and written to
                            // official_config.txt, and a missing officialAppConfig afterwards
                            // counts as failure.
                            if (!SysApplication.getInstance().isOfficialApp && delayElapsed) {
                                ForumConfigManager.updateForumConfig(d)
                            } else {
                                ForumConfigManager.forumConfig = d
                                ForumConfigManager.syncConfigs()

                                val repoJson = ForumConfigManager.gson.toJson(d)
                                ForumConfigManager.writeStringToFile(repoJson, "official_config.txt")


                                if (ForumConfigManager.officialAppConfig == null) {
                                    updateProgress(-1)
                                    return
                                }
                            }

                            updateProgress(50)
                            // Must run before downloadImage: it calls prepareCacheDirs, which
                            // initializes the lateinit cacheFolder passed to buildCacheFile.
                            OfficialConfigUtils.preloadStickers(false)

                            if (SysApplication.getInstance().isOfficialApp) {
                                ApiManager.getInstance().releaseAll()

                                // In the official app the replace branch above has already
                                // returned on a null officialAppConfig, so it is set here.
                                val config = ForumConfigManager.officialAppConfig!!
                                if (config.artistPhotoUrl != null) {
                                    // The artist photo is cached through OfficialImages and adds
                                    // no progress; only the four images below count toward 90.
                                    OfficialImages.Loader.cacheImage(SysApplication.getAppContext(), config.artistPhotoUrl!!, "artistPhoto")
                                }
                                if (config.subscriptionBackgroundImageUrl != null) {
                                    sbUrl = config.subscriptionBackgroundImageUrl!!
                                    downloadImage(sbUrl, "subscriptionBackground")
                                } else {
                                    // A missing URL still adds its 10 points so the total can
                                    // reach 90.
                                    updateProgress(progress + 10)
                                }

                                if (config.spotifyBannerImageUrl != null) {
                                    spotifyUrl = config.spotifyBannerImageUrl!!
                                    downloadImage(spotifyUrl, "spotifyBanner")
                                } else {
                                    updateProgress(progress + 10)
                                }

                                if (config.stickerIconUrl != null) {
                                    stickerUrl = config.stickerIconUrl!!
                                    downloadImage(stickerUrl, "stickerIcon")
                                } else {
                                    updateProgress(progress + 10)
                                }

                                if (config.artistIconUrl != null) {
                                    artistUrl = config.artistIconUrl!!
                                    downloadImage(artistUrl, "artistIcon")
                                } else {
                                    updateProgress(progress + 10)
                                }
                            } else {
                                updateProgress(progress + 40)
                            }
                            return
                        }
                    } catch (e: Exception) {
                        // failure is reported below
                    }
                }

                // Reached for a non-config response or after an exception in handling; every
                // success path returns earlier.
                updateProgress(-1)
            }

            override fun onFailure(`object`: Any?) {
                updateProgress(-1)
            }
        })
    }

    /**
     * Adds 10 at once when the URL is null, the literal string "null", or already cached as a
     * non-empty file. Otherwise it loads through ImageLoader, saves the bitmap under
     * preferencesKey and adds 10 on completion, or sends failures to onImageFailed.
     */
    private fun downloadImage(imageUrl: String?, preferencesKey: String) {
        if (imageUrl == null || imageUrl == "null") {
            updateProgress(progress + 10)
            return
        }

        val imageFile = buildCacheFile(cacheFolder, imageUrl)
        if (imageFile.exists() && imageFile.length() > 0) {
            updateProgress(progress + 10)
            return
        }
        ImageLoader.getInstance().loadImage(imageUrl, object : SimpleImageLoadingListener() {
            override fun onLoadingStarted(imageUri: String?, view: View?) {
            }

            override fun onLoadingFailed(s: String?, view: View?, fail: FailReason?) {
                onImageFailed(s)
            }

            override fun onLoadingComplete(s: String?, view: View?, bitmap: Bitmap?) {
                if (bitmap != null) {
                    saveBitmap(baseContext, imageFile, bitmap, preferencesKey)
                }
                // Progress rises even when no bitmap is returned, in which case nothing is saved.
                updateProgress(progress + 10)
            }
        })
    }

    /**
     * retryCount is the count before this failure. Failures passing 0 to 3 retry, so an image gets
     * four retries, and its fifth failure (count 4) gives up and just adds its 10 points.
     */
    private fun retryDownload(retryCount: Int, url: String, key: String): Unit {
        if (retryCount <= 3) {
            downloadImage(url, key)
        } else {
            updateProgress(progress + 10)
        }
    }

    /**
     * Runs under the instance lock; receivers registered locally for "OfficialDownloadIntent" get
     * the value in the "IntentProcess" extra.
     */
    @Synchronized private fun updateProgress(progress: Int) {
        this.progress = progress

        val intent = Intent("OfficialDownloadIntent")
        intent.putExtra("IntentProcess", progress)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)

        // 90 and above is completion and any negative value is failure; both stop the service.
        if (progress >= 90 || progress < 0) {
            stopSelf()
        }
    }

    private fun onImageFailed(failedUrl: String?) {
        if (failedUrl != null) {
            // Post-increment hands the count before this failure to retryDownload.
            if (failedUrl == sbUrl) {
                retryDownload(sbRetries++, sbUrl, "subscriptionBackground")
            } else if (failedUrl == spotifyUrl) {
                retryDownload(spotifyRetries++, spotifyUrl, "spotifyBanner")
            } else if (failedUrl == stickerUrl) {
                retryDownload(stickerRetries++, stickerUrl, "stickerIcon")
            } else if (failedUrl == artistUrl) {
                retryDownload(artistRetries++, artistUrl, "artistIcon")
            }
        }
    }

    /**
     * Members here need no service instance; apiBaseUrlByForum is written by ForumListCallback.
     */
    companion object OfficialConfigUtils {
        var apiBaseUrlByForum: String = ""
        /**
         * Set by prepareCacheDirs; reading it earlier throws UninitializedPropertyAccessException.
         */
        private lateinit var cacheFolder: File

        /**
         * Builds the name from the last two path segments with every dot removed, e.g.
         * "x/abc/pic.jpg" gives "abcpicjpg"; a URL without "/" uses the whole string minus dots.
         * split always yields at least one element, so the index stays in range.
         */
        fun buildCacheFile(cacheFolder: File, imageUrl: String): File {
            val imgSplit = imageUrl.split("/")
            val imgFileName: String
            if (imgSplit.size >= 2) {
                imgFileName = (imgSplit[imgSplit.size - 2] + imgSplit[imgSplit.size - 1]).replace(".", "")
            } else {
                imgFileName = imgSplit[imgSplit.size - 1].replace(".", "")
            }
            return File(cacheFolder, imgFileName)
        }

        fun saveBitmap(context: Context, imageFile: File, bitmap: Bitmap, prefKey: String) {
            val fos = FileOutputStream(imageFile)
            // Always written as JPEG at quality 100, whatever the source format; only the file
            // name is stored in the preference.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)

            fos.flush()
            fos.close()

            UserPrefs.setPreference(context, prefKey, imageFile.name)
        }

        /**
         * With an empty clientUpdatedAt the server config is always applied. Otherwise it is
         * applied only when the server's updatedAt is later than that of the local
         * officialAppConfig, or later than the current time when the local one has none. Failures
         * are ignored, exceptions only logged, and no progress is broadcast.
         */
        fun refreshForumConfig(forumId: String, clientUpdatedAt: String) {
            ApiManager.getInstance().getForumConfig(forumId, clientUpdatedAt, object : ApiCallback {
                override fun onSuccess(`object`: Any?) {
                    if (`object` is ForumGetConfigResponse) {
                        try {
                            // Responses without data or without updatedAt are ignored entirely.
                            if (`object`.data != null && `object`.data.updatedAt != null) {
                                val d = `object`.data
                                val send: Boolean
                                if (!TextUtils.isEmpty(clientUpdatedAt)) {
                                    val serverConfigUpdatedAt = DateTime(d!!.updatedAt)
                                    var clientConfigUpdatedAt = DateTime()
                                    if (ForumConfigManager.officialAppConfig != null && ForumConfigManager.officialAppConfig!!.updatedAt != null) {
                                        clientConfigUpdatedAt = DateTime(ForumConfigManager.officialAppConfig!!.updatedAt)
                                    }
                                    send = serverConfigUpdatedAt.compareTo(clientConfigUpdatedAt) > 0
                                } else {
                                    send = true
                                }

                                if (send) {
                                    // In the official app each image URL present, the artist photo
                                    // included, goes through DesCipher.decrypt and is cached under
                                    // its preference key.
                                    if (SysApplication.getInstance().isOfficialApp) {
                                        if (d.artistIconUrl != null) {
                                            OfficialImages.Loader.cacheImage(SysApplication.getAppContext(), DesCipher.decrypt(d.artistIconUrl!!), "artistIcon")
                                        }

                                        if (d.subscriptionBackgroundImageUrl != null) {
                                            OfficialImages.Loader.cacheImage(SysApplication.getAppContext(), DesCipher.decrypt(d.subscriptionBackgroundImageUrl!!), "subscriptionBackground")
                                        }

                                        if (d.spotifyBannerImageUrl != null) {
                                            OfficialImages.Loader.cacheImage(SysApplication.getAppContext(), DesCipher.decrypt(d.spotifyBannerImageUrl!!), "spotifyBanner")
                                        }

                                        if (d.stickerIconUrl != null) {
                                            OfficialImages.Loader.cacheImage(SysApplication.getAppContext(), DesCipher.decrypt(d.stickerIconUrl!!), "stickerIcon")
                                        }

                                        if (d.artistPhotoUrl != null) {
                                            OfficialImages.Loader.cacheImage(SysApplication.getAppContext(), DesCipher.decrypt(d.artistPhotoUrl!!), "artistPhoto")
                                        }
                                    }

                                    ForumConfigManager.updateForumConfig(d)
                                    // Sets the sticker bundle URLs to the list DecodedForumConfig
                                    // produces from the same data.
                                    ForumConfigManager.officialAppConfig?.stickerBundleUrls = DecodedForumConfig(d).stickerBundleUrls

                                    // Only a non-empty bundle list triggers preloading, and that
                                    // call clears the sticker cache first.
                                    if (d.stickerBundleUrls != null && d.stickerBundleUrls!!.isNotEmpty()) {
                                        OfficialConfigUtils.preloadStickers(true)
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            Log.e("OfficialDownloadService", "update data error: " + e)
                        }

                    }
                }

                override fun onFailure(`object`: Any?) {

                }
            })
        }

        /**
         * When an official config exists, this also creates a sticker subfolder named after that
         * config's forumId.
         */
        private fun prepareCacheDirs(context: Context) {
            cacheFolder = File(context.cacheDir, "/officialApp")
            cacheFolder.mkdirs()

            // getCacheDir() is the same call as cacheDir; a child with a leading "/" still
            // resolves inside the parent directory.
            val stickerFolder = File(context.getCacheDir(), "/stickers")
            stickerFolder.mkdirs()
            ForumConfigManager.officialAppConfig?.let { File(stickerFolder, "/" + it.forumId).mkdirs() }
        }

        /**
         * Creates the cache folders before the null check, so cacheFolder is initialized on every
         * call. It then downloads and unpacks each listed sticker bundle that is not unpacked yet.
         */
        fun preloadStickers(clearCache: Boolean) {
            if (clearCache) {
                StickerAssetUtil.clearStickerCache(SysApplication.getAppContext())
            }

            val context = SysApplication.getAppContext()
            prepareCacheDirs(context)

            if (ForumConfigManager.officialAppConfig == null) {
                return
            }

            if (ForumConfigManager.officialAppConfig!!.stickerBundleUrls != null) {
                for (src in ForumConfigManager.officialAppConfig!!.stickerBundleUrls!!) {
                    // Only URLs starting with "http" are considered; the bundle key is the text
                    // after the last "/".
                    if (src.startsWith("http")) {
                        val srcKeyBundle = src.substring(src.lastIndexOf("/") + 1)

                        // The key must be a lowercase letter, three digits, optional word
                        // characters, then _ two digits _01 or _02 and .zip, e.g.
                        // "a123pack_07_01.zip". It is unpacked under its name without the
                        // extension, "a123pack_07_01".
                        if (srcKeyBundle.matches("^[a-z]\\d{3}\\w*_\\d{2}_0[12]\\.zip$".toRegex()) && !StickerAssetUtil.isStickerZipUnpacked(srcKeyBundle)) {
                            ServerContentManager.downloadAndUnzipArticon(SysApplication.getAppContext(), src, srcKeyBundle.substring(0, srcKeyBundle.lastIndexOf(".")))
                        }
                    }
                }
            }
        }
    }
}
