/*
 * Uploads one file as the raw body of a single HTTP PUT on a background thread and reports percent
 * progress and the outcome to an UploadListener on the main thread. doInBackground runs
 * performUpload, whose Boolean result onPostExecute maps to onComplete or to onError with the
 * server's message or a generic string. The HTTP status is not judged here: it is stored in the
 * AvatarLoader singleton before success is reported, and the caller checks it there.
 */
package mobi.quarador.music.standard.util.account;

import android.os.AsyncTask;
import android.text.TextUtils;

import quarador.android.a637.R;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import mobi.quarador.music.standard.application.SysApplication;

/*
 * FileUploadTask execute simple file upload function.
 * Does not support multi-part upload.
 */
public final class FileUploadTask extends AsyncTask {
    /**
     * Every callback is made from onProgressUpdate or onPostExecute, so all of them run on the
     * main thread.
     */
    public static interface UploadListener {
        void onProgress(Integer progress);
        void onComplete();
        void onError(String errString);
    }

    private File file;
    private String url;
    private UploadListener listener;
    /**
     * Set only on the exception path, and only when the connection gives a non-empty response
     * message.
     */
    private String errorMessage;
    @Override
    protected final void onPreExecute() {

    }

    @Override
    protected final Object doInBackground(Object[] objects) {
        return performUpload();
    }

    @Override
    protected final void onPostExecute(Object o) {
        // true means the body was sent and a status was read, whatever that status was.
        if ((Boolean)o) {
            listener.onComplete();
        } else if (errorMessage != null) {
            listener.onError(errorMessage);
        } else {
            String errString = SysApplication.getInstance().getString(R.string.err_feed_upload_server_response_format);
            listener.onError(errString);
        }
    }

    @Override
    protected final void onProgressUpdate(Object[] values) {
        // values is the Integer[] passed to publishProgress; its first element is the percent.
        listener.onProgress(((Integer[])values)[0]);
    }

    public FileUploadTask(File file, String url, UploadListener listener) {
        this.file = file;
        this.url = url;
        this.listener = listener;
    }

    private Boolean performUpload() {
        HttpURLConnection conn = null;
        FileInputStream fis = null;
        try {
            // A missing file or an empty URL returns false without contacting the server, and
            // since errorMessage stays null the generic error is reported.
            if (file == null || !file.exists()) {
                return false;
            }
            if (TextUtils.isEmpty(url)) {
                return false;
            }
            long length = file.length();
            URL toUpload = new URL(url);
            new StringBuilder("FileUploadTask - url = ").append(toUpload);
            conn = (HttpURLConnection)toUpload.openConnection();
            // Asks for the connection to close after this request instead of being kept alive for
            // reuse.
            conn.setRequestProperty("Connection", "close");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("PUT");
            // Fixed-length streaming sends the body as it is written instead of buffering it all;
            // the int cast limits this to lengths up to 2^31-1 bytes.
            conn.setFixedLengthStreamingMode((int)length);
            DataOutputStream dataOutputStream = new DataOutputStream(conn.getOutputStream());
            fis = new FileInputStream(file);
            long totalRead = 0;
            int bytesRead;
            byte[] buffer = new byte[1024];
            // The file goes out in 1 KB chunks, with progress truncated to a whole percent: a
            // 2,500-byte file reports 40 after 1,024 bytes, 81 after 2,048 and 100 after 2,500.
            while((bytesRead = fis.read(buffer)) != -1)
            {
                dataOutputStream.write(buffer, 0, bytesRead);
                totalRead += bytesRead;
                int progress = (int)((double)totalRead / length * 100d);
                publishProgress(new Integer[]{progress});
            }
            fis.close();
            dataOutputStream.flush();
            dataOutputStream.close();

            // Reading the status waits for the server's reply to the completed body.
            int responseCode = conn.getResponseCode();
            String responseMsg = conn.getResponseMessage();

            new StringBuilder("connection.getResponseMessage() = ").append(responseMsg);
            // A final 100 is published even for an empty file, where the loop never runs.
            publishProgress(new Integer[]{100});
            // The status is stored before returning, so the listener's onComplete can read it.
            AvatarLoader.getInstance().responseCode = responseCode;
            conn.disconnect();
            return true;
        } catch (Exception e) {
            new StringBuilder("FileUploadTask - Exception e = ").append(e);
        }
        // Reached only after an exception. The server's message, when there is one, is kept for
        // onPostExecute to report (once, on the main thread); otherwise the generic error is.
        try {
            if(conn != null && !TextUtils.isEmpty(conn.getResponseMessage())){
                errorMessage = conn.getResponseMessage();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (fis != null) {
                fis.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (conn != null) {
            // The connection is released on the error path as well.
            conn.disconnect();
        }
        return false;
    }
}
