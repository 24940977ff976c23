package ee.almemex.detector;

import android.content.Context;

import ee.almemex.R;
import ee.almemex.util.NamedItem;
import ee.almemex.util.SimpleNamedItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The log detectors a measurement can use: 0 the default detector, 1 the minimum diameter
 * (narrow) detector.
 */
public class DetectorRepository {
    public static List<NamedItem> getDetectors(Context context) {
        List<NamedItem> detectors = new ArrayList<>();
        detectors.add(new SimpleNamedItem(0, context.getString(R.string.detector_default)));
        detectors.add(new SimpleNamedItem(1, context.getString(R.string.detector_minimum_diameter)));
        return detectors;
    }

    /**
     * The name of the detector with this id, or an empty text for an unknown or missing id.
     */
    public static String nameFor(Context context, Integer detectorId) {
        if (detectorId != null) {
            for (NamedItem detector : getDetectors(context)) {
                if (detector.getId() == detectorId) {
                    return detector.getName();
                }
            }
        }
        return "";
    }
}
