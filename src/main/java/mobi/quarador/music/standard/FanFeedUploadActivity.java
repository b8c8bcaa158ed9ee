/*
 * Lets the user capture or receive a photo or video, preview it with text, and post it to the fan
 * feed. onCreate shows either the preview straight from the launching intent or the camera
 * fragment. The header's Post button checks the trial quota only when subscriptions are enabled
 * and the user is not subscribed, and then either opens the subscription screen or calls
 * startUpload. startUpload requests a presigned URL, uploads the file with FileUploadTask, then
 * creates the post with metadata built from that URL. The fields stage, mediaType, previewFragment
 * and inFullscreen are shared by the click handlers, the upload callbacks, back handling and the
 * EventBus fullscreen events.
 */
package mobi.quarador.music.standard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import quarador.android.a637.R;

import io.swagger.client.fanfeed.model.FanFeedContentRequest;
import io.swagger.client.fanfeed.model.FanFeedQuota;
import io.swagger.client.multimedia.model.MultimediaCreatePresignedUrlResponse;
import io.swagger.client.multimedia.model.PresignedUrlDescriptor;
import io.swagger.client.multimedia.model.ResourceUploadingRequest;

import java.io.File;

import mobi.quarador.music.api.ApiCallback;
import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.config.RemoteConfigHolder;
import mobi.quarador.music.escapexAPI.FileUploadTask;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.event.Action;
import mobi.quarador.music.standard.event.FeedEvent;
import mobi.quarador.music.standard.event.IndexedFlagEvent;
import mobi.quarador.music.standard.subscribe.SubscribeActivity;
import mobi.quarador.music.standard.util.DialogUtil;
import mobi.quarador.music.standard.util.FileUtil;
import mobi.quarador.music.standard.util.cooldown.CoolDownManager;
import mobi.quarador.music.standard.util.extendobject.LoadingDialog;
import mobi.quarador.music.standard.util.fan2fan.F2FUtil;
import mobi.quarador.music.standard.video.VideoManager;

import com.talmetec.tracking.TrackingCenter;
import com.milevio.EventParams;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

/**
 * Hosts the camera and preview fragments in the flMain container and owns the whole upload
 * sequence, including its progress and cancel dialogs.
 */
