/*
 * Lists the remote configuration currently held by RemoteConfigHolder as read-only rows titled
 * "section - key". The rows are followed by pubnub keys from the application, a blank separator
 * and ad configuration values. onCreate builds listData through nested with blocks, so each bare
 * property name resolves against the innermost config section. listData is bound to a
 * SimpleAdapter, and a long-click copies a row to the clipboard. Unlike DebugActivity, it has no
 * click navigation and no refresh on resume, so values are a snapshot taken at creation.
 */
package mobi.quarador.music.standard

import android.app.ListActivity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.widget.SimpleAdapter
import android.widget.Toast
import quarador.android.a637.R
import mobi.quarador.music.config.AdConfigHolder
import mobi.quarador.music.config.RemoteConfigHolder
import mobi.quarador.music.standard.application.SysApplication
import mobi.quarador.music.standard.util.extendobject.ToastUtil

class DebugSettingActivity : ListActivity() {
    private lateinit var prefs: SharedPreferences
    /**
     * Rows are maps keyed "TITLE" and "SUBTITLE"; list positions map one-to-one onto adapter
     * positions for the long-click lookup.
     */
    private val listData: ArrayList<HashMap<String, String>> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        with(listData) {
            // Values are read once here; later changes to RemoteConfigHolder.config are not
            // reflected until the activity is recreated.
            with(RemoteConfigHolder.config) {
                with(misc) {
                    add(createEntry("misc - enable_location_permission", enableLocationPermission))
                    add(createEntry("misc - spotify_client_id", spotifyClientId))
                    add(createEntry("misc - auto_play_music", autoPlayMusic))
                    add(createEntry("misc - auto_play_video", autoPlayVideo))
                    add(createEntry("misc - autoPlayMusicSwitchEndtime", autoPlayMusicSwitchEndtime))
                    add(createEntry("misc - goLiveEnable", goLiveEnable))
                    add(createEntry("misc - videoUploadDuration", videoUploadDuration))
                    add(createEntry("misc - is_show_iap_confirm_dialog", isShowIapConfirmDialog))
                    add(createEntry("misc - enable_music_tab", enableMusicTab))
                }
                with(fanFeed) {
                    add(createEntry("fanfeed - video_record_sec", videoRecordSec))
                    add(createEntry("fanfeed - video_upload_sec", videoUploadSec))
                }
                with(postInterval) {
                    // coolDownTime and contentLimit resolve to postInterval here and to
                    // commentInterval in the later block, because the innermost with receiver
                    // wins.
                    add(createEntry("post_interval - cool_down_time", coolDownTime))
                    add(createEntry("post_interval - content_limit", contentLimit))
                    add(createEntry("post_interval - content_limit_cooling_time", contentLimitCoolingTime))
                }
                with(emoji) {
                    add(createEntry("emoji - is_open", openFlag))
                    add(createEntry("emoji - widget_link", widgetLink))
                }
                with(subscription) {
                    add(createEntry("subscription - enable", isEnabled))
                    add(createEntry("subscription - subsSku", subsSku))
                    add(createEntry("subscription - enable_subscription_button", isSubscriptionButtonEnabled))
                    add(createEntry("subscription - enable_music_tab_for_subscription_listen", isEnableMusicTabForSubscriptionListen))
                }
                with(commentInterval) {
                    add(createEntry("comment_interval - cool_down_time", coolDownTime))
                    add(createEntry("comment_interval - content_limit", contentLimit))
                    add(createEntry("comment_interval - same_content_time", sameContentTime))
                    add(createEntry("comment_interval - content_limit_cooling_time", contentLimitCoolingTime))
                }
                // Only the android branch of checkVersion is read.
                with(checkVersion.android) {
                    add(createEntry("check_version - master", master))
                    add(createEntry("check_version - newest", newest))
                    add(createEntry("check_version - must", must))
                    add(createEntry("check_version - optional_start_period", optionalStartPeriod))
                    add(createEntry("check_version - optional_max_period", optionalMaxPeriod))
                    add(createEntry("check_version - must_start_period", mustStartPeriod))
                    add(createEntry("check_version - must_max_period", mustMaxPeriod))
                }
                with(notification) {
                    add(createEntry("notification - is_pubnub", isPubnub))
                    add(createEntry("notification - publishKey", publishKey))
                    add(createEntry("notification - subscribeKey", subscribeKey))
                }
                // These two are read from the application instance rather than from the config.
                // They are listed right after the notification-section keys, so both pairs can be
                // seen together.
                add(createEntry("PN - PKey", SysApplication.getInstance().pubnubPublishKey))
                add(createEntry("PN - SKey", SysApplication.getInstance().pubnubSubscribeKey))
                with(promotion) {
                    add(createEntry("promotion - campaign", campaign))
                    add(createEntry("promotion - start_time", startTime))
                    add(createEntry("promotion - end_time", endTime))
                    add(createEntry("promotion - url", url))
                }
                with(store) {
                    add(createEntry("store - is_enable_widget", isEnableWidget))
                    add(createEntry("store - is_enable_menu", isEnableMenu))
                    add(createEntry("store - url", url))
                }
                with(translation) {
                    add(createEntry("translation - feedPostEnable", isFeedPostEnable))
                    add(createEntry("translation - feedCommentEnable", isFeedCommentEnable))
                    add(createEntry("translation - fanFeedPostEnable", isFanFeedPostEnable))
                    add(createEntry("translation - fanFeedCommentEnable", isFanFeedCommentEnable))
                }
                // Still inside the RemoteConfigHolder.config receiver, so getLogin and getOfficialApp
                // are called on the config.
                add(createEntry("login - login_options", getLogin().getLoginOptions()))
                add(createEntry("official app - switch celebs", getOfficialApp().isSwitchCelebs()))
            }
            // Empty title and subtitle form a visual gap between remote config and ad rows;
            // long-clicking it copies " - ".
            add(createEntry("", ""))
            add(createEntry("Ad Configuration - key", SysApplication.getInstance().getString(R.string.appodeal_ad_key)))
            // Read from AdConfigHolder, a separate holder from the remote config above.
            add(createEntry("feedNativeAd", AdConfigHolder.config.feedNativeAd))
        }
        listView.adapter = SimpleAdapter(this, listData, android.R.layout.simple_list_item_2, arrayOf("TITLE", "SUBTITLE"),
                intArrayOf(android.R.id.text1, android.R.id.text2))
        // The row is found by position in listData and copied as "title - subtitle", followed by a
        // long toast.
        listView.setOnItemLongClickListener { _, _, position, _ ->
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val entry = listData[position]
            val clip = ClipData.newPlainText("Data", entry["TITLE"] + " - " + entry["SUBTITLE"])
            clipboard.primaryClip = clip
            ToastUtil.makeToast(this@DebugSettingActivity, "Copy to clipboard", Toast.LENGTH_LONG).show()
            true
        }

        // Sets the same application-wide flag as DebugActivity when this screen is created.
        SysApplication.getInstance().isPromoForced = true
    }

    companion object {

        /**
         * Same conversion as DebugActivity.createEntry, kept private here. Any value is shown
         * through toString, so a null becomes "null" and a Boolean true becomes "true".
         */
        private fun <T> createEntry(title: String, value: T) = HashMap<String, String>().apply {
            put("TITLE", title)
            put("SUBTITLE", value.toString())
        }
    }
}
