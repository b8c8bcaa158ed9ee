/*
 * Shows a picked photo or video as a preview next to a text box and, for a photo, lets the user
 * pan and zoom it under a fixed crop window before saving the crop. onCreateView reads the mode
 * and path from the arguments bundle. onActivityCreated then takes one of two paths. For a photo,
 * it copies the file into app storage and loads it into the zoomable view once the overlay is laid
 * out. For a video, it builds a player view from the shared VideoManager and attaches it to the
 * video frame. Event bus messages, received between onStart and onStop, switch the video frame
 * into and out of full screen, saving and restoring its size. The host reads results through
 * saveOutput, getOutputPath and getInputText.
 */
package mobi.quarador.music.standard;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.devbrackets.android.exomedia.core.video.scale.ScaleType;
import com.google.android.exoplayer.AspectRatioFrameLayout;

import quarador.android.a637.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.cropper.cropoverlay.CropBoundsHelper;
import mobi.quarador.music.standard.cropper.cropoverlay.CropOverlayState;
import mobi.quarador.music.standard.cropper.cropoverlay.CropOverlayView;
import mobi.quarador.music.standard.cropper.photoview.PhotoView;
import mobi.quarador.music.standard.event.IndexedFlagEvent;
import mobi.quarador.music.standard.util.FileUtil;
import mobi.quarador.music.standard.util.TextLineUtil;
import mobi.quarador.music.standard.video.PlayerVideoView;
import mobi.quarador.music.standard.video.VideoManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FanFeedPreviewFragment extends Fragment {
    private final String TAG = this.getClass().getSimpleName();
    @BindView(R.id.notzz_crop_photo)
    PhotoView cropPhoto;
    @BindView(R.id.notzz_crop_overlay)
    CropOverlayView mCropOverlayView;
    @BindView(R.id.notzz_cropper_layout)
    RelativeLayout cropperView;
    @BindView(R.id.video_layout)
    AspectRatioFrameLayout videoLayout;
    @BindView(R.id.rlVideoView)
    RelativeLayout rlVideoView;
    @BindView(R.id.ivVideoPlay)
    ImageView ivVideoPlay;

    @BindView(R.id.etInput)
    EditText etInput;//文字輸入框
    @BindView(R.id.ivLineTop)
    ImageView ivLineTop;

    /**
     * Decoded from the copied photo inside the post callback; its intrinsic width and height
     * decide photoScale.
     */
    private Drawable photoDrawable;
    /**
     * Read from BUNDLE_IS_PHOTO. True selects the cropper path; false selects the video path, and
     * saveOutput then returns false.
     */
    private boolean isPhoto;
    /**
     * Zoom at which the photo's shorter side spans the crop window plus one pixel. The minimum,
     * medium and maximum zoom are 1x, 2x and 3x of this value.
     */
    private float photoScale = 1f;
    /**
     * Target that saveOutput overwrites with the cropped JPEG. It points at the private copy, not
     * at the picked file.
     */
    private Uri photoUri;
    private Uri photoDisplayUri;
    private String photoPath;
    private int screenWidth;
    private int screenHeight;
    /**
     * Copy of the picked photo in the app's files directory. It is null when copying threw, which
     * leaves both uris and photoPath unset.
     */
    private File copiedPhotoFile;

    private PlayerVideoView videoView;
    private VideoManager videoPlayerManager;

    /**
     * Set only on the video path. It guards pause and release and decides whether event 100
     * resizes the frame.
     */
    private boolean isVideoReady;
    /**
     * Holds the full-screen flag of the last event 100 received on the video path.
     */
    private boolean isPlaybackPaused;
    private boolean hasVideoCompleted;//用來判斷是否影片播完

    /**
     * Counts player errors so that only the first three rebuild the player.
     */
    private int videoErrorCount;

    // 播放影片用
    private FrameLayout.LayoutParams videoLayoutParams;

    /**
     * Holds the argument path for photos as well as videos; getOutputPath falls back to it when no
     * crop was saved.
     */
    private String videoPath = "";

    //final path output if crop
    private String outputPath = null;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Pauses the video when the fragment leaves the foreground; it is resumed only by tapping
        // play.
        if (isVideoReady && videoView != null)
            videoView.pause();

        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so IndexedFlagEvent reaches this fragment
        // only while it is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (isVideoReady && videoView != null)
            videoView.release();
        // Clears the manager's activity only if it still points at this host, so a reference set
        // by another screen is kept.
        if (VideoManager.getInstance().activity == getActivity()) {
            VideoManager.getInstance().activity = null;
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fanfeed_preview, container, false);

        ButterKnife.bind(this, view);

        etInput.setHint(String.format(getString(R.string.CToolHintText), getString(R.string.CurrencyBasic)));

        Bundle bundle = getArguments();
        if (bundle != null) {
            videoPath = bundle.getString("BUNDLE_PATH");
            isPhoto = bundle.getBoolean("BUNDLE_IS_PHOTO");
        }
        // Screen size is read once at creation. It makes the cropper square and gives the swapped
        // size used by event 102.
        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (isPhoto) {
            String path = videoPath;
            // Makes the cropper a square as wide as the screen.
            cropperView.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenWidth));
            rlVideoView.setVisibility(View.GONE);
            cropperView.setVisibility(View.VISIBLE);
            // PhotoView asks for image bounds through this listener, which forwards to the crop
            // overlay.
            cropPhoto.setImageBoundsListener(this::getImageBounds);

            try {
                // The fixed file name means each preview overwrites the previous copy. Cropping
                // writes over this copy, never over the source file.
                copiedPhotoFile = new File(getActivity().getFilesDir(), "/tmp_notzzUploadPhoto.jpg");
                FileUtil.copyFile(new File(path), copiedPhotoFile);
            } catch (IOException ioe) {
                Log.e(TAG, "copyFileUsingFileStreams.IOException = " + ioe);
                copiedPhotoFile = null;
            } catch (Exception e) {
                e.printStackTrace();
                copiedPhotoFile = null;
            }

            // copiedPhotoFile is cleared when copying threw, so no uri is set then.
            if (copiedPhotoFile != null) {
                photoPath = copiedPhotoFile.getPath();
                photoUri = Uri.fromFile(new File(photoPath));
                photoDisplayUri = Uri.fromFile(new File(photoPath));
            }

            // the crop window is known once the cropper is laid out (CropOverlayView.onSizeChanged sets its edges)
            mCropOverlayView.post(() -> {
            // isAdded guards against the posted callback running after the fragment was detached,
            // when getResources would throw.
            if (isAdded() && photoDisplayUri != null) {
                Bitmap bitmap = FileUtil.decodeSampledBitmap(photoDisplayUri, 1024);
                try {
                    photoDrawable = new BitmapDrawable(getResources(), bitmap);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

                // Determine the photo size (Height & Width)
                int imageH = photoDrawable.getIntrinsicHeight();
                int imageW = photoDrawable.getIntrinsicWidth();
                float cropWindowWidth = CropOverlayState.CropEdge.getWidth();
                float cropWindowHeight = CropOverlayState.CropEdge.getHeight();

                // Fits the shorter side to the crop window. For example, a decoded drawable 1024
                // wide and 768 high with a 1079-pixel window gives (1 + 1079) / 768 = 1.40625, so
                // the 768 side shows 1080 pixels.
                if (imageH <= imageW)
                    photoScale = (1f + cropWindowHeight) / imageH;
                else if (imageW < imageH)
                    photoScale = (1f + cropWindowWidth) / imageW;

                // Setting the minimum to photoScale keeps the user from zooming out until the
                // photo no longer covers the window.
                cropPhoto.setMaximumScale(photoScale * 3.0f);           // x3
                cropPhoto.setMediumScale(photoScale * 2.0f);            // x2
                cropPhoto.setMinimumScale(photoScale);                  // x1
                cropPhoto.setImageDrawable(photoDrawable);
                cropPhoto.setScale(photoScale);
            }
            });
        } else {
            // Video path: show the player frame and play icon, hide the cropper, and reset the
            // pause flag and error count.
            isVideoReady = true;
            rlVideoView.setVisibility(View.VISIBLE);
            cropperView.setVisibility(View.GONE);
            videoLayout.setVisibility(View.VISIBLE);
            ivVideoPlay.setVisibility(View.VISIBLE);
            isPlaybackPaused = false;
            videoErrorCount = 0;
            // A zero-size holder; a height of 0 tells the restore code in events 100 and 101 that
            // no size was saved yet.
            videoLayoutParams = new FrameLayout.LayoutParams(0, 0);
            if (isVideoReady) {
                initVideoPlayer();
                VideoManager videoManager = VideoManager.getInstance();
                if (videoManager != null) {
                    // Controls are attached but stay hidden until clickVideoPlay shows them.
                    videoManager.attachControls(true);
                    videoManager.setControlBarVisible(false);
                    // Lets the manager reach the host activity; onDestroy clears it again.
                    videoManager.activity = getActivity();
                }
            }
        }
        etInput.setTypeface(SysApplication.appTypeface);
        // Limits the input to at most 7 line separators
        etInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // When more than 7 separators exist, a single typed separator is removed.
                // Otherwise (for example a paste), everything from the index returned by
                // indexOfNthNewline(…, 7) to the end is cut. Deleting re-triggers this watcher,
                // which stops once the count is back at 7 or less.
                int newlines = TextLineUtil.countLineSeparators(s);

                if (newlines > 7) {
                    int line8Index = TextLineUtil.indexOfNthNewline(s.toString(), 7);

                    if (line8Index != -1) {
                        int end = start + count;
                        // On Android the line separator is "\n", so this matches pressing Enter
                        // once.
                        if (s.subSequence(start, end).toString().equals(System.getProperty("line.separator"))) {
                            etInput.getText().delete(start, end);
                        } else {
                            etInput.getText().delete(line8Index, s.length());
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @SuppressWarnings("unused")
    private Rect getImageBounds() {
        return mCropOverlayView.getImageBounds();
    }

    @SuppressWarnings("all")
    public final boolean saveOutput() {
        if (!isPhoto)
            return false;

        // #. Extract screen capture
        Bitmap bitmap = Bitmap.createBitmap(cropPhoto.getWidth(), cropPhoto.getHeight(), Bitmap.Config.RGB_565);
        // Captures exactly what is on screen, including the current zoom and pan, in RGB_565,
        // which has no alpha channel.
        Canvas canvas = new Canvas(bitmap);
        cropPhoto.draw(canvas);

        // #. get Bounds
        Rect bounds = CropBoundsHelper.CropBoundsCalculator.getBitmapRect(bitmap, cropPhoto);

        // Ratios from view units inside the image bounds to capture pixels. For example, a
        // 1080-wide capture with 540-wide bounds gives 2, so a crop edge 200 units right of
        // bounds.left starts at pixel 400.
        float scaleRatio = (float) bitmap.getWidth() / bounds.width();
        float scaleRatio2 = (float) bitmap.getHeight() / bounds.height();

        float x = CropOverlayState.CropEdge.LEFT.coordinate - bounds.left;
        float y = CropOverlayState.CropEdge.TOP.coordinate - bounds.top;

        float cropWindowWidth = CropOverlayState.CropEdge.getWidth();
        float cropWindowHeight = CropOverlayState.CropEdge.getHeight();

        float x2 = x * scaleRatio;
        float y2 = y * scaleRatio2;
        float width2 = cropWindowWidth * scaleRatio;
        float height2 = cropWindowHeight * scaleRatio2;

        // Width and height are capped at the capture's size.
        Bitmap returnBitmap = Bitmap.createBitmap(bitmap, (int) x2, (int) y2,
                (int) Math.min(bitmap.getWidth(), width2), (int) Math.min(bitmap.getHeight(), height2));

        if (photoUri != null) {
            OutputStream outputStream = null;
            try {
                // Writes JPEG at quality 90 over the copied file. If the resolver returns a null
                // stream, nothing is written, yet the method still returns true.
                outputStream = getActivity().getContentResolver().openOutputStream(photoUri);
                if (outputStream != null)
                    returnBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "saveOutput().FileNotFoundException: " + e);
                return false;
            } finally {
                // Runs on both the success and the FileNotFoundException path, so the stream is
                // closed before returning.
                com.nostra13.universalimageloader.utils.IoUtils.closeSilently(outputStream);
            }
            returnBitmap.recycle();
            // Set only after a write attempt, so getOutputPath keeps returning the argument path
            // until then.
            outputPath = photoPath;
        } else {
            Log.e(TAG, "saveOutput():not defined image url");
            return false;
        }

        return true;
    }

    /* #. Init method. */
    private void initVideoPlayer() {
        // Setup must come first, because attachVideoView reads the videoView it creates.
        setupVideoView();
        attachVideoView(videoLayout);
    }

    /**
     * Initializes the video player.
     */
    private void setupVideoView() {
        videoPlayerManager = VideoManager.getInstance();
        // Each call gets a new view from the manager, so an error retry does not reuse the failed
        // one.
        videoView = videoPlayerManager.newVideoView();
        if (videoView != null) {
            videoView.setOnPreparedListener(this::onVideoPrepared);
            videoView.setOnCompletionListener(this::onVideoCompletion);
            videoView.setOnErrorListener(this::onVideoError);
            videoView.setVideoURI(Uri.parse(videoPath));
            // Portrait playback fills the frame and crops the edges instead of letterboxing.
            if (VideoManager.getInstance().isPortrait())
                videoView.setScaleType(ScaleType.CENTER_CROP);
        }
    }

    private void onVideoPrepared() {
        //Make sure we aren't completed already here
        if (SysApplication.switchVideoPlayOnStart && !hasVideoCompleted)
            videoPlayerManager.setMuted(false);
    }

    private void onVideoCompletion() {
        // This fragment is itself subscribed, so posting event 101 also runs its portrait restore
        // below.
        EventBus.getDefault().post(new IndexedFlagEvent(101, false));
        // Rewinds and pauses so the next tap on the play icon starts from the beginning.
        videoView.seekTo(0);
        videoView.pause();

        hasVideoCompleted = true;
        ivVideoPlay.setVisibility(View.VISIBLE);

        VideoManager videoManager = VideoManager.getInstance();
        if (videoManager != null) {
            videoManager.fullscreen = false;
            videoManager.setControlBarVisible(false);
        }
    }

    private boolean onVideoError(Exception e) {
        // The post-increment lets errors 1, 2 and 3 rebuild the player; from the fourth error on,
        // nothing is done.
        if (videoErrorCount++ < 3) {
            // Clears the failed view out of the frame before a new one is added.
            videoLayout.removeAllViews();
            initVideoPlayer();
        }

        return false;
    }

    private void attachVideoView(FrameLayout videoLayout) {
        // Returns early if the view is already in this frame. Otherwise it detaches the view
        // first, since Android refuses to add a view that still has a parent.
        ViewGroup current = (ViewGroup) videoView.getParent();
        if (current != null && current == videoLayout)
            return;

        //Detach from current view
        if (current != null)
            current.removeView(videoView);

        //Attach to new view
        videoLayout.addView(videoView);
    }

    /* #. Event Bus */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(IndexedFlagEvent event) {
        // Case 100 toggles full screen in the current orientation using the display size. Case 102
        // forces landscape full screen. Case 101 forces portrait and restores the saved size.
        switch (event.index) {
            case 100:
                if (event.enabled) {
                    // Hides the soft keyboard only when entering full screen.
                    View view = getActivity().getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
                boolean isFullScreenState = event.enabled;
                if (isVideoReady) {
                    isPlaybackPaused = isFullScreenState;
                    VideoManager videoManager = VideoManager.getInstance();
                    ViewGroup.LayoutParams params = videoLayout.getLayoutParams();
                    if (isPlaybackPaused) {
                        etInput.setVisibility(View.GONE);
                        ivLineTop.setVisibility(View.GONE);

                        videoManager.setFullscreenIconState(true);
                        // Saves the current frame size before overwriting it, so leaving full
                        // screen can restore it.
                        videoLayoutParams.width = params.width;
                        videoLayoutParams.height = params.height;
                        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
                        params.width = metrics.widthPixels;
                        params.height = metrics.heightPixels;
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    } else {
                        etInput.setVisibility(View.VISIBLE);
                        ivLineTop.setVisibility(View.VISIBLE);

                        videoManager.setFullscreenIconState(false);
                        // A saved height of 0 means nothing was saved, so the current size is
                        // kept.
                        if (videoLayoutParams.height != 0) {
                            params.width = videoLayoutParams.width;
                            params.height = videoLayoutParams.height;
                        }
                        if (getActivity() != null
                                && getActivity().getWindow() != null)
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                    // Applies the new size and asks the player view to lay out again for it.
                    videoLayout.setLayoutParams(params);
                    VideoManager.getInstance().exoView.updateLayout();
                }
                break;
            case 102:
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                etInput.setVisibility(View.GONE);
                ivLineTop.setVisibility(View.GONE);

                VideoManager videoManager = VideoManager.getInstance();
                ViewGroup.LayoutParams params = videoLayout.getLayoutParams();
                videoManager.setFullscreenIconState(true);
                videoLayoutParams.width = params.width;
                videoLayoutParams.height = params.height;
                // The width and height read at creation are swapped, so a size measured in
                // portrait fills the landscape screen.
                params.width = screenHeight;
                params.height = screenWidth;

                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
            case 101:
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                etInput.setVisibility(View.VISIBLE);
                ivLineTop.setVisibility(View.VISIBLE);

                VideoManager videoManager2 = VideoManager.getInstance();
                ViewGroup.LayoutParams params2 = videoLayout.getLayoutParams();
                videoManager2.setFullscreenIconState(false);
                if (videoLayoutParams.height != 0) {
                    params2.width = videoLayoutParams.width;
                    params2.height = videoLayoutParams.height;
                }

                if (getActivity() != null
                        && getActivity().getWindow() != null)
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
        }
    }

    /* #. UI action. */
    @OnClick
    public void clickVideoPlay() {
        // Starts only when not already playing. It then hides the play icon and shows the control
        // bar.
        if (!videoView.isPlaying()) {
            videoView.start();
            ivVideoPlay.setVisibility(View.INVISIBLE);

            VideoManager videoManager = VideoManager.getInstance();
            if (videoManager != null)
                videoManager.setControlBarVisible(true);
        }
    }

    @OnClick
    public void clickRlVideoView() {
        // A tap on the frame acts as play only while the play icon is visible.
        if (ivVideoPlay.getVisibility() == View.VISIBLE)
            clickVideoPlay();
    }

    /**
     * Returns the cropped temp copy after a successful saveOutput. Otherwise returns the original
     * argument path, for videos and uncropped photos.
     */
    public final String getOutputPath() {
        return (outputPath != null) ? outputPath : videoPath;
    }

    public final String getInputText() {
        // Returns an empty string once the binding has cleared etInput.
        return (etInput != null) ? etInput.getText().toString() : "";
    }
}
