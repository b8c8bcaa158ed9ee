/*
 * Builds and shows the app's dialogs: one-button confirmations, two-button choices, tutorial
 * prompts, a report-reason list, a playlist sync prompt, an icon-change prompt and error feedback
 * for API failures. Most builders inflate a layout, fill its text views, widen the buttons' touch
 * areas and route clicks to a private handler. Button handlers dismiss the dialog before calling
 * the caller's listener, so the listener runs with the dialog already closed. Every dialog is
 * shown through showDialogSafely, which logs and swallows any failure of show(). Cancel callbacks
 * reach only DismissListener implementations, through casts in the cancel handlers.
 */
package mobi.quarador.music.standard.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import quarador.android.a637.R;

import io.swagger.client.ApiException;

import com.milevio.EventParams;

import mobi.quarador.music.content.DynamicConfigSwitch;
import mobi.quarador.music.content.ServerContentManager;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.event.Action;
import mobi.quarador.music.standard.event.MessageEvent;
import mobi.quarador.music.standard.util.extendobject.ToastUtil;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public final class DialogUtil {

    /**
     * Callback for a single-button dialog; it fires only from the button, after the dialog has
     * been dismissed.
     */
    public interface ButtonClickListener {
        void onButtonClick();
    }

    /**
     * Passing this subtype to showDialog also registers onDismissed for cancellation by back key
     * or outside touch; pressing OK calls dismiss(), which does not fire the cancel listener, so
     * only onButtonClick runs then.
     */
    public interface DismissListener extends ButtonClickListener {
        void onDismissed();
    }

    public interface TwoButtonListener {
        void onLeftClick();
        void onRightClick();
    }

    /**
     * The arguments shift one place: no title is shown, title becomes the message body and message
     * becomes the OK label; showApiExceptionDialog relies on this to show its error text with an
     * "ok" button.
     */
    public static void showSimpleDialog(Context context,
            String title, String message, ButtonClickListener listener) {
        showOkDialog(context, null, title, message, listener);
    }

    /**
     * Arguments shift the same way: no title, title becomes the body, message labels the left
     * button and tip labels the right one; the button colour stays as in the layout.
     */
    public static void showTwoButtonDialog(Context context,
            String title, String message, String tip,
            TwoButtonListener listener) {
        showTwoButtonDialogDefault(context, null, title, message, tip, listener);
    }

    public static void showOkDialog(Context context, String title, String message,
            String okTip, ButtonClickListener listener) {
        showDialog(context, title, message, okTip, true, listener);
    }

    /**
     * With isCancelable true, back key and outside touch both cancel; with false, neither does. A
     * null or empty title hides the title view, while other null or empty texts become "".
     */
    public static void showDialog(Context context, String title, String message,
            String okTip, boolean isCancelable, ButtonClickListener listener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater li = LayoutInflater.from(context);
        View dialogView = li.inflate(R.layout.common_comfirm_dialog, null);
        alertDialogBuilder.setView(dialogView);
        final AlertDialog dialog = alertDialogBuilder.create();
        if (isCancelable) {
            dialog.setCanceledOnTouchOutside(true);
        } else {
            dialog.setCancelable(false);
        }
        TextView titleView = (TextView) dialogView.findViewById(R.id.tvTitle);
        TextView messageView = (TextView) dialogView.findViewById(R.id.tvMessage);
        TextView okView = (TextView) dialogView.findViewById(R.id.tvOk);
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
        messageView.setText(TextUtils.isEmpty(message) ? "" : message);
        okView.setText(TextUtils.isEmpty(okTip) ? "" : okTip);
        //放大點擊區域
        TouchAreaUtils.expandTouchAreaDp(okView, 50, 20, 20, 20, context);
        okView.setOnClickListener(v -> onOkClicked(dialog, listener, v));
        // The cancel listener is registered only for a DismissListener, which is what makes the
        // cast in onDialogCancel hold.
        if (listener instanceof DismissListener) {
            dialog.setOnCancelListener(dialog1 -> onDialogCancel(listener, dialog1));
        }

        showDialogSafely(dialog);
    }

    private static void onOkClicked(AlertDialog dialog, ButtonClickListener listener, View view) {
        dialog.dismiss();
        if (listener != null) {
            listener.onButtonClick();
        }
    }

    /**
     * Reached only through the instanceof-guarded registration in showDialog.
     */
    private static void onDialogCancel(ButtonClickListener listener, DialogInterface dialog1) {
        ((DismissListener)listener).onDismissed();
    }

    /**
     * The function called to show tutorial dialog
     * @param tutorialText1 Text on line 1
     * @param tutorialText2 Text on line 2
     * @param tutorialText3 Text on line 3 (Button text)
     * @param textColor Text color
     * @param listener Button press listener
     */
    static void showTutorialDialog(Context context,
            String tutorialText1, String tutorialText2, String tutorialText3,
            int textColor, ButtonClickListener listener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater li = LayoutInflater.from(context);
        View dialogView = li.inflate(R.layout.tutorial_comfirm_dialog, null);
        alertDialogBuilder.setView(dialogView);
        final AlertDialog dialog = alertDialogBuilder.create();
        // Back key and outside touch cannot close this dialog, so it closes through OK or through
        // a cancel() call made in code.
        dialog.setCancelable(false);
        TextView messageView = (TextView) dialogView.findViewById(R.id.tvMessage);
        TextView messageView2 = (TextView) dialogView.findViewById(R.id.tvSecondMessage);
        TextView okView = (TextView) dialogView.findViewById(R.id.tvOk);
        // -1 means keep the layout's colour; opaque white also has the int value -1, so white
        // cannot be applied through this parameter.
        if (textColor != -1) {
            okView.setTextColor(textColor);
        }
        messageView.setText(TextUtils.isEmpty(tutorialText1) ? "" : tutorialText1);
        messageView2.setText(TextUtils.isEmpty(tutorialText2) ? "" : tutorialText2);
        okView.setText(TextUtils.isEmpty(tutorialText3) ? "" : tutorialText3);
        //放大點擊區域
        TouchAreaUtils.expandTouchAreaDp(okView, 50, 20, 20, 20, context);

        okView.setOnClickListener(v -> onTutorialOkClicked(dialog, listener, v));
        // This handler casts the listener to DismissListener without checking, so if the dialog
        // can be cancelled the listener must be a DismissListener.
        dialog.setOnCancelListener(dialog1 -> onTutorialCancel(listener, dialog1));

        // show it
        showDialogSafely(dialog);
    }

    private static void onTutorialOkClicked(AlertDialog dialog, ButtonClickListener listener,
            View view) {
        dialog.dismiss();
        if(listener != null) {
            listener.onButtonClick();
        }
    }

    private static void onTutorialCancel(ButtonClickListener listener, DialogInterface dialog1) {
        ((DismissListener)listener).onDismissed();
    }

    public static void showTwoButtonDialogDefault(Context context, String title, String message,
            String left, String right, TwoButtonListener listener) {
        // -1 tells showTwoButtonDialogColored to keep the layout's button colours.
        showTwoButtonDialogColored(context, title, message, left, right, -1, listener);
    }

    public static void showTwoButtonDialogColored(Context context, String title, String message,
            String left, String right, int textColor, TwoButtonListener listener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater li = LayoutInflater.from(context);
        View dialogView = li.inflate(R.layout.common_comfirm_dialog_two_button, null);
        alertDialogBuilder.setView(dialogView);
        final AlertDialog dialog = alertDialogBuilder.create();
        // Outside touch and back key close the dialog without calling either listener method.
        dialog.setCanceledOnTouchOutside(true);
        TextView titleView = (TextView) dialogView.findViewById(R.id.tvTitle);
        TextView messageView = (TextView) dialogView.findViewById(R.id.tvMessage);
        TextView oneView = (TextView) dialogView.findViewById(R.id.tvLeft);
        TextView twoView = (TextView) dialogView.findViewById(R.id.tvRight);

        if (textColor != -1) {
            oneView.setTextColor(textColor);
            twoView.setTextColor(textColor);
        }

        //放大點擊區域
        TouchAreaUtils.expandTouchAreaDp(oneView, 50, 20, 20, 20, context);
        TouchAreaUtils.expandTouchAreaDp(twoView, 50, 20, 20, 20, context);

        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
        messageView.setText(TextUtils.isEmpty(message) ? "" : message);
        oneView.setText(TextUtils.isEmpty(left) ? "" : left);
        twoView.setText(TextUtils.isEmpty(right) ? "" : right);

        oneView.setOnClickListener(v -> onLeftClicked(dialog, listener, v));
        twoView.setOnClickListener(v -> onRightClicked(dialog, listener, v));

        // show it
        showDialogSafely(dialog);
    }

    private static void onLeftClicked(AlertDialog dialog, TwoButtonListener listener, View view) {
        dialog.dismiss();
        if(listener != null) {
            listener.onLeftClick();
        }
    }

    private static void onRightClicked(AlertDialog dialog, TwoButtonListener listener, View view) {
        dialog.dismiss();
        if(listener != null) {
            listener.onRightClick();
        }
    }

    /**
     * The list items come from R.array.block_reason, and the tapped position goes to
     * onReportReasonSelected.
     */
    public static void showReportDialog(final Context context, final String entryName,
            final EventParams eventParams) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.feed_block_message);
        builder.setItems(R.array.block_reason, (di, i) -> onReportReasonSelected(context, entryName, eventParams, di, i));
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        // show it
        showDialogSafely(dialog);
    }

    private static void onReportReasonSelected(Context context, String entryName, EventParams eventParams, DialogInterface di, int i) {
        TypedArray ta = context.getResources()
                .obtainTypedArray(R.array.block_reason);

        // Reads the string resource id stored at the tapped position (0 if that entry is not a
        // resource reference). The array is recycled immediately because only this one value is
        // needed.
        int selectedReason = ta.getResourceId(i, 0);
        ta.recycle();
        switch (selectedReason) {
            case R.string.feed_block_abusive:
                // The reason is written into the caller's eventParams with setMessage, so the
                // caller's object is changed.
                SysApplication.getInstance().amplitudeClient.logEvent(
                        entryName,
                        eventParams.setMessage("abusive"));

                ToastUtil.makeToastFromResource(
                        context,
                        R.string.Comment_Report_Toast_Text,
                        Toast.LENGTH_SHORT).show();
                break;

            case R.string.feed_block_spam:
                SysApplication.getInstance().amplitudeClient.logEvent(
                        entryName,
                        eventParams.setMessage("spam"));

                ToastUtil.makeToastFromResource(
                        context,
                        R.string.Comment_Report_Toast_Text,
                        Toast.LENGTH_SHORT).show();
                break;

            default:
                // Never happens
        }
        // Dismissal happens for every position, including ids the switch does not handle.
        di.dismiss();
    }

    public static void showTutorialCompleteDialog(Context context,
            String title, String message, String okTip,
            ButtonClickListener listener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater li = LayoutInflater.from(context);
        View dialogView = li.inflate(R.layout.tutorial_complete_dialog, null);
        alertDialogBuilder.setView(dialogView);
        final AlertDialog dialog = alertDialogBuilder.create();
        // The setCancelable(false) call below disables both this outside-touch cancelling and the
        // back key, so the registered cancel listener runs only if cancel() is called in code.
        dialog.setCanceledOnTouchOutside(true);
        TextView titleView = (TextView) dialogView.findViewById(R.id.tvTitle);
        TextView messageView = (TextView) dialogView.findViewById(R.id.tvMessage);
        TextView okView = (TextView) dialogView.findViewById(R.id.tvOk);
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
        messageView.setText(TextUtils.isEmpty(message) ? "" : message);
        okView.setText(TextUtils.isEmpty(okTip) ? "" : okTip);
        //放大點擊區域
        TouchAreaUtils.expandTouchAreaDp(okView, 50, 20, 20, 20, context);

        okView.setOnClickListener(v -> onCompleteOkClicked(dialog, listener, v));
        dialog.setOnCancelListener(dialog1 -> onCompleteCancel(listener, dialog1));
        dialog.setCancelable(false);
        // show it
        showDialogSafely(dialog);
    }

    private static void onCompleteOkClicked(AlertDialog dialog, ButtonClickListener listener, View view) {
        dialog.dismiss();
        if(listener != null) {
            listener.onButtonClick();
        }
    }

    /**
     * The listener must be a DismissListener for this cast to succeed.
     */
    private static void onCompleteCancel(ButtonClickListener listener, DialogInterface dialog1) {
        ((DismissListener)listener).onDismissed();
    }

    public static void showPlaylistSyncDialog(Context context) {
        if (context == null) return;

        // While a manual sync is running (started by onPlaylistSyncClicked), a toast replaces the
        // prompt.
        if (ServerContentManager.peekInstance().isManualSync()) {
            ToastUtil.makeToastFromResource(context,
                    R.string.MusicErrorMusicDownloading, Toast.LENGTH_LONG).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.playlist_sync_dialog, null);
        builder.setView(view);
        ImageView syncIconView = (ImageView)view.findViewById(R.id.sync_icon);
        Drawable drawable = syncIconView.getDrawable();
        // MULTIPLY tints the icon with the dialog button colour, changing the drawable taken from
        // the view.
        drawable.setColorFilter(
                context.getResources().getColor(R.color.alert_dialog_button),
                PorterDuff.Mode.MULTIPLY);

        AlertDialog dialog = builder.create();
        DialogUtil.showDialogSafely(dialog);
        LinearLayout syncNowRegion = (LinearLayout) view.findViewById(R.id.sync_now_region);
        // The listener is attached after show(). Only the sync-now region starts a sync; other
        // ways of closing the dialog do nothing further.
        syncNowRegion.setOnClickListener(v -> onPlaylistSyncClicked(dialog, v));
    }

    /**
     * Closes the prompt, opens the playlist drawer, scrolls the list to the top and then starts a
     * manual sync, whose flag makes later prompts show the toast until the sync has finished.
     */
    private static void onPlaylistSyncClicked(AlertDialog dialog, View v) {
        dialog.dismiss();
        EventBus.getDefault().post(new MessageEvent(Action.playlistDrawerOpen));
        DynamicConfigSwitch.instance.recyclerView.smoothScrollToPosition(0);
        ServerContentManager.peekInstance().downloadDynamicConfig(true);

        // Amplitude 
        SysApplication.getInstance().amplitudeClient.logEvent("Music_Playlist_Sync");
    }

    /**
     * The message is the OAIconchangeDBText format string filled with artistName, and currentIcon
     * and newIcon are drawable resource ids. The final setCancelable(false) and
     * setCanceledOnTouchOutside(false) override the earlier outside-touch setting, so only the two
     * buttons close it.
     */
    public static void showOaIconDialog(Context context, String artistName,
                                        int currentIcon, int newIcon, View.OnClickListener leftButtonListener,
                                        View.OnClickListener rightButtonListener) {
        if (context == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.oa_icon_dialog, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        TextView tvMessage = (TextView) view.findViewById(R.id.tvMessage);
        tvMessage.setText(String.format(context.getString(R.string.OAIconchangeDBText), artistName));

        ImageView ivCurrentIcon = (ImageView) view.findViewById(R.id.ivCurrentIcon);
        ivCurrentIcon.setImageResource(currentIcon);

        ImageView ivNewIcon = (ImageView) view.findViewById(R.id.ivNewIcon);
        ivNewIcon.setImageResource(newIcon);

        TextView leftButton = (TextView) view.findViewById(R.id.tvLeft);
        TextView rightButton = (TextView) view.findViewById(R.id.tvRight);

        //放大點擊區域
        TouchAreaUtils.expandTouchAreaDp(leftButton, 50, 20, 20, 20, context);
        TouchAreaUtils.expandTouchAreaDp(rightButton, 50, 20, 20, 20, context);

        leftButton.setOnClickListener(v -> onOaLeftClicked(dialog, leftButtonListener, v));
        rightButton.setOnClickListener(v -> onOaRightClicked(dialog, rightButtonListener, v));

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        showDialogSafely(dialog);
    }

    /**
     * The caller's listener receives the tapped button view, after the dialog has been dismissed.
     */
    private static void onOaLeftClicked(AlertDialog dialog, View.OnClickListener listener, View view) {
        dialog.dismiss();
        if (listener != null) {
            listener.onClick(view);
        }
    }

    private static void onOaRightClicked(AlertDialog dialog, View.OnClickListener listener, View view) {
        dialog.dismiss();
        if (listener != null){
            listener.onClick(view);
        }
    }

    public static void showApiExceptionDialog(Activity activity, ApiException exception) {
        if (activity == null || exception == null) return;
        if (activity.isFinishing()) return;
        int exCode = exception.getCode();
        // Code 999 gives a short "no response" toast with the code appended, e.g. "...(999)". Code
        // 404 is then ignored silently.
        if (exCode == 999) {
            ToastUtil.makeToast(
                    SysApplication.getInstance(),
                    SysApplication.getInstance().getString(R.string.err_feed_upload_server_no_response) +
                            "(" + exCode + ")", Toast.LENGTH_SHORT).show();
            return;
        }
        if (exCode == 404) return;
        int code = 0;
        try {
            // The body's "code" field is preferred, then "error". A body that is not JSON is
            // logged and leaves code at 0. Example: body {"error":42} with HTTP 500 gives code 42.
            JSONObject jsonObject = new JSONObject(exception.getResponseBody());
            code  = jsonObject.optInt("code");
            if (code == 0) {
                code = jsonObject.optInt("error");
            }
        } catch (Exception e) {
            Log.e("DialogUtil", "showApiException: ", e);
        }
        // Falls back to the HTTP code, so a non-JSON body with HTTP 500 reports "(500)".
        if (code == 0) {
            code = exCode;
        }
        // Transport code 989 or body code 110001 gives a re-login toast instead of a dialog.
        if (exCode == 989 || code == 110001) { // Token過期
            ToastUtil.makeToast(
                    SysApplication.getInstance(),
                    SysApplication.getInstance().getString(R.string.ReLogin) + "(" + code + ")", Toast.LENGTH_SHORT).show();
        } else {
            // Only positive codes reach the dialog. Through showSimpleDialog's argument shift, the
            // error text becomes the message and the "ok" string labels the button.
            if (code > 0) {
                showSimpleDialog(activity,
                        activity.getString(R.string.err_feed_upload_server_no_response) +
                                "(" + code + ")", activity.getString(R.string.ok), null);
            }
        }
    }

    /**
     * A null dialog is ignored, and any exception from show(), such as a window whose activity is
     * gone, is only logged.
     */
    public static void showDialogSafely(Dialog dialog) {
        if (dialog == null) return;
        try {
            dialog.show();
        } catch (Exception e) {
            Log.e("DialogUtil", "show - e: " + e);
        }
    }
}
