/*
 * Builds a TableLayout from inflated layouts. The constructor inflates the table, addTitleRow and
 * addRow append rows in call order, and getTable hands the table to the caller to attach.
 */
package ee.almemex.overlay;

import ee.almemex.R;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.view.ViewCompat;


/**
 * Helper class that generates {@link TableLayout} instances.
 */
public class TableBuilder {
    private final int columnCount;
    private TableLayout table;
    private LayoutInflater inflater;
    private Context context;

    public TableBuilder(Context context, int columns, ViewGroup root) {
        this.columnCount = columns;
        this.context = context;

        inflater = LayoutInflater.from(context);

        // root supplies layout params only; attachToRoot is false, so the caller must add the
        // returned table.
        table = (TableLayout) inflater.inflate(R.layout.table, root, false);
        // A generated id keeps several built tables from sharing one id.
        table.setId(ViewCompat.generateViewId());
    }

    public void addTitleRow(String label) {
        TableRow row = (TableRow) inflater.inflate(R.layout.table_row, table, false);
        TextView labelView = (TextView) inflater.inflate(R.layout.table_cell, row, false);
        labelView.setText(label);
        labelView.setTextColor(context.getResources().getColor(R.color.table_title));
        row.addView(labelView);

        // The cell was inflated with the row as parent, so its params are TableRow.LayoutParams
        // and the cast holds; span stretches the title across all columns.
        TableRow.LayoutParams lp = (TableRow.LayoutParams) labelView.getLayoutParams();
        lp.span = columnCount;
        labelView.setLayoutParams(lp);

        // getDimension already returns pixels, so the PX unit avoids scaling the size a second
        // time.
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.table_title_text_size));

        table.addView(row);
    }

    public void addRow(String... texts) {
        // Each data row needs exactly columnCount cells: a 3-column builder throws on addRow("a",
        // "b").
        if (texts.length != columnCount) {
            throw new IllegalArgumentException(String.format("Invalid number of columns. Columns: %d, expected: %d", texts.length, columnCount));
        }

        TableRow row = (TableRow) inflater.inflate(R.layout.table_row, table, false);

        for (int i = 0; i < texts.length; i++) {
            TextView textView = (TextView) inflater.inflate(R.layout.table_cell, row, false);
            textView.setText(texts[i]);
            row.addView(textView);
        }

        table.addView(row);
    }

    public TableLayout getTable() {
        return table;
    }
}
