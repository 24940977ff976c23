package ee.almemex.ui.view;

import android.content.Context;

/**
 * A draggable handle on the picture, such as an end of the reference line. Its semantic point is
 * the centre of the marker drawable.
 */
public class ElementHandle extends SemanticImageView {

    public ElementHandle(Context context) {
        super(context);
    }
}
