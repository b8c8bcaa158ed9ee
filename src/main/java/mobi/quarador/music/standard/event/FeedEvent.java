/*
 * Carries an Action plus a FanFeedHolder and two longs, which callers fill through the public
 * fields after construction.
 */
package mobi.quarador.music.standard.event;

import mobi.quarador.music.standard.mainView.viewHolder.FanFeedHolder;

public final class FeedEvent {
	public FanFeedHolder feed;
    public Action action = Action.none;
	public long firstValue;
	public long secondValue;

	public FeedEvent(Action action) {
		this.action = action;
	}
}
