/*
 * Click listener that captures a comment row's data when it is built and, on each tap, hands all
 * of it plus the tapped view to CommentAdapter.onPortraitTap. Every value is final, so the data
 * reflects the row at bind time rather than at click time.
 */
package mobi.quarador.music.standard.mainView.adapter;

import android.view.View;

import io.swagger.client.feed.model.FeedComment;

import mobi.quarador.music.standard.model.SuperStarBean;

public final class PortraitTapListener implements View.OnClickListener {
    private final CommentAdapter adapter;
    private final FeedComment comment;
    private final boolean flagA;
    private final boolean flagB;
    private final boolean flagC;
    private final View firstView;
    private final View secondView;
    /**
     * Adapter position recorded at construction, so a row that later moves still reports its old
     * position.
     */
    private final int position;
    private final  SuperStarBean superStar;

    public PortraitTapListener(CommentAdapter adapter, FeedComment comment,
                               boolean flagA, boolean flagB, boolean flagC, View firstView,
                               View secondView, int position, SuperStarBean superStar) {
        this.adapter = adapter;
        this.comment = comment;
        this.flagA = flagA;
        this.flagB = flagB;
        this.flagC = flagC;
        this.firstView = firstView;
        this.secondView = secondView;
        this.position = position;
        this.superStar = superStar;
    }

    @Override
    public void onClick(View view) {
        // The tapped view goes last, after the values captured at bind time.
        this.adapter.onPortraitTap(comment,
                flagA,
                flagB,
                flagC,
                firstView,
                secondView,
                position,
                superStar,
                view);
    }
}
