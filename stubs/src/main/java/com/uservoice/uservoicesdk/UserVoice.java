// Stand-in for the UserVoice feedback SDK (not available here): there is no site to reach, so
// nothing is set up.
package com.uservoice.uservoicesdk;

import android.content.Context;

public final class UserVoice {
    private UserVoice() {
    }

    public static void init(Config config, Context context) {
    }
}
