/*
 * Resizes an activity's content view to the visible part of the window, so that the layout shrinks
 * when the soft keyboard covers the screen. attach registers a global layout listener on the first
 * child of the content frame; the listener keeps the instance alive, so callers do not keep a
 * reference. On each layout pass the visible frame height is measured and written to the child's
 * layout params only when it changed.
 */
package ee.almemex.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class SoftKeyboardResizer {
    private View contentView;
    private FrameLayout.LayoutParams layoutParams;
    private int lastHeight;

    /**
     * Must be called after setContentView, since the content frame's first child is read at once.
     */
    public static void attach(Activity activity) {
        new SoftKeyboardResizer(activity);
    }

    private SoftKeyboardResizer(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        contentView = content.getChildAt(0);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adjustLayout();
            }
        });
        layoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    private int getVisibleHeight() {
        Rect rect = new Rect();
        contentView.getWindowVisibleDisplayFrame(rect);
        return (rect.bottom - rect.top);
    }

    /**
     * lastHeight starts at 0, so the first layout pass always applies. requestLayout triggers
     * another layout pass, which returns early because the height is unchanged, so no loop forms.
     */
    private void adjustLayout() {
        int height = getVisibleHeight();
        if (height == lastHeight)
            return;

        int rootHeight = contentView.getRootView().getHeight();
        int diff = rootHeight - height;
        // Example: root 2000 and visible 1200 give diff 800, more than 500, so the height is set
        // to 1200.
        if (diff > rootHeight / 4) {
            layoutParams.height = rootHeight - diff;
        } else {
            layoutParams.height = height;
        }
        contentView.requestLayout();
        lastHeight = height;
    }
}
