package mobi.quarador.music.standard.application;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part under Robolectric (robolectric.properties): Android's metadata retriever reads a
 * video's length from the file, Robolectric's knows only what a test tells it; this one answers the
 * length from the media's header as the host's media player does (TestSysApplication.lengthMs).
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowMediaLength extends ShadowMediaMetadataRetriever {
    private DataSource source;

    @Override
    public void setDataSource(DataSource dataSource) {
        source = dataSource;
        super.setDataSource(dataSource);
    }

    @Implementation
    @Override
    protected String extractMetadata(int keyCode) {
        String told = super.extractMetadata(keyCode);
        if (told != null || keyCode != MediaMetadataRetriever.METADATA_KEY_DURATION || source == null) {
            return told;
        }
        Integer length = TestSysApplication.lengthMs(source);
        return length == null ? null : String.valueOf(length);
    }
}
