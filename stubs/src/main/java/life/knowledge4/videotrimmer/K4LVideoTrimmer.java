// Stand-in for K4LVideoTrimmer (life.knowledge4:videotrimmer is not served): shows the video with
// two bars for the start and end of the range (the range at most the maximum duration), and on
// Save cuts that range into a new file with the platform's MediaExtractor and MediaMuxer, or, where
// no codec can cut it here, copies the whole video, and hands the file to the listener.
package life.knowledge4.videotrimmer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Locale;

import life.knowledge4.videotrimmer.interfaces.OnK4LVideoListener;
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

public class K4LVideoTrimmer extends LinearLayout {

    private final VideoView videoView;
    private final SeekBar startBar, endBar;
    private final TextView info;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnTrimVideoListener trimListener;
    private OnK4LVideoListener videoListener;
    private Uri src;
    private int maxDurationMs = Integer.MAX_VALUE;
    private long durationMs;
    private Thread trimThread;

    public K4LVideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        info = new TextView(context);
        info.setGravity(Gravity.CENTER);
        info.setVisibility(GONE);
        addView(info);
        // Two plain seek bars, one for the start and one for the end, take the place of the
        // library's thumbnail timeline and two-handled range bar.
        startBar = new SeekBar(context);
        endBar = new SeekBar(context);
        SeekBar.OnSeekBarChangeListener rangeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                // Keeps start before end and the range within the maximum duration.
                if (bar == startBar) {
                    endBar.setProgress(Math.max(progress, Math.min(endBar.getProgress(), progress + maxDurationMs)));
                    videoView.seekTo(progress);
                } else {
                    startBar.setProgress(Math.min(progress, Math.max(startBar.getProgress(), progress - maxDurationMs)));
                }
                showInfo();
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        };
        startBar.setOnSeekBarChangeListener(rangeListener);
        endBar.setOnSeekBarChangeListener(rangeListener);
        addView(startBar);
        addView(endBar);
        LinearLayout buttons = new LinearLayout(context);
        Button cancel = new Button(context);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> {
            videoView.stopPlayback();
            if (trimListener != null) {
                trimListener.cancelAction();
            }
        });
        Button save = new Button(context);
        save.setText("Save");
        save.setOnClickListener(v -> trim());
        buttons.addView(cancel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(save, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(buttons);
        videoView.setOnPreparedListener(mp -> {
            if (videoListener != null) {
                videoListener.onVideoPrepared();
            }
        });
    }

    public void setMaxDuration(int maxDurationSeconds) {
        maxDurationMs = maxDurationSeconds * 1000;
    }

    public void setOnTrimVideoListener(OnTrimVideoListener listener) {
        trimListener = listener;
    }

    public void setOnK4LVideoListener(OnK4LVideoListener listener) {
        videoListener = listener;
    }

    public void setVideoURI(Uri videoURI) {
        src = videoURI;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(getContext(), videoURI);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            durationMs = duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            durationMs = 0;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
            }
        }
        startBar.setMax((int) durationMs);
        endBar.setMax((int) durationMs);
        startBar.setProgress(0);
        endBar.setProgress((int) Math.min(durationMs, maxDurationMs));
        showInfo();
        videoView.setVideoURI(videoURI);
    }

    public void setVideoInformationVisibility(boolean visible) {
        info.setVisibility(visible ? VISIBLE : GONE);
    }

    /** The whole video's length in milliseconds. */
    public long getVideoDuration() {
        return durationMs;
    }

    /** Stops a trim still running. */
    public void destroy() {
        if (trimThread != null) {
            trimThread.interrupt();
        }
    }

    private void showInfo() {
        info.setText(String.format(Locale.US, "%.1f s - %.1f s", startBar.getProgress() / 1000f, endBar.getProgress() / 1000f));
    }

    private void trim() {
        if (src == null || trimThread != null && trimThread.isAlive()) {
            return;
        }
        videoView.pause();
        if (trimListener != null) {
            trimListener.onTrimStarted();
        }
        long startUs = startBar.getProgress() * 1000L, endUs = endBar.getProgress() * 1000L;
        // This stub always writes the result into the app's cache folder under a time-stamped
        // name. It has no setDestinationPath as the library has, so no other folder can be chosen.
        File out = new File(getContext().getCacheDir(), "trimmed_" + System.currentTimeMillis() + ".mp4");
        trimThread = new Thread(() -> {
            try {
                try {
                    cut(startUs, endUs, out);
                } catch (IOException | RuntimeException noCodec) {
                    copy(out);
                }
                if (!Thread.currentThread().isInterrupted()) {
                    mainHandler.post(() -> {
                        if (trimListener != null) {
                            trimListener.getResult(Uri.fromFile(out));
                        }
                    });
                }
            } catch (IOException e) {
                mainHandler.post(() -> {
                    if (trimListener != null) {
                        trimListener.onError(e.toString());
                    }
                });
            }
        });
        trimThread.start();
    }

    @SuppressLint("WrongConstant")
    private void cut(long startUs, long endUs, File out) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(getContext(), src, null);
            muxer = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int[] tracks = new int[extractor.getTrackCount()];
            int bufferSize = 1 << 20;
            for (int i = 0; i < tracks.length; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                extractor.selectTrack(i);
                tracks[i] = muxer.addTrack(format);
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                }
            }
            if (tracks.length == 0) {
                throw new IOException("no track");
            }
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (!Thread.currentThread().isInterrupted()) {
                info.size = extractor.readSampleData(buffer, 0);
                if (info.size < 0 || extractor.getSampleTime() > endUs) {
                    break;
                }
                info.offset = 0;
                info.presentationTimeUs = Math.max(0, extractor.getSampleTime() - startUs);
                info.flags = extractor.getSampleFlags();
                muxer.writeSampleData(tracks[extractor.getSampleTrackIndex()], buffer, info);
                extractor.advance();
            }
            muxer.stop();
        } finally {
            extractor.release();
            if (muxer != null) {
                muxer.release();
            }
        }
    }

    private void copy(File out) throws IOException {
        try (InputStream in = src.getScheme() == null ? new FileInputStream(src.getPath()) : getContext().getContentResolver().openInputStream(src);
             OutputStream os = new FileOutputStream(out)) {
            if (in == null) {
                throw new IOException("cannot read " + src);
            }
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                os.write(buffer, 0, n);
            }
        }
    }
}
