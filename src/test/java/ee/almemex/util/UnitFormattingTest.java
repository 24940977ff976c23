package ee.almemex.util;

import android.content.Context;

import ee.almemex.NewProcess;
import ee.almemex.color.Conversions;
import ee.almemex.color.Field;
import ee.almemex.color.MeasurementFormatter;
import ee.almemex.color.Unit;
import ee.almemex.inject.Injector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** The unit system setting and how stored values are shown in it. */
@RunWith(RobolectricTestRunner.class)
public class UnitFormattingTest {
    @Rule
    public final NewProcess process = new NewProcess();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storedMetersShowInTheChosenUnitSystem() {
        MeasurementFormatter formatter = Injector.component().measurementFormatter();
        // Metric until something is stored: a stored diameter of 0.25 m is 25 cm
        assertEquals("25cm", formatter.formatValueWithUnit(0.25, Field.Diameter.INSTANCE));

        formatter.setUnitSystem(131072);
        // Every formatter reads the one setting: 0.25 m / 0.0254 = 9.84 in
        MeasurementFormatter other = Injector.component().measurementFormatter();
        assertEquals("9.84in", other.formatWithUnitPattern(0.25, Field.Diameter.INSTANCE, "0.00"));
        assertEquals(0.254, other.toBaseUnit(10, Field.Diameter.INSTANCE), 1e-9);

        // The board-feet variant keeps imperial lengths and changes only the volume unit
        formatter.setUnitSystem(132096);
        assertEquals(131072, formatter.getUnitSystemKind());
        assertEquals("bf", formatter.preferredUnitLabel(Field.Density.INSTANCE));
        assertEquals("ft", formatter.preferredUnitLabel(Field.Height.INSTANCE));
        // 196608 follows the preference only when it is plain imperial
        assertEquals(65536, formatter.formulaUnitSystem(196608));
        formatter.setUnitSystem(131072);
        assertEquals(131072, formatter.formulaUnitSystem(196608));
        formatter.setUnitSystem(65536);
        assertEquals(65536, formatter.formulaUnitSystem(196608));
    }

    @Test
    public void unknownSystemsAndMixedUnitsAreRefused() {
        MeasurementFormatter formatter = Injector.component().measurementFormatter();
        try {
            formatter.setUnitSystem(196608);
            fail("196608 is only a formula unit system");
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(65536, formatter.getUnitSystem());

        assertEquals(25.4, Conversions.convertValue(10, Unit.LengthUnit.Inch.INSTANCE, Unit.LengthUnit.Centimeter.INSTANCE), 1e-9);
        try {
            Conversions.convertValue(1, Unit.LengthUnit.Meter.INSTANCE, Unit.VolumeUnit.CubicMeter.INSTANCE);
            fail("a length is not a volume");
        } catch (IllegalArgumentException expected) {
        }
        // Rounding rules the volume formulas rest on: ties go up, steps snap half-even
        assertEquals(1.3, GeometryUtils.roundToPlaces(1.25, 1), 1e-9);
        assertEquals(1.0, GeometryUtils.snapToStep(1.25, 0.5), 1e-9);
    }
}
