/*
 * Shows a developer screen that lists build, account, device, messaging and configuration values
 * as two-line rows. It also links to other debug screens. onCreate fills listData with
 * title/subtitle maps through createEntry, and binds them to a SimpleAdapter. It then sets up
 * long-click copying and click navigation, both of which look rows up by position in the same
 * list. Each onResume asks RealTimeMessageUtil for the push channel provisions. The callback swaps
 * the channel rows at the end of listData and refreshes the adapter.
 */
package mobi.quarador.music.standard

import android.app.ListActivity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.SimpleAdapter
import android.widget.TextView
import android.widget.Toast
import com.google.firebase.iid.FirebaseInstanceId
import com.milevio.UserProfile
import quarador.android.a637.R
import mobi.quarador.music.articon.RealTimeMessageUtil
import mobi.quarador.music.config.ForumConfigManager
import mobi.quarador.music.standard.application.SysApplication
import mobi.quarador.music.standard.officialApp.OfficialDebugActivity
import mobi.quarador.music.standard.redemption.RedemptionActivity
import mobi.quarador.music.standard.util.AccountHelper
import mobi.quarador.music.standard.util.SessionManager
import mobi.quarador.music.standard.util.extendobject.ToastUtil

class DebugActivity : ListActivity() {
    private lateinit var prefs: SharedPreferences
    /**
     * Each row is a map with keys "TITLE" and "SUBTITLE", and the adapter's key array matches
     * those keys. The adapter, both listeners and the onResume callback all read this one list. A
     * list position is therefore used directly as an index into it.
     */
    private val listData: ArrayList<HashMap<String, String>> = ArrayList()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        with(listData) {
            add(createEntry("packageName", SysApplication.getInstance().packageName))
            add(createEntry("versionName", "1.9381.0001"))
            add(createEntry("gitHash", "25a4a25d2f1bfac9ebf19e20b49f07d071bd7d28 (2019-02-26 11:44:27 +0800)"))
            add(createEntry("buildType", "release_env"))
            add(createEntry("FORCE_LOGIN_ENABLE", true))
            // Falls back to 0 when no userId has been stored in the default preferences.
            add(createEntry("userId", prefs.getLong("userId", 0)))
            add(createEntry("memberCode", AccountHelper.getInstance().userAccount))
            add(createEntry("memberId", UserProfile.getInstance().memberId))
            add(createEntry("deviceUdid", SysApplication.getDeviceUuid()))
            add(createEntry("displayName", SysApplication.getInstance().myNickName))
            add(createEntry("FCMToken", FirebaseInstanceId.getInstance().token ?: "null"))
            add(createEntry("crystalId", getString(R.string.crystal_id)))
            add(createEntry("amplitudeKey", SysApplication.amplitudeApiKey))
            add(createEntry("loginType", SessionManager.getLastLoginType()))
            add(createEntry("subscriptionSku", SysApplication.getInstance().currentPromotionTitle))
            // A non-empty release suffix selects the test key resource; an empty or null suffix
            // selects the live key.
            add(createEntry("branch_io_key", if (!TextUtils.isEmpty(SysApplication.getReleaseSuffix()))
                " Use branchIO TEST key , key name is : \n ${getString(R.string.branch_io_key_test)}" else {
                "Use branchIO LIVE key \n key name is ${getString(R.string.branch_io_key)}"
            }))
            add(createEntry("branchAmplitudeDeviceId", SysApplication.amplitudeDeviceId))
            add(createEntry("branchAmplitudeUserId", SysApplication.amplitudeUserId))

            if (SysApplication.getInstance().isOfficialApp()) {
                add(createEntry("official app", "It's official app"))
            } else {
                add(createEntry("official app", "It's single app"))
            }
            val forumByFile = ForumConfigManager.loadForumConfig()
            // The file part is built first and the memory part is put in front of it. For example,
            // with no config in the file or in memory, the subtitle reads "Not have ForumConfig at
            // memory =" followed by a newline and "Config Time in File = empty".
            add(createEntry("app config", "\nConfig Time in File =${if (forumByFile != null) {
                forumByFile.updatedAt
            } else {
                " empty"
            }}".let {
                if (ForumConfigManager.officialAppConfig != null) {
                    "Config Time in Memory =${org.joda.time.DateTime(ForumConfigManager.officialAppConfig!!.updatedAt)}$it"
                } else "Not have ForumConfig at memory =$it"
            }))

            // These two rows have empty subtitles; they exist only as click targets handled in the
            // item click listener.
            add(createEntry("deeplink tool", ""))
            add(createEntry("Redemption page",""))
        }
        // The adapter holds a reference to listData, so rows added later in onResume appear once
        // notifyDataSetChanged is called.
        listView.adapter = object : SimpleAdapter(this, listData, android.R.layout.simple_list_item_2, arrayOf("TITLE", "SUBTITLE"),
                intArrayOf(android.R.id.text1, android.R.id.text2)) {
            // Both colours are set explicitly because convertView may be a recycled row that was
            // blue before. The match is on the displayed title text, so renaming a row here or in
            // the click listener breaks the link between the two.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val v = super.getView(position, convertView, parent)
                // Entries that open another screen are shown in blue
                (v.findViewById(android.R.id.text1) as TextView).setTextColor(
                        when ((v.findViewById(android.R.id.text1) as TextView).text) {
                            "app config", "deeplink tool", "Redemption page" -> Color.BLUE
                            else -> Color.BLACK
                        }
                )
                return v
            }
        }
        listView.setOnItemLongClickListener { _, _, position, _ ->
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val entry = listData[position]
            // Copies the row as "title - subtitle". A missing key would be concatenated as "null".
            val clip = ClipData.newPlainText("Data", entry["TITLE"] + " - " + entry["SUBTITLE"])
            clipboard.primaryClip = clip
            ToastUtil.makeToast(this@DebugActivity, "Copy to clipboard", Toast.LENGTH_LONG).show()
            true
        }
        // Dispatch is by the TITLE string, so each case must match the text used in createEntry
        // exactly. Rows with no matching case do nothing when clicked.
        listView.setOnItemClickListener { _, _, position, _ ->
            val entry = listData[position]
            when {
                entry["TITLE"] == "app config" -> {
                    startActivity(Intent().setClass(this, DebugSettingActivity::class.java))
                }
                entry["TITLE"] == "deeplink tool" -> {
                    startActivity(Intent().setClass(this, DeepLinkTesterActivity::class.java))
                }
                // Clickable even though getView leaves it black, since the colour list names only
                // three titles.
                entry["TITLE"] == "official app" -> {
                    startActivity(Intent().setClass(this, OfficialDebugActivity::class.java))
                }
                entry["TITLE"] == "Redemption page" -> {
                    startActivity(Intent().setClass(this, RedemptionActivity::class.java))
                    // Only this destination closes the debug screen after starting the next
                    // activity.
                    finish()
                }
            }
        }

        // Sets the application-wide flag on every creation of this screen; nothing here resets it.
        SysApplication.getInstance().isPromoForced = true
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the channel rows reflect the provisions returned for the
        // current FCM token.
        RealTimeMessageUtil.auditGcmChannels(object : com.pubnub.api.callbacks.PNCallback<com.pubnub.api.models.consumer.push.PNPushListProvisionsResult>() {
            override fun onResponse(o: com.pubnub.api.models.consumer.push.PNPushListProvisionsResult?, status: com.pubnub.api.models.consumer.PNStatus) {
                val gcmChannelsStatus = o
                // Drops rows from an earlier resume first; without this, each return to the screen
                // would append another copy of both rows.
                listData.removeAll { it["TITLE"] == "Real-time channels" || it["TITLE"] == "GCM channels" }
                listData.add(listData.size, createEntry("Real-time channels", RealTimeMessageUtil.getPnChannels()))
                if (gcmChannelsStatus != null) {
                    // The GCM row is added only when the result object is non-null. The Real-time
                    // row is always added, so after a null result the list has one channel row
                    // instead of two.
                    listData.add(listData.size, createEntry("GCM channels", gcmChannelsStatus.channels as ArrayList<String>))
                }
                (listView.adapter as SimpleAdapter).notifyDataSetChanged()
            }
        }, MainActivity.getFcmToken())
    }

    companion object {

        /**
         * Turns any value into a row by calling toString on it. A null value becomes the text
         * "null", and a Long of 0 becomes "0".
         */
        fun <T> createEntry(title: String, value: T) = HashMap<String, String>().apply {
            put("TITLE", title)
            put("SUBTITLE", value.toString())
        }
    }
}
