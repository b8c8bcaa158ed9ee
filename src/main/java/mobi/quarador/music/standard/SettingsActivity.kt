/*
 * Runs the settings screen: avatar and name, login/logout, three preference switches, resetting
 * hidden posts, restoring purchases and, in official packages, switching the launcher icon and
 * artist. Each switch listener updates a static flag on SysApplication, saves it to default
 * SharedPreferences, logs it through amplitudeClient and syncs a UserProfile property. An avatar
 * change goes checkWriteExternalStorage, then AvatarCropActivity with request code 1, then
 * onActivityResult requests an upload URL. From there UploadCallback starts a FileUploadTask,
 * AvatarUploadCallback saves the profile image, and an AccountUploadHelper event on EventBus
 * finishes the progress dialog. The uploading flag and uploadTask are shared by these steps and
 * the cancel button, and every confirm dialog is built by showConfirmDialog, which picks its
 * buttons from the message text.
 */
package mobi.quarador.music.standard

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.Toast

import com.nostra13.universalimageloader.core.ImageLoader
import com.milevio.EventParams
import com.milevio.UserProfile

import quarador.android.a637.R

import io.swagger.client.ApiException

import java.io.File
import java.util.Timer
import java.util.TimerTask

import mobi.quarador.music.content.PermissionHelper
import mobi.quarador.music.permission.PermissionRequest
import mobi.quarador.music.api.ApiCallback
import mobi.quarador.music.api.ApiError
import mobi.quarador.music.api.ApiManager
import mobi.quarador.music.api.CompletionCallback
import mobi.quarador.music.api.LoginType2
import mobi.quarador.music.api.SuccessCallback
import mobi.quarador.music.config.RemoteConfigHolder
import mobi.quarador.music.config.ForumConfigManager
import mobi.quarador.music.standard.application.SysApplication
import mobi.quarador.music.standard.event.Action
import mobi.quarador.music.standard.event.ActionWrapper
import mobi.quarador.music.standard.event.FeedEvent
import mobi.quarador.music.standard.event.TypedEvent
import mobi.quarador.music.standard.util.BillingHelper
import mobi.quarador.music.standard.util.DialogUtil
import mobi.quarador.music.standard.util.SessionManager
import mobi.quarador.music.standard.util.TouchAreaUtils
import mobi.quarador.music.standard.util.UserPrefs
import mobi.quarador.music.standard.util.account.AvatarLoader
import mobi.quarador.music.standard.util.account.AccountUploadHelper
import mobi.quarador.music.standard.util.account.AvatarCropActivity
import mobi.quarador.music.standard.util.account.FileUploadTask
import mobi.quarador.music.standard.util.extendobject.ToastUtil

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.json.JSONObject

/**
 * Implements PermissionHelper.PermissionCallbacks so the result of the storage permission request
 * comes back through onPermissionsDenied and onPermissionsGranted.
 */
class SettingsActivity : HeaderBaseActivity(), PermissionHelper.PermissionCallbacks {
	/**
	 * True from the start of an upload until a callback, an error or the cancel button clears it;
	 * onActivityResult ignores a newly cropped image while it is set.
	 */
	private var uploading: Boolean = false
	/**
	 * Set by UploadCallback once the FileUploadTask is running, so that CancelUploadListener can
	 * cancel it.
	 */
	private var uploadTask: FileUploadTask? = null
	/**
	 * Created on the first restore-purchase tap and reused on later taps.
	 */
	private var loginHelper: BillingHelper? = null

