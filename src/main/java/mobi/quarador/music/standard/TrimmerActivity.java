/*
 * Lets the user trim a video chosen by the caller and returns the trimmed file's path as the
 * activity result. onCreate checks the path from the launching intent, sets the K4LVideoTrimmer's
 * length limit from remote config depending on whether an artist is logged in, and registers this
 * activity for the trimmer's callbacks. A progress dialog exists from onStart to onStop and is
 * shown when trimming starts. Each finishing callback closes the dialog and ends the activity with
 * RESULT_OK plus the path, with RESULT_CANCELED, or with result code 108.
 */
package mobi.quarador.music.standard;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import quarador.android.a637.R;

import life.knowledge4.videotrimmer.K4LVideoTrimmer;

import mobi.quarador.music.config.RemoteConfigHolder;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.util.DialogUtil;
import mobi.quarador.music.standard.util.extendobject.ToastUtil;

public class TrimmerActivity extends AppCompatActivity implements life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener, life.knowledge4.videotrimmer.interfaces.OnK4LVideoListener {

    private K4LVideoTrimmer trimmer;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trimmer);
        Intent extraIntent = getIntent();
        String path = "";
        if (extraIntent != null) {
            path = extraIntent.getStringExtra("EXTRA_VIDEO_PATH");
        }
        // If the path cannot be opened, or reports no duration or a duration of "0", the activity
        // ends at once with code 108, the same code onError returns, before any view is bound.
        if (!isVideoPlayable(path)) {
            setResult(108);
            finish();
            return;
        }
        // If the layout has no timeline view, the activity stays open with nothing configured.
        trimmer = (K4LVideoTrimmer) findViewById(R.id.timeLine);
        if (trimmer != null) {
            if (SysApplication.getInstance().isArtistLoggedIn()) {
                // Artists and fans read their length limit from different config fields.
                trimmer.setMaxDuration(RemoteConfigHolder.config.misc.videoUploadDuration);
            } else {
                trimmer.setMaxDuration(RemoteConfigHolder.config.fanFeed.videoUploadSec);
            }
            trimmer.setOnTrimVideoListener(this);
            trimmer.setOnK4LVideoListener(this);
            trimmer.setVideoURI(Uri.parse(path));
            trimmer.setVideoInformationVisibility(true);

            // Only the artist limit is checked here. It is multiplied by 1000L, so a limit of 60
            // is compared as 60000 against the trimmer's reported duration, in long arithmetic. An
            // over-long video only shows a toast, and the trimmer stays open.
            if (SysApplication.getInstance().isArtistLoggedIn()
                    && trimmer.getVideoDuration() > RemoteConfigHolder.config.misc.videoUploadDuration * 1000L) {
                ToastUtil.makeToastFromResource(SysApplication.getAppContext(), R.string.ExceedUploadLimit, Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Created lazily because onStop discards it, so a fresh dialog is built each time the
        // activity returns to the foreground.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.trimming_progress));
        }
    }

    @Override
    public void onStop() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onStop();
    }

    @Override
    public final void onTrimStarted() {
        DialogUtil.showDialogSafely(progressDialog);
    }

    @Override
    public final void getResult(final Uri uri) {
        // The dialog is null while the activity is stopped, so each callback checks before
        // cancelling it.
        if (progressDialog != null) progressDialog.cancel();
        final Intent extraIntent = getIntent();
        // The launching intent is reused, so the caller gets back its own extras plus
        // TRIMMER_VIDEO_PATH.
        extraIntent.putExtra("TRIMMER_VIDEO_PATH", uri.getPath());
        setResult(RESULT_OK, extraIntent);
        finish();
    }

    @Override
    public final void cancelAction() {
        if (progressDialog != null) progressDialog.cancel();
        trimmer.destroy();
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public final void onError(String message) {
        if (progressDialog != null) progressDialog.cancel();
        trimmer.destroy();
        setResult(108);
        finish();
    }

    /**
     * Returns true only when the retriever opens the path and reports a duration that is neither
     * null nor "0". Any exception while opening or reading yields false, and the retriever is
     * released in every case.
     */
    private static boolean isVideoPlayable(String path){
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) != null
                    && !retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION).equals("0");
        } catch(Exception e){
            return false;
        }finally {
            try { retriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
        }
    }
}
