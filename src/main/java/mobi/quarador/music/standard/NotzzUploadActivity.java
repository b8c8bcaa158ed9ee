/*
 * Runs the screen where a logged-in artist builds a feed post from a caption, an optional link and
 * one media item: a gallery or camera photo that must pass through an in-place cropper, a sticker
 * from the ArticonPanel, or a video that first goes through TrimmerActivity. The mediaType field
 * is the shared switch that gates the rest: picking new media while one is set asks for
 * confirmation, and then clearMedia or clearVideoPreview resets it. On submit, ApiManager supplies
 * a presigned URL and FileUploadTask sends the file to it. Photos and stickers are then registered
 * through FeedUploadTask, and videos through an encrypted OkHttp form POST. Completed attempts end
 * in finishUpload, which closes the screen on success or shows an error dialog.
 */
package mobi.quarador.music.standard;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import butterknife.BindView;
import butterknife.ButterKnife;

import quarador.android.a637.R;

import io.swagger.client.multimedia.model.MultimediaCreatePresignedUrlResponse;
import io.swagger.client.multimedia.model.PresignedUrlDescriptor;
import io.swagger.client.multimedia.model.ResourceUploadingRequest;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mobi.quarador.music.api.ApiCallback;
import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.config.RemoteConfigHolder;
import mobi.quarador.music.escapexAPI.ContentType;
import mobi.quarador.music.escapexAPI.FeedUploadTask;
import mobi.quarador.music.escapexAPI.FeedUploadTask.FeedUploadListener;
import mobi.quarador.music.escapexAPI.FileUploadTask;
import mobi.quarador.music.escapexAPI.FileUploadTask.FileUploadListener;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.cropper.cropoverlay.CropBoundsHelper;
import mobi.quarador.music.standard.cropper.cropoverlay.CropOverlayState;
import mobi.quarador.music.standard.cropper.cropoverlay.CropOverlayView;
import mobi.quarador.music.standard.cropper.photoview.PhotoView;
import mobi.quarador.music.standard.crypto.DesCipher;
import mobi.quarador.music.standard.event.CountEvent;
import mobi.quarador.music.standard.mainView.NotzzFragment;
import mobi.quarador.music.standard.articon.ArticonPanel;
import mobi.quarador.music.standard.server.EnvManager;
import mobi.quarador.music.standard.util.AccountHelper;
import mobi.quarador.music.standard.util.DialogUtil;
import mobi.quarador.music.standard.util.FeedUtil;
import mobi.quarador.music.standard.util.FileUtil;
import mobi.quarador.music.standard.util.extendobject.ToastUtil;
import mobi.quarador.music.standard.util.fan2fan.F2FUtil;

import com.milevio.EventParams;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementing MediaPlayer.OnPreparedListener lets the video preview start playing by itself once
 * a trimmed clip has been prepared (see onPrepared).
 */
public class NotzzUploadActivity extends HeaderBaseActivity implements MediaPlayer.OnPreparedListener {
    private static final String TAG = "NotzzUploadActivity";
    /**
     * Each request code is distinct, so onActivityResult can tell camera, picker, recorder and
     * trimmer results apart.
     */
    private static final int REQUEST_CODE_CAPTURE_IMAGE = 0x0068;
    private static final int REQUEST_CODE_PICK_VIDEO = 0x0069;
    private static final int REQUEST_CODE_RECORD_VIDEO = 0x006a;
    private static final int REQUEST_CODE_TRIMMER = 0x006b;
    /**
     * The three permission codes are matched in onRequestPermissionsResult, which re-runs
     * launchCamera, pickVideo or launchVideoCamera once the permission is granted.
     */
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 0x0067;
    private static final int REQUEST_CODE_STORAGE_PERMISSION = 0x0065;
    private static final int REQUEST_CODE_VIDEO_CAMERA_PERMISSION = 0x0066;
    /**
     * uploadMode holds one of these two values. setPhotoTabState reuses 0 for the album tab and
     * the literal 2 for the sticker tab, which is the same number as cropMode.
     */
    private final int defaultMode = 0;
    private final int cropMode = 2;
    /**
     * Set only after a crop is saved, and then equal to capturePath, so it always names the shared
     * temp file and never the original gallery image.
     */
    String photoPath;
    @BindView(R.id.tvNumberOfWords)
    TextView tvNumberOfWords;
    @BindView(R.id.upload_edittext)
    EditText uploadEditText;
    @BindView(R.id.deep_link_editText)
    EditText deepLinkEditText;
    @BindView(R.id.notzz_choose_photo_button)
    LinearLayout choosePhotoButton;
    @BindView(R.id.notzz_choose_articon_button)
    LinearLayout chooseArticonButton;
    @BindView(R.id.notzz_photo_preview)
    ImageView photoPreview;
    @BindView(R.id.svContentPreview)
    View svPreview;
    @BindView(R.id.notzz_photo_remove)
    ImageView photoRemove;
    @BindView(R.id.tvDone)
    TextView actionButton;
    @BindView(R.id.notzz_cropper_layout)
    RelativeLayout cropperView;
    @BindView(R.id.header_layout)
    View headerLayout;
    @BindView(R.id.notzz_crop_reset)
    ImageView ivCropToggle;
    @BindView(R.id.notzz_crop_photo)
    PhotoView cropPhoto;
    @BindView(R.id.notzz_preview_layout)
    RelativeLayout mainViewLayout;
    @BindView(R.id.photo_gridView)
    GridView photoGridView;
    @BindView(R.id.video_preview)
    VideoView videoPreview;
    @BindView(R.id.notzz_crop_overlay)
    CropOverlayView mCropOverlayView;
    private ArticonPanel articonPanel;
    /**
     * Gallery image paths in grid order. Grid position p maps to index p - 1 because position 0 is
     * the camera cell.
     */
    private List<String> selectedPhotos = new ArrayList<>();
    /**
     * Seeded from the screen width, so the preview area becomes a square. The same value drives
     * setHeaderHidden and the sticker panel size.
     */
    private int mainViewHeight = SysApplication.getInstance().screenWidth;
    private int screenHeight = SysApplication.getInstance().screenHeight;
    /**
     * Starts in defaultMode. loadCapturedPhoto switches it to cropMode, and onLeftHeaderClicked,
     * onBackPressed, showPhotoPreview and onClickButton switch it back.
     */
    private int uploadMode = defaultMode;
    private String capturePath;
    /**
     * The single source of truth for what will be posted. NONE blocks submission in
     * onLeftHeaderClicked and makes every new-media action skip the confirm dialog.
     */
    private ContentType mediaType = ContentType.NONE;
    private InputMethodManager inputMethodManager;
    /**
     * "0" posts to all fans and "1" to superfans only. onPostToOptionSelected is the only place
     * that changes it, and it is sent as feed_permission.
     */
    String feedPermission = "0";
    private PopupWindow postToPopup;
    private ListView postToList;
    private ArrayAdapter<String> postToAdapter;
    private ImageView postToArrow;
    private TextView postToText;
    private ContentResolver contentResolver;
    /**
     * One scratch JPEG under the .interchan folder. Camera output and gallery copies both land
     * here, and savePhotoCrop overwrites it with the cropped result.
     */
    private File tempPhotoFile;
    ProgressDialog progressDialog;
    /**
     * Blocks a second submit while one is in flight. It is set just before the async work starts
     * and cleared by finishUpload or either cancel handler.
     */
    private boolean uploading;
    /**
     * Target that savePhotoCrop writes the cropped JPEG to through the ContentResolver. If it is
     * null, the crop cannot be saved.
     */
    private Uri photoUri;
    /**
     * Only the sticker's file name is kept, and startUploadTask receives it in place of a cloud
     * URL.
     */
    private String emojiFileName;
    String deepLink;
    /**
     * Recording target chosen in launchVideoCamera before any confirm dialog, so
     * onVideoCameraConfirmed and the REQUEST_CODE_RECORD_VIDEO result both read the same file.
     */
    private File cameraFile;
    /**
     * Built only when the screen is opened with a deeplink plus a positive userId and a non-empty
     * userName. It is handed to FeedUploadTask in startUploadTask.
     */
    private JSONArray mentionArray;
    /**
     * Absolute path returned by TrimmerActivity. The video branch of onLeftHeaderClicked checks
     * that this file exists before it uploads.
     */
    String videoPath;
    /**
     * The running file transfer for either a photo or a video. Both cancel handlers stop it, and
     * rebinding it for a new upload replaces the previous reference.
     */
    FileUploadTask uploadTask;
    /**
     * Holds the FeedUploadTask created in startUploadTask so that onUploadCancelAll can cancel it.
     */
    private FeedUploadTask videoUploadTask;
    private Uri cropSourceUri;
    /**
     * False while the cropper's minimum scale is the fill scale. True after onCropToggle has
     * lowered the minimum so the whole image can be zoomed out into view.
     */
    private boolean cropToggled;
    /**
     * The mode that was active before cropping started. onBackPressed restores it when the user
     * backs out of the cropper.
     */
    private int previousMode;
    private boolean headerHidden;
    /**
     * Analytics fields for the current post. They are filled at submit time and when a post-to
     * option is chosen, then read by every upload callback.
     */
    PostInfo postInfo;

