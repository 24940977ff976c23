package ee.almemex.calc.measure;

import ee.almemex.NewProcess;
import ee.almemex.calc.DetectionAverages;
import ee.almemex.models.Bounds;
import ee.almemex.models.IntPair;
import ee.almemex.models.IntTriple;
import ee.almemex.models.LogDetection;
import ee.almemex.models.Measurement;
import ee.almemex.models.Pile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The measurement maths per measurement type, on a photo whose reference line is 200 px for 2 m,
 * so 1 px is 1 cm.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasurementProcessorTest {
    @Rule
    public final NewProcess process = new NewProcess();


	private static Measurement measurement(int type, Pile... piles) {
		Measurement m = new Measurement();
		m.setType(type);
		m.setReferenceX1(0.0);
		m.setReferenceY1(0.0);
		m.setReferenceX2(200.0);
		m.setReferenceY2(0.0);
		m.setReferenceSize(2.0);
		m.setPiles(piles);
		return m;
	}

	private static Pile pile(double length, double coefficient, Double loadWidth) {
		Pile p = new Pile();
		p.setLogLength(length);
		p.setCoefficient(coefficient);
		p.setLoadWidth(loadWidth);
		return p;
	}

	/** A 300 × 300 px (3 × 3 m) contour with a pocket 100 px deep, 50 px high cut into its right side. */
	private static List<IntPair> pocketedSquare() {
		int[] xy = {0, 0, 300, 0, 300, 100, 200, 100, 200, 150, 300, 150, 300, 300, 0, 300};
		List<IntPair> targets = new ArrayList<>();
		for (int i = 0; i < xy.length; i += 2) targets.add(new IntPair(xy[i], xy[i + 1]));
		return targets;
	}

	@Test
	public void contourVolumeFromTheOutline() {
		Measurement m = measurement(2, pile(3.0, 0.5, null));
		Bounds line = new Bounds();
		line.setBottom(2.5);
		MeasurementProcessor.INSTANCE.measureTargets(m, pocketedSquare(), Collections.singletonList(line));

		// the raw outline: (9 - 0.5) m² × 3 m × 0.5
		assertEquals(8.5 * 3 * 0.5, m.getVolume(), 1e-9);
		assertEquals(m.getVolume(), m.getPiles()[0].getVolume(), 0.0);
		// width 3 m; height = area with the pocket filled / width = 9 / 3
		assertEquals(3.0, m.getPileWidth(), 1e-9);
		assertEquals(3.0, m.getPileHeight(), 1e-9);
		assertEquals(2.5, m.getAvHeightLine(), 1e-9);

		MeasurementProcessor.INSTANCE.measureTargets(m, pocketedSquare(), Collections.<Bounds>emptyList());
		assertNull(m.getAvHeightLine());
	}

	private static LogDetection log(int x, int y, double pxRadius, double cmRadius) {
		LogDetection log = new LogDetection();
		log.setX(x);
		log.setY(y);
		log.setPxRadius(pxRadius);
		log.setCmRadius(cmRadius);
		return log;
	}

	@Test
	public void logVolumeIsTheSumOfTheFormulaVolumes() {
		// cylinder formula (0), 4 m logs of 20 cm: π · 0.1² · 4 each; weight = round2(volume) / 0.8 · 1000
		Measurement m = measurement(1, pile(4.0, 0.0, null));
		m.setFormula(0);
		m.setTimberTypeId(1);
		m.setWeightCoef(0.8);
		MeasurementProcessor.INSTANCE.measureLogs(m, Arrays.asList(log(50, 50, 10, 10.0), log(80, 50, 10, 10.0)), 65536);

		assertEquals(2 * Math.PI * 0.04, m.getVolume(), 1e-9);
		assertEquals(m.getVolume(), m.getPiles()[0].getVolume(), 0.0);
		assertEquals(0.25 / 0.8 * 1000, m.getWeight(), 1e-9);
	}

	@Test
	public void meanDiameterIsRoundedByTheFormula() {
		// GOST grades 20.0 cm to 20 and 21.2 cm to 22; no logs give NaN
		List<LogDetection> logs = Arrays.asList(log(0, 0, 10, 10.0), log(0, 0, 10, 10.6));
		assertEquals(21.0, DetectionAverages.INSTANCE.averageCoefficient(logs, 4, 4.0, 65536, 1, null), 0.0);
		assertTrue(Double.isNaN(DetectionAverages.INSTANCE.averageCoefficient(Collections.<LogDetection>emptyList(), 4, 4.0, 65536, 1, null)));
	}

	@Test
	public void pileWithCullsAddsTheCullsByFormulaToTheSolidPile() {
		// 3 × 3 m face, coefficient 0.6, 4 m; one cull log (another assortment) of 30 px = 30 cm radius:
		// (9 · 0.6 - π · 0.3²) · 4 + π · 0.3² · 4; logs of the pile's own assortment don't count
		Pile pile = pile(4.0, 0.6, null);
		pile.setAssortmentId(5);
		Measurement m = measurement(8, pile);
		m.setFormula(0);
		m.setTimberTypeId(1);
		List<IntPair> square = new ArrayList<>();
		for (int[] xy : new int[][] {{0, 0}, {300, 0}, {300, 300}, {0, 300}}) square.add(new IntPair(xy[0], xy[1]));
		LogDetection own = log(200, 200, 20, 20.0);
		own.setAssortment(5);
		MeasurementProcessor.INSTANCE.measureFormula(m, Arrays.asList(log(100, 100, 30, 30.0), own), square, null, 65536);

		double cullArea = Math.PI * 0.09;
		assertEquals((9 * 0.6 - cullArea) * 4 + cullArea * 4, m.getVolume(), 1e-9);
		assertEquals(3.0, m.getPileWidth(), 1e-9);
	}

	@Test
	public void truckVolumeIsTheSumOfItsLoads() {
		Measurement m = measurement(3, pile(4.0, 0.6, 2.4), pile(5.0, 0.5, 2.0));
		List<IntTriple> loads = new ArrayList<>();
		for (int[] topBottom : new int[][] {{100, 350}, {400, 200}}) {
			IntTriple t = new IntTriple();
			t.setFirst(50);
			t.setSecond(topBottom[0]);
			t.setThird(topBottom[1]);
			loads.add(t);
		}
		MeasurementProcessor.INSTANCE.measureTruck(m, loads);

		// heights 2.5 m and 2.0 m: 2.5 × 4 × 2.4 × 0.6 + 2.0 × 5 × 2.0 × 0.5
		assertEquals(2.5, m.getPiles()[0].getHeight(), 1e-9);
		assertEquals(14.4, m.getPiles()[0].getVolume(), 1e-9);
		assertEquals(14.4 + 10.0, m.getVolume(), 1e-9);

		try {
			MeasurementProcessor.INSTANCE.measureTruck(measurement(2, pile(4.0, 0.6, 2.4)), loads);
			fail("a contour measurement is not a truck");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void coefficientIsThePackingDensityInsideTheContour() {
		// a coefficient measurement without a reference keeps its volume
		Measurement m = measurement(4, pile(3.0, 0.0, null));
		m.setRefType(1);
		LogDetection log = new LogDetection();
		log.setX(150);
		log.setY(50);
		log.setPxRadius(30.0);
		MeasurementProcessor.INSTANCE.measureWithTargets(m, Arrays.asList(log), pocketedSquare(), 2);

		// 900π px² of logs in 85 000 px² of contour
		assertEquals(900 * Math.PI / 85000, m.getPiles()[0].getCoefficient(), 1e-9);
		assertNull(m.getVolume());
	}

	@Test
	public void heightLinesEveryStepAcrossTheContour() {
		// lines every 1 m (100 px) from the left edge x = 0, which touches the outline once and is
		// skipped; at 100 and 200 the outline spans y 0..300, 3 m
		List<Bounds> lines = SampleSpacingKt.sampleTargets(pocketedSquare(), 1.0, 1.0, null);
		assertEquals(2, lines.size());
		assertEquals(200.0, lines.get(1).getTop(), 0.0);
		assertEquals(3.0, lines.get(1).getBottom(), 1e-9);
		assertEquals(3.0, SampleSpacingKt.averageDiameter(lines), 1e-9);
	}
}
