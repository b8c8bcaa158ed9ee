/*
 * Connects an ImageFragment to its inflated layout. The constructor looks up each required view by
 * id, assigns it to the fragment's field, casting where the field has a narrower type, and
 * attaches click listeners that forward to ImageFragment.onClick. A missing view makes
 * Utils.findRequiredView throw, with the quoted field and method description in the message. Views
 * that got listeners are kept in private fields so unbind can detach them; unbind also nulls the
 * fragment's fields and may run only once.
 */
package mobi.quarador.music.standard.mainView;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.facebook.drawee.view.SimpleDraweeView;

import quarador.android.a637.R;

public class ImageFragment_ViewBinding implements Unbinder {
    private ImageFragment target;

    /**
     * Kept only for unbind: the six clickable views, including next and previous, which have no
     * field in the fragment.
     */
    private View vLockMusicView;
    private View btnSyncSongView;
    private View btnPlayView;
    private View btnPlaylistView;
    private View btnNextView;
    private View btnPreviousView;

    public ImageFragment_ViewBinding(ImageFragment target, View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.vLockMusic, "field 'vLockMusic' and method 'onClick'");
        target.vLockMusic = view;
        vLockMusicView = view;
        // DebouncingOnClickListener ignores repeat clicks until the next frame, so a doubled tap
        // reaches onClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.onClick(v);
            }
        });
        target.ivLock = Utils.findRequiredView(source, R.id.ivLock, "field 'ivLock'");
        target.tvLock = Utils.findRequiredView(source, R.id.tvLock, "field 'tvLock'");
        target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollview, "field 'scrollView'", ScrollView.class);
        target.mainImage = Utils.findRequiredViewAsType(source, R.id.main_image, "field 'mainImage'", SimpleDraweeView.class);
        target.tvLyric = Utils.findRequiredViewAsType(source, R.id.main_text, "field 'tvLyric'", TextView.class);
        view = Utils.findRequiredView(source, R.id.btnSyncSong, "field 'btnSyncSong' and method 'onClick'");
        // The view is looked up untyped first so the same reference serves both the cast field and
        // the listener holder.
        target.btnSyncSong = Utils.castView(view, R.id.btnSyncSong, "field 'btnSyncSong'", Button.class);
        btnSyncSongView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btnPlay, "field 'btnPlay' and method 'onClick'");
        target.btnPlay = Utils.castView(view, R.id.btnPlay, "field 'btnPlay'", ImageButton.class);
        btnPlayView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btnPlaylist, "field 'btnPlaylist' and method 'onClick'");
        target.btnPlaylist = Utils.castView(view, R.id.btnPlaylist, "field 'btnPlaylist'", Button.class);
        btnPlaylistView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.onClick(v);
            }
        });
        target.dot = Utils.findRequiredView(source, R.id.dot, "field 'dot'");
        target.musicSeekBar = Utils.findRequiredViewAsType(source, R.id.musicPB, "field 'musicSeekBar'", SeekBar.class);
        target.tvMusicCurrentTime = Utils.findRequiredViewAsType(source, R.id.music_time, "field 'tvMusicCurrentTime'", TextView.class);
        target.tvMusicTotalTime = Utils.findRequiredViewAsType(source, R.id.music_time_total, "field 'tvMusicTotalTime'", TextView.class);
        // Next and previous have no field in ImageFragment; they are found only to receive the
        // shared onClick.
        view = Utils.findRequiredView(source, R.id.btnNext, "method 'onClick'");
        btnNextView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btnPrevious, "method 'onClick'");
        btnPreviousView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.onClick(v);
            }
        });
    }

    @Override
    public void unbind() {
        ImageFragment target = this.target;
        // A second call fails here because the first cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling these fields is what makes the fragment's null checks in refreshContent,
        // setDotVisible, updatePlayButton and the SeekBar subscriber skip their work after
        // unbinding.
        target.vLockMusic = null;
        target.ivLock = null;
        target.tvLock = null;
        target.scrollView = null;
        target.mainImage = null;
        target.tvLyric = null;
        target.btnSyncSong = null;
        target.btnPlay = null;
        target.btnPlaylist = null;
        target.dot = null;
        target.musicSeekBar = null;
        target.tvMusicCurrentTime = null;
        target.tvMusicTotalTime = null;

        // Listeners are removed so the views stop holding references to this binding and, through
        // it, the fragment.
        vLockMusicView.setOnClickListener(null);
        vLockMusicView = null;
        btnSyncSongView.setOnClickListener(null);
        btnSyncSongView = null;
        btnPlayView.setOnClickListener(null);
        btnPlayView = null;
        btnPlaylistView.setOnClickListener(null);
        btnPlaylistView = null;
        btnNextView.setOnClickListener(null);
        btnNextView = null;
        btnPreviousView.setOnClickListener(null);
        btnPreviousView = null;
    }
}
