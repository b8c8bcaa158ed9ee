/*
 * After a successful delete, removes the reply row and keeps the adapter's expanded row and reply
 * counts consistent. Failures change nothing.
 */
package mobi.quarador.music.standard.mainView.adapter;

import io.swagger.client.fanfeed.model.FanFeedReply;

import mobi.quarador.music.api.ApiCallback;
import mobi.quarador.music.standard.application.SysApplication;

final class DeleteResultCallback implements ApiCallback {
    final FanFeedReplyAdapter adapter;
    final FanFeedReply reply;

    DeleteResultCallback(FanFeedReplyAdapter adapter, FanFeedReply reply) {
        this.adapter = adapter;
        this.reply = reply;
    }

    @Override
    public final void onSuccess(Object response) {
        int position = adapter.replies.indexOf(reply) + 1;
        if (position > 0) {
            adapter.replies.remove(reply);
            adapter.notifyItemRemoved(position);
            // The rows after the removed one are rebound so their positions match. With 6 replies
            // and position 3 removed, this covers positions 3 to 5.
            adapter.notifyItemRangeChanged(position, adapter.getItemCount() - position);

            // The expanded index follows the shift. If the deleted row was expanded, no row stays
            // expanded. An expanded row below it moves up one, so 5 becomes 4 when row 3 is
            // removed.
            if (adapter.expandedPosition == position) {
                adapter.expandedPosition = -1;
            } else if (adapter.expandedPosition > position) {
                adapter.expandedPosition--;
            }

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
