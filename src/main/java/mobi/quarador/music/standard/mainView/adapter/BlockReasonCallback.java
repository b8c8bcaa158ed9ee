/*
 * Receives the viewer's choice from the block dialog: the left button blocks the reply as spam and
 * the right as abusive. Each choice first resets the row's action views. It then sends a block
 * request with the reply's post, comment and reply ids, and gives the result to
 * BlockResultCallback with the originating listener, through which the adapter is reached.
 */
package mobi.quarador.music.standard.mainView.adapter;

import io.swagger.client.fanfeed.model.FanFeedReply;

import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.standard.util.DialogUtil;

final class BlockReasonCallback implements DialogUtil.TwoButtonListener {
    final BlockClickListener listener;
    final FanFeedReply reply;
    final String spamText;
    final String abusiveText;

    BlockReasonCallback(BlockClickListener listener, FanFeedReply reply, String spamText,
                        String abusiveText) {
        this.listener = listener;
        this.reply = reply;
        this.spamText = spamText;
        this.abusiveText = abusiveText;
    }

    @Override
    public final void onLeftClick() {
        // The reason sent is the label text of the tapped button.
        String reason = spamText;
        listener.holder.resetActionViews();
        ApiManager.getInstance().getFanFeedClient().blockReply(reply.getPostId(), reply.getCommentId(),
                reply.getReplyId(), reason, new BlockResultCallback(listener, reply));
    }

    @Override
    public final void onRightClick() {
        String reason = abusiveText;
        listener.holder.resetActionViews();
        ApiManager.getInstance().getFanFeedClient().blockReply(reply.getPostId(), reply.getCommentId(),
                reply.getReplyId(), reason, new BlockResultCallback(listener, reply));
    }
}
