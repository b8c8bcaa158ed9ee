/*
 * Receives broadcasts and takes no action on any intent it is handed.
 */
package mobi.quarador.music.standard.util.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class MediaStateReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
    }
}
