/*
 * Posted by NativeAdMediaView.resume to the main thread; resumes the card the view holds when it
 * runs, if any, logging any exception.
 */
package com.elderix.sdk;

import com.elderix.sdk.util.Logger;

public final class ResumePlayerTask implements Runnable
{
	final NativeAdImpl.NativeAdMediaView mediaView;

	public ResumePlayerTask(NativeAdImpl.NativeAdMediaView mediaView) {
		this.mediaView = mediaView;
	}

	@Override
	public final void run() {
		try {
			if (this.mediaView.player != null) {
				this.mediaView.player.resume();
			} 
		} catch (Exception e) {Logger.logException(e);}
	}
}
