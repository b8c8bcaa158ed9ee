// Stand-in for CameraKit's CameraView (com.flurgle:camerakit is not served; the camera is a device
// that can't be had here): a plain preview view. Capturing hands the listener a small JPEG it
// draws; recording hands it a video file it writes, which holds no frames: an ISO base media file
// whose movie header (mvhd) holds the recording's length. The facing and flash
// last set are kept in preferences and read back by getSavedFacing and getSavedFlash.
package com.flurgle.camerakit;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class CameraView extends FrameLayout {

    public static final int FACING_BACK = 0;

    private CameraListener listener = new CameraListener() {
    };
    private int facing;
    private boolean recording;
    private long recordingSince;
    private final Handler main = new Handler(Looper.getMainLooper());

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        facing = getSavedFacing(context);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("camerakit", Context.MODE_PRIVATE);
    }

    public static int getSavedFlash(Context context) {
        return prefs(context).getInt("flash", 0);
    }

    public static int getSavedFacing(Context context) {
        return prefs(context).getInt("facing", FACING_BACK);
    }

    public void start() {
        listener.onCameraOpened();
    }

    public void stop() {
        if (recording) {
            stopRecordingVideo();
        }
        listener.onCameraClosed();
    }

    public int getFacing() {
        return facing;
    }

    public void setFacing(int facing) {
        this.facing = facing;
        prefs(getContext()).edit().putInt("facing", facing).apply();
    }

    public void setFlash(int flash) {
        prefs(getContext()).edit().putInt("flash", flash).apply();
    }

    public void setCameraListener(CameraListener listener) {
        this.listener = listener;
    }

    public void captureImage() {
        Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.DKGRAY);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        picture.recycle();
        main.post(() -> listener.onPictureTaken(jpeg.toByteArray()));
    }

    public void startRecordingVideo() {
        if (recording) {
            throw new IllegalStateException("already recording");
        }
        recording = true;
        recordingSince = SystemClock.elapsedRealtime();
    }

    public void stopRecordingVideo() {
        if (!recording) {
            return;
        }
        recording = false;
        File video = new File(getContext().getCacheDir(), "video_" + System.currentTimeMillis() + ".mp4");
        ByteBuffer mp4 = ByteBuffer.allocate(136);
        mp4.putInt(20).put("ftypisom".getBytes()).putInt(0x200).put("isom".getBytes());
        // moov holding mvhd, version 0: times, timescale (ms), duration, rate, volume, matrix, next track
        mp4.putInt(116).put("moov".getBytes()).putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0)
                .putInt(1000).putInt((int) (SystemClock.elapsedRealtime() - recordingSince)).putInt(0x10000)
                .putShort((short) 0x100).put(new byte[10]).putInt(0x10000).put(new byte[12]).putInt(0x10000)
                .put(new byte[12]).putInt(0x40000000).put(new byte[24]).putInt(1);
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(mp4.array());
        } catch (IOException e) {
            return;
        }
        main.post(() -> listener.onVideoTaken(video));
    }
}
