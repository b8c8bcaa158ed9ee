/*
 * Streams a local file to a URL with an HTTP PUT in the background and reports progress and the
 * outcome to a listener. upload copies the file in 1024-byte chunks, publishes percent progress,
 * and stores the HTTP response code in responseCode. onPostExecute passes that code to onSuccess
 * or onFailure. Success here means only that no exception was thrown; the HTTP code itself is not
 * checked.
 */
package mobi.quarador.music.escapexAPI;

import android.os.AsyncTask;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class FileUploadTask extends AsyncTask<Void, Integer, Boolean>{

	private File file;
	private String url;
	private FileUploadListener listener;
	private int responseCode;

	public FileUploadTask(File file, String url, FileUploadListener listener) {
		this.file = file;
		this.url = url;
		this.listener = listener;
	}
	
    @Override
    protected void onPreExecute() {
    }

	@Override
	protected Boolean doInBackground(Void... voids) {

        return this.upload();
	}

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
        	listener.onSuccess(this.responseCode);
        } else {
        	listener.onFailure(this.responseCode);
        }
    }
    
    @Override
    protected void onProgressUpdate(Integer... values) {
        listener.onProgress(values[0]);

    }
    
    private Boolean upload() {
        Boolean result = Boolean.TRUE;
        try {
            long fileTotalSize = this.file.length();

            HttpURLConnection connection = (HttpURLConnection) new URL(this.url).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("PUT");
            // The body length is fixed at the file size up front, so the file is streamed rather
            // than buffered whole before sending.
            connection.setFixedLengthStreamingMode((int) fileTotalSize);

            DataOutputStream outputStream = null;
            FileInputStream fileInputStream = null;
            try {
            outputStream = new DataOutputStream(connection.getOutputStream());
            fileInputStream = new FileInputStream(this.file);

            long totalBytesRead = 0;
            int bytesRead;
            byte[] buffer;
            int maxBufferSize = 1024;

            System.out.println("FileUploadTask - fileTotalSize:" + fileTotalSize);

            buffer = new byte[maxBufferSize];

            bytesRead = fileInputStream.read(buffer);

            while (bytesRead != -1) {
            	outputStream.write(buffer, 0, bytesRead);
                

        		totalBytesRead += bytesRead;
        		// Example: after 512 of 2048 bytes, progress is 0.25 and is published as 25. An
        		// empty file ends the loop before this division runs.
        		double progress = (double) totalBytesRead / (double) fileTotalSize;
        		this.publishProgress( (int) (progress*100) );

                bytesRead = fileInputStream.read(buffer);
            }

            fileInputStream.close();
            outputStream.flush();

            // Reading the response code completes the request, and it is stored before the finally
            // block closes the streams.
            this.responseCode = connection.getResponseCode();
            this.publishProgress(100);

            System.out.println("FileUploadTask - response code " + this.responseCode);
            } finally {
                // Closes both streams and disconnects whether or not the copy failed; errors on
                // close are ignored.
                if (fileInputStream != null) {
                    try { fileInputStream.close(); } catch (IOException ignored) { }
                }
                if (outputStream != null) {
                    try { outputStream.close(); } catch (IOException ignored) { }
                }
                connection.disconnect();
            }

        } catch (Exception e) {
        	// Any failure returns false, and responseCode stays 0 if it was never read.
        	e.printStackTrace();
            result = Boolean.FALSE;
        }
        
        return result;
    }
	
	public interface FileUploadListener {
		public void onSuccess(int responseCode);
		public void onProgress(Integer progress);
		public void onFailure(int responseCode);
	}
}
