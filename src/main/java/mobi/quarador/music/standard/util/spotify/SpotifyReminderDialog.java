/*
 * Shows at most one Spotify sign-in reminder at a time through a static reference, so show first
 * dismisses any dialog still open. Each of the three buttons logs a SpotifyBoxTap event with its
 * option and closes the dialog: sign-in starts the login from the web, the no-premium button sets
 * skipRequested, and later only closes. Cancelling with back logs the back option.
 */
package mobi.quarador.music.standard.util.spotify;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.milevio.EventParams;

import quarador.android.a637.R;

import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.officialApp.OfficialImages;
import mobi.quarador.music.standard.spotify.SpotifyController;
import mobi.quarador.music.standard.util.DialogUtil;

public final class SpotifyReminderDialog {
    /**
     * The single open dialog, or null once dismissed or cancelled; shared by show, dismiss and the
     * cancel listener.
     */
    private static Dialog dialog;

    /**
     * Set once the user says they have no premium account; nothing here clears it.
     */
    public static boolean skipRequested = false;
    public int reminderCount;

    public static void show(Context mContext){

        dismiss();
        dialog = new Dialog(mContext);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.spotify_reminder_dialog);

        // Outside taps do nothing, so the dialog ends through a button or a back press.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                SysApplication.getInstance().amplitudeClient.logEvent("SpotifyBoxTap", new EventParams().addParam("option", "back"));
                // Only clears the reference when it still points to this dialog, so a cancel
                // arriving after show has replaced it leaves the newer dialog tracked.
                if (SpotifyReminderDialog.dialog == dialog) SpotifyReminderDialog.dialog = null;
            }
        });

        // Banner image and the artist name in the body text both come from OfficialImages.Loader
        // for this context.
        OfficialImages.Loader.showSpotifyBanner(mContext,
                (ImageView) dialog.findViewById(R.id.iv_spotify_linkage_banner));


        ((TextView) dialog.findViewById(R.id.tv_spotify_content)).setText(
                mContext.getString(R.string.spotify_content,
                        OfficialImages.Loader.getArtistName(mContext)));


        ((Button) dialog.findViewById(R.id.btn_sign_in_to_spotify)).setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v) {
                SpotifyController.getDefault().startLogin(SpotifyController.PlayMode.MODE_FROM_WEB);
                SysApplication.getInstance().amplitudeClient.logEvent("SpotifyBoxTap", new EventParams().addParam("option", "singin"));
                dismiss();
            }
        });

        ((Button) dialog.findViewById(R.id.btn_i_dont_have_a_premium_account)).setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v) {
                SysApplication.getInstance().amplitudeClient.logEvent("SpotifyBoxTap", new EventParams().addParam("option", "drop"));
                skipRequested = true;
                dismiss();
            }
        });

        ((Button) dialog.findViewById(R.id.btn_later_spotify)).setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v) {
                SysApplication.getInstance().amplitudeClient.logEvent("SpotifyBoxTap", new EventParams().addParam("option", "later"));
                dismiss();
            }
        });

        DialogUtil.showDialogSafely(dialog);
    }

    /**
     * Package-private; with no dialog open it does nothing, and otherwise it dismisses and drops
     * the reference so the next show starts fresh.
     */
    static void dismiss(){
        if(dialog != null){
            dialog.dismiss();
            dialog = null;
        }
    }
}
