/*
 * Robolectric tests that drive the overlay inputs and InputValidator through real EditText views.
 * Each test sets a unit system on the injected measurement formatter, types into the shared main
 * and second fields, then reads back a parsed value, null for rejected input, or a validation
 * result. The inputs read the fields' current text when getValue or parseInput is called, so one
 * input object is checked against several entries in a row.
 */
package ee.almemex.settings;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import ee.almemex.NewProcess;
import ee.almemex.inject.Injector;
import ee.almemex.overlay.HeightValidator;
import ee.almemex.overlay.LongRangeInput;
import ee.almemex.overlay.NumberField;
import ee.almemex.overlay.ShortRangeInput;
import ee.almemex.validation.InputValidator;
import ee.almemex.validation.ValidationError;
import ee.almemex.validation.ValidationResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The length, weight and percentage inputs of the settings forms: ranges and units. */
@RunWith(RobolectricTestRunner.class)
public class InputRulesTest {
    @Rule
    public final NewProcess process = new NewProcess();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each test instance gets fresh views. main holds the primary number and second the inches
     * part where a length is split in two. The labels are passed to the inputs but never checked.
     */
    private final EditText main = new EditText(context);
    private final EditText second = new EditText(context);
    private final TextView label1 = new TextView(context);
    private final TextView label2 = new TextView(context);

    /**
     * Sets the unit system on the formatter held by the injected component. Each test calls it
     * before constructing the inputs it checks.
     */
    private static void unitSystem(int system) {
        Injector.component().measurementFormatter().setUnitSystem(system);
    }

    @Test
    public void metricLengthsAreCentimetresUpToTheirLimits() {
        // With this system, 10000 reads as 100.0, the entry divided by 100. 10001 is over the
        // limit, so getValue gives null and puts an error on the field. 0 is rejected too.
        unitSystem(65536);
        LongRangeInput logLength = new LongRangeInput(context, main, label1, second, label2);
        main.setText("10000");
        assertEquals(100.0, logLength.getValue(), 1e-9);
        main.setText("10001");
        assertNull(logLength.getValue());
        assertNotNull(main.getError());
        main.setText("0");
        assertNull(logLength.getValue());

        // The same field read by a ShortRangeInput rejects 1001, while LongRangeInput accepts up
        // to 10000, so its upper bound is lower.
        ShortRangeInput loadWidth = new ShortRangeInput(context, main, label1, second, label2);
        main.setText("1001");
        assertNull(loadWidth.getValue());
    }

    @Test
    public void imperialLengthsAreFeetAndInches() {
        unitSystem(131072);
        LongRangeInput logLength = new LongRangeInput(context, main, label1, second, label2);
        // 10 in main and 6 in second give 10 × 12 + 6 = 126, times 0.0254.
        main.setText("10");
        second.setText("6");
        assertEquals(126 * 0.0254, logLength.getValue(), 1e-9);
        // second is cleared so the earlier 6 does not count. 301 alone is then over the limit.
        main.setText("301");
        second.setText("");
        assertNull(logLength.getValue());

        // Writing back splits 1.0 / 0.0254 ≈ 39.37 into 3 in main and the remaining 3.37 shown as
        // 3 in second, with the fraction dropped.
        logLength.setValue(1.0);
        assertEquals("3", main.getText().toString());
        assertEquals("3", second.getText().toString());
    }

    @Test
    public void varaLengthsOnlyForTheVaraSystem() {
        unitSystem(67584);
        LongRangeInput logLength = new LongRangeInput(context, main, label1, second, label2);
        // 10 gives 8.4 under this system, a factor of 0.84 per entered unit.
        main.setText("10");
        assertEquals(8.4, logLength.getValue(), 1e-9);
    }

    @Test
    public void referenceHeightHasAFloorThatCanBeRelaxed() {
        unitSystem(131072);
        // 3 and 6 make 42 × 0.0254 ≈ 1.07. With the last constructor argument false this entry
        // gives null; with true the same entry is accepted.
        main.setText("3");
        second.setText("6");
        assertNull(new HeightValidator(context, main, label1, second, label2, false).getValue());
        assertEquals(42 * 0.0254, new HeightValidator(context, main, label1, second, label2, true).getValue(), 1e-9);

        unitSystem(65536);
        // Under the other unit system a very large entry is rejected with the floor not relaxed.
        main.setText("100001");
        assertNull(new HeightValidator(context, main, label1, second, label2, false).getValue());
    }

    @Test
    public void weightIsOptionalButBounded() {
        unitSystem(65536);
        NumberField weight = new NumberField(context, main, label1, 65536);
        // A blank field is valid with a null value, so weight may be left out. Non-numeric and
        // oversized entries both come back invalid, and 1500 passes through unchanged.
        main.setText("");
        NumberField.ParseResult blank = weight.parseInput();
        assertEquals(true, blank.valid);
        assertNull(blank.value);
        main.setText("abc");
        assertEquals(false, weight.parseInput().valid);
        main.setText("20000000");
        assertEquals(false, weight.parseInput().valid);
        main.setText("1500");
        assertEquals(1500.0, weight.parseInput().value, 1e-9);
    }

    @Test
    public void percentagesTakeACommaAndStopAtTheFirstFailure() {
        // A comma is taken as the decimal separator: 12,5 parses as 12.5 and passes both checks.
        main.setText("12,5");
        ValidationResult ok = InputValidator.validate(main, ValidationError.NOT_ZERO, ValidationError.MAX_100);
        assertNull(ok.error);
        assertEquals(12.5, ok.value, 1e-9);
        // 101 passes NOT_ZERO but fails MAX_100, which is the error reported. The ShowError
        // variant also puts an error on the field.
        main.setText("101");
        assertEquals(ValidationError.MAX_100, InputValidator.validateAndShowError(context, main, ValidationError.NOT_ZERO, ValidationError.MAX_100).error);
        assertNotNull(main.getError());
        // Three decimals fail MAX_2_AFTER_COMMA.
        main.setText("1.234");
        assertEquals(ValidationError.MAX_2_AFTER_COMMA, InputValidator.validate(main, ValidationError.MAX_2_AFTER_COMMA).error);
    }
}
