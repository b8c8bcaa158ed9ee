/*
 * Deletes one feed post off the main thread and, when the server confirms it, updates the shared
 * post list and closes the single-post screen. doInBackground sends EscapeXApi.feedDelete for the
 * first id and blocks on a one-count latch until the response callback records whether the JSON
 * field "response" is true. onPostExecute then runs on the main thread: on failure it only cancels
 * the progress dialog; on success it shows a toast, clears the selected post, removes the
 * activity's current post from the view model, sets NotzzFragment.isFirstLoadPending and finishes
 * the activity. The caller creates and shows the dialog, and this task only cancels it.
 */
package mobi.quarador.music.standard;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import quarador.android.a637.R;

import mobi.quarador.music.escapexAPI.EscapeXApi;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.mainView.NotzzFragment;
import mobi.quarador.music.standard.util.extendobject.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.CountDownLatch;

final class DeletePostTask extends AsyncTask<Long, Void, Boolean> {
    final NotzzSinglePageActivity activity;
    final ProgressDialog progressDialog;

    DeletePostTask(NotzzSinglePageActivity activity, ProgressDialog progressDialog) {
        super();
        this.activity = activity;
        this.progressDialog = progressDialog;
    }

    @Override
    protected Boolean doInBackground(Long... postIds) {
        // A one-element array lets the callback lambda write a result that this method reads back
        // once the latch opens; a plain local could not be assigned from inside the lambda.
        final boolean[] deleted = new boolean[]{false};
        final CountDownLatch replied = new CountDownLatch(1);
        EscapeXApi.feedDelete(postIds[0], response -> {
            if (!TextUtils.isEmpty(response)) {
                try {
                    JSONObject json = new JSONObject(response);
                    boolean[] resultHolder = deleted;
                    boolean success;
                    // A missing or JSON-null "response" field counts as failure; only an explicit
                    // true marks the post as deleted.
                    if (!json.isNull("response") && json.getBoolean("response")) {
                        success = true;
                    } else {
                        success = false;
                    }

                    resultHolder[0] = success;
                    replied.countDown();
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Reached for an empty response or JSON that fails to parse; counting down here too
            // means await returns with false on those paths as well.
            deleted[0] = false;
            replied.countDown();
        });

        // The result flag is read only after the callback has written it, waiting on this background thread.
        try {
            replied.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return deleted[0];
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // A null result can only appear if something other than doInBackground supplies it, and it
        // is handled like a failed delete.
        if (result == null || !result) {
            this.progressDialog.cancel();
            return;
        }
        SysApplication application = SysApplication.getInstance();
        ToastUtil.makeToastFromResource(application, R.string.DeletedSuccessFully, Toast.LENGTH_SHORT).show();
        // The selected post is cleared before the post is removed, so observers of the selection
        // do not keep showing the deleted post.
        SysApplication.getInstance().feedPostsViewModel.clearSelectedPost();
        SysApplication.getInstance().feedPostsViewModel.removePost(this.activity.currentPost);
        NotzzFragment.isFirstLoadPending = true;
        this.progressDialog.cancel();
        this.activity.finish();
    }
}
