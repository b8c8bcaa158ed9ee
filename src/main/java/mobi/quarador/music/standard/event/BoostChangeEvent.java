package mobi.quarador.music.standard.event;

/**
 * Posted after a boost: the user's new star total on the post.
 */
public final class BoostChangeEvent {
	public long postId;
	public long userId;
	public int starCount;

	public BoostChangeEvent(long postId, long userId, int starCount) {
		this.postId = postId;
		this.userId = userId;
		this.starCount = starCount;
	}
}
