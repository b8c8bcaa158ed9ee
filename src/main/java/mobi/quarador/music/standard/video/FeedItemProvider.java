/*
 * Supplies the FeedItem for a given integer index.
 */
package mobi.quarador.music.standard.video;

public interface FeedItemProvider {

    FeedItem getItem(int i);
}
