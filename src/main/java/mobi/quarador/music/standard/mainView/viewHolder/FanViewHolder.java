/*
 * Runs the fans toggle row of a list and its two time labels. A click on the row flips the
 * expanded flag and swaps the button text, but only the constructor that takes a ReplyOptionsHost
 * wires that click. setExpanded lets a binder force the same state without a host. The time labels
 * show only in the test environment and only when given non-empty text.
 */
package mobi.quarador.music.standard.mainView.viewHolder;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import quarador.android.a637.R;

import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.mainView.adapter.ReplyOptionsHost;

public final class FanViewHolder extends RecyclerView.ViewHolder {

    private final TextView buttonMessageTextView;
    private final TextView commentTimeTextView;
    private final TextView starUserTimeTextView;

    /**
     * Starts true, which goes with the see-more label; setExpanded and toggleFans change the flag
     * and the label together so they stay in step.
     */
    private boolean expanded = true;

    /**
     * Leaves the row without a click listener, so the flag changes only through setExpanded.
     */
    public FanViewHolder(View rootView) {
        super(rootView);
        buttonMessageTextView = (TextView) rootView.findViewById(R.id.tvButtonMessage);
        commentTimeTextView = (TextView) rootView.findViewById(R.id.tvCommentTime);
        starUserTimeTextView = (TextView) rootView.findViewById(R.id.tvStarUserTime);
    }

    public FanViewHolder(ReplyOptionsHost host, View rootView) {
        super(rootView);
        buttonMessageTextView = (TextView) rootView.findViewById(R.id.tvButtonMessage);
        commentTimeTextView = (TextView) rootView.findViewById(R.id.tvCommentTime);
        starUserTimeTextView = (TextView) rootView.findViewById(R.id.tvStarUserTime);
        rootView.setOnClickListener(v -> toggleFans(host, v));
    }

    /**
     * When the flag is false, it closes the host's options before going back to the see-more
     * label. When the flag is true, it flips only if the host has no option showing, so a click
     * while options are open changes nothing.
     */
    private void toggleFans(ReplyOptionsHost host, View rootView) {
        if (!expanded) {
            host.dismissOptions();
            buttonMessageTextView.setText(R.string.comment_see_more_fans);
            expanded = true;
        } else {
            if (!host.isOptionVisible()) {
                expanded = false;
                buttonMessageTextView.setText(R.string.comment_see_less_fans);
            }
        }
    }

    public final void setExpanded(boolean expanded) {
        this.expanded = expanded;
        buttonMessageTextView.setText(expanded ? R.string.comment_see_more_fans : R.string.comment_see_less_fans);
    }

    public final void setButtonVisible(boolean visible) {
        buttonMessageTextView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Example: outside the test environment even "5m" hides the label; inside it, null or "" also
     * hides it.
     */
    public final void setCommentTime(String text) {
        if (SysApplication.getInstance().isTestEnvironment() && !TextUtils.isEmpty(text)) {
            commentTimeTextView.setText(text);
            commentTimeTextView.setVisibility(View.VISIBLE);
        } else {
            commentTimeTextView.setVisibility(View.GONE);
        }
    }

    public final void setStarUserTime(String text) {
        if (SysApplication.getInstance().isTestEnvironment() && !TextUtils.isEmpty(text)) {
            starUserTimeTextView.setText(text);
            starUserTimeTextView.setVisibility(View.VISIBLE);
        } else {
            starUserTimeTextView.setVisibility(View.GONE);
        }
    }

}