	/**
	 * Horizontal upload progress dialog built in initWaitProgressDialog; runProgress and
	 * dismissUploadDialog depend on it, and onCreate initialises it before any upload can begin.
	 */
	private lateinit var dialog: ProgressDialog
	/**
	 * Indeterminate spinner shown during the logout, artist-reset and purchase-restore network
	 * calls.
	 */
	private lateinit var waitDialog: ProgressDialog
	/**
	 * Views are looked up on first access, so none may be touched before setContentView in
	 * onCreate; the !! turns a missing id into an immediate exception.
	 */
	private val llSettings by lazy { findViewById<LinearLayout>(R.id.llSettings)!! }
	private val ivAvatar by lazy { findViewById<android.widget.ImageView>(R.id.ivAvatar)!! }
	private val ivEditIcon by lazy { findViewById<android.widget.ImageView>(R.id.ivEditIcon)!! }
	private val tvUserName by lazy { findViewById<android.widget.TextView>(R.id.tvUserName)!! }
	private val logInOutKey by lazy { findViewById<android.widget.TextView>(R.id.logInOutKey)!! }
	private val autoplayMusicKey by lazy { findViewById<android.widget.Switch>(R.id.autoplayMusicKey)!! }
	private val autoplayVideoKey by lazy { findViewById<android.widget.Switch>(R.id.autoplayVideoKey)!! }
	private val genericSettingsKey by lazy { findViewById<android.widget.Switch>(R.id.genericSettingsKey)!! }
	private val showHiddenPostsKey by lazy { findViewById<android.widget.TextView>(R.id.showHiddenPostsKey)!! }
	private val btnRestoreBill by lazy { findViewById<android.widget.TextView>(R.id.btnRestoreBill)!! }
	private val cvOa by lazy { findViewById<LinearLayout>(R.id.cvOa)!! }
	private val tvOaIconChange by lazy { findViewById<android.widget.TextView>(R.id.tvOaIconChange)!! }
	private val tvOaArtistChange by lazy { findViewById<android.widget.TextView>(R.id.tvOaArtistChange)!! }

	companion object {
		private const val REQUEST_EXTERNAL_STORAGE = 200
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.preference_activity)
		SysApplication.getInstance().setBackgroundBitmap(llSettings)
		setPageName(R.string.menu_settings)

		// The checked state is set before the listener is attached, so this first assignment
		// writes no preference and logs no event.
		autoplayMusicKey.isChecked = SysApplication.switchPlayOnStart
		autoplayMusicKey.setOnCheckedChangeListener(AutoPlayMusicSwitchListener)

		autoplayVideoKey.isChecked = SysApplication.switchVideoPlayOnStart
		autoplayVideoKey.setOnCheckedChangeListener(AutoPlayVideoSwitchListener)

		if (SysApplication.getInstance().isOfficialPackage) {

			val iconResId = ForumConfigManager.getIconResId()
			// The official-app card appears when at least one of its two rows applies: a positive
			// icon resource id, or remote config enabling artist switching.
			if (iconResId > 0 || RemoteConfigHolder.config.officialApp.isSwitchCelebs) {
				cvOa.visibility = View.VISIBLE
			}
			if (iconResId > 0) {
				tvOaIconChange.visibility = View.VISIBLE
				val forumIdPrefix = ForumConfigManager.getForumIdPrefix()
				// The ask-change-icon preference is set to true each time the icon row is offered.
				UserPrefs.setAskChangeIcon(baseContext, true)
				tvOaIconChange.setOnClickListener(OfficialIconClickListener(this, iconResId, forumIdPrefix))
			}

			if (RemoteConfigHolder.config.officialApp.isSwitchCelebs) {
				tvOaArtistChange.visibility = View.VISIBLE
				tvOaArtistChange.setOnClickListener(OaBackClickListener(this))
			}

			// When both rows are shown, the artist row gets a top margin of 1dp, converted to
			// pixels.
			if (iconResId > 0 && RemoteConfigHolder.config.officialApp.isSwitchCelebs) {
				val param = tvOaArtistChange.layoutParams as LinearLayout.LayoutParams
				param.topMargin = SysApplication.getInstance().dpToPx(1)
				tvOaArtistChange.layoutParams = param
			}
		}

		logInOutKey.setOnClickListener(LoginClickListener(this))

		showHiddenPostsKey.setOnClickListener(HiddenPostsClickListener(this))

		genericSettingsKey.isChecked = SysApplication.switchAllNotification
		genericSettingsKey.setOnCheckedChangeListener(NotificationSwitchListener)

