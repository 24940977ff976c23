/*
 * Fans one touch event out to any number of TouchDelegates added to it. It reports the event as
 * handled if at least one of them handles it.
 */
package ee.almemex.util;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class CompositeTouchDelegate extends TouchDelegate {

	private static final Rect EMPTY_BOUNDS = new Rect();
	private final List<TouchDelegate> delegates = new ArrayList<TouchDelegate>();

	public CompositeTouchDelegate(View view) {
		// The base class requires bounds, but its own onTouchEvent is overridden, so these empty
		// bounds are never used for hit testing.
		super(EMPTY_BOUNDS, view);
	}

	public void addDelegate(TouchDelegate delegate) {
		if (delegate != null) {
			delegates.add(delegate);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean res = false;

		float x = event.getX();
		float y = event.getY();

		// Every delegate gets the event at its original location.
		for (TouchDelegate delegate : delegates) {
			// A delegate may shift the event's location onto its target view, so the location is
			// reset before each call.
			event.setLocation(x, y);
			// The delegate is called before res is checked, so a true from an earlier delegate
			// does not skip later ones.
			if (delegate.onTouchEvent(event) || res) {
				res = true;
			}
		}

		return res;
	}
}
