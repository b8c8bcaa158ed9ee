/*
 * Adapts ElapsedTimer's callback to a card listener: when the delay elapses it calls
 * onVideoResume, and it does nothing if the listener is null.
 */
package com.elderix.sdk.overlay;

import com.elderix.sdk.ad.render.CardFactory;

public final class VideoResumeCallback implements ElapsedTimer.Callback2 {
	
	final CardFactory.CardListener listener;
	
	public VideoResumeCallback(CardFactory.CardListener listener) {
		this.listener = listener;
	}
	
	@Override
	public final void onElapsed() {
		if(this.listener != null) this.listener.onVideoResume();
	}
}