		// The dialogs are built before any upload can start, because runProgress and the cancel
		// button depend on them.
		initWaitProgressDialog()

		btnRestoreBill.setOnClickListener(RestoreBillClickListener(this))

		// The isRegistered guard is needed because EventBus throws if the same subscriber
		// registers twice.
		if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
	}

	override fun onResume() {
		super.onResume()
		// Login state, avatar and player visibility can change while another screen is on top, so
		// they are read again on every resume rather than once in onCreate.
		refreshAvatar()
		refreshLoginButton()
		updateMusicPlayerSwitch()
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		when (requestCode) {
			// Request code 1 is the AvatarCropActivity result started in
			// checkWriteExternalStorage.
			1 -> {
				if (resultCode == Activity.RESULT_OK) {
					if (!uploading) {
						// The file and API work runs on a background thread; runProgress moves
						// back to the UI thread to update the dialog.
						doAsync {
							// The cropped image path arrives in the "image-path" extra; a missing
							// intent or extra makes File throw, and the catch then sets uploading
							// back to false.
							val filePath = data?.getStringExtra("image-path")
							val file: File
							try {
								runProgress(1)
								uploading = true

								file = File(filePath)
								// First step of the upload chain: the server is asked for an
								// upload URL, which arrives in UploadCallback.onSuccess.
								ApiManager.getInstance().uploadUserPhoto(UploadCallback(this@SettingsActivity, file))

							} catch (e: Exception) {
								uploading = false
								e.printStackTrace()
							}
						}
					}
				}
			}
		}
	}

	override fun onDestroy() {
		super.onDestroy()
		// Pairs with the register call in onCreate; without it, EventBus would keep delivering
		// events to the destroyed activity.
		if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
	}

	private fun initWaitProgressDialog() {
		dialog = ProgressDialog(this)
		dialog.setTitle(resources.getString(R.string.uploading))
		dialog.setMessage(resources.getString(R.string.AvatarUploadingText))
		dialog.isIndeterminate = false
		// An empty number format hides the "current/max" text, so only the bar and the percentage
		// show.
		dialog.setProgressNumberFormat("")
		// The dialog cannot be closed by back or by an outside touch, so the only way to abort is
		// the negative button, which runs CancelUploadListener.
		dialog.setCancelable(false)
		dialog.setCanceledOnTouchOutside(false)
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.AvatarUploadingCancel), CancelUploadListener(this))

		waitDialog = ProgressDialog(this)
		waitDialog.setMessage(resources.getString(R.string.loading_content))
		waitDialog.setCancelable(false)
		waitDialog.setCanceledOnTouchOutside(false)
	}

	private fun refreshAvatar() {
		// The avatar URL and nickname are used only when the user is logged in and the URL is
		// non-empty; otherwise the default drawable and an empty name are shown.
		if (!TextUtils.isEmpty(SysApplication.getInstance().getMyIcon()) && SysApplication.isLogin) {
			ImageLoader.getInstance().displayImage(SysApplication.getInstance().getMyIcon(), ivAvatar, SysApplication.getInstance().getAvatarImageOptions())
			tvUserName.text = SysApplication.getInstance().getMyNickName()
		} else {
			ImageLoader.getInstance().displayImage("drawable://" + R.drawable.avatar_default, ivAvatar, SysApplication.getInstance().getAvatarImageOptions())
			tvUserName.text = ""
		}
		// Enlarges the tap area by 33dp on each side.
		TouchAreaUtils.expandTouchAreaDp(ivAvatar, 33, 33, 33, 33, this)

		val loginType = SessionManager.getLastLoginType()
		// Only accounts whose last login used phone or SMS may change the avatar; for any other
		// login type the edit icon is hidden and tapping the avatar does nothing while logged in.
		val canChangeAvatar = loginType == LoginType2.TYPE_PHONE ||
				loginType == LoginType2.TYPE_SMS
		val clickAvatarListener = View.OnClickListener {
			if (SysApplication.isLogin) {
				if (canChangeAvatar) {
					checkWriteExternalStorage()
				}
			} else {
				// Tapping the avatar while logged out calls SessionManager.logout().
				SessionManager.logout()
			}
		}
		ivAvatar.setOnClickListener(clickAvatarListener)

		if (SysApplication.isLogin && canChangeAvatar) {
			ivEditIcon.visibility = View.VISIBLE
			TouchAreaUtils.expandTouchAreaDp(ivEditIcon, 33, 33, 33, 33, this)
			ivEditIcon.setOnClickListener { checkWriteExternalStorage() }
		} else {
			ivEditIcon.visibility = View.GONE
		}
	}

	private fun updateMusicPlayerSwitch() {
		if (SysApplication.getInstance().isHideMusicPlayer) {
			autoplayMusicKey.visibility = View.GONE
		} else {
			autoplayMusicKey.visibility = View.VISIBLE
		}
	}

	/**
	 * Shows the dialog only on the first step (progress 1); later values only move the bar. The
	 * runOnUiThread wrapper lets callbacks on background threads call it.
	 */
	private fun runProgress(progress: Int) {
		runOnUiThread {
			if (!dialog.isShowing && progress == 1) DialogUtil.showDialogSafely(dialog)
			dialog.progress = progress
		}
	}

	/**
	 * Does nothing when the dialog is not showing, so several callbacks may call it one after
	 * another.
	 */
	private fun dismissUploadDialog() {
		if (dialog.isShowing) dialog.dismiss()
	}

	private fun refreshLoginButton() {
		logInOutKey.text = if (SysApplication.isLogin) getString(R.string.menu_logout) else getString(R.string.menu_login)
	}

	/**
	 * Needs both storage permissions: with both granted it opens AvatarCropActivity in gallery
	 * mode for request code 1, otherwise it only requests them.
	 */
	@PermissionRequest(requestCode = REQUEST_EXTERNAL_STORAGE)
	private fun checkWriteExternalStorage() {
		val perms = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
		if (PermissionHelper.hasPermissions(this, *perms)) {
			val intent = Intent(this, AvatarCropActivity::class.java)
			intent.putExtra("ACTION", "action-gallery")
			startActivityForResult(intent, 1)
		} else {
			PermissionHelper.requestPermissions(this, REQUEST_EXTERNAL_STORAGE, *perms)
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onMessageEvent(event: ActionWrapper) {
		// A null action returns early; only loginSuccess refreshes the screen, and every other
		// action is ignored.
		when (event.action ?: return) {
			Action.loginSuccess -> {
				refreshAvatar()
				updateMusicPlayerSwitch()
				refreshLoginButton()
			}
			else -> {
			}
		}
	}

	/**
	 * Ends an upload by clearing the flag and closing the progress dialog. On failure only, it
	 * posts the error dialog to the main looper, because callers may be on other threads.
	 */
	private fun showResult(success: Boolean, failCauseMessage: String?) {
		uploading = false
		dismissUploadDialog()

		if (!success) {
			Handler(Looper.getMainLooper()).post(ShowResultRunnable(this, failCauseMessage))
		}
	}

	// Builds the confirmation/info dialog matching the given message
	private fun showConfirmDialog(message: String) {
		val builder = AlertDialog.Builder(this).setMessage(message)
		// Buttons are chosen by comparing the message with known strings; a message that matches
		// none gets its text and no buttons.
		if (message == getString(R.string.logout_confirm)) {
			builder.setNegativeButton(R.string.cancel, null)
			builder.setPositiveButton(R.string.ok, LogoutConfirmListener(this))
		} else if (message == getString(R.string.SettingsShowHiddenPostsDB)) {
			builder.setNegativeButton(R.string.cancel, null)
			builder.setPositiveButton(R.string.ok, HiddenPostsConfirmListener)
		} else if (message == getString(R.string.OABackToSelectDBText)) {
			builder.setTitle(getString(R.string.OABackToSelectDBHeader))
			builder.setNegativeButton(R.string.cancel, null)
			builder.setPositiveButton(R.string.ok, OaBackConfirmListener(this))
		} else if (message == getString(R.string.restore_purchase_alert_content)) {
			builder.setTitle(R.string.restore_purchase_alert_title)
			builder.setPositiveButton(R.string.ok, null)
		}
		builder.create().show()
	}

	/**
	 * Shows the spinner through DialogUtil.showDialogSafely, but hides it with a direct dismiss.
	 */
	private fun showWaitDialog(show: Boolean) {
		if (show) {
			DialogUtil.showDialogSafely(waitDialog)
		} else {
			waitDialog.dismiss()
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onMessageEvent(event: AccountUploadHelper) {
		refreshAvatar()
		updateMusicPlayerSwitch()
		runProgress(100)
		val timer = Timer()
		timer.schedule(object : TimerTask() {
			override fun run() {
				dismissUploadDialog()
				// Cancelling the timer inside its own task ends its thread after this single run.
				timer.cancel()
			}
		}, 2000)
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		// PermissionHelper is passed this activity as the target for its callbacks.
		PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
	}

	override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
		when (requestCode) {
			// Only denials under REQUEST_EXTERNAL_STORAGE are logged.
			REQUEST_EXTERNAL_STORAGE -> {
				SysApplication.getInstance().amplitudeClient.logEvent("SettingPermissionGrant", EventParams().addParam("state", false))
			}
		}
	}

	/**
	 * A grant needs no action here.
	 */
	override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
	}

	private class OaBackClickListener(private val activity: SettingsActivity) : View.OnClickListener {

		override fun onClick(v: View) {
			// Opens the confirm dialog whose OK button runs OaBackConfirmListener.
			val confirmMsg = activity.getString(R.string.OABackToSelectDBText)
			activity.showConfirmDialog(confirmMsg)
		}
	}

	/**
	 * Listens to the FileUploadTask that sends the file to s3Url, and maps its progress onto the
	 * 34 to 64 part of the dialog bar.
	 */
	private class AvatarUploadCallback internal constructor(private val activity: SettingsActivity, private val s3Url: String) : FileUploadTask.UploadListener {

		override fun onProgress(integer: Int?) {
			// Scales upload progress from 0–100 to 34–64: 50 gives 34 + 15 = 49, and 100 gives 64.
			// A null value throws.
			activity.runProgress((34.0 + integer!! * 0.3).toInt())
		}

		override fun onComplete() {
			// A response code of 200 means the file arrived: the bar moves to 67 and the URL is
			// saved as the profile image. The final 100 comes from the AccountUploadHelper event.
			if (AvatarLoader.getInstance().getResponseCode() == 200) {
				activity.runProgress(67)
				ApiManager.getInstance()
						.saveProfileImage(s3Url)

			} else {
				activity.dismissUploadDialog()
				ToastUtil.makeToastFromResource(activity.baseContext, R.string.err_login_server_fail, Toast.LENGTH_SHORT).show()
			}
			// Cleared on both branches so that a new image can be picked.
			activity.uploading = false
		}

		override fun onError(message: String) {
			activity.uploading = false
			activity.showResult(false, message)
		}

	}

	private class LoginClickListener(private val activity: SettingsActivity) : View.OnClickListener {

		override fun onClick(v: View) {
			// When logged in, logout needs confirmation; when logged out, the login screen opens
			// straight away with the menu login type.
			if (SysApplication.isLogin) {
				val message = activity.getString(R.string.logout_confirm)
				activity.showConfirmDialog(message)
			} else {
				SessionManager.startLoginActivity(ApiManager.LoginType2.TYPE_MENU_LOGIN)
			}
		}
	}

	/**
	 * Offers a choice between the default launcher icon and the alias component named by
	 * aliasSuffix, depending on whether an alias is stored.
	 */
	private class OfficialIconClickListener(private val activity: SettingsActivity, private val icon: Int, private val aliasSuffix: String) : View.OnClickListener {

		override fun onClick(view: View) {

			val clickListenerEnableNewCustomIcon = EnableCustomIconListener(activity, aliasSuffix)
			val clickListenerEnableDefaultIcon = EnableDefaultIconListener(activity, aliasSuffix)

			// An empty stored alias means the default icon is active, so the dialog offers the
			// custom icon and its listener; otherwise it offers the default icon back, with the
			// two icon arguments swapped.
			val changeIcon = TextUtils.isEmpty(UserPrefs.getChangeAlias(activity.baseContext))
			val officialAppConfig = ForumConfigManager.officialAppConfig
			val artistName: String? = officialAppConfig?.artistName
			if (changeIcon) {
				DialogUtil.showOaIconDialog(activity, artistName, R.drawable.notzz_icon, icon, null, clickListenerEnableNewCustomIcon)
			} else {
				DialogUtil.showOaIconDialog(activity, artistName, icon, R.drawable.notzz_icon, null, clickListenerEnableDefaultIcon)
			}
		}

		private class EnableCustomIconListener(private val activity: SettingsActivity, private val aliasSuffix: String) : View.OnClickListener {

			override fun onClick(view: View) {
				// Stores the alias name, enables the alias component and disables DefaultIcon;
				// DONT_KILL_APP keeps the process running while the launcher entry changes.
				try {
					UserPrefs.setChangeAlias(activity.baseContext,
							"mobi.quarador.music.standard." + aliasSuffix)

					ToastUtil.makeToastFromResource(activity.baseContext, R.string.upload_dialog_button_yes, Toast.LENGTH_SHORT).show()
					val p = activity.packageManager
					p.setComponentEnabledSetting(ComponentName(activity.baseContext,
							"mobi.quarador.music.standard." + aliasSuffix),
							PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
					p.setComponentEnabledSetting(ComponentName(activity.baseContext,
							"mobi.quarador.music.standard.DefaultIcon"),
							PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)

				} catch (e: Exception) {
					Log.e("SettingsActivity", "change icon error : $e")
				}
			}
		}

		private class EnableDefaultIconListener(private val activity: SettingsActivity, private val aliasSuffix: String) : View.OnClickListener {

			override fun onClick(view: View) {
				try {
					// Clearing the stored alias makes OfficialIconClickListener offer the custom
					// icon next time; the component states set here are the reverse of those in
					// EnableCustomIconListener.
					UserPrefs.setChangeAlias(activity.baseContext, "")

					ToastUtil.makeToastFromResource(activity.baseContext, R.string.upload_dialog_button_yes, Toast.LENGTH_SHORT).show()
					val p = activity.packageManager
					p.setComponentEnabledSetting(ComponentName(activity.baseContext,
							"mobi.quarador.music.standard." + aliasSuffix),
							PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
					p.setComponentEnabledSetting(ComponentName(activity.baseContext,
							"mobi.quarador.music.standard.DefaultIcon"),
							PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
				} catch (e: Exception) {
					Log.e("SettingsActivity", "change icon error : $e")
				}
			}
		}
	}

	private class HiddenPostsClickListener(private val activity: SettingsActivity) : View.OnClickListener {

		override fun onClick(v: View) {
			activity.showConfirmDialog(activity.getString(R.string.SettingsShowHiddenPostsDB))
		}

	}

	/**
	 * Holds no state, so a single object serves every dialog. Local hidden ids are cleared and the
	 * feeds refreshed only after the server reports success.
	 */
	private object HiddenPostsConfirmListener : DialogInterface.OnClickListener {
		override fun onClick(dialog: DialogInterface?, which: Int) {
			ApiManager.getInstance().clearHiddenPosts(object : SuccessCallback() {

				override fun onSuccess(o: Any) {
					SysApplication.getInstance().clearFanFeedHideIds()
					EventBus.getDefault().post(FeedEvent(Action.refresh))
				}
			})
		}

	}

	private class LogoutConfirmListener(private val activity: SettingsActivity) : DialogInterface.OnClickListener {
		override fun onClick(dialog: DialogInterface?, which: Int) {
			SysApplication.getInstance().amplitudeClient.logEvent("SettingLogoutConfirmTap")
			val passportId = UserPrefs.getDeviceId(SysApplication.getInstance())
			// A positive device id is deleted on the server first, and logout happens in
			// onComplete; with no positive id, logout happens at once.
			if (passportId > 0) {
				activity.showWaitDialog(true)
				ApiManager.getInstance().deleteDevice(
						passportId,
						object : CompletionCallback() {
							override fun onComplete() {
								activity.showWaitDialog(false)
								SessionManager.logoutWithLoginScreen()
							}
						})
			} else {
				SessionManager.logoutWithLoginScreen()
			}
		}
	}

	private class OaBackConfirmListener(private val activity: SettingsActivity) : DialogInterface.OnClickListener {
		override fun onClick(dialog: DialogInterface?, which: Int) {
			// Same device-deletion step as logout, followed by SessionManager.resetAppState
			// instead of the login screen.
			val passportId = UserPrefs.getDeviceId(SysApplication.getInstance())
			if (passportId > 0) {
				activity.showWaitDialog(true)
				ApiManager.getInstance().deleteDevice(
						passportId,
						object : CompletionCallback() {
							override fun onComplete() {
								activity.showWaitDialog(false)
								SessionManager.resetAppState()
							}
						})
			} else {
				SessionManager.resetAppState()
			}
		}
	}

	private class CancelUploadListener(private val activity: SettingsActivity) : DialogInterface.OnClickListener {

		override fun onClick(dialog: DialogInterface, which: Int) {
			// Clears the flag and cancels the stored task; the ?. makes the cancel a no-op when no
			// task has been stored.
			activity.uploading = false
			activity.uploadTask?.cancel(true)
		}
	}

	private class UploadCallback(private val activity: SettingsActivity, private val file: File) : ApiCallback {
		override fun onSuccess(o: Any) {
			try {
				activity.runProgress(34)
				// The success payload is the upload URL; a non-string payload throws and is
				// caught. An empty URL or a missing file starts no task.
				val s3Url = o as String
				if (!TextUtils.isEmpty(s3Url) && file.exists()) {
					val task = FileUploadTask(file, s3Url, AvatarUploadCallback(activity, s3Url))
					task.execute()
					// Stored so the cancel button can reach the task.
					activity.uploadTask = task
				}
			} catch (e: Exception) {
				activity.uploading = false
				e.printStackTrace()
			}

		}

		override fun onFailure(o: Any) {
			activity.uploading = false
			// The failure payload is cast to ApiError, and its message follows "Fail, " in the
			// error dialog.
			val error = o as ApiError
			activity.showResult(false, "Fail, " + error.message)
		}

	}

	private class ShowResultRunnable(private val activity: SettingsActivity, private val message: String?) : Runnable {

		override fun run() {
			// A null message gives the plain upload_failed text; otherwise a space and the message
			// are appended.
			val s = activity.getString(R.string.upload_failed) + (if (message == null) "" else " $message")
			val dialog = android.app.AlertDialog.Builder(activity).setTitle(activity.resources.getText(R.string.upload_failed_title)).setMessage(s).setNeutralButton(activity.getString(R.string.ok), EmptyClickListener)
			// Skipped when the activity is finishing, so no dialog is opened on a closing window.
			if (!activity.isFinishing) dialog.create().show()
		}

		/**
		 * The neutral button takes this listener, which does nothing; the dialog closes itself on
		 * the tap.
		 */
		object EmptyClickListener : DialogInterface.OnClickListener {
			override fun onClick(dialog: DialogInterface, which: Int) {}
		}

	}

	private class RestoreBillClickListener(private val activity: SettingsActivity) : View.OnClickListener {
		private class RestoreBillCallback(private val activity: SettingsActivity) : ApiCallback {
			override fun onSuccess(o: Any) {
				activity.showWaitDialog(false)
				activity.refreshAvatar()
				activity.updateMusicPlayerSwitch()

				val message = activity.getString(R.string.restore_purchase_alert_content)
				activity.showConfirmDialog(message)
			}

			override fun onFailure(o: Any) {
				activity.showWaitDialog(false)
				var toastMessage = activity.getString(R.string.Oops)
				if (o is ApiException) {
					try {
						// For an ApiException, the code and message in the JSON body become the
						// toast text, so code 400 with message "x" gives "Error: 400 - x". A body
						// that is not JSON keeps the Oops text.
						val j = JSONObject(o.responseBody)
						toastMessage = "Error: ${j.optInt("code")} - ${j.optString("message")}"
					} catch (e: Exception) {
						e.printStackTrace()
					}
				}
				ToastUtil.makeToast(activity.baseContext, toastMessage, Toast.LENGTH_SHORT).show()

			}
		}

		override fun onClick(v: View) {
			// BillingHelper is created once and kept on the activity for later taps.
			if (activity.loginHelper == null) activity.loginHelper = BillingHelper(activity, null)
			activity.showWaitDialog(true)
			activity.loginHelper?.restorePurchases(RestoreBillCallback(activity))
		}
	}

	/**
	 * Every switch listener runs the same steps in order: update the static flag, save it, log the
	 * change, set the user property and sync.
	 */
	private object NotificationSwitchListener : CompoundButton.OnCheckedChangeListener {
		override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
			SysApplication.switchAllNotification = isChecked

			val pref = PreferenceManager.getDefaultSharedPreferences(SysApplication.getInstance())
			// apply() writes to disk asynchronously; the static flag already holds the new value
			// for code in this process.
			pref.edit().putBoolean("switch_all_notification", SysApplication.switchAllNotification).apply()
			SysApplication.getInstance().amplitudeClient.logEvent("SettingSwitch",
					EventParams()
							.addParam("Status", if (SysApplication.switchAllNotification) "True" else "False")
			)

			val user = UserProfile.getInstance()
			user.setNotification(SysApplication.switchAllNotification)
			// The changed user property is sent now instead of at the next session start.
			SysApplication.getInstance().amplitudeClient.syncUserProperties()

		}
	}

	private object AutoPlayVideoSwitchListener : CompoundButton.OnCheckedChangeListener {
		override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
			SysApplication.switchVideoPlayOnStart = isChecked

			val pref = PreferenceManager.getDefaultSharedPreferences(SysApplication.getInstance())
			pref.edit().putBoolean("switch_video_play_on_start", SysApplication.switchVideoPlayOnStart).apply()

			SysApplication.getInstance().amplitudeClient.logEvent("Auto_Play_Video_Switch",
					EventParams()
							.addParam("Status", if (SysApplication.switchVideoPlayOnStart) "ON" else "OFF")
			)

			val user = UserProfile.getInstance()
			user.setVideoAuto(isChecked)
			SysApplication.getInstance().amplitudeClient.syncUserProperties()

			// Both event types are posted so that screens listening for either one refresh with
			// the new autoplay setting.
			EventBus.getDefault().post(TypedEvent(Action.notifyDataSetChanged))
			EventBus.getDefault().post(FeedEvent(Action.notifyDataSetChanged))
		}
	}

	private object AutoPlayMusicSwitchListener : CompoundButton.OnCheckedChangeListener {
		override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
			SysApplication.switchPlayOnStart = isChecked

			val pref = PreferenceManager.getDefaultSharedPreferences(SysApplication.getInstance())
			pref.edit().putBoolean("switch_music_play_on_start_2", SysApplication.switchPlayOnStart).apply()

			// Event names, parameter keys and value spellings differ between the switches
			// (True/False, ON/OFF, on/off).
			SysApplication.getInstance().amplitudeClient.logEvent("SettingAutoMusicTap",
					EventParams().addParam("status", if (SysApplication.switchPlayOnStart) "on" else "off")
			)

			val user = UserProfile.getInstance()
			user.setMusicAuto(SysApplication.switchPlayOnStart)
			SysApplication.getInstance().amplitudeClient.syncUserProperties()
		}
	}

}
