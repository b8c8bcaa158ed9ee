/*
 * Tracks whether the row containing this view is currently shown in its ListView. isItemVisible
 * climbs the parent chain to the nearest ListView and checks whether this view's position lies
 * between the list's first and last visible positions. Outside any ListView it answers false once
 * and true on every later call. The attach, detach and window-visibility callbacks set the
 * attached and windowVisible flags and forward to an optional VisibilityListener, while
 * FirstAttachListener hears only the first attach. Within this class the two flags feed only the
 * debug log line.
 */
package com.elderix.sdk.ui.view;

import android.content.Context;
import android.view.View;
import android.view.ViewParent;
import android.widget.ListView;

import com.elderix.sdk.config.SdkConfig;
import com.elderix.sdk.util.Logger;

public final class ListItemVisibilityView extends View {
    /**
     * Guards FirstAttachListener so onFirstAttach fires once per view instance, even across detach
     * and reattach.
     */
    private boolean attachNotified = false;
    /**
     * Set by the first isItemVisible call; together with a false listFound it turns on the
     * always-visible answer for views with no ListView ancestor.
     */
    private boolean checkStarted = false;
    public VisibilityListener visibilityListener = null;
    public FirstAttachListener attachListener = null;
    /**
     * Cached result of the ancestor search; once true it stays true, and the callbacks stop
     * searching.
     */
    private boolean listFound;
    /**
     * Last position returned by getPositionForView; -1 until isItemVisible has looked one up.
     */
    private int itemPosition;
    public boolean attached;
    public boolean windowVisible;
    /**
     * Time of the last debug log line, which limits logging to one line per 1500 ms.
     */
    private long lastLogTime;

    public interface FirstAttachListener {
        void onFirstAttach();
    }

    public interface VisibilityListener {
        void onDetach();

        void onVisibilityChanged(int i);

        void onAttach();
    }

    public ListItemVisibilityView(Context context) {
        super(context);
        this.itemPosition = -1;
        this.listFound = false;
        this.attached = false;
        this.windowVisible = false;
        this.lastLogTime = 0;
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.attached = true;
        if (this.visibilityListener != null) {
            this.visibilityListener.onAttach();
        }
        if (!this.listFound) {
            // Searching here means a view attached inside a list before isItemVisible first runs
            // never takes the always-visible shortcut.
            this.listFound = findListView() != null;
        }
        // onAttach reaches the visibility listener on every attach, before this one-time
        // first-attach notice.
        if (!this.attachNotified) {
            if (this.attachListener != null) {
                this.attachListener.onFirstAttach();
            }
            this.attachNotified = true;
        }
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.attached = false;
        if (this.visibilityListener != null) {
            this.visibilityListener.onDetach();
        }
    }

    @Override
    protected final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        this.windowVisible = visibility == 0;
        if (this.visibilityListener != null) {
            this.visibilityListener.onVisibilityChanged(visibility);
        }
        if (!this.listFound) {
            this.listFound = findListView() != null;
        }
    }

    public final boolean isItemVisible() {
        // Outside a ListView the item counts as visible once checked
        if (!this.listFound && this.checkStarted) {
            return true;
        }
        // Example: a first call with no ListView ancestor sets this flag and returns false below;
        // later calls return true from the shortcut above unless a callback has since found a
        // ListView.
        this.checkStarted = true;
        boolean isItemVisible = false;
        ListView listView = findListView();
        if (listView == null) {
            return false;
        }
        this.listFound = true;
        // The position is looked up on every call: the ListView may have given this row to
        // another position since. INVALID_POSITION (-1) counts as not visible.
        this.itemPosition = listView.getPositionForView(this);
        // Example: with first visible 4 and last visible 9, position 6 gives true, while position
        // 12 or -1 gives false.
        if (listView.getFirstVisiblePosition() <= this.itemPosition && this.itemPosition <= listView.getLastVisiblePosition()) {
            isItemVisible = true;
        }
        // Math.abs lets logging resume even if the clock moves back more than 1500 ms past
        // lastLogTime.
        if (SdkConfig.debugLogging && Math.abs(System.currentTimeMillis() - this.lastLogTime) > 1500) {
            this.lastLogTime = System.currentTimeMillis();
            StringBuilder sb = new StringBuilder();
            sb.append("isAttach = ");
            sb.append(this.attached);
            sb.append(" isWindowVisible = ");
            sb.append(this.windowVisible);
            sb.append(" first = ");
            sb.append(this.itemPosition);
            sb.append(" result ");
            sb.append(isItemVisible);
            Logger.debug(sb.toString());
        }
        return isItemVisible;
    }

    /**
     * Climbs from this view through each parent that is itself a View and returns the first
     * ListView found. It returns null at the top of the chain or at a parent that is not a View.
     */
    private ListView findListView() {
        View v = this;
        while (true) {
            ViewParent parent = v.getParent();
            if (parent == null) {
                return null;
            }
            if (parent instanceof ListView) {
                return (ListView) v.getParent();
            }
            if (!(parent instanceof View)) {
                return null;
            }
            v = (View) parent;
        }
    }
}
