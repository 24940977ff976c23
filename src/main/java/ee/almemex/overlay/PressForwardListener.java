/*
 * Copies the touched view's pressed state to its parent and returns false, leaving the touch
 * unconsumed.
 */
package ee.almemex.overlay;

import android.view.MotionEvent;
import android.view.View;

public class PressForwardListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        View parent = (View) v.getParent();
        parent.setPressed(v.isPressed());
        return false;
    }
}
