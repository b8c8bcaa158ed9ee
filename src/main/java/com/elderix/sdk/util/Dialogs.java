package com.elderix.sdk.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class Dialogs {
    /** A message with one button, which closes the screen. */
    public static void showMessage(final Activity activity, String message, String button) {
        if (activity == null || activity.isFinishing()) return;
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        activity.finish();
                    }
                })
                .show();
    }
}
