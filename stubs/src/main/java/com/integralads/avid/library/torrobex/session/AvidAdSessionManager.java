// Stand-in for the IAS AVID ad-verification SDK, partner build torrobex (not available here):
// opens sessions that take events and send nothing.
package com.integralads.avid.library.torrobex.session;

import android.content.Context;

public final class AvidAdSessionManager {
    private AvidAdSessionManager() {
    }

    public static AvidManagedVideoAdSession startAvidManagedVideoAdSession(Context context, ExternalAvidAdSessionContext sessionContext) {
        return new AvidManagedVideoAdSession();
    }
}