    /**
     * Logs a creation page-view event through the analytics client each time the screen comes to
     * the foreground.
     */
    public void onResume() {
        super.onResume();
        SysApplication.getInstance().amplitudeClient.logEvent("CreationPV");
    }

    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Anyone not logged in as an artist is sent away. finish() only schedules the close, so
        // the remaining setup below still runs during this call.
        if (!SysApplication.getInstance().isArtistLoggedIn()) {
            finish();
        }
        setContentView(R.layout.notzz_upload);
        // Has to run before any @BindView field is touched. Every view access below depends on it.
        ButterKnife.bind(this);
        contentResolver = getContentResolver();
        setupHeader(R.string.menu_upload);
        // Clearing the middle header click and wiring the left one to onBackPressed keeps back
        // navigation consistent with the crop and tagging rules in onBackPressed.
        findViewById(R.id.header_layout_middle).setOnClickListener(null);
        findViewById(R.id.header_layout_left).setOnClickListener(this::onBackButtonClicked);
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setText(getResources().getText(R.string.done));

        uploadEditText.setTypeface(SysApplication.appTypeface);
        // The LengthFilter enforces the 900-character cap on input. F2FUtil attaches the live
        // counter and mention handling with the same limit, and the next lines seed the counter
        // label in the "(n/900)" format.
        int lengthLimit = 900;
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(lengthLimit);
        uploadEditText.setFilters(filterArray);
        F2FUtil.getInstance().attachWithCounter(this, uploadEditText, tvNumberOfWords, lengthLimit, 9);
        tvNumberOfWords.setText(String.format("(%1$s/%2$s)", tvNumberOfWords.length(), lengthLimit));

        deepLinkEditText.setTypeface(SysApplication.appTypeface);

        // Makes the preview area as tall as the screen is wide, which gives the square crop and
        // preview region.
        mainViewLayout.getLayoutParams().height = mainViewHeight;

        choosePhotoButton.setSelected(true);
        Intent intent = getIntent();
        if (intent != null) {
            // A deeplink passed in by the caller is shown but locked, and its extra row is hidden,
            // so the post always carries that link.
            String deepLink = intent.getStringExtra("deeplink");
            if (!TextUtils.isEmpty(deepLink)) {
                deepLinkEditText.setText(deepLink);
                deepLinkEditText.setEnabled(false);

                findViewById(R.id.view_deeplink).setVisibility(View.GONE);

                long userId = intent.getLongExtra("userId", 0);
                String userName = intent.getStringExtra("userName");
                // A mention is prepared only when both values are present. Spaces are stripped
                // from the name, so "A B" becomes "AB", and a plain-space text element follows the
                // mention. The same name is shown in bold as an "@" prefix above the caption.
                if (userId > 0 && !TextUtils.isEmpty(userName)) {
                    userName = userName.replace(" ", "").trim();

                    mentionArray = new JSONArray();
                    mentionArray.put(F2FUtil.getInstance().makeMentionJson(userName, userId));
                    mentionArray.put(F2FUtil.getInstance().makeTextJson(" "));

                    TextView repostPrefix = (TextView) findViewById(R.id.tvFanFeedRepostPrefix);
                    repostPrefix.setText(FeedUtil.toBoldHtml("@" + userName));
                    repostPrefix.setVisibility(View.VISIBLE);
                }
            }
        }

