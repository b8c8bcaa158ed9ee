package com.elderix.sdk;

import com.elderix.sdk.util.Logger;

public final class NativeAdMediaView$2 implements Runnable
{
	final NativeAdImpl.NativeAdMediaView mediaView;

	public NativeAdMediaView$2(NativeAdImpl.NativeAdMediaView mediaView) {
		this.mediaView = mediaView;
	}

	/**
	 * Resumes the bound card's player. Does nothing when no card has been built.
	 */
	@Override
	public final void run() {
		try {
			if (this.mediaView.player != null) {
				this.mediaView.player.resume();
			} 
		} catch (Exception e) {Logger.logException(e);}
	}
}
