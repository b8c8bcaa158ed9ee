/*
 * Runs the fan-feed camera tab on top of a camera view and control layout owned by MainActivity.
 * It takes those views in onAttach, because onCreateView returns no view. On resume it picks one
 * of four modes from the upload grant and runtime permissions. In camera mode a tap takes a photo,
 * a hold records video, and the gallery button picks existing media; each result ends in
 * FanFeedUploadActivity, with picked videos going through TrimmerActivity first. Camera start,
 * stop and record progress all pass through UiHandler messages. The touch listener, camera
 * callbacks and handler share the recording, pendingStart and cameraStarted flags.
 */
package mobi.quarador.music.standard;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurgle.camerakit.CameraView;

import quarador.android.a637.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.config.RemoteConfigHolder;
import mobi.quarador.music.content.PermissionHelper;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.util.SessionManager;
import mobi.quarador.music.standard.util.TabFragmentFactory;
import mobi.quarador.music.standard.util.TextFormatUtil;
import mobi.quarador.music.standard.util.ExpandedTouchDelegate;
import mobi.quarador.music.standard.util.DialogUtil;
import mobi.quarador.music.standard.util.FileUtil;
import mobi.quarador.music.standard.util.TouchAreaUtils;
import mobi.quarador.music.standard.util.UserPrefs;
import mobi.quarador.music.standard.util.cooldown.CoolDownManager;
import mobi.quarador.music.standard.util.extendobject.CustomProgress;
import mobi.quarador.music.standard.util.extendobject.RoundedBitmapDrawable2;
import mobi.quarador.music.standard.util.extendobject.ToastUtil;

