/*
 * Builds a tapering log's volume by handing each section to OntarioFormula and adding the results,
 * so both volume and rounded diameter follow that formula. It is offered only while the
 * Ontario-with-taper core feature is enabled, and its label and description share one string
 * resource.
 */
package ee.almemex.calc.volume;

import android.content.Context;

import ee.almemex.R;
import ee.almemex.util.features.CoreFeature;
import ee.almemex.util.features.FeatureRegistry;

/**
 * Ontario scaling with taper: sums one-metre sections, each 0.5 wider than the previous one.
 */
public class OntarioTaperScaler extends VolumeFormula {
    @Override
    public double volume(double diameter, double length, int treeType, int grade, Double heightOverTotal) {
        double volume = 0;
        OntarioFormula ontarioFormula = new OntarioFormula();

        // Each pass takes one section at the current diameter, then shortens the remaining length
        // by one and widens the diameter. A remainder under one becomes a short last section:
        // length 2.4 at diameter 20 gives sections 1 at 20, 1 at 20.5 and 0.4 at 21. A length of
        // zero or less skips the loop and returns 0.
        while (length > 0) {
            volume += length < 1
                    ? ontarioFormula.volume(diameter, length, treeType, grade, null)
                    : ontarioFormula.volume(diameter, 1, treeType, grade, null);

            length--;
            diameter += 0.5;
        }

        return volume;
    }

    @Override
    public int getId() {
        return 19;
    }

    @Override
    public String getLabel(Context context) {
        return context.getString(R.string.ontario_with_taper);
    }

    @Override
    public String getDescription(Context context) {
        return context.getString(R.string.ontario_with_taper);
    }

    @Override
    public boolean isAvailable(Context context) {
        return FeatureRegistry.INSTANCE.isFeatureEnabled(CoreFeature.ONTARIO_WITH_TAPER);
    }

    @Override
    public int roundedDiameter(double diameter, double height, int treeId, int gradeId, Double measurementFrom) {
        return new OntarioFormula().roundedDiameter(diameter, height, treeId, gradeId, measurementFrom);
    }

    @Override
    public String getKey() {
        return "ontario_scaler_with_taper";
    }

    @Override
    public int getFlags() {
        return 65536;
    }

}
