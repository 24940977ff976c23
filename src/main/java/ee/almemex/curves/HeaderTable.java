/*
 * Looks up tabulated values by snapping a height and each diameter to the nearest header of a grid
 * that a subclass supplies. The constructor turns each header list into ranges around its headers,
 * and sumTableValues binary-searches those ranges after mapping inputs through the subclass's
 * conversions. The fields are static, so the first instance of any subclass fills them and every
 * later instance reuses that data.
 */
package ee.almemex.curves;

import ee.almemex.models.Point2;
import ee.almemex.util.GeometryUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class HeaderTable {
    private static List<Point2> diameterRanges;
    private static List<Point2> heightRanges;
    private static double table[][];
    private static double diameterHeaders[];
    private static double heightHeaders[];

    public HeaderTable() {
        if (table == null) {
            diameterHeaders = getDiameterHeaders();
            heightHeaders = getHeightHeaders();
            table = getTable();
            diameterRanges = buildRanges(diameterHeaders);
            heightRanges = buildRanges(heightHeaders);

            // Rows of the table follow getDiameterHeaders and columns follow getHeightHeaders;
            // only the first row's length is checked.
            if (table.length != diameterHeaders.length
                    || table[0].length != heightHeaders.length) {
                throw new RuntimeException("Table and header sizes do not match");
            }
        }
    }

    // Binary search for the range containing the value; -1 if none does.
    private int findRangeIndex(List<Point2> ranges, double header) {
        int high = ranges.size() - 1;
        int low = 0;
        int middle;

        // Ranges must be ascending; each covers [xCoord, yCoord), so a value equal to an upper
        // bound falls into the next range.
        while (low <= high) {
            middle = (high - low) / 2 + low;

            Point2 current = ranges.get(middle);

            if (header < current.xCoord) {
                high = middle - 1;
            } else if (header >= current.yCoord) {
                low = middle + 1;
            } else {
                return middle;
            }
        }
        return -1;
    }

    /**
     * Each header's range reaches halfway to its neighbours, and the outer ends mirror the inner
     * half-gap: headers 10, 20 and 30 give [5, 15), [15, 25) and [25, 35). At least two headers
     * are required, because the first step reads heads[1].
     */
    protected List<Point2> buildRanges(double[] heads) {
        double lastHead = 0f;
        List<Point2> ranges = new ArrayList<>(heads.length);

        for (int i = 0; i < heads.length; ++i) {
            double head = heads[i];

            if (i == 0) {
                double offset = (heads[i + 1] - head) * 0.5;
                ranges.add(new Point2(head - offset, head + offset));
            } else if (i < heads.length - 1) {
                double nextHead = heads[i + 1];
                double offset = (head - lastHead) * 0.5;
                double offsetNext = (nextHead - head) * 0.5;
                ranges.add(new Point2(head - offset, head + offsetNext));
            } else {
                double offset = (head - lastHead) * 0.5;
                ranges.add(new Point2(head - offset, head + offset));
            }

            lastHead = head;
        }

        for (Point2 r : ranges) {
            r.xCoord = GeometryUtils.roundToPlaces(r.xCoord, 4);
            r.yCoord = GeometryUtils.roundToPlaces(r.yCoord, 4);
        }

        return ranges;
    }

    /**
     * Sums the table values for the given diameters at the given height. A height outside the
     * table uses the nearest edge row, scaled proportionally.
     */
    public double sumTableValues(List<Double> diameters, double height) {
        double volume = 0f;
        double heightRatio = 1;

        float heightMeters = (float) height;
        // The height is searched in the ranges built from getDiameterHeaders, so it selects the
        // table row.
        int heightIndex = rangeIndexOfHeight(diameterRanges, heightMeters);

        boolean unsupportedHeight = heightIndex == -1;

        if (unsupportedHeight) {
            // When the height is out of range, the row clamps to the first or last one, and the
            // sum is later scaled by the height over that row's header: header 10 and height 8
            // give a ratio of 0.8.
            heightIndex = heightMeters < diameterHeaders[0] ? 0 : diameterHeaders.length - 1;
            heightRatio = heightMeters / diameterHeaders[heightIndex];
        }

        for (Double diameterDouble : diameters) {
            float diameter = (float) diameterDouble.doubleValue();

            int diameterIndex = rangeIndexOfDiameter(heightRanges, diameter);

            if (diameterIndex == -1) {
                // A diameter below the first column header adds nothing; a diameter above the
                // range uses the last column, with no scaling of its own.
                if (diameter < heightHeaders[0]) continue;
                else diameterIndex = heightHeaders.length - 1;
            }

            volume += table[heightIndex][diameterIndex];
        }

        return unsupportedHeight ? volume * heightRatio : volume;
    }


    protected int rangeIndexOfDiameter(List<Point2> ranges, double diameter) {
        return findRangeIndex(ranges, toDiameterHeader(diameter));
    }

    protected abstract double toDiameterHeader(double diameter);

    protected int rangeIndexOfHeight(List<Point2> ranges, double height) {
        return findRangeIndex(ranges, toHeightHeader(height));
    }

    protected abstract double toHeightHeader(double height);

    public abstract double[][] getTable();

    public abstract double[] getDiameterHeaders();

    public abstract double[] getHeightHeaders();
}