public final class FanFeedCameraFragment extends Fragment implements PermissionHelper.PermissionCallbacks {
    /**
     * Counts 10 ms progress ticks, not seconds: (videoRecordSec + 1) * 100, so a configured 15
     * gives 1600 ticks, about 16 s. It is the progress bar's total and the tick at which UiHandler
     * stops recording. It is read once, when the class loads.
     */
    private static final int videoRecordSeconds = (RemoteConfigHolder.config.fanFeed.videoRecordSec + 1) * 100;
    private static final String fragmentName = TabFragmentFactory.TabType.Camera.label;
    private final String logTag = "FanFeedCameraFragment";
    /**
     * Every camera start/stop and progress update is posted here, so the UI work runs on the
     * handler's thread and not on the progress thread.
     */
    private final FanFeedCameraFragment.UiHandler uiHandler = new FanFeedCameraFragment.UiHandler(this);
    CustomProgress recordProgress;
    CameraView cameraView;
    private RelativeLayout cameraContainer;
    /**
     * Set before startRecordingVideo is called. It is cleared on finger-up or cancel, by UiHandler
     * at the last tick, by onVideoTaken when the video has no usable duration, and by
     * showCameraUi.
     */
    boolean recording;
    private Thread recordThread = null;
    private boolean cameraStarted;
    /**
     * Set once the permission chain ends, by a granted microphone request or any denial; onDestroy
     * then stores firstTimeAskPermission as false so later visits route on current grants instead
     * of asking.
     */
    private boolean askedFirstTimePermission = false;
    /**
     * Set by any denial so the next requestCameraPermissions call returns at once, one time only,
     * instead of showing the same request again.
     */
    private boolean skipPermissionCheck;
    private FanFeedCameraFragment.CameraMode mode = CameraMode.none;
    private ImageView galleryIcon;
    private RelativeLayout galleryContainer;
    private Button flashButton;
    private Button switchCameraButton;
    private int flashMode;
    private boolean frontFacing;
    private TextView hintText;
    private TextView settingsText;
    private RelativeLayout controlLayout;
    /**
     * Set when a gallery pick comes back; the next onResume clears it and returns early, skipping
     * the camera refresh and the page-view event.
     */
    boolean resultPending;
    private ExpandedTouchDelegate touchAreaHelper;
    private TouchDelegate touchDelegate;
    /**
     * True from captureImage until onPictureTaken; while set, another tap captures nothing and a
     * hold starts no recording.
     */
    private boolean pendingStart;
    /**
     * Armed by onPause and cleared in onCreateView; a later onResume that gets past the early
     * returns logs the page-view event once and disarms it.
     */
    private boolean pvPending;
    /**
     * Posted 300 ms after a finger goes down and removed on finger-up, so only a hold that long
     * reaches this code. It acts only in camera mode, with no capture pending and no recording
     * running.
     */
    final Runnable longPressRunnable = new Runnable() {

        @Override
        public void run() {
            if (mode != CameraMode.camera) {
                return;
            }
            if (!pendingStart && !recording) {
                recording = true;
                try {
                    // If the camera refuses, the error is only logged; recording stays true and
                    // the progress thread still starts.
                    cameraView.startRecordingVideo();
                }
                catch (IllegalStateException e) {
                    Log.e(logTag, "longPressRunnable camera.startRecordingVideo(): ", e);
                }

                recordProgress.setmTotalProgress(videoRecordSeconds);

                // A new thread for each recording; touch-up and onPause interrupt it through this
                // field.
                recordThread = new Thread(() -> runRecordProgress());

                recordThread.start();
            }
        }

        // Sends tick i = 1 to videoRecordSeconds as message 200, one every 10 ms, so the bar fills
        // over the whole allowed time. An interrupt ends the loop either at the flag check or by
        // making sleep throw.
        private void runRecordProgress() {
            try {
                for (int i=1; i<=videoRecordSeconds; ++i) {
                    if (Thread.interrupted()) return;
                    Thread.sleep(10);
                    uiHandler.obtainMessage(200, i, -1).sendToTarget();
                }
            }
            catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
    };

    /**
     * Use this factory method to create a new instance of this fragment using the provided
     * parameters.
     *
     * @return A new instance of fragment FanFeedCameraFragment.
     */
    public static synchronized FanFeedCameraFragment newInstance(int position) {
        // Builds the fragment with the tab arguments its host reads: position, a display name from
        // the app's string resources, two icon names for normal and focused state, and the tab
        // type label.
        FanFeedCameraFragment instance = new FanFeedCameraFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        bundle.putString("tabName", SysApplication.getInstance().getString(R.string.NavigatorUpload));
        bundle.putString("tabNormal", "notzz_tab_camera_0");
        bundle.putString("tabFocus", "notzz_tab_camera_1");

        bundle.putString("name", fragmentName);
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public void onResume() {
        // Refreshes the camera only when MainActivity shows the camera page. When this fragment is
        // resumed while another tab is visible, the camera state stays as it was.
        super.onResume();

        if (getActivity() == null) {
            return; // activity detached
        }
        else if (resultPending) {
            // return from gallery/trimmer
            resultPending = false;
            return; // block refreshCameraState and pv
        }

        FragmentActivity activity = getActivity();
        // A host other than MainActivity never counts as the current page.
        boolean currentPage = activity instanceof MainActivity && ((MainActivity) activity).getCurrentPage() == MainActivity.cameraPosition;
        if (currentPage) {
            refreshCameraState();
        }

        if (pvPending) {
            pvPending = false;
            SysApplication.getInstance().amplitudeClient.logEvent("FanCreationPV");
        }
    }

    /**
     * Clearing cameraStarted before posting stop lets the next showCameraUi restart the camera. It
     * also makes onVideoTaken drop a video that finishes after the pause.
     */
    @Override
    public void onPause() {
        pvPending = true;

        if (cameraStarted) {
            cameraStarted = false;
            uiHandler.obtainMessage(202).sendToTarget();
        }

        // Stops the progress ticks; the interrupted thread sends no further message 200.
        if (recordThread != null) {
            recordThread.interrupt();
        }

        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Persisted only when the permission chain actually ran to an answer during this
        // instance's life.
        if (askedFirstTimePermission) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                    .putBoolean("firstTimeAskPermission", false).commit();
        }
        super.onDestroy();
    }

    /**
     * The fragment has no view of its own; everything it shows lives in MainActivity's
     * cameraLayout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        pvPending = false;
        return null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only a MainActivity host supplies the camera and the layout; for any other context the
        // view fields stay unset.
        if (context instanceof MainActivity) {
            MainActivity ma = (MainActivity) context;
            cameraView = ma.camera;

            View rootView = ma.cameraLayout;
            galleryIcon = (ImageView) rootView.findViewById(R.id.ivGallery);
            galleryContainer = (RelativeLayout) rootView.findViewById(R.id.rlGallery);
            flashButton = (Button) rootView.findViewById(R.id.btnFlash);
            switchCameraButton = (Button) rootView.findViewById(R.id.btnCameraSwitch);
            recordProgress = (CustomProgress) rootView.findViewById(R.id.customProgress);
            hintText = (TextView) rootView.findViewById(R.id.tvDes);
            settingsText = (TextView) rootView.findViewById(R.id.tvSettings);
            controlLayout = (RelativeLayout) rootView.findViewById(R.id.rlControl);
            cameraContainer = (RelativeLayout) rootView.findViewById(R.id.rlCamera);

            bindListeners();
        }
    }

    /**
     * Runs from onAttach and again on every showCameraUi. Each run sets the container's click,
     * long-click and touch listeners, the camera's video listener and the four button handlers
     * anew.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindListeners() { // camera must not be null
        cameraContainer.setOnClickListener(v -> {
            // Every gesture needs a logged-in user; otherwise the login screen opens with the
            // fan-feed entry type.
            if (!SysApplication.isLogin) {
                showFabPrompt();
                return;
            }

            else if (mode == CameraMode.camera) {
                cameraContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_effect));
                // A listener with only onPictureTaken is installed right before each capture. The
                // saved JPEG goes to SaveImageTask, which writes the file off the main thread.
                cameraView.setCameraListener(new com.flurgle.camerakit.CameraListener() {
                    @Override
                    public void onPictureTaken(byte[] jpeg) {
                        super.onPictureTaken(jpeg);
                        pendingStart = false;
                        new SaveImageTask().execute(jpeg);
                    }
                });

                // The pendingStart check stops taps that arrive before the previous photo is
                // delivered from queuing a second capture.
                if (!pendingStart && !recording) {
                    pendingStart = true;
                    cameraView.captureImage();
                }
            }

            else {
                // Reached when the mode is not camera. In practice this is gallery mode, where the
                // container is visible but camera or microphone permission is missing. The dialog
                // offers the app's system settings page.
                DialogUtil.showTwoButtonDialogDefault(getActivity(), "",
                        getResources().getString(R.string.CToolPermissionCameraOrMicrophoneNotEnabled),
                        getResources().getString(R.string.cancel),
                        getResources().getString(R.string.CToolPermissionSettings),
                        new DialogUtil.TwoButtonListener() {

                            @Override
                            public void onRightClick() {
                                openAppSettings();
                            }

                            @Override
                            public void onLeftClick() {
                                // do nothing
                            }
                        });
            }
        });

        // Long-click and touch run together: the touch listener does the recording, and the
        // long-click only decides whether the hold is consumed.
        cameraContainer.setOnLongClickListener((view) -> onCameraLongPress(view));
        cameraContainer.setOnTouchListener((view, event) -> onCameraTouch(view, event));
        // Checks each recorded video before opening the upload screen: it reads the duration in
        // milliseconds from the file's metadata and lets only a positive, numeric duration
        // through.
        cameraView.setCameraListener(new com.flurgle.camerakit.CameraListener() {
            @Override
            public void onVideoTaken(File video) {
                super.onVideoTaken(video);

                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(getActivity(), Uri.fromFile(video));
                }
                catch (Exception e) {
                    e.printStackTrace();
                    // The retriever is released on every exit path; a file that cannot be opened
                    // is dropped without changing recording.
                    try { retriever.release(); } catch (java.io.IOException ioe) { ioe.printStackTrace(); }
                    return;
                }

                String timeStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // A missing or non-numeric duration turns the gesture into a photo. recording is
                // cleared first so that the click handler's idle check lets captureImage run.
                if (!TextFormatUtil.isNumeric(timeStr)) {
                    try { retriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
                    recording = false;
                    cameraContainer.performClick();
                    return;
                }

                long duration = Long.parseLong(timeStr);
                try { retriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
                // A zero-length video, e.g. a finger lifted just after the 300 ms delay, is
                // handled the same way and becomes a photo.
                if (duration <= 0) {
                    recording = false;
                    cameraContainer.performClick();
                }
                else if (cameraStarted) {
                    String videoPath = video.getAbsolutePath();
                    Bundle bundle = new Bundle();
                    bundle.putString("BUNDLE_PATH", videoPath);
                    bundle.putBoolean("BUNDLE_IS_PHOTO", false);
                    startActivity(new Intent(getActivity(), FanFeedUploadActivity.class).putExtras(bundle));
                }
            }

            @Override
            public void onCameraOpened() {
                super.onCameraOpened();
            }

            @Override
            public void onCameraClosed() {
                super.onCameraClosed();
            }
        });


        // These handlers are bound again on every call, like the container listeners above.
        galleryContainer.setOnClickListener((view) -> onGalleryClick(view));
        switchCameraButton.setOnClickListener((view) -> onSwitchCameraClick(view));
        flashButton.setOnClickListener((view) -> onFlashClick(view));
        settingsText.setOnClickListener((view) -> onSettingsClick(view));
    }

    /**
     * Always returns false, so the view's own click and long-click detection still see every
     * event.
     */
    private boolean onCameraTouch(View view, MotionEvent event) {
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                if (!SysApplication.isLogin) {
                    showFabPrompt();
                    return false;
                }
                else {
                    // The 300 ms delay separates a tap from a hold; a finger lifted sooner removes
                    // the runnable before it starts a recording.
                    uiHandler.postDelayed(longPressRunnable, 300);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Cleanup runs only for logged-in users, the same check that decided whether the
                // hold was armed on finger-down.
                if (SysApplication.isLogin) {
                    uiHandler.removeCallbacks(longPressRunnable);
                    if (recordThread != null) {
                        recordThread.interrupt();
                    }

                    // stopRecordingVideo is called only if a recording was started, so a plain tap
                    // never stops the camera; the finished file arrives later in onVideoTaken.
                    if (recording) {
                        recording = false;
                        cameraView.stopRecordingVideo();
                    }
                }
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Does nothing while recording; otherwise opens a system picker for local images and videos,
     * and the result comes back to onActivityResult with code 504.
     */
    private void onGalleryClick(View view) {
        if (recording) {
            return;
        }
        else if (!SysApplication.isLogin) {
            showFabPrompt();
            return;
        }

        String selectPicture = "select_picture";
        // KITKAT = 4.4 = 19
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // 旧版请求. use ACTION_GET_CONTENT
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/* video/*")
                    .putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            // ACTION_GET_CONTENT receives both types as one space-separated string.
            startActivityForResult(Intent.createChooser(intent, selectPicture),
                                                        504);
        }
        else {
            // ACTION_OPEN_DOCUMENT gets a wildcard type and lists image and video as extra MIME
            // types instead.
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*") // 多种文件同时访问
                    .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"})
                    .putExtra(Intent.EXTRA_LOCAL_ONLY, true),
                       504);
        }
    }

    private void onSwitchCameraClick(View view) {
        // ignore taps within 500 ms of the previous one
        long now = System.currentTimeMillis();
        boolean allowed;
        // The timestamp lives in TouchAreaUtils, not in this fragment. Example: taps at 1000 ms
        // and 1300 ms are 300 ms apart, so the second one is ignored.
        if (now - TouchAreaUtils.lastTouchTime >= 500) {
            TouchAreaUtils.lastTouchTime = now;
            allowed = true;
        }
        else {
            allowed = false;
        }

        if (allowed) {
            // frontFacing is flipped by itself here, not read back from the camera, and it decides
            // whether the flash button shows. Facing values 0 and 1 are swapped.
            frontFacing = !frontFacing;

            switch (cameraView.getFacing()) {
                case 0:
                    cameraView.setFacing(1);
                    break;
                case 1:
                    cameraView.setFacing(0);
                    break;
                default:
                    break;
            }
            CameraView.getSavedFacing(getActivity());

            // The flash button and its widened touch area are hidden while frontFacing is set.
            setFlashVisible(!frontFacing);
        }
    }

    private void onFlashClick(View view) {
        // Cycles the flash mode 0 → 1 → 2 → 0, showing the off, on and auto icons in turn, and
        // passes the new mode to the camera. Any other stored value leaves the button unchanged.
        switch (flashMode) {
            case 0:
                flashMode = 1;
                flashButton.setBackgroundResource(R.drawable.fanfeed_camera_flash);
                cameraView.setFlash(flashMode);
                break;
            case 1:
                flashMode = 2;
                flashButton.setBackgroundResource(R.drawable.fanfeed_camera_flash_auto);
                cameraView.setFlash(flashMode);
                break;
            case 2:
                flashMode = 0;
                flashButton.setBackgroundResource(R.drawable.fanfeed_camera_flash_off);
                cameraView.setFlash(flashMode);
                break;
        }
    }

    private void onSettingsClick(View view) {
        openAppSettings();
    }

    /**
     * Opens the login screen with the fan-feed entry type.
     */
    private static void showFabPrompt() {
        SessionManager.startLoginActivity(ApiManager.LoginType2.TYPE_FANFEED_FAB);
    }

    /**
     * Creates a fresh helper on each call. The delegate rectangles are added in a posted runnable
     * so that they are built after controlLayout has been laid out and the child bounds are known.
     */
    private void initTouchArea() {
        // allow touched views to expand the touch regions
        touchAreaHelper = new ExpandedTouchDelegate(controlLayout);
        controlLayout.post(() -> applyTouchArea());
    }

    private void applyTouchArea() {

        // The flash delegate is kept so setFlashVisible can take its touch area away and give it
        // back without rebuilding the others. The second argument is the extent passed to
        // addDelegateForView for each view.
        touchDelegate = touchAreaHelper.addDelegateForView(flashButton, 100);
        touchAreaHelper.addDelegateForView(galleryContainer, 50);
        touchAreaHelper.addDelegateForView(switchCameraButton, 100);
        touchAreaHelper.addDelegateForView(cameraContainer, 100);

        controlLayout.setTouchDelegate(touchAreaHelper);
    }

    /**
     * Puts the flash delegate back into the helper when the flash button is shown again.
     */
    private void addTouchDelegate() {
        if (touchAreaHelper != null) {
            touchAreaHelper.addDelegate(touchDelegate);
        }
    }

    private void removeTouchDelegate() {
        if ((touchAreaHelper != null) && (touchDelegate != null)) {
            // Removes the flash delegate straight from the helper's delegates collection so the
            // hidden button stops taking touches.
            touchAreaHelper.delegates.remove(touchDelegate);
        }
    }

    /**
     * Loads the flash mode and facing that CameraView saved, so the icon matches the camera after
     * a restart. Facing 1 counts as front, which hides the flash button.
     */
    private void updateFlashIcon() {
        if (cameraView != null) {
            flashMode = CameraView.getSavedFlash(getActivity());
            frontFacing = (CameraView.getSavedFacing(getActivity()) == 1);
        }

        switch (flashMode) {
            case 0:
                flashButton.setBackgroundResource(R.drawable.fanfeed_camera_flash_off);
                break;
            case 1:
                flashButton.setBackgroundResource(R.drawable.fanfeed_camera_flash);
                break;
            case 2:
                flashButton.setBackgroundResource(R.drawable.fanfeed_camera_flash_auto);
                break;
        }

        setFlashVisible(!frontFacing);
    }

    private void setFlashVisible(boolean toShow) {
        if (toShow) {
            flashButton.setVisibility(View.VISIBLE);
            addTouchDelegate();
        }
        else {
            flashButton.setVisibility(View.GONE);
            removeTouchDelegate();
        }
    }

    /**
     * Opens the system app-details page for this package, where the user can grant the missing
     * permissions.
     */
    private void openAppSettings() {
        Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", SysApplication.getInstance().getPackageName(), null));
        settings.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(settings);
    }

    /**
     * The four UI states. Camera, gallery and settings match the show methods with those names,
     * none matches hideCameraUi, and each label is what toString returns.
     */
    public enum CameraMode {
        camera("camera"),
        gallery("gallery"),
        settings("settings"),
        none("none"),
        ;

        final private String label;

        CameraMode(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Checked in order. Without the upload grant everything is hidden. On the first visit the app
     * asks for the missing permissions. After that it only routes on the grants that already
     * exist, without asking again.
     */
    public final void refreshCameraState() {
        if (! CoolDownManager.getInstance().isGrantUpload()) {
            hideCameraUi();
        }
        else if (UserPrefs.isFirstTimeAskPermission(getActivity())) {
            requestCameraPermissions();
        }
        else {
            routePermissions();
        }
    }

    /**
     * Asks for one group at a time, storage (501), then camera (502), then microphone (503). The
     * system dialog pauses the host, so the next onResume calls back in and asks for the next
     * missing group. Once all are granted it shows the camera.
     */
    private void requestCameraPermissions() {
        if (skipPermissionCheck) {
            skipPermissionCheck = false;
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity == null) { // detached
            return;
        }

        if (lacksStoragePermission()) {
            ActivityCompat.requestPermissions(activity, new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            }, 501);
            // onRequestPermissionsResult()
        }
        else if (!hasCameraPermission()) {
            ActivityCompat.requestPermissions(activity, new String[] {
                    Manifest.permission.CAMERA
            }, 502);
        }
        else if (!hasMicrophonePermission()) {
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.RECORD_AUDIO
            }, 503);
        }
        else {
            showCameraUi();
        }
    }

    /**
     * Chooses the mode without any request. Missing storage access leads to the settings prompt.
     * Camera and microphone together give the camera. Any other case is gallery only.
     */
    private void routePermissions() {
        if (lacksStoragePermission()) {
            showSettingsPrompt();
        }
        else if (hasCameraPermission() && hasMicrophonePermission()) {
            showCameraUi();
        }
        else {
            showGalleryOnly();
        }
    }

    private boolean lacksStoragePermission() {
        // A detached fragment counts as lacking storage access, and the two checks below count it
        // as lacking camera and microphone, so nothing is shown as granted while detached.
        return getActivity() == null ||
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasCameraPermission() {
        return getActivity() != null &&
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasMicrophonePermission() {
        return getActivity() != null &&
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Hides every control and sets mode none, so a click on the container would fall through to
     * the permission dialog.
     */
    private void hideCameraUi() {
        mode = CameraMode.none;

        hintText.setVisibility(View.GONE);
        settingsText.setVisibility(View.GONE);

        cameraContainer.setVisibility(View.GONE);
        recordProgress.setVisibility(View.GONE);
        galleryContainer.setVisibility(View.GONE);
        switchCameraButton.setVisibility(View.GONE);

        flashButton.setVisibility(View.GONE);
        switchCameraButton.setVisibility(View.GONE);
    }

    /**
     * Sets up the full camera. It rebuilds the touch areas, resets the record state, posts
     * progress 0, and starts the camera through message 201 only if it is not already running. It
     * shows the teaching toast while the count is low, refreshes the gallery thumbnail and rebinds
     * the listeners.
     */
    private void showCameraUi() {
        initTouchArea();

        mode = CameraMode.camera;

        hintText.setVisibility(View.GONE);
        settingsText.setVisibility(View.GONE);

        cameraContainer.setVisibility(View.VISIBLE);
        recordProgress.setVisibility(View.VISIBLE);
        galleryContainer.setVisibility(View.VISIBLE);
        switchCameraButton.setVisibility(View.VISIBLE);

        recordProgress.setProgress(0);
        recording = false;
        pendingStart = false;

        // Posting tick 0 keeps the progress reset in the same handler queue as the start message.
        uiHandler.obtainMessage(200, 0, -1).sendToTarget();
        if (!cameraStarted) {
            cameraView.setVisibility(View.VISIBLE);
            cameraStarted = true;
            uiHandler.obtainMessage(201).sendToTarget();

            updateFlashIcon();
        }

        int resId = R.string.CToolCameraButtonTeachingToast;
        int showTime = Toast.LENGTH_LONG;
        int commonCount = UserPrefs.getCameraToastCount(getActivity());
        // Count 0, 1 or 2 is raised and the toast shown; at 2 it is stored as 3 and every later
        // call skips the toast.
        if (commonCount < 3) { // first three times
            UserPrefs.setCameraToastCount(getActivity(), ++commonCount);

            ToastUtil.makeToastFromResource(getActivity(), resId, showTime).show();
        }

        updateGalleryThumbnail();

        if (cameraView != null) {
            bindListeners();
        }
    }

    /**
     * Keeps the capture area and gallery visible but sets mode gallery, so a tap opens the
     * permission dialog instead of taking a photo. The camera is not started.
     */
    private void showGalleryOnly() {
        mode = CameraMode.gallery;

        hintText.setVisibility(View.VISIBLE);
        hintText.setText(R.string.CToolPermissionHintCameraAndMicrophone);

        settingsText.setVisibility(View.GONE);

        cameraContainer.setVisibility(View.VISIBLE);
        recordProgress.setVisibility(View.VISIBLE);
        galleryContainer.setVisibility(View.VISIBLE);
        flashButton.setVisibility(View.GONE);
        switchCameraButton.setVisibility(View.GONE);

        updateGalleryThumbnail();
    }

    /**
     * Hides all capture controls and shows the hint and the settings link, whose handler opens the
     * app settings page.
     */
    private void showSettingsPrompt() {
        mode = CameraMode.settings;

        hintText.setVisibility(View.VISIBLE);
        hintText.setText(R.string.CToolPermissionHint);

        settingsText.setVisibility(View.VISIBLE);

        cameraContainer.setVisibility(View.GONE);
        recordProgress.setVisibility(View.GONE);
        galleryContainer.setVisibility(View.GONE);
        flashButton.setVisibility(View.GONE);
        switchCameraButton.setVisibility(View.GONE);
    }

    /**
     * Shows the newer of the latest image and latest video, compared by file modification time,
     * with -1 for a missing file. Example: image at 5000 and video at 7000 gives the video frame.
     * The image wins only when it is strictly newer, so a tie picks the video. With neither file,
     * the default icon is shown.
     */
    private void updateGalleryThumbnail() {
        String imagePath = getLastImagePath();
        String videoPath = getLastVideoPath();

        File imageFile = (TextUtils.isEmpty(imagePath)) ? null : new File(imagePath);
        File videoFile = (TextUtils.isEmpty(videoPath)) ? null : new File(videoPath);

        long imageLastModified = (imageFile != null && imageFile.exists()) ? imageFile.lastModified() : -1;
        long videoLastModified = (videoFile != null && videoFile.exists()) ?  videoFile.lastModified() : -1;

        Bitmap thumbnailBitmap;
        final int TARGET_PIXELS = 1024;
        if ((imageLastModified > 0) && (imageLastModified > videoLastModified)) /* image exists */ {
            thumbnailBitmap = FileUtil.decodeSampledBitmap(Uri.fromFile(imageFile), TARGET_PIXELS);
        }
        else if (videoLastModified > 0) {
            thumbnailBitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
        }
        else {
            thumbnailBitmap = null;
        }

        if (thumbnailBitmap != null) {
            // The corner radius is 7 dp converted to pixels for the rounded thumbnail.
            float corner = SysApplication.getInstance().dpToPx(7);

            Drawable drawable = new RoundedBitmapDrawable2(thumbnailBitmap, (int) corner);
            galleryIcon.setImageDrawable(drawable);
        }
        else {
            galleryIcon.setImageResource(R.drawable.fanfeedgalleryicon2);
        }
    }

    /**
     * Returns the file path of the MediaStore image with the latest DATE_TAKEN. If there is no
     * row, a null cursor or an exception, it returns an empty string, which the caller treats as
     * no file.
     */
    private static String getLastImagePath() {
        String path = "";

        try {
            final String[] imageProjection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN};

            Cursor cursor = SysApplication.getInstance()
                    .getContentResolver()
                    .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageProjection, null, null,
                            MediaStore.Images.Media.DATE_TAKEN + " DESC");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
                cursor.close();
            }
        }
        catch (Exception e) {
            Log.e("FanFeedCameraFragment", "getLastImage - Exception: " + e);
        }

        return path;
    }

    /**
     * Does the same lookup as getLastImagePath for videos, with the same empty-string result on no
     * row or error.
     */
    private static String getLastVideoPath() {
        String path = "";

        try {
            final String[] videoProjection = {MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_TAKEN};

            Cursor cursor = SysApplication.getInstance()
                    .getContentResolver()
                    .query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoProjection, null, null,
                            MediaStore.Video.Media.DATE_TAKEN + " DESC");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
                cursor.close();
            }
        }
        catch (Exception e) {
            Log.e("FanFeedCameraFragment", "getLastVideo - Exception: " + e);
        }

        return path;
    }

    /**
     * Shows a short error toast and then re-runs the mode decision so the controls match the
     * current grants again.
     */
    private void showSelectionError() {
        ToastUtil.makeToastFromResource(SysApplication.getInstance(), R.string.ErrorMsgSelectFileFromOtherPicker, Toast.LENGTH_SHORT).show();
        refreshCameraState();
    }

    /**
     * Handles code 504 for a gallery pick and 1002 for the trimmer. A picked image goes straight
     * to the upload screen, and a picked video goes to TrimmerActivity first. A 1002 result with
     * code 108 is treated as a failed selection.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 504) {
                // Set before any check so the onResume that follows this result skips the refresh,
                // even when the pick turns out to be invalid.
                resultPending = true;

                Uri selectedMediaUri = data.getData();
                FragmentActivity activity = getActivity();
                if (activity != null && selectedMediaUri != null) {
                    String path = life.knowledge4.videotrimmer.utils.FileUtils.getPath(activity, selectedMediaUri);
                    if (path != null) {
                        // Any part of the path matching the app's internal files directory is
                        // replaced by the external storage root.
                        path = path.replace(activity.getFilesDir().getAbsolutePath(),
                                Environment.getExternalStorageDirectory().getAbsolutePath());
                    }

                    // An empty path, or a file with no bytes or no longer there (length 0), is
                    // rejected before the MIME type is read.
                    if (TextUtils.isEmpty(path) || new File(path).length() == 0) {
                        showSelectionError();
                        return;
                    }

                    String mimeType = activity.getContentResolver().getType(selectedMediaUri);
                    if (TextUtils.isEmpty(mimeType)) {
                        showSelectionError();
                        return;
                    }
                    else if (mimeType.contains("image")) {
                        Bundle bundle = new Bundle();
                        bundle.putString("BUNDLE_PATH", path);
                        bundle.putBoolean("BUNDLE_IS_PHOTO", true);
                        startActivity(new Intent(activity, FanFeedUploadActivity.class).putExtras(bundle));
                    }
                    else if (mimeType.contains("video")) {
                        startActivityForResult(new Intent(activity, TrimmerActivity.class)
                                        .putExtra("EXTRA_VIDEO_PATH", path),
                                1002);
                    }
                    else {
                        showSelectionError();
                    }
                }
                else {
                    showSelectionError();
                }
            }
            else if (requestCode == 1002) {
                Bundle bundle = new Bundle();
                // The trimmed file's path comes back in the TRIMMER_VIDEO_PATH extra and is passed
                // on as a video.
                bundle.putString("BUNDLE_PATH", data.getStringExtra("TRIMMER_VIDEO_PATH"));
                bundle.putBoolean("BUNDLE_IS_PHOTO", false);
                if (getActivity() != null)
                    startActivity(new Intent(getActivity(), FanFeedUploadActivity.class).putExtras(bundle));
            }
        }
        else if (requestCode == 1002 && resultCode == 108) {
            showSelectionError();
        }
    }

    /**
     * Writes the captured JPEG off the main thread and then opens the upload screen. It keeps no
     * fragment reference and starts the next screen from the application's current activity.
     */
    static final class SaveImageTask extends AsyncTask<byte[], String, Bundle> {

        private final String tag = "CameraSaveImageTask";

        @Override
        protected Bundle doInBackground(byte[]... photo) {
            try {
                // The file goes into a Camera folder under the public DCIM directory and is named
                // from System.currentTimeMillis() with a .jpg extension.
                File externalDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                File newExternalDirectory = new File(externalDirectory.getAbsolutePath() + "/Camera");
                boolean isNewCreated = newExternalDirectory.mkdirs();
                String fileName = String.format(Locale.getDefault(), "%d.jpg", System.currentTimeMillis());
                File photoFile = new File(newExternalDirectory, fileName);
                FileOutputStream outputStream = new FileOutputStream(photoFile);
                try {
                    outputStream.write(photo[0]);
                    outputStream.flush();
                }
                finally {
                    // The stream is closed even when the write fails; the error then reaches the
                    // outer catch and the task yields null.
                    outputStream.close();
                }

                Bundle bundle = new Bundle();
                bundle.putString("BUNDLE_PATH", photoFile.getAbsolutePath());
                bundle.putBoolean("BUNDLE_IS_PHOTO", true);
                return bundle;
            }
            catch (Exception e) {
                Log.e(tag, "SaveImageTask - Exception: " + e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Bundle bundle) {
            // A null bundle means the save failed, and nothing is opened.
            if (bundle != null) {
                Activity activity = SysApplication.getInstance().currentActivity;
                activity.startActivity(new Intent(activity, FanFeedUploadActivity.class).putExtras(bundle));
            }
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                 int[] grantResults) {
        // PermissionHelper sorts the results and calls back onPermissionsGranted or
        // onPermissionsDenied with the same request code.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * A granted storage or camera request changes nothing here; the following onResume asks for
     * the next group. Only the microphone request, the last one in the chain, marks the chain as
     * finished.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        switch (requestCode) {
            case 501:
                return;
            case 502:
                return;
            case 503:
                askedFirstTimePermission = true;
                return;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        skipPermissionCheck = true; // prevent requesting permission again when onResume()
        // A storage denial leads to the settings prompt; a camera or microphone denial still
        // leaves gallery-only use.
        switch (requestCode) {
            case 501:
                askedFirstTimePermission = true;
                showSettingsPrompt();
                return;
            case 502:
                askedFirstTimePermission = true;
                showGalleryOnly();
                return;
            case 503:
                askedFirstTimePermission = true;
                showGalleryOnly();
                return;
        }
    }

    // A hold that started a recording consumes the long press, so lifting the finger clicks no
    // photo after the video.
    private boolean onCameraLongPress(View view) {
        return recording;
    }

    /**
     * Applies messages on the handler's thread: 200 sets the progress to arg1 and stops recording
     * at the last tick, 201 starts the camera, 202 stops it. It holds the fragment only weakly,
     * and it drops the message once the fragment is gone or has no camera.
     */
    static final class UiHandler extends Handler {
        private final WeakReference<FanFeedCameraFragment> activityRef;

        UiHandler(FanFeedCameraFragment activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FanFeedCameraFragment activity = activityRef.get();
            if (activity == null) {
                return;
            }

            CameraView camera = activity.cameraView;
            if (camera == null) {
                return;
            }

            if (msg.what == 200) {
                if (activity.recordProgress != null) {
                    activity.recordProgress.setProgress(msg.arg1);
                }

                // Ends the recording when the tick count reaches the limit, e.g. tick 1600 with a
                // 15 s setting. Clearing recording first keeps a later finger-up from stopping it
                // a second time.
                if ((activity.recording) && (videoRecordSeconds == msg.arg1)) {
                    activity.recording = false;
                    camera.stopRecordingVideo();
                }
            }
            else if (msg.what == 201) {
                camera.start();
            }
            else if (msg.what == 202) {
                camera.stop();
            }
        }
    }
}
