/*
 * After a successful block, removes the reply from the adapter's list and lowers the reply counts
 * shown elsewhere. Failures are ignored.
 */
package mobi.quarador.music.standard.mainView.adapter;

import io.swagger.client.fanfeed.model.FanFeedReply;

import mobi.quarador.music.api.ApiCallback;
import mobi.quarador.music.standard.application.SysApplication;

final class BlockResultCallback implements ApiCallback {
    final BlockClickListener listener;
    final FanFeedReply reply;

    BlockResultCallback(BlockClickListener listener, FanFeedReply reply) {
        this.listener = listener;
        this.reply = reply;
    }

    @Override
    public final void onSuccess(Object response) {
        FanFeedReplyAdapter adapter = listener.adapter;
        adapter.activity.isReplyChanged = true;

        // The header holds adapter position 0, so reply index 2 maps to position 3. A reply that
        // is no longer listed gives indexOf -1, which makes position 0, and it is skipped.
        int position = adapter.replies.indexOf(reply) + 1;
        if (position > 0) {
            adapter.replies.remove(reply);
            adapter.notifyItemRemoved(position);
            adapter.notifyItemRangeChanged(position, adapter.getItemCount() - position);

            if (adapter.expandedPosition > 0) {
                adapter.expandedPosition--;
            }

            // The cached parent post's count is lowered and pushed to the shared feed view model
            // so the feed list shows the new total.
            if (adapter.activity.cachedPost != null) {
                adapter.activity.cachedPost.commentCount--;
                SysApplication.getInstance().fanFeedListViewModel.updateFanFeed(adapter.activity.cachedPost);
            }

            adapter.comment.getMeta().setReplyCount(adapter.comment.getMeta().getReplyCount() - 1);
        }
    }

    @Override
    public final void onFailure(Object error) {
    }
}
