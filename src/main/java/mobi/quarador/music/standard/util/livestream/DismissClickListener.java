/*
 * Dialog button handler whose click only dismisses the dialog, whichever button index it receives.
 */
package mobi.quarador.music.standard.util.livestream;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    final LiveStreamUtil liveStreamUtil;

    public DismissClickListener(LiveStreamUtil liveStreamUtil) {
        this.liveStreamUtil = liveStreamUtil;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
