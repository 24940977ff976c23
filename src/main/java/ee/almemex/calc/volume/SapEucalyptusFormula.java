/*
 * Computes a cubic-metre volume for eucalyptus logs as a cylinder whose diameter widens in
 * proportion to length. It is offered only while the SAP formulas feature is enabled.
 */
package ee.almemex.calc.volume;

import android.content.Context;

import ee.almemex.R;
import ee.almemex.util.GeometryUtils;
import ee.almemex.util.features.CoreFeature;
import ee.almemex.util.features.FeatureRegistry;

public class SapEucalyptusFormula extends VolumeFormula {
    @Override
    public double volume(double diameter, double length, int treeType, int grade, Double heightOverTotal) {
        double diameterPrecise = preciseDiameter(diameter, length, treeType, grade, heightOverTotal);
        // With the diameter in centimetres, π·d²/40000 is the cross-section in square metres. The
        // diameter grows by 0.4 per unit of length, and the result keeps three decimals: d 20 and
        // L 4 give π·21.6²/40000·4 ≈ 0.147.
        return GeometryUtils.roundToPlaces(Math.PI * Math.pow(diameterPrecise + 0.4 * length, 2) / 40000 * length, 3);
    }

    @Override
    public int getId() {
        return 18;
    }

    @Override
    public String getLabel(Context context) {
        return context.getString(R.string.formula_sap_eucalyptus);
    }

    @Override
    public String getDescription(Context context) {
        return context.getString(R.string.formula_sap_eucalyptus);
    }

    @Override
    public boolean isAvailable(Context context) {
        return FeatureRegistry.INSTANCE.isFeatureEnabled(CoreFeature.SAP_FORMULAS);
    }

    @Override
    public int roundedDiameter(double diameter, double height, int treeId, int gradeId, Double measurementFrom) {
        return (int) Math.round(diameter * 2);
    }

    @Override
    public String getKey() {
        return "sap_eucalyptus";
    }

    @Override
    public int getFlags() {
        return 65536;
    }
}
