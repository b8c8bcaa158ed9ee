/*
 * Binds inbox activity messages to ActionHolder rows in a RecyclerView. Each bind sets the read or
 * unread background, the sender avatar and badge, a thumbnail, and a text line made of the macro
 * message followed by a relative time. Messages without a sender get a default icon and blank
 * content. The fragment and message list are public, so holders and callers can reach and update
 * them.
 */
package mobi.quarador.music.standard.mainView.adapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;

import quarador.android.a637.R;

import io.swagger.client.inbox.model.InboxMessage;
import io.swagger.client.inbox.model.InboxMessageContext;
import io.swagger.client.inbox.model.InboxMessageUser;

import java.util.List;
import java.util.Map;

import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.mainView.viewHolder.ActionHolder;
import mobi.quarador.music.standard.util.FeedUtil;
import mobi.quarador.music.standard.util.TextFormatUtil;
import mobi.quarador.music.standard.util.TextFormatUtils;

public final class ActionAdapter extends RecyclerView.Adapter {
    public Fragment fragment;
    public List<InboxMessage> messages;
    private Activity activity;

    public ActionAdapter(Activity activity, List<InboxMessage> messages, Fragment fragment) {
        this.activity = activity;
        this.messages = messages;
        this.fragment = fragment;
    }

    @Override
    public int getItemCount() {
        // The list is shared and not copied, so callers must notify the adapter after they change
        // it.
        return messages.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ActionHolder actionHolder = (ActionHolder) holder;
        InboxMessage model = messages.get(position);
        new StringBuilder("bindModel: ").append(position).append(" : ").append(model);
        List<InboxMessage.LabelsEnum> labels = model.getLabels();
        // A background resource of 0 leaves read rows with no background; unread rows get the
        // group colour.
        actionHolder.itemRow.setBackgroundResource(labels.contains(InboxMessage.LabelsEnum.READ) ? 0 : R.color.color_playlist_group_background);
        InboxMessageUser sender = model.getSender();
        if (sender == null) {
            // Rows are recycled, so every view set in the normal path is reset here before the
            // early return.
            actionHolder.imageLoader.displayImage("drawable://2131230968", actionHolder.fanIconView, actionHolder.displayOptions);
            actionHolder.setSubIconVisible(false);
            actionHolder.imageLoader.displayImage(null, actionHolder.notzzImageView, actionHolder.thumbnailOptions);
            actionHolder.eventTextView.setText(null);
            return;
        }

        // System messages are treated like artist messages, which changes how FeedUtil resolves
        // the avatar and display name; a null artist flag counts as false.
        boolean isArtist = labels.contains(InboxMessage.LabelsEnum.SYSTEM) || (sender.getArtist() != null && sender.getArtist());

        // A missing user id becomes 0 before it is passed to FeedUtil.
        long userId = sender.getUserId() == null ? 0 : sender.getUserId();

        actionHolder.imageLoader.displayImage(FeedUtil.resolveAvatarUrl(isArtist, userId, sender.getPortraitUrl()), actionHolder.fanIconView, actionHolder.displayOptions);
        actionHolder.setSubIconVisible(sender.getSuperFan() != null && sender.getSuperFan());

        if (SysApplication.getInstance().isTestEnvironment()) {
            // The message id is shown only in the test environment.
            actionHolder.tvDebug.setText(String.valueOf(model.getMessageId()));
            actionHolder.tvDebug.setVisibility(View.VISIBLE);
        }

        // Superfan messages seen by a guest get a fixed local image instead of the server
        // thumbnail.
        boolean loadSubSubjImage = labels.contains(InboxMessage.LabelsEnum.SUPERFAN) && SysApplication.getInstance().isGuest();
        if (loadSubSubjImage) {
            actionHolder.notzzImageView.setImageResource(R.drawable.sub_activity);
        } else {
            actionHolder.imageLoader.displayImage(model.getThumbnail(), actionHolder.notzzImageView, actionHolder.thumbnailOptions);
        }

        String username = FeedUtil.resolveDisplayName(isArtist, userId, sender.getDisplayName());

        org.joda.time.base.BaseDateTime createdAt = model.getCreatedAt();
        // The elapsed time is measured against the current clock; with no creation time the suffix
        // is empty.
        String timeAgo = createdAt == null ? "" : TextFormatUtils.formatTimeAgo(System.currentTimeMillis(), createdAt.getMillis());

        InboxMessageContext context = model.getContext();
        String messageTemplate = null;
        Map<String, Object> macroArguments = null;
        if (context != null) {
            macroArguments = context.getMacroArguments();
            messageTemplate = context.getMessage();
        }
        SpannableStringBuilder messageBuilder = TextFormatUtil.buildMacroText(username, messageTemplate, macroArguments);
        // In right-to-left layouts the time goes on its own line; otherwise it follows after a
        // space.
        messageBuilder.append(SysApplication.getInstance().isRtl() ? "\n" : " ");
        messageBuilder.append(TextFormatUtil.styledText(timeAgo, false, R.color.color_see_all_comments));
        new StringBuilder("bindModel: messageBuilder - ").append(messageBuilder);
        actionHolder.eventTextView.setText(messageBuilder);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                           int viewType) {
        // Each holder receives the adapter so it can reach the shared list and fragment.
        return new ActionHolder(this, activity.getLayoutInflater().inflate(R.layout.notzz_action_item, parent, false));
    }
}
