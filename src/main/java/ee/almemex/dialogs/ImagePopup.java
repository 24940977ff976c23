/*
 * Shows a drop-down popup holding a grid of locale icons and applies the tapped locale to the app.
 * The constructor inflates the grid, binds it to LocaleHelper's supported locales, measures it and
 * sizes a PopupWindow from that width, and show() anchors the window below a view. Each tap looks
 * up the locale stored in the cell's tag and compares it with the current one. It switches the
 * locale only when they differ, reports 0 for a switch or 1 for no change to the
 * SelectionListener, and always closes the popup.
 */
package ee.almemex.dialogs;

import ee.almemex.R;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import ee.almemex.locale.LocaleHelper;
import ee.almemex.locale.SupportedLocale;

import java.util.List;

public class ImagePopup
{
    /**
     * Receives the tap outcome as a code: 0 when a different locale was just applied, 1 when the
     * tapped locale was already current.
     */
    public interface SelectionListener
    {
        void onItemChosen(int position);
    }

    /**
     * Each grid cell is a bare ImageView showing the locale's icon, so a recycled convertView can
     * always be cast back to ImageView.
     */
    public class ImageAdapter extends BaseAdapter
    {
        private List<SupportedLocale> items;

        public ImageAdapter(List<SupportedLocale> items) {
            this.items = items;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ImageView imageView = null;

            if (convertView != null) {
                imageView = (ImageView) convertView;
            } else {
                imageView = new ImageView(context);
            }

            SupportedLocale item = items.get(position);

            int resource = item.getIconResId();
            Drawable image = context.getResources().getDrawable(resource);
            imageView.setImageDrawable(image);

            // The tag carries the locale to ItemClickListener; binding a cell again replaces both
            // the tag and the click listener of a recycled view.
            imageView.setTag(item);
            imageView.setOnClickListener(new ItemClickListener());

            return imageView;
        }

        @Override
        public SupportedLocale getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, which is why hasStableIds reports false.
            return position;
        }

        class ItemClickListener implements View.OnClickListener
        {
            @Override
            public void onClick(View v) {

                int rc = 0;
                SupportedLocale locale = (SupportedLocale) v.getTag();
                SupportedLocale currentLocale = LocaleHelper.getCurrentLocale(context);
                // Equality with the current locale decides the code: tapping the active flag gives
                // 1 and changes nothing.
                boolean changeCountry = ! currentLocale.equals(locale);

                // With no listener the locale is never changed, but the popup is still dismissed
                // below.
                if (listener != null) {
                    if (changeCountry) {
                        LocaleHelper.setLocale(context, locale);
                        rc = 0;
                        listener.onItemChosen(rc);
                    } else {
                        rc = 1;
                        listener.onItemChosen(rc);
                    }
                }

                popup.dismiss();
            }
        }
    }

    private Context context;
    private SelectionListener listener;
    private PopupWindow popup;
    private GridView grid;
    private int popupWidth;

    @SuppressLint("InflateParams")
    public ImagePopup(Context context, SelectionListener listener)
    {
        this.context = context;
        this.listener = listener;

        // Inflate the popup content
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout root must itself be a GridView, because the inflated view is cast directly to
        // one.
        View view = inflater.inflate(R.layout.popup_table_view, null, false);

        grid = (GridView) view;
        List<SupportedLocale> locales = LocaleHelper.getSupportedLocales();
        ImageAdapter adapter = new ImageAdapter(locales);
        grid.setAdapter(adapter);

        // Measuring with UNSPECIFIED specs yields the grid's natural width before the popup is
        // sized.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // Setup popup
        popupWidth = view.getMeasuredWidth();
        // Adds 252dp, converted to pixels, to the measured width; e.g. at density 2.0 with a
        // measured width of 100px, popupWidth = 100 + 504 = 604.
        popupWidth = (int) (popupWidth + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 252, context.getResources().getDisplayMetrics()));
        popup = new PopupWindow(view, popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setContentView(view);
        Drawable dd = new BitmapDrawable(context.getResources(), "");
        // A background drawable is set together with outside-touchable so that touches outside the
        // window can dismiss it.
        popup.setBackgroundDrawable(dd);
        popup.setOutsideTouchable(true);
    }

    public void show(View anchorView)
    {
        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, context.getResources().getDisplayMetrics());
        // The x offset shifts the popup left by its own width less 36dp, and y drops it 10dp; at
        // density 2.0 with width 604 that is x = -604 + 72 = -532 and y = 20.
        popup.showAsDropDown(anchorView, -popupWidth + px, pixels);
    }
}
