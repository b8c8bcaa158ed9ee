/*
 * Two-stage account screen: first it sends a display name to the membership API, then it offers an
 * avatar upload. The Continue button sends the trimmed name with a progress dialog showing; an
 * AccountUploadHelper event dismisses that dialog and switches the screen to avatar mode. Picking
 * an avatar goes through a storage-permission check to AvatarCropActivity (request code 1), and
 * the returned path is shown and rebinds Continue to the upload. The upload asks ApiManager for a
 * target URL, PUTs the file with FileUploadTask, and on a 200 status read from AvatarLoader saves
 * the URL, posts ResetEvent and finishes. progressDialog, uploadTask, imagePath and the
 * isUploading flag are shared across these callbacks.
 */
package mobi.quarador.music.standard.util.account;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import quarador.android.a637.R;

import io.swagger.client.member.model.MembershipUpdatedUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobi.quarador.music.permission.PermissionRequest;
import mobi.quarador.music.content.PermissionHelper;
import mobi.quarador.music.api.ApiCallback;
import mobi.quarador.music.api.ApiError;
import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.api.UserProfileApi;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.event.ResetEvent;
import mobi.quarador.music.standard.util.DialogUtil;
import mobi.quarador.music.standard.util.TouchAreaUtils;
import mobi.quarador.music.standard.util.extendobject.ToastUtil;

import org.greenrobot.eventbus.ThreadMode;

/**
 * 手机登陆，帐号状态，信息录入
 */
public class EnterUserNameActivtiy extends Activity implements PermissionHelper.PermissionCallbacks {

