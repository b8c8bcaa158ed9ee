/*
 * Handles a tap on a reply's block control by asking the viewer to choose a reason, spam or
 * abusive, in a two-button dialog. The choice goes to BlockReasonCallback, which sends the block
 * request.
 */
package mobi.quarador.music.standard.mainView.adapter;

import android.view.View;

import quarador.android.a637.R;

import io.swagger.client.fanfeed.model.FanFeedReply;

import mobi.quarador.music.standard.mainView.viewHolder.FanFeedCommentHolder;
import mobi.quarador.music.standard.util.DialogUtil;

final class BlockClickListener implements View.OnClickListener {
    final FanFeedReplyAdapter adapter;
    final FanFeedReply reply;
    final FanFeedCommentHolder holder;

    BlockClickListener(FanFeedReplyAdapter adapter,
                       FanFeedReply reply, FanFeedCommentHolder holder) {
        this.adapter = adapter;
        this.reply = reply;
        this.holder = holder;
    }

    @Override
    public final void onClick(View v) {
        // The same localized labels serve as the dialog's buttons and later as the block reason
        // sent with the request.
        String spamText = adapter.activity.getString(R.string.feed_block_spam);
        String abusiveText = adapter.activity.getString(R.string.feed_block_abusive);
        DialogUtil.showTwoButtonDialog(adapter.activity, adapter.activity.getString(R.string.feed_block_message),
                spamText,
                abusiveText,
                new BlockReasonCallback(this, reply,
                        spamText,
                        abusiveText));
    }
}
