// Stand-in for Flipboard's BottomSheetLayout (com.flipboard:bottomsheet-core is not served): a
// layout that shows a sheet view along its bottom edge over its content, dims the content behind
// it, and dismisses the sheet on a tap outside it or on request.
package com.flipboard.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class BottomSheetLayout extends FrameLayout {

    private final View dim;
    private View sheetView;

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dim = new View(context);
        dim.setBackgroundColor(Color.argb(0x66, 0, 0, 0));
        dim.setOnClickListener(v -> dismissSheet(null));
    }

    public void showWithSheetView(View sheetView) {
        if (this.sheetView != null) {
            removeView(this.sheetView);
        } else {
            addView(dim, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        this.sheetView = sheetView;
        addView(sheetView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /** Hides the sheet, then runs runAfterDismiss where it is not null. */
    public void dismissSheet(Runnable runAfterDismiss) {
        if (sheetView != null) {
            removeView(sheetView);
            removeView(dim);
            sheetView = null;
        }
        if (runAfterDismiss != null) {
            runAfterDismiss.run();
        }
    }
}
