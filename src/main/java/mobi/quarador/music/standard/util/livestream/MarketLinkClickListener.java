package mobi.quarador.music.standard.util.livestream;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class MarketLinkClickListener implements DialogInterface.OnClickListener {
    final LiveStreamUtil liveStreamUtil;
    final String packageName;

    public MarketLinkClickListener(LiveStreamUtil liveStreamUtil, String packageName) {
        this.liveStreamUtil = liveStreamUtil;
        this.packageName = packageName;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Close the dialog before leaving for the store page.
        dialogInterface.dismiss();
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse("market://details?id=" + this.packageName));
        // Starts from the activity captured by LiveStreamUtil, not from the dialog's own context.
        liveStreamUtil.activity.startActivity(intent);
    }
}
