/*
 * Creates a modal progress dialog and shows it at once. The dialog is a themed Dialog whose title
 * is the message and whose content is a wrap-content ProgressBar. Back cannot cancel it, so the
 * caller must keep the returned dialog and dismiss it.
 */
package mobi.quarador.music.standard.util.extendobject;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import quarador.android.a637.R;

import mobi.quarador.music.standard.util.DialogUtil;

public final class LoadingDialog extends Dialog {
    public enum Opacity {
        ONE_HUNDRED,
        SEVENTY
    }

    /**
     * The constructor is private, so instances can only come from createLoadingDialog.
     */
    private LoadingDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * 得到自定义的progressDialog
     */
    public static LoadingDialog createLoadingDialog(Context context, CharSequence msg) {
        LoadingDialog loadingDialog;

        if (Opacity.ONE_HUNDRED == Opacity.ONE_HUNDRED) {
            loadingDialog = new LoadingDialog(context, R.style.TransparentProgressDialog);// 创建自定义样式dialog
        } else {
            loadingDialog = new LoadingDialog(context, R.style.SeventyTransparentProgressDialog);// 创建自定义样式dialog
        }
        loadingDialog.setTitle(msg);
        loadingDialog.setCancelable(false);// 不可以用“返回键”取消
        loadingDialog.setOnCancelListener(null);// 没取消监听
        loadingDialog.addContentView(new ProgressBar(context), new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT));
        // The dialog is shown through DialogUtil before it is returned, so callers receive a
        // dialog that is already showing.
        DialogUtil.showDialogSafely(loadingDialog);
        return loadingDialog;
    }

}
