/*
 * Computes a cubic-metre volume in the same cylinder form as the eucalyptus formula, but with a
 * steeper widening. It is limited to tree id 1 or timber types that cannot be mapped, and it is
 * gated on the SAP formulas feature.
 */
package ee.almemex.calc.volume;

import android.content.Context;

import ee.almemex.R;
import ee.almemex.util.GeometryUtils;
import ee.almemex.util.WoodType;
import ee.almemex.util.WoodTypeMapper;
import ee.almemex.util.features.CoreFeature;
import ee.almemex.util.features.FeatureRegistry;

public class SapPineFormula extends VolumeFormula {
    @Override
    public double volume(double diameter, double length, int treeType, int grade, Double heightOverTotal) {

        double diameterPrecise = preciseDiameter(diameter, length, treeType, grade, heightOverTotal);

        // The diameter is increased by half the length before squaring: d 20 and L 4 give
        // π·22²/40000·4 ≈ 0.152 after rounding to three places.
        return GeometryUtils.roundToPlaces(Math.PI * Math.pow(diameterPrecise + length / 2, 2) / 40000 * length, 3);
    }

    @Override
    public int getId() {
        return 17;
    }

    @Override
    public String getLabel(Context context) {
        return context.getString(R.string.formula_sap_pine);
    }

    @Override
    public String getDescription(Context context) {
        return context.getString(R.string.formula_sap_pine);
    }

    @Override
    public boolean isAvailable(Context context) {
        return FeatureRegistry.INSTANCE.isFeatureEnabled(CoreFeature.SAP_FORMULAS);
    }

    @Override
    public boolean supportsTimberType(int treeId) {
        // Accepts tree id 1 and any id that WoodTypeMapper cannot map to a known wood type.
        return (treeId == 1 || WoodTypeMapper.woodTypeFromCode(treeId) == WoodType.UNKNOWN);
    }

    @Override
    public int roundedDiameter(double diameter, double height, int treeId, int gradeId, Double measurementFrom) {
        // Math.round rounds halves upward, so a diameter of 10.25 doubles to 20.5 and reports 21.
        return (int) Math.round(diameter * 2);
    }

    @Override
    public String getKey() {
        return "sap_pine";
    }

    @Override
    public int getFlags() {
        return 65536;
    }
}
