/*
 * Receives SMS Retriever broadcasts and turns a successfully retrieved message into a list of code
 * digits posted on the default EventBus inside a ListEvent. A timeout shows a toast only when the
 * application's isPromoForced flag is set, and other status codes and actions are ignored.
 */
package mobi.quarador.music.standard.util.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import quarador.android.a637.R;

import java.util.ArrayList;

import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.event.ListEvent;
import mobi.quarador.music.standard.util.extendobject.ToastUtil;

public class SmsListener extends BroadcastReceiver {

    private final String tag = "SmsListener";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

            switch (status.getStatusCode()) {
                case CommonStatusCodes.SUCCESS:

                    // Get SMS message contents
                    String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                    // Subscribers receive only the digit list, not the message text.
                    org.greenrobot.eventbus.EventBus.getDefault().post(new ListEvent(extractCode(message)));

                    break;
                case CommonStatusCodes.TIMEOUT:
                    if (SysApplication.getInstance().isPromoForced)
                        ToastUtil.makeToast(context, context.getString(R.string.Oops) + " - TimeOut", Toast.LENGTH_SHORT).show();
                    break;
            }

        }
    }

    // Keeps at most the first six digits of the message, one digit per entry.
    private static ArrayList<String> extractCode(String msg) {

        // Example: "Code 12-34 567" keeps the digits 1234567, and the loop below yields [1, 2, 3,
        // 4, 5, 6]; a message without digits gives an empty list.
        String fin = msg.replaceAll("[\\D]", "");

        ArrayList<String> code = new ArrayList<String>();
        for (int i = 0; i < fin.length(); i++) {
            // The loop still runs over every digit, but entries stop being added after the sixth.
            if (code.size() < 6)
                code.add(fin.substring(i, i + 1));
        }
        new StringBuilder("getConfirmationCode - msg: ").append(msg).append(", code: ").append(code);
        return code;
    }
}
