/*
 * Posted by NativeAdMediaView.pause to the main thread; pauses the card the view holds at run
 * time, logging any exception.
 */
package com.elderix.sdk;

import com.elderix.sdk.util.Logger;

public final class PausePlayerTask implements Runnable
{
	final NativeAdImpl.NativeAdMediaView mediaView;

	public PausePlayerTask(NativeAdImpl.NativeAdMediaView mediaView) {
		this.mediaView = mediaView;
	}

	@Override
	public final void run() {
		try {
			if (this.mediaView.player != null) {
				this.mediaView.player.pause();
			}
		} catch (Exception e) {Logger.logException(e);}
	}
}
