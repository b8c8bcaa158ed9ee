/*
 * Exposes whether music is playing as LiveData; starting playback also clears the application's
 * musicPaused flag, while stopping leaves that flag as it is.
 */
package mobi.quarador.music.standard.architecture;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;

import mobi.quarador.music.standard.application.SysApplication;

public class PlayMusicViewModel extends AndroidViewModel {

    public MutableLiveData<Boolean> playing;


    public PlayMusicViewModel(Application application) {
        super(application);

        if (playing == null) {
            playing = new MutableLiveData<Boolean>();
        }

        playing.postValue(false);
    }

    public final void setPlaying(boolean isPlaying) {
        if (isPlaying) {
            // Only the true case touches the flag; passing false never sets musicPaused.
            SysApplication.getInstance().musicPaused = false;
        }

        playing.postValue(isPlaying);
    }

    public final boolean isPlaying() {
        // Gives false while the posted value has not arrived yet or is null, as right after
        // construction.
        return playing != null && playing.getValue() != null && playing.getValue();
    }
}
