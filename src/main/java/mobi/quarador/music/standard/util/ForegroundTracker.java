/*
 * Tracks whether the app is in the foreground by combining a count of visible activities with the
 * screen state, and reacts when that state flips. Callers change the count through
 * adjustActivityCount and poll checkForegroundState. context and app must be set first, because
 * both checks read them. On a flip it refreshes credit when allowed and the network is up. On a
 * move to background it also resets MainActivity.previousPosition and uploads queued events.
 */
package mobi.quarador.music.standard.util;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.PowerManager;
import android.view.Display;

import mobi.quarador.music.escapexAPI.callback.BoostListener;
import mobi.quarador.music.standard.MainActivity;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.event2.EventQueue;

public final class ForegroundTracker {

	/**
	 * Kept in step by adjustActivityCount; zero means no activity is visible.
	 */
	public int visibleActivityCount;
	//上一次监听到的值
	public boolean lastForegroundState;

	public Context context;
	public SysApplication app;

	public static ForegroundTracker instance;

	/**
	 * 检查前后台状态是否发生变化，返回当前是否处于前台
	 */
	public final boolean checkForegroundState() {
		boolean isForeground = !isAppInBackground();
		"isForeground: ".concat(String.valueOf(isForeground)).concat(", lastState: ").concat(String.valueOf(lastForegroundState));
		// The work below runs only on a transition, so repeated checks in the same state just
		// return the current value.
		if (isForeground != lastForegroundState) {
			if (!app.skipForegroundRefresh) {
				ensureSessionReady();
			}
			lastForegroundState = isForeground;
			if (!isForeground) {
				MainActivity.previousPosition=0;
				EventQueue.instance.uploadEvents();
			}
		}
		return isForeground;
	}

	public final void adjustActivityCount(boolean increment) {
		if (increment) {
			this.visibleActivityCount++;
		} else {
			this.visibleActivityCount--;
		}
	}

	private boolean isAppInBackground() {
		// The app counts as background if either the screen is off or no activity is visible.
		return !isScreenOn() || (this.visibleActivityCount == 0);
	}

	private boolean isScreenOn() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			Display[] displays = ((DisplayManager) this.context.getSystemService(Context.DISPLAY_SERVICE)).getDisplays();
			boolean screenOn = false;
			// The screen counts as on if any display is in a state other than STATE_OFF, so a
			// dozing display still counts as on.
			for (Display display : displays) {
				if (display.getState() != Display.STATE_OFF) {
					screenOn = true;
				}
			}
			return screenOn;
		} else {
			PowerManager powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
			return powerManager.isScreenOn();
		}
	}

	private void ensureSessionReady() {
		if (this.app.isNetworkConnected()) {
			AccountHelper.fetchCredit((BoostListener) null);
		}
	}

}
