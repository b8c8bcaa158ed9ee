/*
 * Small UI helpers: a splash placement test, a toast whose length is picked from a duration in ms,
 * and a one-button dialog that ends its activity when confirmed.
 */
package com.elderix.sdk.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.elderix.sdk.model.PlacementInfo;
import com.elderix.sdk.model.PlacementType;

public class Dialogs {
    public static boolean isSplash(PlacementInfo placement) {
        // A null placement counts as not splash.
        return placement != null && placement.placementType == PlacementType.SPLASH;
    }

    /** A toast, long when it should stay 3.5 s or more. */
    public static void showToast(Context context, String message, int durationMs) {
        // Android has only two toast lengths, so 3000 ms gives LENGTH_SHORT and 3500 ms gives
        // LENGTH_LONG.
        Toast.makeText(context, message, durationMs >= 3500 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /** A message with one button, which closes the screen. */
    public static void showMessage(final Activity activity, String message, String button) {
        // Nothing is shown for a missing or finishing activity.
        if (activity == null || activity.isFinishing()) return;
        // The dialog can't be cancelled, so back can't dismiss it and the button is the only way
        // out.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Confirming also finishes the activity the dialog was shown on.
                        activity.finish();
                    }
                })
                .show();
    }
}
