package ee.almemex.calc.volume;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The formula registry and one worked value for each formula family (radius in cm, length in m,
 * volume in m³). Board feet: 1 bf = 0.002359737216 m³; 1 in = 2.54 cm; 1 ft = 0.3048 m.
 */
public class VolumeFormulasTest {
	private static final double BF = 0.002359737216;
	private final VolumeFormulas formulas = new VolumeFormulas();

	private double volume(int id, double radius, double length, int timberType, Double taper) {
		return formulas.get(id).volume(radius, length, 65536, timberType, taper);
	}

	@Test
	public void registryHoldsEveryFormulaUnderItsOwnId() {
		int[] ids = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27};
		for (int id : ids) {
			assertEquals(id, formulas.get(id).getId());
			// the taper input is shown exactly for the formulas that read the taper
			boolean taper = id == 16 || id == 22 || id == 25 || id == 26;
			assertEquals("taper " + id, taper, formulas.get(id).isExperimental());
		}
		for (int missing : new int[] {10, 13, 28}) {
			try {
				formulas.get(missing);
				fail("formula " + missing);
			} catch (IllegalArgumentException expected) {
				assertTrue(expected.getMessage().contains(String.valueOf(missing)));
			}
		}
	}

	@Test
	public void cylindricalFormulas() {
		// Cylinder: d 20.0 cm over 4 m: π · 0.1² · 4
		assertEquals(Math.PI * 0.04, volume(0, 10.0, 4.0, 1, null), 1e-9);
		// Ontario: radius 10.4 rounds to 10, d = 20: 0.2² · 0.7854 · 4
		assertEquals(0.04 * 0.7854 * 4, volume(8, 10.4, 4.0, 1, null), 1e-9);
		// Hoppus metric: 20² · 4 · 0.000061685 = 0.098696, 3 places
		assertEquals(0.099, volume(14, 10.0, 4.0, 1, null), 1e-9);
		// SAP pine: π (20 + 4/2)² / 40000 · 4 = 0.15205, 3 places
		assertEquals(0.152, volume(17, 10.0, 4.0, 1, null), 1e-9);
		// South African, type 1: radius 10 is graded to the odd 21; π (21 + 0.5·5)² / 40000 · 5
		assertEquals(Math.PI * 23.5 * 23.5 / 40000 * 5, volume(21, 10.0, 5.0, 1, null), 1e-9);
	}

	@Test
	public void lengthDependentFormulas() {
		// Nilson, timber 1: (20² · 40 · (0.0799 + 0.000146 · 40) + 0.0411 · 40²) / 10000
		assertEquals(0.14376, volume(1, 10.0, 4.0, 1, null), 1e-9);
		// JAS from 6 m: d + (7 - 4)/2 = 21.5; 21.5² · 7.3 / 10000 = 0.33744, 3 places
		assertEquals(0.337, volume(3, 10.0, 7.3, 1, null), 1e-9);
		assertEquals(12, formulas.get(3).roundedDiameter(6.4, 4.0, 65536, 1, null));
		assertEquals(16, formulas.get(3).roundedDiameter(8.7, 4.0, 65536, 1, null));
	}

	@Test
	public void taperFormulas() {
		// Latvian, taper 1 cm/m: π (20² + 24²) · 4 / 80000 = 0.15331, 3 places
		assertEquals(0.153, volume(16, 10.0, 4.0, 1, 1.0), 1e-9);
		// Polish: (20 + 4 · 1 / 2)² · 7.85e-5 · 4
		assertEquals(22 * 22 * 7.85e-5 * 4, volume(22, 10.0, 4.0, 1, 1.0), 1e-9);
		try {
			volume(16, 10.0, 4.0, 1, null);
			fail("taper formula without a taper");
		} catch (NullPointerException expected) {
		}
	}

	@Test
	public void boardFootRules() {
		// Doyle: 20 in over 16 ft: (20 - 4)² · 16 / 16 = 256 bf
		assertEquals(256 * BF, volume(2, 25.4, 16 * 0.3048, 1, null), 1e-9);
		// International 1/4-inch: 10 in over 16 ft, four 4-ft sections of 10, 10.5, 11, 11.5 in:
		// 13.48 + 15.19875 + 17.017 + 18.93475 = 64.63 → 65 bf (to 5 bf)
		assertEquals(65 * BF, volume(5, 12.7, 16 * 0.3048, 1, null), 1e-9);
		// Maine table: 10 in, 16 ft → row (16 - 8) / 2 = 4, column 10 - 6 = 4 → 68 bf
		assertEquals(68 * BF, volume(11, 12.7, 16 * 0.3048, 1, null), 1e-9);
	}

	@Test
	public void gostGradesDiametersAndReadsTheTables() {
		// GOST 2292-88: 1 cm steps below 14 cm (half up), then even centimetres (1 cm or more goes up)
		assertEquals(13, formulas.get(4).roundedDiameter(6.6, 4.0, 65536, 1, null));
		assertEquals(14, formulas.get(4).roundedDiameter(6.8, 4.0, 65536, 1, null));
		assertEquals(14, formulas.get(4).roundedDiameter(7.45, 4.0, 65536, 1, null));
		assertEquals(16, formulas.get(4).roundedDiameter(7.5, 4.0, 65536, 1, null));
		// GOST 2708-75: 20 cm at 4.0 m is 0.147 m³, 22 cm at 6.0 m is 0.28 m³
		assertEquals(0.147, volume(4, 10.0, 4.0, 1, null), 1e-9);
		assertEquals(0.28, volume(4, 10.6, 6.0, 1, null), 1e-9);
		// 8 cm at 3.5 m and 4.5 m
		assertEquals(0.021, volume(4, 4.0, 3.5, 1, null), 1e-9);
		assertEquals(0.031, volume(4, 4.0, 4.5, 1, null), 1e-9);
		// Devprom: the same table, the diameter rounded to the table step
		assertEquals(0.147, volume(24, 10.2, 4.0, 1, null), 1e-9);
		assertEquals(0.154, volume(24, 14.5, 2.0, 1, null), 1e-9);
		// and by the centimetre in the 2.0 and 2.5 m tables, where a thicker log holds more
		for (double length : new double[]{2.0, 2.5}) {
			for (int diam = 5; diam <= 70; diam++) {
				assertTrue(diam + " cm at " + length + " m",
						volume(24, diam / 2.0, length, 1, null) > volume(24, (diam - 1) / 2.0, length, 1, null));
			}
		}
		// a length without a GOST table in the app
		try {
			volume(4, 10.0, 9.1, 1, null);
			fail("no GOST volumes for 9.1 m");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void devpromTakesTheLastTableEntryHalfAStepAboveTheTable() {
		// 101 cm at 4.8 m rounds to 102, a step past the table's last diameter, 100 cm
		assertEquals(102, formulas.get(24).roundedDiameter(50.5, 4.8, 65536, 1, null));
		assertEquals(4.46, volume(24, 50.5, 4.8, 1, null), 1e-9);
	}

	@Test
	public void lithuanianBarkDiameterIsFlooredAfterBark() {
		// bark for type 3 at 20 cm: (20 · 0.6447 + 1.1115) / 10 = 1.40055 → 21.40055 → 21
		assertEquals(21, formulas.get(12).roundedDiameter(10.0, 4.0, 65536, 3, null));
		assertTrue(formulas.get(12).supportsTimberType(3));
		assertFalse(formulas.get(12).supportsTimberType(5));
		// the Lithuanian volume table is not in this build
		try {
			volume(9, 10.0, 4.0, 1, null);
			fail("Lithuanian table");
		} catch (UnsupportedOperationException expected) {
		}
	}
}