public class FanFeedUploadActivity extends FragmentActivity {
    final String logTag = getClass().getSimpleName();
    @BindView (R.id.inHeader)
    View inHeader;
    @BindView (R.id.backpress_pagename) TextView backpress_pagename;
    private TextView doneText;
    private RelativeLayout rightHeader;
    private final int defaultRequest = -1;
    /**
     * Starts as NONE and becomes CAMERA or PREVIEW in onCreate or showPreview; onBackPressed
     * finishes for every value except PREVIEW.
     */
    private UploadStage stage = UploadStage.NONE;
    private FanFeedCameraFragment cameraFragment;
    FanFeedPreviewFragment previewFragment;
    /**
     * Mirrors the last fullscreen event handled here; while true, back leaves fullscreen instead
     * of offering to discard the post.
     */
    private boolean inFullscreen;
    /**
     * Created on every Post tap and dismissed when the quota answer arrives or when startUpload
     * begins, so startUpload expects it to be non-null.
     */
    LoadingDialog loadingDialog;
    // 1: video, 3: photo
    int mediaType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fanfeed_upload);
        ButterKnife.bind(this);
        SysApplication.getInstance().setBackgroundBitmap(findViewById(R.id.rlFanfeedUpload));
        View view = findViewById(R.id.backpress_image_btn);
        if (SysApplication.getInstance().isRtl()) {
            // Mirrors the back arrow so it points the right way in right-to-left layouts.
            view.setRotation(180);
        }
        view.setOnClickListener(this::onBackButtonClick);
        findViewById(R.id.header_layout_left).setOnClickListener(this::onLeftHeaderClick);
        findViewById(R.id.header_layout_middle).setVisibility(View.GONE);

        SysApplication.getInstance().setBackgroundBitmap(findViewById(R.id.main_cover_layout));
        // The page title is the CToolPostToFanFeed format string with the FanFeed string inserted
        // into its placeholder.
        backpress_pagename.setText(String.format(getString(R.string.CToolPostToFanFeed), getString(R.string.FanFeed)));
        backpress_pagename.setTextSize(16);
        doneText = (TextView) findViewById(R.id.tvDone);
        doneText.setText(R.string.CToolPost);
        rightHeader = (RelativeLayout) findViewById(R.id.header_layout_right);
        rightHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Analytics for the tap are sent only once a preview exists; the upload itself
                // does not depend on this block.
                if (previewFragment != null) {
                    boolean hasText = !previewFragment.getInputText().isEmpty();
                    if (mediaType == 1) {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(previewFragment.getOutputPath());
                        // The duration metadata is in milliseconds, and integer division turns it
                        // into whole seconds, e.g. 12500 becomes 12.
                        long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
                        // Release is wrapped so that a failure while freeing the retriever cannot
                        // stop the tap event from being tracked.
                        try {
                            retriever.release();
                        } catch (Exception ignored) {
                        }
                        SysApplication.getInstance().amplitudeClient.trackEvent("FanPreviewPostTap", new EventParams().addParam("type", "video").addParam("length", duration).addParam("context", hasText));
                    } else {
                        SysApplication.getInstance().amplitudeClient.trackEvent("FanPreviewPostTap", new EventParams().addParam("type", "image").addParam("context", hasText));
                    }
                }
                loadingDialog = LoadingDialog.createLoadingDialog(FanFeedUploadActivity.this, "");
                // The quota is gated only for unsubscribed users while subscriptions are enabled;
                // everyone else goes straight to startUpload, which dismisses the loading dialog
                // itself.
                if ((RemoteConfigHolder.config.subscription.isEnabled()) && (!SysApplication.getInstance().isSubscribed())) {
                    ApiManager.getInstance().getFanFeedClient().getTrialQuota(new ApiCallback() {
                        @Override
                        public void onSuccess(Object ret) {
                            loadingDialog.dismiss();
                            if (ret instanceof FanFeedQuota) {
                                FanFeedQuota fanFeedQuota = (FanFeedQuota) ret;
                                // A remaining quota of -1 means no limit and uploads at once. Any
                                // other value of zero or less opens subscription page 2 with a
                                // quota of 0. A positive value, e.g. 3, opens page 1 with that
                                // count. Both use request code 1001, which onActivityResult turns
                                // back into startUpload on RESULT_OK.
                                if (fanFeedQuota.getRemainQuota() == -1) {
                                    startUpload();
                                } else if (fanFeedQuota.getRemainQuota() <= 0) {
                                    TrackingCenter.userId = EventParams.PromptSource.Fanfeed_create.name();
                                    Intent intent = new Intent();
                                    intent.setClass(FanFeedUploadActivity.this, SubscribeActivity.class);
                                    intent.putExtra("INTENT_EXTRA_PAGE", 2);
                                    intent.putExtra("INTENT_EXTRA_REMAIN_QUOTA", 0);
                                    FanFeedUploadActivity.this.startActivityForResult(intent, 1001);
                                } else {
                                    TrackingCenter.userId = EventParams.PromptSource.Fanfeed_create.name();
                                    Intent intent = new Intent();
                                    intent.setClass(FanFeedUploadActivity.this, SubscribeActivity.class);
                                    intent.putExtra("INTENT_EXTRA_PAGE", 1);
                                    intent.putExtra("INTENT_EXTRA_REMAIN_QUOTA", fanFeedQuota.getRemainQuota().intValue());
                                    FanFeedUploadActivity.this.startActivityForResult(intent, 1001);
                                }
                            } else {
                                // A success result that is not a FanFeedQuota is handled like a
                                // failure.
                                showUpdateError();
                            }
                        }

                        @Override
                        public void onFailure(Object error) {
                            loadingDialog.dismiss();
                            showUpdateError();
                        }
                    });
                } else {
                    startUpload();
                }
            }
        });
        // When launched with BUNDLE_IS_PHOTO the camera is skipped and the given path is previewed
        // at once; mediaType is set to 3 here, or to 1 by showVideoPreview.
        if ((getIntent() != null) && getIntent().hasExtra("BUNDLE_IS_PHOTO")) {
            String path = getIntent().getStringExtra("BUNDLE_PATH");
            if (getIntent().getBooleanExtra("BUNDLE_IS_PHOTO", true)) {
                mediaType = 3;
                showPreview(path, true);
            } else {
                showVideoPreview(path);
            }
        } else {
            // Camera mode locks portrait, hides the header and Post button, and swaps the
            // force-not-fullscreen flag for the fullscreen flag so that only one of the two is
            // set.
            if (cameraFragment == null) {
                cameraFragment = new FanFeedCameraFragment();
            }
            showFragment(cameraFragment);
            backpress_pagename.setVisibility(View.VISIBLE);
            stage = UploadStage.CAMERA;
            inHeader.setVisibility(View.GONE);
            doneText.setVisibility(View.INVISIBLE);
            rightHeader.setVisibility(View.INVISIBLE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means fullscreen events are received
        // only while the activity is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Dismisses any loading dialog still showing so it is not left attached to the destroyed
        // activity's window.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Replaces whatever fragment is in flMain, so switching from camera to preview drops the
     * camera fragment from the container.
     */
    private void showFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.flMain, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Used for videos from the launching intent and for the trimmer result (request 1002);
     * mediaType must be set before the preview is shown.
     */
    private void showVideoPreview(String path) {
        mediaType = 1;
        showPreview(path, false);
    }

    /**
     * Posted to the UI thread so it can be called from result callbacks. A new preview fragment is
     * built from the path and photo flag each time. The header is then switched to preview mode
     * with the Post button visible and fullscreen turned off.
     */
    private void showPreview(final String path, final boolean bIsPhoto) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                backpress_pagename.setVisibility(View.INVISIBLE);
                Bundle bundle = new Bundle();
                bundle.putString("BUNDLE_PATH", path);
                bundle.putBoolean("BUNDLE_IS_PHOTO", bIsPhoto);
                previewFragment = new FanFeedPreviewFragment();
                previewFragment.setArguments(bundle);
                showFragment(previewFragment);
                stage = UploadStage.PREVIEW;
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                inHeader.setVisibility(View.VISIBLE);
                doneText.setVisibility(View.VISIBLE);
                rightHeader.setVisibility(View.VISIBLE);
                if (cameraFragment != null) {
                    // Clears the camera fragment's resultPending flag now that a preview has taken
                    // its place.
                    cameraFragment.resultPending = false;
                }
            }
        });
    }

    private void onBackButtonClick(View view) {
        onBackPressed();
    }

    private void onLeftHeaderClick(View view) {
        onBackPressed();
    }

    /**
     * NONE is only the state before onCreate picks a mode.
     */
    enum UploadStage {CAMERA, PREVIEW, NONE};

    /**
     * Shared error dialog shown by every failed step of the quota check and upload chain.
     */
    final void showUpdateError() {
        DialogUtil.showOkDialog(this, getResources().getString(R.string.CToolUpdateErrorDBTitle),
                getResources().getString(R.string.CToolUpdateErrorDBBody), getResources().getString(R.string.ok), null);
    }

    FileUploadTask uploadTask;
    ProgressDialog uploadDialog;
    String localUploadPath;
    boolean cancelled;

    /**
     * Sets cancelled before cancelling the task, so callbacks that arrive later just dismiss the
     * dialog and stop instead of moving on to the next step.
     */
    private void onCancelUpload(DialogInterface di, int i) {
        cancelled = true;
        uploadDialog.setMessage("Cancel...");
        if ((uploadTask != null) && (!uploadTask.isCancelled())) {
            uploadTask.cancel(true);
        }
        di.dismiss();
    }

    /**
     * Needs a preview fragment and a non-null loadingDialog, which a Post tap always creates. The
     * preview output is saved first so the path it returns points at the final file. Progress
     * moves from 3 when the dialog opens, to 5 once the URL arrives, through 5 to 95 during the
     * file upload, and to 100 after the post is created.
     */
    final void startUpload() {
        if (previewFragment != null) {
            previewFragment.saveOutput();
            localUploadPath = previewFragment.getOutputPath();
            String ext = FileUtil.getExtension(localUploadPath);
            int itemIndex = mediaType;
            FileUtil.getExtension(localUploadPath);
            cancelled = false;
            loadingDialog.dismiss();
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(getResources().getString(R.string.CToolUpdateDBTitle));
            progressDialog.setMessage(getResources().getString(R.string.CToolUpdateDBBody));
            progressDialog.setIndeterminate(false);
            // A null number format hides the "x/y" counter, leaving only the bar.
            progressDialog.setProgressNumberFormat(null);
            // Not cancelable by back or outside taps, so the Cancel button wired to onCancelUpload
            // is the only way out.
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            uploadDialog = progressDialog;
            uploadDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.upload_dialog_button_cancel), this::onCancelUpload);
            DialogUtil.showDialogSafely(progressDialog);
            uploadDialog.setProgress(3);
            ResourceUploadingRequest.ResourceTypeEnum resourceType;
            // Only mediaType 3 is sent as a photo; any other value, including 1, is sent as a
            // video.
            if (mediaType == 3) {
                resourceType = ResourceUploadingRequest.ResourceTypeEnum.PHOTO;
            } else {
                resourceType = ResourceUploadingRequest.ResourceTypeEnum.VIDEO;
            }
            // Asks the multimedia API for a presigned upload URL for a fan feed resource of the
            // chosen type.
            ApiManager.getInstance().uploadResource(ResourceUploadingRequest.ResourceAssociationTypeEnum.FAN_FEED,
                    resourceType, new ApiCallback() {
                        @Override
                        public void onSuccess(Object ret) {
                            // Each step checks cancelled first, so a cancel during the URL request
                            // ends the chain here.
                            if (cancelled) {
                                uploadDialog.dismiss();
                                return;
                            }
                            uploadDialog.setProgress(5);

                            // A null result, missing data or an empty URL each stop the chain with
                            // the error dialog.
                            if (ret == null) {
                                uploadDialog.dismiss();
                                showUpdateError();
                                return;
                            }

                            MultimediaCreatePresignedUrlResponse response = (MultimediaCreatePresignedUrlResponse) ret;
                            PresignedUrlDescriptor data = response.getData();
                            if (data == null) {
                                uploadDialog.dismiss();
                                showUpdateError();
                                return;
                            }

                            String preSignedUrl = data.getUrl();
                            if (TextUtils.isEmpty(preSignedUrl)) {
                                uploadDialog.dismiss();
                                showUpdateError();
                                return;
                            }

                            // The path is read again from the preview fragment; if the fragment is
                            // gone the empty path names no file and the existence check fails.
                            String path = previewFragment != null ? previewFragment.getOutputPath() : "";
                            File file = new File(path);
                            if (!file.exists()) {
                                uploadDialog.dismiss();
                                showUpdateError();
                                return;
                            }

                            uploadTask = new FileUploadTask(file, preSignedUrl, new FileUploadTask.FileUploadListener() {
                                @Override
                                public void onProgress(Integer progress) {
                                    // Scales upload progress into the 5 to 95 band, e.g. 50
                                    // becomes 50 and 100 becomes 95, leaving the last step for
                                    // post creation.
                                    progressDialog.setProgress((int) (5 + (((double) progress) * 0.9)));
                                }

                                @Override
                                public void onSuccess(int code) {
                                    String typedContent = "";
                                    if (previewFragment != null) {
                                        typedContent = previewFragment.getInputText();
                                    }
                                    // The presigned URL is kept in baseUrl so the query can be
                                    // stripped without changing preSignedUrl.
                                    String baseUrl = preSignedUrl;
                                    if (cancelled) {
                                        uploadDialog.dismiss();
                                        return;
                                    }
                                    String fileExtension = "";
                                    String extra;
                                    fileExtension = FileUtil.getExtension(localUploadPath);
                                    // Everything from the first '?' is dropped, leaving the object
                                    // location without its signing parameters.
                                    if (baseUrl.contains("?")) {
                                        baseUrl = baseUrl.split("\\?")[0];
                                    }
                                    //拼接最終的metadata
                                    if (mediaType == 1) {
                                        // Video metadata carries the file extension and the link,
                                        // e.g. an extension of mp4 gives {"res_format":
                                        // "mp4","res_link":"<url>"}.
                                        extra = "{\"res_format\": \"" + fileExtension
                                                + "\",\"res_link\":\"" + baseUrl + "\"}";
                                    } else if (mediaType == 3) {
                                        // Photo metadata carries only the stripped link; other
                                        // media types send empty metadata.
                                        extra = "{\"photo\":\"" + baseUrl + "\"}";
                                    } else {
                                        extra = "";
                                    }

                                    FanFeedContentRequest fanFeedContentRequest = new FanFeedContentRequest();
                                    // The typed text is passed through composeComment before it
                                    // becomes the article body.
                                    fanFeedContentRequest.setArticle(F2FUtil.getInstance().composeComment(typedContent).toString());
                                    fanFeedContentRequest.setDeeplink("string");
                                    // The post type reuses the same 1 or 3 code as mediaType.
                                    fanFeedContentRequest.setType(mediaType);
                                    fanFeedContentRequest.setMetadata(extra);

                                    ApiManager.getInstance().getFanFeedClient().createPost(fanFeedContentRequest, new ApiCallback() {
                                        @Override
                                        public void onSuccess(Object ret) {
                                            // remember the upload time for the cool-down check
                                            CoolDownManager coolDownManager = CoolDownManager.getInstance();
                                            // Appends the current time in milliseconds to the
                                            // stored JSON array and commits it synchronously under
                                            // FANFEED_UPLOAD.
                                            long currentTimeMillis = System.currentTimeMillis();
                                            JSONArray uploads = coolDownManager.getFanFeedUpload();
                                            uploads.put(currentTimeMillis);
                                            coolDownManager.editor.putString("FANFEED_UPLOAD", uploads.toString()).commit();
                                            uploadDialog.setProgress(100);
                                            uploadDialog.dismiss();
                                            // Subscribers receive createPostSuccess before this
                                            // activity finishes.
                                            EventBus.getDefault().post(new FeedEvent(Action.createPostSuccess));
                                            finish();
                                        }

                                        @Override
                                        public void onFailure(Object error) {
                                            uploadDialog.dismiss();
                                            showUpdateError();
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(int code) {
                                    // progressDialog and uploadDialog refer to the same dialog, so
                                    // either can be dismissed.
                                    progressDialog.dismiss();
                                    showUpdateError();
                                }
                            });
                            uploadTask.execute();
                        }

                        @Override
                        public void onFailure(Object error) {
                            // A failure that follows a cancel is not reported as an error.
                            if (cancelled) {
                                uploadDialog.dismiss();
                                return;
                            }
                            uploadDialog.dismiss();
                            showUpdateError();
                        }
                    });
        }
    }

    /**
     * Request 1001 with RESULT_OK resumes the upload after the subscription screen. Request 1002
     * with RESULT_OK previews the trimmed video and expects non-null data holding
     * TRIMMER_VIDEO_PATH. Other OK results, and cancels of any request except 1002, are forwarded
     * to the camera fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1001) {
                startUpload();
            } else if (requestCode == 1002) {
                showVideoPreview(data.getStringExtra("TRIMMER_VIDEO_PATH"));
            } else if (cameraFragment != null) {
                cameraFragment.onActivityResult(requestCode, resultCode, data);
            }
        } else if (resultCode == Activity.RESULT_CANCELED && requestCode != 1002) {
            if (cameraFragment != null) {
                cameraFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are forwarded to the camera fragment, which made the requests; they
        // are dropped if it was never created.
        if (cameraFragment != null) {
            cameraFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Swaps the fullscreen and force-not-fullscreen flags so only one is set, and hides the header
     * while in fullscreen.
     */
    private void setFullscreen(boolean enable) {
        if (enable) {
            inHeader.setVisibility(View.GONE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            inHeader.setVisibility(View.VISIBLE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }

    /**
     * Delivered on the main thread. Index 100 follows event.enabled, 101 forces fullscreen off,
     * and 102 forces it on; other indices are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(IndexedFlagEvent event) {
        switch (event.index) {
            case 100:
                setFullscreen(event.enabled);
                inFullscreen = event.enabled;
                break;
            case 101:
                setFullscreen(false);
                inFullscreen = false;
                break;
            case 102:
                setFullscreen(true);
                inFullscreen = true;
                break;
        }
    }

    /**
     * In preview fullscreen, back posts an exit event that this registered activity also receives,
     * which updates inFullscreen. Index 100 is used in portrait and 101 otherwise, and the
     * VideoManager flag is cleared directly. Outside fullscreen, the user is asked to confirm
     * discarding the post.
     */
    @Override
    public void onBackPressed() {
        switch (stage) {
            case CAMERA:
                finish();
                break;
            case PREVIEW:
                if (inFullscreen) {
                    if (VideoManager.getInstance().isPortrait()) {
                        EventBus.getDefault().post(new IndexedFlagEvent(100, false));
                    } else {
                        EventBus.getDefault().post(new IndexedFlagEvent(101, false));
                    }
                    VideoManager.getInstance().fullscreen = false;
                } else {
                    DialogUtil.showTwoButtonDialogDefault(FanFeedUploadActivity.this, "",
                            getResources().getString(R.string.CToolDiscardPostAlert), getResources().getString(R.string.upload_dialog_button_cancel),
                            getResources().getString(R.string.upload_dialog_button_yes), new DialogUtil.TwoButtonListener() {
                                // Cancel only closes the dialog and keeps the preview.
                                @Override
                                public void onLeftClick() {
                                }

                                @Override
                                public void onRightClick() {
                                    // Hides the soft keyboard from the focused view before
                                    // finishing, so it does not stay on screen after the activity
                                    // closes.
                                    View v = getCurrentFocus();
                                    if (v != null) {
                                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                        if (imm != null) {
                                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                        }
                                    }
                                    finish();
                                }
                            });
                }
                break;
            default:
                finish();
        }
    }
}