        // The false argument leaves out the fast-forward and rewind buttons. The activity itself
        // is the prepared listener, so playback starts as soon as a clip loads.
        MediaController mediaController = new MediaController(this, false);
        videoPreview.setMediaController(mediaController);
        videoPreview.setOnPreparedListener(this);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Focusing the link field closes the sticker panel by returning to the album tab, then
        // asks for the soft keyboard, because the panel occupies the keyboard's space.
        deepLinkEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                SysApplication.getInstance().amplitudeClient.logEvent("CreationLinkTap");
                if (articonPanel.isShowing()) {
                    setPhotoTabState(defaultMode);
                }
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
        deepLinkEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = deepLinkEditText.getText().toString();
                // A link typed or pasted without a scheme that starts with this bare host prefix
                // gets the https string resource prepended, and the cursor moves to the end. The
                // link check in onLeftHeaderClicked therefore sees a scheme.
                if (text.startsWith("smarturl.it" + "" + "" + "/")) {
                    deepLinkEditText.setText(getString(R.string.https) + deepLinkEditText.getText().toString());
                    deepLinkEditText.setSelection(deepLinkEditText.getText().length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The hidden .interchan folder on external storage is created here, before FileUtil
        // resolves tempPhotoFile inside it.
        File f = Environment.getExternalStorageDirectory();
        f = new File(f, ".interchan");
        if (!f.exists()) {
            f.mkdirs();
        }
        tempPhotoFile = FileUtil.getStorageFile(this, ".interchan" + "" + "/" + "tmp_notzzUploadPhoto.jpg");
        // The grid shows every path FileUtil.listImagePaths returns. PhotoGridAdapter puts the
        // camera cell in front of them.
        selectedPhotos.addAll(FileUtil.listImagePaths(this));

        photoGridView.setAdapter(new PhotoGridAdapter(this, selectedPhotos));
        // Hides the header and square preview after a downward scroll and brings them back at the
        // top. lastFirstItem tracks the previous first visible row, and pendingDistance keeps the
        // furthest row reached since the last reset.
        photoGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int lastFirstItem;
            private int pendingDistance;
            private boolean scrollingUp;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The header comes back only when the grid settles at position 0 after an upward
                // scroll, and only if some downward movement was recorded since the hide reset
                // pendingDistance to 0.
                if ((scrollState == SCROLL_STATE_IDLE) && (pendingDistance > 0) &&
                        headerHidden && scrollingUp && (view.getFirstVisiblePosition() == 0)) {
                    setHeaderHidden(false);
                    scrollingUp = false;
                    pendingDistance = 0;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem < lastFirstItem) {
                    scrollingUp = true;
                } else if (firstVisibleItem > lastFirstItem) {
                    scrollingUp = false;
                    // Example: scrolling down until the first visible row is 5 makes
                    // pendingDistance 5. That exceeds 4, so the header hides and the counter
                    // resets to 0.
                    if (firstVisibleItem > pendingDistance) {
                        pendingDistance = firstVisibleItem;
                    }
                    if (!headerHidden && pendingDistance > 4) {
                        setHeaderHidden(true);
                        pendingDistance = 0;
                    }
                }
                lastFirstItem = firstVisibleItem;
            }
        });
        photoGridView.setOnItemClickListener(this::onPhotoItemClick);
        // PhotoView asks for the overlay's image bounds through this callback, which links the
        // zoomable photo to the crop frame drawn over it.
        cropPhoto.setImageBoundsListener(this::getCropBounds);
        View progress = findViewById(R.id.main_cover_layout);

        // The sticker panel is anchored to the main cover view, and populate loads its content
        // before it is sized and shown.
        articonPanel = new ArticonPanel(progress, this);
        articonPanel.populate();

        float scale = getResources().getDisplayMetrics().density;
        int panelWidth = mainViewHeight - 1;
        int deviceContentHeight = screenHeight;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            deviceContentHeight -= getResources().getDimensionPixelSize(resourceId);
        }
        // The panel fills what is left under the preview. Example: with screen 1080x1920, a 72px
        // status bar and density 3, the content height is 1848. Subtracting 172 (9% of 1920), 1080
        // for the square, 96 (32dp) and 1 leaves 499px.
        int panelHeight = deviceContentHeight - ((int) ((double) screenHeight * 0.09)) - mainViewHeight - (int) (32 * scale + 0.5f) - 1;
        articonPanel.setSize(panelWidth, panelHeight);
        articonPanel.clickListener = this::onEmojiSelected;
        // The header's right-hand Done/Post button drives both crop confirmation and submission
        // through onLeftHeaderClicked.
        actionButton.setOnClickListener(this::onLeftHeaderClicked);
        // The post-to dropdown is wired only when subscriptions are enabled by remote config.
        // Otherwise feedPermission stays "0" and postToPopup stays null.
        if (RemoteConfigHolder.config.subscription.isEnabled()) {
            FrameLayout postToFrame = (FrameLayout) findViewById(R.id.post_to_frame);
            postToText = (TextView) findViewById(R.id.post_to);
            String optionText = getString(R.string.to) + " " + getString(R.string.all_fans);
            postToText.setText(optionText);
            postToArrow = (ImageView) findViewById(R.id.post_to_button);
            postToArrow.setImageResource(R.drawable.sub_post_dropdown_1);

            // The list, adapter and popup are created only when still null, so a second pass
            // through this block would reuse them.
            if (postToList == null) {
                postToList = new ListView(this);
            }

            // The order here fixes the positions that onPostToOptionSelected receives: 0 is all
            // fans and 1 is superfans only.
            final String[] listContent = {getString(R.string.all_fans), getString(R.string.superfans_only)};

            if (postToAdapter == null) {
                postToAdapter = new ArrayAdapter<>(this, R.layout.post_to_list_item, listContent);
            }
            postToList.setAdapter(postToAdapter);
            postToList.setBackgroundColor(Color.parseColor("#f0f0f0"));
            postToList.setDivider(null);
            postToList.setOnItemClickListener((parent, view, position, id) -> onPostToOptionSelected(listContent, parent, view, position, id));

            if (postToPopup == null) {
                // The popup is 95% of the screen width and wraps its height. The final true makes
                // it focusable, so it takes key and touch input while open.
                postToPopup = new PopupWindow(postToList, (int) (SysApplication.getInstance().preferenceHelper.screenWidth * 0.95), ViewGroup.LayoutParams.WRAP_CONTENT, true);
            }

            // A background drawable is set alongside setOutsideTouchable so that touches outside
            // the popup can dismiss it. The dismiss listener then restores the arrow image.
            postToPopup.setBackgroundDrawable(new BitmapDrawable());
            postToPopup.setOutsideTouchable(true);
            postToPopup.getContentView().setFocusableInTouchMode(true);
            postToPopup.setOnDismissListener(this::resetPostToArrow);
            postToFrame.setOnClickListener(this::onCreditHeaderClicked);
        }

        postInfo = new PostInfo();
    }

    private void onBackButtonClicked(View v) {
        onBackPressed();
    }

    /**
     * When media is already chosen, tapping a grid cell asks first. The message names a new
     * capture for cell 0 and a reselection for any other cell. Only confirming clears the media
     * and continues with selectGridItem.
     */
    private void onPhotoItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mediaType != ContentType.NONE) {
            AlertDialog.Builder removeMediaDialog = new AlertDialog.Builder(this);
            removeMediaDialog.setMessage(String.format(getString(R.string.feed_photo_remove_2),
                    position == 0 ? getString(R.string.open_photo_capture) : getString(R.string.reselect_photo)));
            // The positive slot carries the cancel label and only dismisses. The neutral slot
            // carries the yes label and runs the replacement. The other confirm dialogs in this
            // class use the same layout.
            removeMediaDialog.setPositiveButton(getString(R.string.upload_dialog_button_cancel), NotzzUploadActivity::dismissDialog);
            removeMediaDialog.setNeutralButton(getString(R.string.upload_dialog_button_yes), (dialog, which) -> onResetRemoveConfirmed(position, dialog, which));

            AlertDialog removeAlertDialog = removeMediaDialog.create();
            removeAlertDialog.show();
            return;
        }
        selectGridItem(position);
    }

    private static void dismissDialog(DialogInterface b, int c) {
        b.dismiss();
    }

    /**
     * A video needs clearVideoPreview so playback stops and the photo preview returns. Other media
     * only need clearMedia.
     */
    private void onResetRemoveConfirmed(int position, DialogInterface dialog, int which) {
        if (mediaType == ContentType.VIDEO) {
            clearVideoPreview();
        } else {
            clearMedia();
        }
        selectGridItem(position);
    }

    /**
     * Gives PhotoView the overlay's current image bounds in view coordinates.
     */
    private Rect getCropBounds() {
        return mCropOverlayView.getImageBounds();
    }

    /**
     * Choosing a sticker while media is set goes through the same confirm flow. Otherwise the
     * sticker becomes the media straight away, previewed from its file with type EMOJIS.
     */
    private void onEmojiSelected(File emojiFile) {
        if (mediaType != ContentType.NONE) {
            AlertDialog.Builder removeMediaDialog = new AlertDialog.Builder(this);
            removeMediaDialog.setMessage(String.format(getResources().getString(R.string.feed_photo_remove_2), getString(R.string.reselect_emoji)));
            removeMediaDialog.setPositiveButton(getString(R.string.upload_dialog_button_cancel), NotzzUploadActivity::dismissEmojiDialog);
            removeMediaDialog.setNeutralButton(getString(R.string.upload_dialog_button_yes), (dialog, which) -> onEmojiReselectConfirmed(emojiFile, dialog, which));

            AlertDialog removeAlertDialog = removeMediaDialog.create();
            removeAlertDialog.show();
            return;
        }
        // Only the file name is stored for upload. The full path is used just to draw the preview.
        emojiFileName = emojiFile.getName();
        showPhotoPreview(emojiFile.getPath(), ContentType.EMOJIS);
    }

    private static void dismissEmojiDialog(DialogInterface b, int c) {
        b.dismiss();
    }

    /**
     * Runs after confirmation and clears whichever media was set before showing the sticker
     * preview, the same way onResetRemoveConfirmed does for grid items.
     */
    private void onEmojiReselectConfirmed(File emojiFile, DialogInterface dialog, int which) {
        if (mediaType == ContentType.VIDEO) {
            clearVideoPreview();
        } else {
            clearMedia();
        }
        emojiFileName = emojiFile.getName();
        showPhotoPreview(emojiFile.getPath(), ContentType.EMOJIS);
    }

    private void onLeftHeaderClicked(View v) {
        // In crop mode the button means Done. A successful save shows the cropped temp file as the
        // PHOTO preview and hides the cropper. A failed save, for example when the image is zoomed
        // below its minimum, leaves the cropper open and does nothing else.
        if (uploadMode == cropMode) {
            if (savePhotoCrop()) {
                photoPath = capturePath;
                showPhotoPreview(photoPath, ContentType.PHOTO);
                showCropper(false);
                return;
            }
            return;
        }

        // Ignores taps while an upload is running, so one post can't be sent twice.
        if (uploading) {
            return;
        }

        if (mediaType == ContentType.NONE) {
            ToastUtil.makeToastFromResource(this, R.string.feed_upload_must, Toast.LENGTH_SHORT).show();
            return;
        }

        deepLink = deepLinkEditText.getText().toString();

        if (!TextUtils.isEmpty(deepLink) && !FeedUtil.isEscLink(deepLink)) {
            if (deepLink.startsWith("Http")) {
                deepLink = deepLink.replaceFirst("Http", "http");
            }
            if (!deepLink.startsWith("http://") && !deepLink.startsWith("https://")) {
                ToastUtil.makeToastFromResource(this, R.string.link_format_check, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Set before any async call so repeated taps stop at the guard above. Every outcome clears
        // it, through finishUpload or a cancel handler.
        uploading = true;
        // The analytics type is "image" or "video". Stickers keep "Unspecified".
        String type = "Unspecified";
        if (mediaType.equals(ContentType.PHOTO)) {
            type = "image";
        } else if (mediaType.equals(ContentType.VIDEO)) {
            type = "video";
        }
        postInfo.type = type;
        postInfo.hasLink = !TextUtils.isEmpty(deepLink);
        // Video branch. Its cancel button uses onUploadCancel, which stops the file transfer only,
        // because this branch never creates a FeedUploadTask.
        if (mediaType == ContentType.VIDEO) {
            progressDialog = createUploadDialog();
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.upload_dialog_button_cancel), this::onUploadCancel);
            DialogUtil.showDialogSafely(progressDialog);
            // Step one asks the API for a presigned video URL. The callback then uploads the file
            // and posts the feed entry.
            ApiManager.getInstance().uploadResource(ResourceUploadingRequest.ResourceAssociationTypeEnum.FEED, ResourceUploadingRequest.ResourceTypeEnum.VIDEO, new ApiCallback() {
                @Override
                public void onSuccess(Object result) {
                    // A dismissed dialog means the user cancelled, so a late result is dropped.
                    // The same check is repeated after the file upload.
                    if (!progressDialog.isShowing()) {
                        return;
                    }
                    if (result == null) {
                        finishUpload(progressDialog, false, "");
                        return;
                    }
                    MultimediaCreatePresignedUrlResponse presignedUrlResponse = (MultimediaCreatePresignedUrlResponse) result;
                    SysApplication.getInstance().amplitudeClient.logEvent("CreationPostTap", new EventParams().setMedia(postInfo.type, postInfo.hasLink, true, postInfo.superfanOnly));
                    PresignedUrlDescriptor presignedUrlDescriptor = presignedUrlResponse.getData();
                    if (presignedUrlDescriptor != null) {
                        String videoCloudUrl = presignedUrlDescriptor.getUrl();
                        // The resource JSON embeds the presigned URL exactly as returned,
                        // including any query string, unlike the photo branch, which strips it.
                        String videoResourceJson = buildVideoResourceJson(videoCloudUrl);

                        if (!TextUtils.isEmpty(videoResourceJson)) {
                            // The dialog and the permission are captured in locals at this point,
                            // so later callbacks use the values from submit time even if
                            // feedPermission changes while the upload runs.
                            ProgressDialog uploadingDialog = progressDialog;
                            String currentFeedPermission = feedPermission;
                                if (TextUtils.isEmpty(videoCloudUrl)) {
                                    finishUpload(uploadingDialog, false, "");
                                    return;
                                }
                                // A trimmed file that has disappeared fails with a specific
                                // message instead of starting a transfer.
                                File videoFile = new File(videoPath);
                                if (!videoFile.exists()) {
                                    finishUpload(uploadingDialog, false, getResources().getString(R.string.err_feed_upload_file_not_exist));
                                    return;
                                }
                                long startUpload = System.currentTimeMillis();
                                // The size is logged in whole KiB through integer division. For
                                // example, 2,500,000 bytes is logged as 2441.
                                long fileSize = videoFile.length() / 1024;
                                uploadTask = new FileUploadTask(videoFile, videoCloudUrl, new FileUploadListener() {
                                    @Override
                                    public void onProgress(Integer progress) {
                                        // Maps transfer progress 0..100 onto 5..95. For example, 0
                                        // becomes 5, 50 stays 50 and 100 becomes 95. That leaves
                                        // room for parseResponse to set 99 and then 100.
                                        uploadingDialog.setProgress((int) (progress * 0.9 + 5.0));
                                    }

                                    @Override
                                    public void onSuccess(int responseCode) {
                                        SysApplication.getInstance().amplitudeClient.logEvent("S3Upload", new EventParams().setSuccess(true)
                                                .setDuration(System.currentTimeMillis() - startUpload)
                                                .addParam("httpStatus", responseCode)
                                                .setType("video")
                                                .addParam("fileSize", fileSize));
                                        if (!uploadingDialog.isShowing()) {
                                            return;
                                        }
                                        try {
                                            // Builds the feed form. res and feed_permission are
                                            // always sent, while article and deep_link are sent
                                            // only when non-empty. Each value goes through
                                            // DesCipher.encrypt, and a non-empty caption is first
                                            // rebuilt by F2FUtil.composeComment.
                                            String userId = AccountHelper.instance.getUserAccount();
                                            String comment = uploadEditText.getText().toString();
                                            if (!TextUtils.isEmpty(comment)) {
                                                comment = F2FUtil.getInstance().composeComment(comment).toString();
                                            }
                                            FormBody.Builder requestBodyBuilder = new FormBody.Builder();
                                            requestBodyBuilder.add("res", DesCipher.encrypt(videoResourceJson));
                                            if (!TextUtils.isEmpty(comment)) {
                                                requestBodyBuilder.add("article", DesCipher.encrypt(comment));
                                            }
                                            if (!TextUtils.isEmpty(deepLink)) {
                                                requestBodyBuilder.add("deep_link", DesCipher.encrypt(deepLink));
                                            }
                                            requestBodyBuilder.add("feed_permission", DesCipher.encrypt(currentFeedPermission));
                                            FormBody requestBody = requestBodyBuilder.build();
                                            // Header names are URL-encoded through getHeaderKey,
                                            // and values go through DesCipher.encryptForUrl. The
                                            // form is POSTed to the /feed/video path of the
                                            // current environment's web URL.
                                            Request request = new Request.Builder()
                                                    .header(getHeaderKey("client_version"), DesCipher.encryptForUrl(SysApplication.getInstance().getAppVersionName()))
                                                    .header(getHeaderKey("account"), DesCipher.encryptForUrl(userId))
                                                    .header(getHeaderKey("packagename"), DesCipher.encryptForUrl(ApiManager.getInstance().getConvertPackageName()))
                                                    .header(getHeaderKey("store_package_name"), DesCipher.encryptForUrl(SysApplication.getInstance().getDisplayPackageName()))
                                                    .url(EnvManager.getWebUrl() + "/feed/video").method("POST", requestBody).build();
                                            OkHttpClient client = SysApplication.getInstance().getApiClient("");
                                            client.newCall(request).enqueue(new Callback() {

                                                // OkHttp runs these callbacks off the main thread,
                                                // so every dialog and UI change below is posted to a
                                                // Handler on the main looper.
                                                private Handler handler = new Handler(getMainLooper());

                                                @Override
                                                public void onFailure(Call call, IOException e) {
                                                    Log.e(TAG, "postVideoToServer - onFailure: " + e);
                                                    SysApplication.getInstance().amplitudeClient.logEvent("Feed_upload", new EventParams().addParam("Feed_Video", "Fail")
                                                            .addParam("User_Type", postInfo.superfanOnly ? "Superfan" : "All_Fan"));
                                                    // A network failure is logged as a failed video
                                                    // upload for the chosen audience, and the dialog is
                                                    // closed on the main thread.
                                                    handler.post(() -> notifyFailure(uploadingDialog));
                                                }

                                                @Override
                                                public void onResponse(Call call, Response response) {
                                                    try {
                                                        // Only a 2xx response is parsed. Anything else is
                                                        // logged and shown as a failure.
                                                        if (response.isSuccessful()) {
                                                            SysApplication.getInstance().amplitudeClient.logEvent("Feed_upload", new EventParams().addParam("Feed_Video", "Success")
                                                                    .addParam("User_Type", postInfo.superfanOnly ? "Superfan" : "All_Fan"));
                                                            try {
                                                                ResponseBody responseBody = response.body();
                                                                // t records a read failure so that the finally block
                                                                // can still close the body without letting a close
                                                                // error hide the failure being rethrown.
                                                                Throwable t = null;
                                                                try {
                                                                    String result = responseBody == null ? null : responseBody.string();

                                                                    if (!TextUtils.isEmpty(result)) {
                                                                        String.format("postVideoToServer - result: %s", result);
                                                                        String decodeResult = result;
                                                                        // decodeResult is an effectively final copy, so the
                                                                        // lambda can capture the raw body for parsing on the
                                                                        // main thread.
                                                                        handler.post(() -> parseResponse(uploadingDialog, decodeResult));
                                                                    }
                                                                } catch (Throwable t2) {
                                                                    t = t2;
                                                                    throw t2;
                                                                } finally {
                                                                    if (responseBody != null) {
                                                                        if (t != null) {
                                                                            try {
                                                                                responseBody.close();
                                                                            } catch (Throwable t2) {
                                                                                // the earlier error is the one rethrown
                                                                            }
                                                                        } else {
                                                                            responseBody.close();
                                                                        }
                                                                    }
                                                                }
                                                            } catch (Exception e) {
                                                                handler.post(() -> notifyError(uploadingDialog));
                                                                Log.e(TAG, "postVideoToServer - onResponse - Exception: " + e);
                                                            }
                                                        } else {
                                                            SysApplication.getInstance().amplitudeClient.logEvent("Feed_upload", new EventParams().addParam("Feed_Video", "Fail")
                                                                    .addParam("User_Type", postInfo.superfanOnly ? "Superfan" : "All_Fan"));
                                                            handler.post(() -> notifyNotSuccessful(uploadingDialog));
                                                            Log.e(TAG, "postVideoToServer - onResponse not successful: " + response);
                                                        }
                                                    } finally {
                                                        // The response is closed in every branch, success or
                                                        // not.
                                                        response.close();
                                                    }
                                                }

                                                // Decrypts and parses the server reply. Only
                                                // error_code -1 counts as success here. A missing or
                                                // null error_code reads as 0 and fails. For example,
                                                // {"error_code":-1} succeeds and {"error_code":3}
                                                // fails.
                                                private void parseResponse(ProgressDialog uploadingDialog, String result) {
                                                    try {
                                                        uploadingDialog.setProgress(99);
                                                        String decodeResult = DesCipher.decrypt(result);
                                                        String.format("postVideoToServer - decodeResult: %s", decodeResult);
                                                        JSONObject responseJson = new JSONObject(decodeResult);
                                                        int errorCode = responseJson.isNull("error_code") ? 0 : responseJson.getInt("error_code");
                                                        if (errorCode == -1) {
                                                            uploadingDialog.setProgress(100);
                                                            finishUpload(uploadingDialog, true, "");
                                                        } else {
                                                            finishUpload(uploadingDialog, false, "");
                                                        }
                                                    } catch (Exception e) {
                                                        // A reply that can't be decrypted or parsed as JSON
                                                        // fails with the server-format message.
                                                        finishUpload(uploadingDialog, false, getResources().getString(R.string.err_feed_upload_server_response_format));
                                                        Log.e(TAG, "parserServerVideoLink - JSONException: " + e);
                                                    }
                                                }

                                                // The three notify helpers end the same way, a
                                                // failure with no detail. They are kept apart only
                                                // to name the error, the non-2xx and the
                                                // network-failure paths.
                                                private void notifyError(ProgressDialog uploadingDialog) {
                                                    finishUpload(uploadingDialog, false, "");
                                                }

                                                private void notifyNotSuccessful(ProgressDialog uploadingDialog) {
                                                    finishUpload(uploadingDialog, false, "");
                                                }

                                                private void notifyFailure(ProgressDialog uploadingDialog) {
                                                    finishUpload(uploadingDialog, false, "");
                                                }
                                            });
                                        } catch (Exception e) {
                                            // Errors while building or enqueuing the request also
                                            // end as a plain failure.
                                            finishUpload(uploadingDialog, false, "");
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onFailure(int responseCode) {
                                        SysApplication.getInstance().amplitudeClient.logEvent("S3Upload", new EventParams().setSuccess(false)
                                                .setDuration(System.currentTimeMillis() - startUpload)
                                                .addParam("httpStatus", responseCode)
                                                .setType("video")
                                                .addParam("fileSize", fileSize));
                                        finishUpload(uploadingDialog, false, "");
                                    }
                                });
                                uploadTask.execute();
                        }
                    } else {
                        // A response without a descriptor has no URL to upload to, so the attempt
                        // fails.
                        finishUpload(progressDialog, false, "");
                    }
                }

                @Override
                public void onFailure(Object error) {
                    SysApplication.getInstance().amplitudeClient.logEvent("CreationPostTap", new EventParams().setMedia(postInfo.type, postInfo.hasLink, false, postInfo.superfanOnly));
                    finishUpload(progressDialog, false, getResources().getString(R.string.err_feed_upload_cant_connect_server));
                }
            });

        } else {

            // Photo and sticker branch. Its cancel button uses onUploadCancelAll, because a
            // FeedUploadTask may be running as well as the file transfer.
            progressDialog = createUploadDialog();
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.upload_dialog_button_cancel), this::onUploadCancelAll);
            DialogUtil.showDialogSafely(progressDialog);
            // Progress starts at 1 so the bar shows movement before the first callback.
            progressDialog.setProgress(1);

            // Stickers need no file transfer. Progress jumps to 95, and the sticker's file name
            // goes to startUploadTask in place of a cloud URL.
            if (mediaType == ContentType.EMOJIS && !TextUtils.isEmpty(emojiFileName)) {
                progressDialog.setProgress(95);
                startUploadTask(progressDialog, emojiFileName, feedPermission);
            } else if (mediaType == ContentType.PHOTO && !TextUtils.isEmpty(photoPath)) {
                // Photos first get a presigned URL, then the cropped temp file is sent there, and
                // the stripped URL is posted through startUploadTask.
                ApiManager.getInstance().uploadResource(ResourceUploadingRequest.ResourceAssociationTypeEnum.FEED, ResourceUploadingRequest.ResourceTypeEnum.PHOTO, new ApiCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        if (!progressDialog.isShowing()) {
                            return;
                        }
                        if (result == null) {
                            // delayFinishUpload with false does not sleep. It goes straight to
                            // finishUpload's failure path.
                            delayFinishUpload(progressDialog, false);
                            return;
                        }
                        MultimediaCreatePresignedUrlResponse presignedUrlResponse = (MultimediaCreatePresignedUrlResponse) result;
                        PresignedUrlDescriptor presignedUrlDescriptor = presignedUrlResponse.getData();
                        if (presignedUrlDescriptor != null) {
                            String imageCloudUrl = presignedUrlDescriptor.getUrl();
                            File imageUploadFile = new File(photoPath);
                            long startUpload = System.currentTimeMillis();
                            // Logged in whole KiB, like the video size above.
                            long fileSize = imageUploadFile.length() / 1024;
                            uploadTask = new FileUploadTask(imageUploadFile, imageCloudUrl, new FileUploadListener() {
                                @Override
                                public void onProgress(Integer progress) {
                                    progressDialog.setProgress((int) (progress * 0.9 + 5.0));
                                }

                                @Override
                                public void onSuccess(int responseCode) {
                                    SysApplication.getInstance().amplitudeClient.logEvent("S3Upload", new EventParams().setSuccess(true)
                                            .setDuration(System.currentTimeMillis() - startUpload)
                                            .addParam("httpStatus", responseCode)
                                            .setType("image")
                                            .addParam("fileSize", fileSize));
                                    if (!progressDialog.isShowing()) {
                                        return;
                                    }
                                    try {
                                        URI uri = new URI(imageCloudUrl);
                                        uri = new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), null, uri.getFragment());
                                        String convertedCloudUrl = uri.toString();
                                        startUploadTask(progressDialog, convertedCloudUrl, feedPermission);
                                    } catch (Exception e) {
                                        // A URL that can't be parsed goes through onFailure(-1).
                                        // That also logs an S3Upload failure with status -1 after
                                        // the success event already logged above.
                                        onFailure(-1);
                                    }
                                }
                                @Override
                                public void onFailure(int responseCode) {
                                    SysApplication.getInstance().amplitudeClient.logEvent("S3Upload", new EventParams().setSuccess(false)
                                            .setDuration(System.currentTimeMillis() - startUpload)
                                            .addParam("httpStatus", responseCode)
                                            .setType("image")
                                            .addParam("fileSize", fileSize));
                                    progressDialog.dismiss();
                                    delayFinishUpload(progressDialog, false);
                                }
                            });
                            uploadTask.execute();
                        } else {
                            delayFinishUpload(progressDialog, false);
                        }
                    }

                    @Override
                    public void onFailure(Object error) {
                        delayFinishUpload(progressDialog, false);
                    }
                });
            } else {
                // Reached when mediaType and its field disagree, for example PHOTO with an empty
                // photoPath. The attempt fails at once.
                delayFinishUpload(progressDialog, false);
            }
        }
    }

    /**
     * The cropper and the scrollable preview are mutually exclusive. Exactly one of them is
     * visible after each call.
     */
    private void showCropper(boolean show) {
        if (show) {
            cropperView.setVisibility(View.VISIBLE);
            svPreview.setVisibility(View.GONE);
        } else {
            cropperView.setVisibility(View.GONE);
            svPreview.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Compares the chosen label with the superfans string to set feedPermission "1" or "0", then
     * mirrors that into postInfo and the visible "To ..." label before closing the popup.
     */
    private void onPostToOptionSelected(String[] strings, AdapterView<?> parent, View view, int position, long id) {
        if (getString(R.string.superfans_only).equals(strings[position])) {
            feedPermission = "1";
        } else {
            feedPermission = "0";
        }
        postInfo.superfanOnly = feedPermission.equals("1");
        String optionText = getString(R.string.to) + " " + strings[position];
        postToText.setText(optionText);
        postToPopup.dismiss();
        postToArrow.setImageResource(R.drawable.sub_post_dropdown_1);
    }

    private void resetPostToArrow() {
        postToArrow.setImageResource(R.drawable.sub_post_dropdown_1);
    }

    /**
     * Opens the dropdown just below the label. Example: a label at screen y 300 that is 60px tall
     * puts the popup's top at 360. The arrow switches to its open image until the dismiss listener
     * resets it.
     */
    private void onCreditHeaderClicked(View v) {
        int[] location = new int[2];
        postToText.getLocationOnScreen(location);
        int menuTop = location[1] + postToText.getHeight();

        postToPopup.setContentView(postToList);
        postToPopup.showAtLocation(postToText, Gravity.TOP, 0, menuTop);

        postToArrow.setImageResource(R.drawable.sub_post_dropdown_0);
    }

    /**
     * Does nothing if the state is unchanged. Hiding collapses the square preview to height 0 and
     * removes the header, and showing restores both to mainViewHeight.
     */
    private void setHeaderHidden(boolean hidden) {
        if (headerHidden != hidden) {
            headerHidden = hidden;
            ViewGroup.LayoutParams layoutParams = mainViewLayout.getLayoutParams();
            if (hidden) {
                layoutParams.height = 0;
                headerLayout.setVisibility(View.GONE);
            } else {
                layoutParams.height = mainViewHeight;
                headerLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Back is handled in layers. An open tagging layout closes first, then crop mode returns to
     * previousMode without saving, and only after that is the cancel event logged and the screen
     * closed.
     */
    public void onBackPressed() {
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.tagging_layout);
        if (layout.isShown()) {
            layout.setVisibility(View.GONE);
            return;
        }

        if (uploadMode == cropMode) {
            showCropper(false);
            uploadMode = previousMode;
            return;
        }
        SysApplication.getInstance().amplitudeClient.logEvent("CreationCancelTap");
        finish();
    }

    /**
     * Only RESULT_OK results are handled, apart from the trimmer's result code 108, which gets the
     * same "select from another picker" toast.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent i) {
        super.onActivityResult(requestCode, resultCode, i);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_CAPTURE_IMAGE) {
                // The camera wrote into tempPhotoFile through EXTRA_OUTPUT, so loading it opens
                // the cropper on the new shot.
                loadCapturedPhoto();
            } else if (requestCode == REQUEST_CODE_PICK_VIDEO) {
                if (i != null) {
                    Uri selectedUri = i.getData();
                    if (selectedUri != null) {
                        ContentResolver resolver = getContentResolver();
                        // A picked item needs a non-empty MIME type. If that is missing, or the
                        // intent or URI is null, the code falls through to the cannot-retrieve
                        // toast. A video type with a resolvable file path goes to the trimmer, and
                        // anything else gets the other-picker toast.
                        String mimeType = resolver.getType(selectedUri);
                        if (!TextUtils.isEmpty(mimeType)) {
                            String filePath = life.knowledge4.videotrimmer.utils.FileUtils.getPath(this, selectedUri);
                            new StringBuilder("selectedUri: ").append(selectedUri);
                            new StringBuilder("filePath: ").append(filePath).append(", \ntype: ").append(mimeType);
                            if (mimeType.contains("video") && !TextUtils.isEmpty(filePath)) {
                                startVideoTrim(selectedUri);
                            } else {
                                ToastUtil.makeToastFromResource(this, R.string.ErrorMsgSelectFileFromOtherPicker, Toast.LENGTH_SHORT).show();
                            }
                            return;
                        }
                    }
                }
                ToastUtil.makeToastFromResource(this, R.string.err_feed_upload_cannot_retrieve_selected_video, Toast.LENGTH_SHORT).show();
            } else if (requestCode == REQUEST_CODE_RECORD_VIDEO) {
                // A recording is used only if the camera left a non-empty file at cameraFile.
                if (cameraFile != null && cameraFile.length() > 0) {
                    startVideoTrim(Uri.fromFile(cameraFile));
                } else {
                    ToastUtil.makeToastFromResource(this, R.string.ErrorMsgSelectFileFromOtherPicker, Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == REQUEST_CODE_TRIMMER) {
                // The trimmed clip becomes the media. The photo preview is hidden, the remove
                // button is shown, and the VideoView loads the path, which triggers onPrepared and
                // autoplay.
                videoPath = i.getStringExtra("TRIMMER_VIDEO_PATH");
                mediaType = ContentType.VIDEO;
                actionButton.setText(getResources().getText(R.string.post));
                photoPreview.setVisibility(View.GONE);
                videoPreview.setVisibility(View.VISIBLE);
                photoRemove.setVisibility(View.VISIBLE);
                videoPreview.setVideoURI(Uri.parse(videoPath));
            }
        } else if (requestCode == REQUEST_CODE_TRIMMER && resultCode == 108) {
            ToastUtil.makeToastFromResource(this, R.string.ErrorMsgSelectFileFromOtherPicker, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Stops any pending mention search from F2FUtil before the screen pauses.
     */
    public void onPause() {
        F2FUtil.getInstance().cancelSearch();
        super.onPause();
    }

    /**
     * Dismisses the sticker panel, the progress dialog and the post-to popup so that none of these
     * windows outlives the activity.
     */
    public void onDestroy() {
        if (articonPanel != null) {
            articonPanel.dismiss();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (postToPopup != null) {
            postToPopup.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Shared tap handler for the tabs, media buttons and text fields. It first restores the
     * header, and if the cropper is open, leaves crop mode without saving.
     */
    public void onClickButton(View v) {
        setHeaderHidden(false);
        if (cropperView.getVisibility() == View.VISIBLE) {
            actionButton.setText(getResources().getText(R.string.post));
            showCropper(false);
            uploadMode = defaultMode;
        }
        boolean focus = true;
        switch (v.getId()) {
            case R.id.notzz_choose_photo_button:
                SysApplication.getInstance().amplitudeClient.logEvent("CreationOptionTap", new EventParams().addParam("option", "album"));
                setPhotoTabState(defaultMode);
                break;
            case R.id.notzz_choose_articon_button:
                SysApplication.getInstance().amplitudeClient.logEvent("CreationOptionTap", new EventParams().addParam("option", "sticker"));
                // 2 selects the sticker tab, which shows the ArticonPanel and hides the grid.
                setPhotoTabState(2);
                break;
            case R.id.notzz_photo_remove:
                AlertDialog.Builder removeMediaDialog = new AlertDialog.Builder(this);
                String contentMessage = "";
                // With no media the message stays empty, but the dialog is still shown.
                switch (mediaType) {
                    case PHOTO: {
                        contentMessage = getString(R.string.upload_dialog_content_remove_photo);
                        break;
                    }
                    case EMOJIS: {
                        contentMessage = getString(R.string.upload_dialog_content_remove_emoji);
                        break;
                    }
                    case VIDEO: {
                        contentMessage = getString(R.string.upload_dialog_content_remove_video);
                        break;
                    }
                    case NONE: {

                        break;
                    }
                }
                removeMediaDialog.setMessage(contentMessage);
                removeMediaDialog.setPositiveButton(R.string.upload_dialog_button_cancel, NotzzUploadActivity::dismissRemoveDialog);
                removeMediaDialog.setNeutralButton(R.string.upload_dialog_button_yes, this::onRemoveConfirmed);

                AlertDialog removeAlertDialog = removeMediaDialog.create();
                removeAlertDialog.show();
                break;
            // Tapping the preview hides the keyboard and reopens the tab that matches the current
            // media, stickers for EMOJIS and the album otherwise.
            case R.id.notzz_photo_preview:
                if (inputMethodManager == null) {
                    inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                }
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                if (mediaType == ContentType.EMOJIS) {
                    setPhotoTabState(2);
                } else {
                    setPhotoTabState(defaultMode);
                }
                break;
            case R.id.notzz_choose_video_button:
                SysApplication.getInstance().amplitudeClient.logEvent("CreationOptionTap", new EventParams().addParam("option", "roll"));
                pickVideo();
                break;
            case R.id.notzz_choose_record_video_button:
                SysApplication.getInstance().amplitudeClient.logEvent("CreationOptionTap", new EventParams().addParam("option", "camera"));
                launchVideoCamera();
                break;
            case R.id.deep_link_editText:
                SysApplication.getInstance().amplitudeClient.logEvent("CreationLinkTap");
                setPhotoTabState(defaultMode);
                // The text fields keep their focus when tapped, so the clear-focus step at the end
                // is skipped for them.
                focus = false;
                break;
            case R.id.upload_edittext:
                SysApplication.getInstance().amplitudeClient.logEvent("CreationInputTap");
                setPhotoTabState(defaultMode);
                focus = false;
                break;
            default:
                break;
        }

        // the text fields keep their focus when tapped, every other button clears it
        if (focus) {
            deepLinkEditText.clearFocus();
            uploadEditText.clearFocus();
        }
    }

    private static void dismissRemoveDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Removes the current media. A video stops playing and restores the photo view, and other
     * media are cleared.
     */
    private void onRemoveConfirmed(DialogInterface dialog, int which) {
        if (mediaType == ContentType.VIDEO) {
            clearVideoPreview();
            return;
        }

        clearMedia();
    }

    /**
     * Cell 0 opens the camera. Cell p loads selectedPhotos[p - 1], so cell 3 loads index 2. The
     * photo is copied into tempPhotoFile so that cropping overwrites the copy, not the gallery
     * file. A failed copy or an out-of-range cell does nothing.
     */
    private void selectGridItem(int position) {
        actionButton.setText(getResources().getText(R.string.done));
        setHeaderHidden(false);

        if (position == 0) {
            launchCamera();
            return;
        } else if (position > 0 && (position - 1) < selectedPhotos.size()) {
            String selectedPhotoPath = selectedPhotos.get(position - 1);

            try {
                FileUtil.copyFile(new File(selectedPhotoPath), tempPhotoFile);
            } catch (IOException e) {
                Log.e(TAG, "copyFileUsingFileStreams.IOException = " + e);
                return;
            }

            loadCapturedPhoto();
        }
    }

    /**
     * previousMode is saved only when crop mode is entered from another mode. Reloading while
     * already cropping keeps the mode to return to on back.
     */
    private void loadCapturedPhoto() {
        if (uploadMode != cropMode) {
            previousMode = uploadMode;
            uploadMode = cropMode;
        }
        showCropper(true);
        capturePath = tempPhotoFile.getPath();
        // The crop source and the save target are the same temp file. setupCropPhoto reads it, and
        // savePhotoCrop overwrites it.
        photoUri = Uri.fromFile(new File(capturePath));
        cropSourceUri = Uri.fromFile(new File(capturePath));
        setupCropPhoto();
    }

    /**
     * The image is decoded downsampled to at most 3072. mediumScale fills the crop view along the
     * image's shorter side, and minScale fits the longer side. minScale is kept at no less than
     * 70% of mediumScale, and maxScale is 3x mediumScale.
     */
    private void setupCropPhoto() {
        int maxSize = 3072;

        Bitmap bitmap = FileUtil.decodeSampledBitmap(cropSourceUri, maxSize);
        Drawable drawable = new BitmapDrawable(getResources(), bitmap);
        float minScale;
        float maxScale;
        float mediumScale;
        int drawableHeight = drawable.getIntrinsicHeight();
        int drawableWidth = drawable.getIntrinsicWidth();

        if (drawableHeight <= drawableWidth) {
            // Example: a 1080x1080 view and a 3000x2000 image give mediumScale 1081/2000 = 0.54
            // and minScale 1081/3000 = 0.36. That minScale is below 0.7 x 0.54 = 0.38, so it is
            // raised to 0.38. maxScale becomes 1.62, and PhotoView's medium step is 1.08.
            mediumScale = (CropOverlayState.CropEdge.getViewHeight() + 1) / (float) drawableHeight;
            minScale = (CropOverlayState.CropEdge.getViewWidth() + 1) / (float) drawableWidth;

        } else {
            mediumScale = (CropOverlayState.CropEdge.getViewWidth() + 1) / (float) drawableWidth;
            minScale = (CropOverlayState.CropEdge.getViewHeight() + 1) / (float) drawableHeight;
        }
        if (minScale < mediumScale * .7f) {
            minScale = mediumScale * .7f;
        }
        maxScale = mediumScale * 3;

        cropPhoto.setMaximumScale(maxScale);
        cropPhoto.setMediumScale(mediumScale * 2);
        cropPhoto.setImageDrawable(drawable);

        final float fitImageScale = mediumScale;
        final float minCropScale = minScale;
        // Each new image starts with the fill scale as its minimum and the toggle off.
        setCropScale(fitImageScale);

        // A square image fills and fits at the same scale, so the toggle is hidden.
        if (drawableHeight == drawableWidth) {
            ivCropToggle.setVisibility(View.GONE);
        } else {
            ivCropToggle.setVisibility(View.VISIBLE);
            ivCropToggle.setOnClickListener(v -> {
                onCropToggle(fitImageScale, minCropScale, v);
            });
        }
    }

    /**
     * Switches the minimum scale between fill and fit. The attacher update makes PhotoView apply
     * the new minimum immediately.
     */
    private void onCropToggle(float fitImageScale, float minCropScale, View v) {
        if (cropToggled) {
            setCropScale(fitImageScale);
        } else {
            cropToggled = true;
            cropPhoto.setMinimumScale((float) minCropScale);
            cropPhoto.attacher.update();
        }
    }

    /**
     * Restores the fill scale as the minimum and marks the toggle off. It is used both at setup
     * and when toggling back.
     */
    private void setCropScale(float fitImageScale) {
        cropToggled = false;
        cropPhoto.setMinimumScale((float) fitImageScale);
        cropPhoto.attacher.update();
    }

    /**
     * Resolves a file path for the URI and swaps the app's internal files directory prefix for the
     * external storage root. A path under getFilesDir() is therefore handed to TrimmerActivity as
     * the same relative path under external storage.
     */
    private void startVideoTrim(Uri selectedUri) {
        String filePath = life.knowledge4.videotrimmer.utils.FileUtils.getPath(this, selectedUri);
        new StringBuilder("path: ").append(filePath).append(", \nuri: ").append(selectedUri);
        if (!TextUtils.isEmpty(filePath)) {
            filePath = filePath.replace(getFilesDir().getAbsolutePath(), Environment.getExternalStorageDirectory().getAbsolutePath());
            Intent trimmerActivityIntent = new Intent(this, TrimmerActivity.class);
            trimmerActivityIntent.putExtra("EXTRA_VIDEO_PATH", filePath);
            startActivityForResult(trimmerActivityIntent, REQUEST_CODE_TRIMMER);
        } else {
            ToastUtil.makeToastFromResource(this, R.string.ErrorMsgSelectFileFromOtherPicker, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Without the camera permission, this only requests it, and onRequestPermissionsResult calls
     * back here once it is granted. The capture is written straight into tempPhotoFile.
     */
    private void launchCamera() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA_PERMISSION);
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtil.getUri(tempPhotoFile));
        startActivityForResult(intent, REQUEST_CODE_CAPTURE_IMAGE);
    }

    private void launchVideoCamera() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_VIDEO_CAMERA_PERMISSION);
            return;
        }

        // The recording file is named with the yyyyMMdd_HHmmss pattern under DCIM/Camera. It is
        // chosen before the confirm dialog so that the confirmed path records to the same file.
        cameraFile = FileUtil.getStorageFile(this, "DCIM/Camera/" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".mp4");
        if (mediaType != ContentType.NONE) {
            AlertDialog.Builder removeMediaDialog = new AlertDialog.Builder(this);
            removeMediaDialog.setMessage(String.format(getResources().getString(R.string.feed_photo_remove_2), getString(R.string.open_video_capture)));
            removeMediaDialog.setPositiveButton(R.string.upload_dialog_button_cancel, NotzzUploadActivity::dismissVideoCameraDialog);
            removeMediaDialog.setNeutralButton(R.string.upload_dialog_button_yes, this::onVideoCameraConfirmed);

            AlertDialog removeAlertDialog = removeMediaDialog.create();
            removeAlertDialog.show();
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtil.getUri(cameraFile));
        startActivityForResult(intent, REQUEST_CODE_RECORD_VIDEO);
    }

    private static void dismissVideoCameraDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Clears the current media the same way the other confirm handlers do, then starts the
     * recorder into cameraFile.
     */
    private void onVideoCameraConfirmed(DialogInterface dialog, int which) {
        if (mediaType == ContentType.VIDEO) {
            clearVideoPreview();
        } else {
            clearMedia();
        }
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtil.getUri(cameraFile));
        startActivityForResult(intent, REQUEST_CODE_RECORD_VIDEO);
    }

    /**
     * Both read and write storage permissions must be granted. If either is missing, they are
     * requested together, with a rationale when the system asks for one, and the permission result
     * calls pickVideo again.
     */
    private void pickVideo() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissionsWithRationale(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, getString(R.string.permission_read_storage_rationale));
            return;
        }

        if (mediaType != ContentType.NONE) {
            AlertDialog.Builder removeMediaDialog = new AlertDialog.Builder(this);
            removeMediaDialog.setMessage(String.format(getResources().getString(R.string.feed_photo_remove_2), getString(R.string.reselect_video)));
            removeMediaDialog.setPositiveButton(R.string.upload_dialog_button_cancel, NotzzUploadActivity::dismissVideoPickDialog);
            removeMediaDialog.setNeutralButton(R.string.upload_dialog_button_yes, this::onVideoPickConfirmed);

            AlertDialog removeAlertDialog = removeMediaDialog.create();
            removeAlertDialog.show();
            return;
        }

        openVideoChooser();
    }

    private static void dismissVideoPickDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onVideoPickConfirmed(DialogInterface dialog, int which) {
        if (mediaType == ContentType.VIDEO) {
            clearVideoPreview();
        } else {
            clearMedia();
        }

        openVideoChooser();
    }

    /**
     * Below KitKat a GET_CONTENT chooser is used. Later versions use OPEN_DOCUMENT restricted to
     * openable video. Both ask for local-only items.
     */
    private void openVideoChooser() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent pickVideoIntent;
            pickVideoIntent = new Intent(Intent.ACTION_GET_CONTENT);
            pickVideoIntent.setType("video/*");
            pickVideoIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            startActivityForResult(Intent.createChooser(pickVideoIntent, "Select Video"), REQUEST_CODE_PICK_VIDEO);
            return;
        }
        Intent pickVideoIntent;
        pickVideoIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        pickVideoIntent.addCategory(Intent.CATEGORY_OPENABLE);
        pickVideoIntent.setType("video/*");
        pickVideoIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"video/*"});
        pickVideoIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(pickVideoIntent, REQUEST_CODE_PICK_VIDEO);
    }

    /**
     * Index 0 shows the photo grid and index 2 shows the sticker panel. Any other value hides
     * both. The panel is shown or dismissed only when its state actually changes.
     */
    private void setPhotoTabState(int index) {

        if (index == defaultMode) {
            choosePhotoButton.setSelected(true);
            photoGridView.setVisibility(View.VISIBLE);
        } else {
            choosePhotoButton.setSelected(false);
            photoGridView.setVisibility(View.GONE);
        }
        if (index == 2) {
            chooseArticonButton.setSelected(true);
            if (!articonPanel.isShowing()) {
                articonPanel.showPanel();
            }
        } else {
            chooseArticonButton.setSelected(false);
            if (articonPanel.isShowing()) {
                articonPanel.dismiss();
            }
        }
    }

    /**
     * Makes the given image the current media and leaves crop mode. The file is decoded at full
     * size for the preview. The video view is not touched here.
     */
    private void showPhotoPreview(String photoFilePath, ContentType contentType) {
        mediaType = contentType;
        photoRemove.setVisibility(View.VISIBLE);

        photoPreview.setImageBitmap(BitmapFactory.decodeFile(photoFilePath));
        actionButton.setText(getResources().getText(R.string.post));
        uploadMode = defaultMode;
    }

    /**
     * Resets image or sticker media. The temp file on disk is left as it is, and it is overwritten
     * the next time a photo is loaded.
     */
    private void clearMedia() {
        photoRemove.setVisibility(View.GONE);
        photoPreview.setImageDrawable(null);
        mediaType = ContentType.NONE;
        actionButton.setText(getResources().getText(R.string.done));
        photoPath = null;
        emojiFileName = null;
    }

    /**
     * Stops playback, swaps back to the photo view and drops the video path. The remove button is
     * hidden because nothing is selected.
     */
    private void clearVideoPreview() {
        videoPreview.stopPlayback();
        videoPreview.setVisibility(View.GONE);

        photoPreview.setVisibility(View.VISIBLE);
        photoRemove.setVisibility(View.GONE);
        mediaType = ContentType.NONE;
        actionButton.setText(getResources().getText(R.string.done));
        videoPath = null;
    }

    /**
     * Autoplays each clip as soon as the VideoView has prepared it.
     */
    public void onPrepared(MediaPlayer mp) {
        videoPreview.start();
    }

    /**
     * Saving fails if the cropper hasn't been laid out yet, or if the image is zoomed below its
     * minimum scale. Otherwise the view is rendered to an RGB_565 bitmap and cut to the overlay's
     * edges.
     */
    private boolean savePhotoCrop() {
        if (cropPhoto == null || cropPhoto.getWidth() <= 0 || cropPhoto.getHeight() <= 0) {
            return false;
        }
        if (cropPhoto.getScale() < cropPhoto.getMinimumScale()) {
            return false;
        }
        Bitmap viewBitmap = Bitmap.createBitmap(cropPhoto.getWidth(), cropPhoto.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(viewBitmap);
        cropPhoto.draw(canvas);

        Rect cropBounds = CropBoundsHelper.CropBoundsCalculator.getBitmapRect(viewBitmap, cropPhoto);

        // Scale factors convert view coordinates into bitmap coordinates. When the view bitmap and
        // the image bounds are both 1080 wide, the factor is 1 and crop edges map one to one.
        float bitmapScaleX = (float) viewBitmap.getWidth() / (float) cropBounds.width();
        float bitmapScaleY = (float) viewBitmap.getHeight() / (float) cropBounds.height();

        float cropLeft = CropOverlayState.CropEdge.LEFT.coordinate;
        float cropTop = CropOverlayState.CropEdge.TOP.coordinate;
        float cropRight = CropOverlayState.CropEdge.RIGHT.coordinate;
        float cropBottom = CropOverlayState.CropEdge.BOTTOM.coordinate;
        RectF cropImageRect = cropPhoto.getDisplayRect();

        // Crop edges that start before the displayed image are moved onto the image's edge. The
        // opposite edge is shifted by the same offset.
        if (cropLeft < cropImageRect.left) {
            cropLeft = cropImageRect.left;
            cropRight = cropRight - cropImageRect.left;
        }
        if (cropTop < cropImageRect.top) {
            cropTop = cropImageRect.top;
            cropBottom = cropBottom - cropImageRect.top;
        }

        Bitmap drawableCropped;
        drawableCropped = Bitmap.createBitmap(viewBitmap,
                (int) ((cropLeft - cropBounds.left) * bitmapScaleX), (int) ((cropTop - cropBounds.top) * bitmapScaleY),
                (int) ((cropRight - cropLeft) * bitmapScaleX), (int) ((cropBottom - cropTop) * bitmapScaleY));
        if (photoUri != null) {
            OutputStream outputStream = null;
            try {
                outputStream = contentResolver.openOutputStream(photoUri);
                if (outputStream != null) {
                    // The crop is written as JPEG at quality 90 over the temp file, and the
                    // cropped bitmap is recycled once the stream has been closed.
                    drawableCropped.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                }
            } catch (FileNotFoundException e) {
                Log.e(TAG, "saveCropImage().FileNotFoundException: " + e);
                return false;
            } finally {
                closeQuietly(outputStream);
            }
            drawableCropped.recycle();
        } else {
            Log.e(TAG, "saveCropImage():not defined image url");
            return false;
        }
        return true;
    }

    /**
     * Closes a stream if there is one. A failure on close is only logged and never thrown.
     */
    private static void closeQuietly(Closeable is) {
        if (is == null) {
            return;
        }
        try {
            is.close();
        } catch (Throwable e) {
            Log.e(TAG, "closeSilently(): Throwable error");
        }
    }

    /**
     * A determinate horizontal bar without the number label. It can't be cancelled by back or an
     * outside tap, so the negative button added by the caller is the only way to cancel.
     */
    private ProgressDialog createUploadDialog() {
        ProgressDialog progressDialog = new ProgressDialog(NotzzUploadActivity.this);
        progressDialog.setMessage(getResources().getString(R.string.uploading));
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressNumberFormat(null);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        return progressDialog;
    }

    /**
     * URL-encodes a header name as UTF-8, and returns the name unchanged if encoding fails. Names
     * such as "client_version" contain only safe characters and pass through as they are.
     */
    private static String getHeaderKey(String key) {
        try {
            key = URLEncoder.encode(key, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "getHeaderKey - UnsupportedEncodingException: " + e);
        }
        return key;
    }

    /**
     * Produces {"type":1,"metadata":{"res_format":"mp4","res_link":link}}, or an empty string if
     * building the JSON throws.
     */
    private static String buildVideoResourceJson(String previewLink) {
        String resJson = "";
        try {
            JSONObject metadata = new JSONObject();
            String format = "mp4";
            metadata.put("res_format", format);
            metadata.put("res_link", previewLink);
            JSONObject resourceObject = new JSONObject();
            resourceObject.put("type", 1);
            resourceObject.put("metadata", metadata);
            resJson = resourceObject.toString();
        } catch (Exception ignored) {
        }
        return resJson;
    }

    /**
     * Cancels the file transfer and dismisses the dialog. Callbacks still pending see the dialog
     * is no longer showing and return early.
     */
    private void onUploadCancel(DialogInterface dialog, int which) {
        progressDialog.setMessage("Cancel...");
        if (uploadTask != null && !uploadTask.isCancelled()) {
            uploadTask.cancel(true);
        }

        uploading = false;
        dialog.dismiss();
    }

    /**
     * Also cancels the feed post task, because the photo and sticker branch may have started one.
     */
    private void onUploadCancelAll(DialogInterface dialog, int which) {
        progressDialog.setMessage("Cancel...");
        if (uploadTask != null && !uploadTask.isCancelled()) {
            uploadTask.cancel(true);
        }
        if (videoUploadTask != null && !videoUploadTask.isCancelled()) {
            videoUploadTask.cancel(true);
        }

        uploading = false;
        dialog.dismiss();
    }

    /**
     * Posts the feed entry with the current media type, caption, link, mentions and permission.
     * The URL or sticker name goes in through execute.
     */
    private void startUploadTask(ProgressDialog progressDialog, String photoCloudUrl, String feedPermission) {
        videoUploadTask = new FeedUploadTask(mediaType, uploadEditText.getText().toString(), deepLink, new FeedUploadListener() {
            @Override
            public void onProgress(Integer progress) {
                progressDialog.setProgress(progress);
                // At 99% or more the cancel button is hidden, so the post can no longer be
                // cancelled at its final step.
                if (progress >= 99) {
                    progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onSuccess() {
                // Flags NotzzFragment to reload, so the new post appears when the feed is next
                // shown.
                NotzzFragment.isFirstLoadPending = true;
                progressDialog.setProgress(100);
                delayFinishUpload(progressDialog, true);
                SysApplication.getInstance().amplitudeClient.logEvent("CreationPostTap", new EventParams().setMedia(postInfo.type, postInfo.hasLink, true, postInfo.superfanOnly));

                if (mediaType.equals(ContentType.PHOTO)) {
                    SysApplication.getInstance().amplitudeClient.logEvent("Feed_upload", new EventParams().addParam("Feed_Photo", "Success")
                            .addParam("User_Type", postInfo.superfanOnly ? "Superfan" : "All_Fan"));
                } else if (mediaType.equals(ContentType.EMOJIS)) {
                    SysApplication.getInstance().amplitudeClient.logEvent("Feed_upload", new EventParams().addParam("Feed_Articon", "Success")
                            .addParam("User_Type", postInfo.superfanOnly ? "Superfan" : "All_Fan"));
                }
            }

            @Override
            public void onFailure(String failedMessage) {
                // A failure message from the task, if there is one, is shown as a toast before the
                // generic failure dialog.
                if (!TextUtils.isEmpty(failedMessage)) {
                    ToastUtil.makeToast(NotzzUploadActivity.this, failedMessage, Toast.LENGTH_SHORT).show();
                }
                delayFinishUpload(progressDialog, false);
                SysApplication.getInstance().amplitudeClient.logEvent("CreationPostTap", new EventParams().setMedia(postInfo.type, postInfo.hasLink, false, postInfo.superfanOnly));
                if (mediaType.equals(ContentType.PHOTO)) {
                    SysApplication.getInstance().amplitudeClient.logEvent("Feed_upload", new EventParams().addParam("Feed_Photo", "Fail")
                            .addParam("User_Type", postInfo.superfanOnly ? "Superfan" : "All_Fan"));
                } else if (mediaType.equals(ContentType.EMOJIS)) {
                    SysApplication.getInstance().amplitudeClient.logEvent("Feed_upload", new EventParams().addParam("Feed_Articon", "Fail")
                            .addParam("User_Type", postInfo.superfanOnly ? "Superfan" : "All_Fan"));
                }
            }
        }, feedPermission, mentionArray);
        videoUploadTask.execute(photoCloudUrl);
    }

    /**
     * On success it sets progress to 100, flags the feed to reload, waits 1 second on the calling
     * thread, closes the dialog, posts a CountEvent for the notzz tab if the link passes
     * FeedUtil.isEscLink, and closes the screen. On failure it clears the guard and queues the
     * error dialog.
     */
    private void finishUpload(ProgressDialog uploadingDialog, boolean success, String error) {
        if (success) {
            uploadingDialog.setProgress(100);
            NotzzFragment.isFirstLoadPending = true;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            uploading = false;
            uploadingDialog.dismiss();
            try {
                if (FeedUtil.isEscLink(deepLink)) {
                    EventBus.getDefault().post(new CountEvent(MainActivity.notzzPosition));
                }

            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e);
            }
            finish();
        } else {
            uploading = false;
            uploadingDialog.dismiss();
            // The error dialog is posted to the main looper, so callers can reach this from any
            // thread.
            Handler h = new Handler(Looper.getMainLooper());
            h.post(() -> {
                showUploadError(error);
            });
        }
    }

    /**
     * The failure text is upload_failed, plus a space and the error when error is non-null. The
     * dialog is skipped if the activity is already finishing.
     */
    private void showUploadError(String error) {
        error = getString(R.string.upload_failed) + (error == null ? "" : " " + error);

        AlertDialog.Builder builder = new AlertDialog.Builder(NotzzUploadActivity.this);

        builder.setTitle(getResources().getText(R.string.upload_failed_title));
        builder.setMessage(error);
        builder.setNeutralButton(getString(R.string.ok), null);

        if (!isFinishing()) {
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Only success waits, 2 seconds here. With finishUpload's own 1-second wait, a successful
     * photo or sticker post closes about 3 seconds after the server confirms.
     */
    private void delayFinishUpload(ProgressDialog uploadingDialog, boolean success) {
        if (success) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        finishUpload(uploadingDialog, success, "");
    }

    /**
     * Shows an explanation dialog first if the system says a rationale is due for any of the
     * permissions. Otherwise it requests them directly. Both paths use the storage request code.
     */
    private void requestPermissionsWithRationale(String[] permissions, String message) {
        if (shouldShowRationale(permissions)) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.permission_title_rationale));
            builder.setMessage(message);
            builder.setPositiveButton("OK", (dialog, which) -> requestPermissionsNow(permissions, REQUEST_CODE_STORAGE_PERMISSION, dialog, which));
            builder.setNegativeButton(getString(R.string.upload_dialog_button_cancel), null);
            builder.show();
        } else {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_STORAGE_PERMISSION);
        }
    }

    private void requestPermissionsNow(String[] permissions, int permissionRequestCode, DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);
    }

    /**
     * True as soon as any one permission needs a rationale.
     */
    private boolean shouldShowRationale(String[] permissions) {

        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first grant result is checked. For storage, pickVideo checks both permissions again
     * before it proceeds.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_CAMERA_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchCamera();
                }
                return;
            }
            case REQUEST_CODE_STORAGE_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickVideo();
                }
                return;
            }
            case REQUEST_CODE_VIDEO_CAMERA_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchVideoCamera();
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }

    /**
     * Grid adapter with one extra leading cell for the camera, so 10 photos give 11 cells. It
     * shares the selectedPhotos list passed in, not a copy.
     */
    final class PhotoGridAdapter extends BaseAdapter {

        private List<String> photoPaths;
        private LayoutInflater inflater;
        private com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;
        private com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();

        PhotoGridAdapter(Context context, List<String> photos) {
            inflater = LayoutInflater.from(context);
            photoPaths = photos;
            // displayOptions starts null, so each adapter builds its options once. Images are
            // cached on disk but not in memory, EXIF orientation is applied, and bitmaps use
            // RGB_565.
            if (displayOptions == null) {
                com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
                builder.cacheInMemory(false);
                builder.cacheOnDisk(true);
                builder.considerExifParams(true);
                displayOptions = builder.bitmapConfig(Bitmap.Config.RGB_565).build();
            }
        }

        @Override
        public int getCount() {
            return photoPaths.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Position 0 returns a fixed string instead of a path. Every other position shifts
            // back by one into photoPaths.
            if (position == 0) {
                return "2131231255";
            } else {
                return photoPaths.get(position - 1);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are recycled. A new row gets a ViewHolder stored in its tag, and a reused row
            // reads the holder back.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.notzz_upload_photo_item, parent, false);
                viewHolder = new ViewHolder();
                assert convertView != null;
                viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
                viewHolder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // the first cell shows the camera entry, the others the gallery photos
            String imageUrl = position == 0 ? "drawable://2131231255" : "file://" + photoPaths.get(position - 1);
            // While a cell loads, its image is hidden and the spinner is shown. Completion
            // reverses that, and a failure only hides the spinner.
            imageLoader.displayImage(imageUrl, viewHolder.image, displayOptions, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View v) {
                    viewHolder.progress.setVisibility(View.VISIBLE);
                    v.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onLoadingFailed(String source, View v, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                    viewHolder.progress.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String source, View v, Bitmap loadedImage) {
                    viewHolder.progress.setVisibility(View.GONE);
                    v.setVisibility(View.VISIBLE);
                }
            });
            return convertView;
        }

        /**
         * Caches the image and spinner views of a row so that recycled rows skip the findViewById
         * lookups.
         */
        final class ViewHolder {
            ImageView image;
            ProgressBar progress;
        }

    }

    /**
     * Plain holder for analytics values. type and hasLink are set on submit, and superfanOnly is
     * set when a post-to option is picked.
     */
    static final class PostInfo {
        String type;
        boolean hasLink;
        boolean superfanOnly;
    }
}
