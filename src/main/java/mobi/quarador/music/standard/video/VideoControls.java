/*
 * Base control overlay whose setup() wires the mute button to MuteClickListener and the fullscreen
 * button to FullscreenClickListener, and sets the play and pause drawables. muted and
 * wasPlayingBeforeMute are package-visible so MuteClickListener and VideoManager.setMuted can keep
 * them in step with the player.
 */
package mobi.quarador.music.standard.video;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import quarador.android.a637.R;

public abstract class VideoControls extends com.devbrackets.android.exomedia.ui.widget.VideoControls {

    boolean muted;
    boolean wasPlayingBeforeMute;
    private Context context;
    private ImageView fullscreenButton;

    public VideoControls(Context context) {
        super(context);
    }

    @Override
    public void setup(Context context) {
        super.setup(context);

        this.context = context;

        ImageView mute = (ImageView) findViewById(R.id.control_mute_btn);
        // The icon reflects muted at setup time; VideoManager.setMuted later updates both this
        // flag and the same button.
        mute.setBackgroundResource(muted ? R.drawable.ico_player_mute : R.drawable.ico_player_unmute);
        mute.setOnClickListener(new MuteClickListener(this));

        this.fullscreenButton = (ImageView) findViewById(R.id.control_to_fullscreen_btn);
        fullscreenButton.setOnClickListener(new FullscreenClickListener(this));

        int playDrawableRes = R.drawable.ico_player_play;
        Drawable play = getResources().getDrawable(playDrawableRes);

        int pauseDrawableRes = R.drawable.ico_player_pause;
        Drawable pause = getResources().getDrawable(pauseDrawableRes);

        setPlayPauseDrawables(play, pause);
    }

    public void setFullscreenIcon(boolean isFullscreen) {
        int drawableRes = isFullscreen ? R.drawable.ico_player_feed : R.drawable.ico_player_fullscreen;
        // fullscreenButton is assigned in setup(), so this method needs setup() to have run first.
        fullscreenButton.setBackgroundResource(drawableRes);

        // Square videos hide the button but keep its space; isSquare also holds for a 0x0 size.
        fullscreenButton.setVisibility(VideoManager.getInstance().isSquare() ? View.INVISIBLE : View.VISIBLE);
    }
}
