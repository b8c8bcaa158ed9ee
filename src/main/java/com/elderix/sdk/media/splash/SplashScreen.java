/*
 * Shows a full-screen black portrait screen with a progress dialog and polls the SDK's
 * configuration state once a second on a Handler created in onCreate. Terminal states stop the
 * polling. Network and server errors abort loading, which clears running, closes the dialog and
 * asks the SDK to refresh its config, and then show a message. While running is still true, a back
 * press aborts loading, and destroying the activity ends the app's own process.
 */
package com.elderix.sdk.media.splash;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.elderix.sdk.ActivityLifecycle;
import com.elderix.sdk.controller.AdSdk;
import com.elderix.sdk.util.Dialogs;

public final class SplashScreen implements ActivityLifecycle {

	Handler handler = null;
	ProgressDialog progressDialog = null;
	Activity activity = null;
	boolean running = false;

	final void dismissProgress() {
		if (progressDialog!=null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	final void abortLoading() {
		running = false;
		dismissProgress();
		AdSdk.getInstance(activity).refreshConfig();
	}

	public SplashScreen(Activity activity) { this.activity = activity; }

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, which is why the window setup comes
		// first.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN
		);
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		this.handler = new Handler();

		running = true;

		// Removing before posting keeps only one pending copy of each task if onCreate runs again
		// on this instance.
		handler.removeCallbacks(showProgressTask);
		handler.post(showProgressTask);

		handler.removeCallbacks(pollTask);
		handler.post(pollTask);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT
		);

		RelativeLayout mainView = new RelativeLayout(activity);
		mainView.setBackgroundColor(Color.BLACK);
		mainView.setLayoutParams(layoutParams);

		activity.setContentView(mainView);
	}

	private Runnable showProgressTask = new Runnable() {
		@Override
		public final void run() {
			// The dialog is created once and reused, and show is skipped while it is already
			// visible.
			if (progressDialog==null) {
				progressDialog = new ProgressDialog(activity);
				progressDialog.setMessage("Processing");
			}
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}
	};

	Runnable pollTask = new Runnable() {
		@Override
		public final void run() {
			if (!running) return;
			AdSdk adsdk = AdSdk.getInstance(activity);
			// An SDK that is not both enabled and initialized is treated as state NONE, which ends
			// polling with the dialog still showing.
			String state = (adsdk.enabled && adsdk.initialized) ? adsdk.sdkConfig.getState() : "NONE";
			if (state.equals("NONE") || state.equals("GETTING_ASSETS") || state.equals("COMPLETE_ASSETS")) {
				// polling stops here
			} else if (state.equals("COMPLETE_ADLIST")) {
				// running stays true on this path, so the activity's later destruction goes
				// through the process kill in onDestroy.
				dismissProgress();
				Dialogs.showMessage(activity, "The obsolete ads had been removed. Please reenter APP", "Close APP");
			} else if (state.equals("NETWORK_ERROR")) {
				abortLoading();
				Dialogs.showMessage(
						activity,
						"Download failed due to week internet service. Please check your internet service then scan QR code again",
						"Confirm"
				);
			} else if (state.equals("ERROR")) {
				abortLoading();
				Dialogs.showMessage(
						activity,
						"Download failed due to server error. Please check your internet service then scan QR code again",
						"Confirm"
				);
			} else {
				// GETTING_ADLIST and any other state: check again in a second
				handler.postDelayed(pollTask, 1000);
			}
		}
	};

	@Override
	public final void onStart() { }

	@Override
	public final void onConfigurationChanged(Configuration arg0) { }

	@Override
	public final void onResume() { }

	@Override
	public final void onRestart() { }

	@Override
	public final void onSaveInstanceState(Bundle arg0) { }

	@Override
	public final void onPause() { }

	@Override
	public final void onStop() { }

	@Override
	public final void onBackPressed() {
		if (running) {
			abortLoading();
		}
		activity.finish();
	}

	@Override
	public final void onDestroy() {
		this.activity = null;
		// running is still true if polling ended on NONE, GETTING_ASSETS, COMPLETE_ASSETS or
		// COMPLETE_ADLIST, or hasn't ended yet; in those cases the whole process is ended.
		if(running) {
			int pId = android.os.Process.myPid();
			android.os.Process.killProcess(pId);
		}
	}
}
