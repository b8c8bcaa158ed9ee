/*
 * Describes a feed entry by its id and its video, cover and audio urls.
 */
package mobi.quarador.music.standard.video;

public interface FeedItem {

    long getFeedId();

    String getVideoUrl();

    String getCoverUrl();

    String getAudioUrl();
}