    private EditText nameInput;
    private Button continueButton;
    private TextView descriptionView;
    private Button cancelButton;
    private ImageView avatarView;
    // 名称非法符号过滤
    private String invalidCharsRegex = "[`~!@#$%^&*()+={}\\[\\]\\\\|:;\"/?><,]";
    /**
     * Path returned by AvatarCropActivity; it stays null until a result arrives, and the upload
     * click handler ignores taps while it is null.
     */
    private String imagePath;
    /**
     * One dialog field serves both the name request and the upload; each flow replaces it with a
     * new instance.
     */
    ProgressDialog progressDialog;
    /**
     * Most recently started upload; it is cancelled before a new one starts or from the progress
     * dialog's cancel button.
     */
    FileUploadTask uploadTask;
    /**
     * Set just before the upload URL is requested and cleared on the failure, cancel and success
     * paths, so repeated taps cannot start a second upload.
     */
    boolean isUploading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activty_enter_user_name);
        // EventBus rejects registering the same subscriber twice, hence the check; onDestroy
        // unregisters.
        if (!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        }
        descriptionView = (TextView) findViewById(R.id.tvPhoneLoginDescription);
        nameInput = (EditText) findViewById(R.id.etEnterName);
        continueButton = (Button) findViewById(R.id.btnContinue);
        // Starts disabled; afterTextChanged enables it once the field holds any text.
        continueButton.setEnabled(false);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String loadingText = getResources().getString(R.string.loading_content);
                // Shown before the network check, so every branch below that sends nothing must
                // dismiss it; after a request is sent, onMessageEvent dismisses it.
                progressDialog = ProgressDialog.show(EnterUserNameActivtiy.this, "", loadingText, false);
                if (SysApplication.getInstance().isNetworkConnected()) {
                    View view2 = EnterUserNameActivtiy.this.getCurrentFocus();
                    if (view2 != null) {
                        InputMethodManager inputMethodManager = (InputMethodManager) EnterUserNameActivtiy.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputMethodManager != null) {
                            //强制隐藏键盘
                            inputMethodManager.hideSoftInputFromWindow(view2.getWindowToken(), 0);
                        }
                    }
                    // Trimming means a name of only spaces becomes empty; then no request is sent
                    // and the dialog just closes, even though the button was enabled.
                    String displayName = nameInput.getText().toString().trim();
                    UserProfileApi updateUserProfileApi = ApiManager.getInstance().getMembership();
                    if (!TextUtils.isEmpty(displayName)) {
                        MembershipUpdatedUser userInfo = new MembershipUpdatedUser();
                        userInfo.setDisplayName(displayName);
                        // No callback is given here; the screen moves on only when an
                        // AccountUploadHelper event is delivered.
                        updateUserProfileApi.updateUserProfile(userInfo);
                    } else {
                        dismissProgressDialog();
                    }
                } else {
                    dismissProgressDialog();
                    ToastUtil.makeToast(SysApplication.getInstance().getApplicationContext(), getResources().getString(R.string.Live_Streaming_No_Internet), Toast.LENGTH_LONG).show();
                }
            }

        });
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // 删除输入的非法符号
                Pattern p = Pattern.compile(invalidCharsRegex);
                Matcher m = p.matcher(s);
                // Only the first match is deleted before returning. Deleting edits s, which fires
                // afterTextChanged again, so each further match goes in a later pass: "a#b$"
                // becomes "ab$", then "ab". The button state is set only in the last pass, the one
                // that finds no match.
                if (m.find()) {
                    s.delete(m.start(), m.end());
                    return;
                }
                // Empty text disables the button and applies the "before" colours; any text
                // enables it with the "after" colours.
                if (TextUtils.isEmpty(s)) {
                    continueButton.setEnabled(false);
                    continueButton.setTextColor(getResources().getColor(R.color.phone_login_text_color_before));
                    continueButton.setBackgroundColor(getResources().getColor(R.color.phone_login_button_color_before));

                } else {
                    continueButton.setEnabled(true);
                    continueButton.setTextColor(getResources().getColor(R.color.phone_login_text_color_after));
                    continueButton.setBackgroundColor(getResources().getColor(R.color.phone_login_button_color_after));

                }
            }
        });
        cancelButton = (Button) findViewById(R.id.btnCancel);
        avatarView = (ImageView) findViewById(R.id.ivPhoneLoginAvatar);
        // The avatar can be tapped from the start; it leads to the permission check and the
        // picker, the same path as the upload button in avatar mode.
        avatarView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkWriteExternalStorage();
            }

        });
    }

    /**
     * Null check is needed because progressDialog is assigned only once a Continue tap or an
     * upload has created it.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before destruction so its window does not outlive the activity.
        dismissProgressDialog();
        if (org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
            org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed; the finish() calls here come from the cancel button and a successful
        // upload.
        return;
    }

    /**
     * Delivered on the main thread, so it can touch views; it switches the screen from name entry
     * to avatar upload.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AccountUploadHelper event) {
        dismissProgressDialog();
        avatarView.setVisibility(View.VISIBLE);
        TouchAreaUtils.expandTouchAreaDp(avatarView, 33, 33, 33, 33, EnterUserNameActivtiy.this);
        nameInput.setVisibility(View.GONE);
        String signUpDescription = getString(R.string.AccountCreateAvatarUpload);
        String name = SysApplication.getInstance().getMyNickName();
        // The nickname length sets where the bold span ends.
        int index = name.length();
        SysApplication.getInstance().getMyNickName();
        SpannableString spString = new SpannableString(signUpDescription.replace("%@", name));
        // 昵称部分加粗显示
        spString.setSpan(new StyleSpan(Typeface.BOLD), 2, 3 + index, 0);
        descriptionView.setText(spString);

        // In this stage Continue no longer sends the name; it opens the picker like the avatar
        // does.
        continueButton.setText(getResources().getString(R.string.phonelogin_upload));
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkWriteExternalStorage();
            }

        });
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ResetEvent is posted before finishing so that subscribers get it while this
                // screen is closing; a successful upload posts it too.
                org.greenrobot.eventbus.EventBus.getDefault().post(new ResetEvent());
                finish();
            }

        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the one passed to startActivityForResult in
        // checkWriteExternalStorage; cancelled or failed picks change nothing.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // The picked file's path comes back in the "image-path" extra.
            imagePath = data.getStringExtra("image-path");
            AvatarLoader loader = AvatarLoader.getInstance();
            ImageView view = avatarView;

            // With a null path the avatar stays as it was, but the button is still rebound below,
            // and its handler then ignores taps.
            if (imagePath != null) {
                //根据图片路径转成Bitmap
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                Context inContext = getApplicationContext();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // The bitmap is encoded as JPEG at full quality into an in-memory stream.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                // insertImage stores a copy of the bitmap in MediaStore and returns its content
                // URI string, which the image loader then displays; the upload further down sends
                // the original file at imagePath, not this copy.
                String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), bitmap, "Title", null);
                Uri uri = Uri.parse(path);
                String imageUri = String.valueOf(uri);
                //将图片显示Avatar中
                loader.imageLoader.displayImage(imageUri, view, loader.displayOptions);
                //取消头像点击跳转
                view.setOnClickListener(null);
            }
            // From here Continue starts the upload, and the cancel button is hidden at the end of
            // this block.
            continueButton.setText(getResources().getString(R.string.Continue));
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (imagePath == null) {
                        return;
                    }
                    final File file = new File(imagePath);
                    long fileSize = file.length();
                    // A tap during an upload in progress does nothing.
                    if (isUploading) {
                        return;
                    }
                    // cancel(true) interrupts a still-running earlier task before a new one is set
                    // up.
                    if (uploadTask != null) {
                        if (!uploadTask.isCancelled()) {
                            uploadTask.cancel(true);
                        }
                    }
                    try {
                        // onClick already runs on the main thread, so runOnUiThread runs this
                        // block at once, before isUploading is set below.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog = new ProgressDialog(EnterUserNameActivtiy.this);
                                progressDialog.setTitle(getResources().getString(R.string.uploading));
                                progressDialog.setMessage(getResources().getString(R.string.AvatarUploadingText));
                                progressDialog.setIndeterminate(false);
                                // A null number format hides the "current/max" counter, leaving
                                // only the percentage bar that onProgress moves.
                                progressDialog.setProgressNumberFormat(null);
                                // Being cancelable lets back dismiss the dialog, but that alone
                                // leaves the task running; only the negative button cancels it.
                                progressDialog.setCancelable(true);
                                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                // A cancelled AsyncTask skips onPostExecute, so cancelling here
                                // shows no failure dialog.
                                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.AvatarUploadingCancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        if (uploadTask != null) {
                                            isUploading = false;
                                            uploadTask.cancel(true);
                                        }
                                    }
                                });
                                DialogUtil.showDialogSafely(progressDialog);
                                // The bar starts at 1 so it is not empty before the first chunk is
                                // reported.
                                progressDialog.setProgress(1);
                            }
                        });
                        isUploading = true;
                        // ApiManager first supplies the URL that the file is then PUT to.
                        ApiManager.getInstance().uploadUserPhoto(new ApiCallback() {
                            @Override
                            public void onSuccess(Object o) {
                                try {
                                    // The success result is expected to be the upload URL as a
                                    // String; any exception here, such as a failed cast, only
                                    // clears isUploading.
                                    final String url = (String) o;
                                    uploadAvatarToS3(url, file);
                                } catch (Exception e) {
                                    new StringBuilder("upload - onSuccess JSONException e = ").append(e);
                                    isUploading = false;
                                }
                            }

                            @Override
                            public void onFailure(Object o) {
                                isUploading = false;
                                // The failure result is cast to ApiError and its message appended;
                                // a message "timeout" yields the generic failure text followed by
                                // " Fail, timeout".
                                ApiError error = (ApiError) o;
                                avatarUploadFail("Fail, " + error.message);
                            }
                        });

                    } catch (Exception e) {
                        isUploading = false;
                    }

                }

            });
            cancelButton.setVisibility(View.GONE);
        }

    }

    /**
     * Starts a FileUploadTask that PUTs file to url and forwards its progress to the dialog; with
     * an empty url or a missing file it only clears isUploading.
     */
    private void uploadAvatarToS3(final String url, File file) {
        if (!TextUtils.isEmpty(url) && file.exists()) {
            uploadTask = new FileUploadTask(file, url, new FileUploadTask.UploadListener() {
                @Override
                public void onProgress(Integer progress) {
                    progressDialog.setProgress(progress);
                }

                @Override
                public void onComplete() {
                    // FileUploadTask stores the HTTP status in the AvatarLoader singleton before
                    // reporting completion, so it is already set here. Only 200 counts: a 403
                    // still reaches onComplete but ends in avatarUploadFail(null) with the generic
                    // message.
                    if (AvatarLoader.getInstance().responseCode == 200) {
                        // The URL saved as the profile image is the same one the file was just PUT
                        // to.
                        ApiManager.getInstance().saveProfileImage(url);
                        isUploading = false;
                        org.greenrobot.eventbus.EventBus.getDefault().post(new ResetEvent());
                        finish();
                    } else {
                        avatarUploadFail(null);
                    }
                }

                @Override
                public void onError(String errString) {
                    avatarUploadFail("Fail, " + errString);
                }
            });
            uploadTask.execute();
        } else {
            isUploading = false;
        }

    }

    /**
     * Clears the upload flag, closes the progress dialog and reports the failure; a null errString
     * gives just the generic text, otherwise the detail follows after a space.
     */
    private void avatarUploadFail(String errString) {
        isUploading = false;
        progressDialog.dismiss();
        String message = getString(R.string.upload_failed);

        if (errString != null) {
            message = message + " " + errString;
        }
        showUploadFailedDialog(message);
    }

    /**
     * The OK button only closes the dialog; the user can then tap Continue again to retry.
     */
    protected void showUploadFailedDialog(final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(EnterUserNameActivtiy.this);
        builder.setTitle(getResources().getText(R.string.upload_failed_title));
        builder.setMessage(message);
        builder.setNeutralButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        // The dialog is skipped when the activity is already finishing.
        if (!isFinishing()) {
            builder.create().show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are passed to PermissionHelper together with this activity as the receiver of
        // the granted and denied callbacks.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public final void onPermissionsGranted(int requestCode, List<String> perms) {
        new StringBuilder("onPermissionsGranted:").append(requestCode).append(":").append(perms.size());
    }

    @Override
    public final void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    /**
     * The request code 200 here matches the one passed to requestPermissions below.
     */
    @PermissionRequest(requestCode = 200)
    private void checkWriteExternalStorage() {
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // Both read and write storage permissions must be held before the picker opens.
        if (PermissionHelper.hasPermissions(this, perms)) {
            //内存卡可以使用
            Intent intent = new Intent(EnterUserNameActivtiy.this, AvatarCropActivity.class);
            //临时标记动作
            intent.putExtra("ACTION", "action-gallery");
            // Request code 1 is the code that onActivityResult checks for.
            startActivityForResult(intent, 1);
        } else {
            // Without both permissions this only asks for them; the picker is not opened from this
            // call.
            PermissionHelper.requestPermissions(this, 200, perms);
        }
    }

}
