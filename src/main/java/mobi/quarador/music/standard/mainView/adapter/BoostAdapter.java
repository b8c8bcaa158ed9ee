/*
 * Binds boost-history inbox messages to BoostHolder rows: a thumbnail, the macro message text
 * without a username, and a formatted creation time. Thumbnail loading reports to a
 * ThumbnailLoadingListener tied to the holder. In the test environment the message id is appended
 * below the time.
 */
package mobi.quarador.music.standard.mainView.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import quarador.android.a637.R;

import io.swagger.client.inbox.model.InboxMessage;
import io.swagger.client.inbox.model.InboxMessageContext;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.mainView.viewHolder.BoostHolder;
import mobi.quarador.music.standard.mainView.viewHolder.ThumbnailLoadingListener;
import mobi.quarador.music.standard.util.TextFormatUtil;

public final class BoostAdapter extends RecyclerView.Adapter {
    /**
     * Public and not copied, so whoever changes it must notify the adapter.
     */
    public List<InboxMessage> messages;

    public BoostAdapter(List<InboxMessage> messages) {
        this.messages = messages;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        BoostHolder boostHolder = (BoostHolder) holder;
        InboxMessage model = messages.get(position);
        new StringBuilder().append(position).append(" : ").append(model);
        // The listener is given the holder so it can react to that row's thumbnail load.
        boostHolder.imageLoader.displayImage(model.getThumbnail(), boostHolder.ivThumbnail, boostHolder.displayOptions, new ThumbnailLoadingListener(boostHolder));
        InboxMessageContext context = model.getContext();
        String messageTemplate = null;
        Map<String, Object> macroArguments = null;
        if (context != null) {
            macroArguments = context.getMacroArguments();
            messageTemplate = context.getMessage();
        }
        // A null username means the text is built from the template and its macro arguments alone.
        SpannableStringBuilder messageBuilder = TextFormatUtil.buildMacroText(null, messageTemplate, macroArguments);

        boostHolder.tvTitle.setText(messageBuilder);
        String timeText;
        if (model.getCreatedAt() == null) {
            timeText = "";
        } else {
            long createdAt = model.getCreatedAt().getMillis();
            // Formats to minutes in the device's default zone and locale; a message with no
            // creation time gets an empty label.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            format.setTimeZone(TimeZone.getDefault());
            timeText = format.format(new Date(createdAt));
        }

        if (SysApplication.getInstance().isTestEnvironment()) {
            // The message id goes on a new line under the time, only in the test environment.
            timeText += "\n" + model.getMessageId();
        }
        boostHolder.tvTime.setText(timeText);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                           int viewType) {
        // The holder keeps a reference to this adapter.
        return new BoostHolder(this, LayoutInflater.from(parent.getContext()).inflate(R.layout.boost_history_item, parent, false));
    }
}
