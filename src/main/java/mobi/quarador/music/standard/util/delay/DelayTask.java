/*
 * Sleeps in the background for the first integer passed to execute, in milliseconds, then calls
 * the listener's onComplete on the main thread.
 */
package mobi.quarador.music.standard.util.delay;

import android.os.AsyncTask;

public final class DelayTask extends AsyncTask<Integer, Void, Boolean> {

    private OnCompleteListener2 listener;

    public DelayTask(OnCompleteListener2 listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
        return waitDuration(params);
    }

    private static Boolean waitDuration(Integer[] input) {
        // No argument means no wait and a false result, so the listener is not called.
        if (input.length == 0) {
            return false;
        }

        int duration = input[0];

        try {
            Thread.sleep(duration);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        if (aBoolean) {
            listener.onComplete();
        }
    }

    public interface OnCompleteListener2 {
        void onComplete();
    }
}
