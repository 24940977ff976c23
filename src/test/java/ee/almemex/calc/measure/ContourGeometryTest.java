package ee.almemex.calc.measure;

import ee.almemex.NewProcess;
import ee.almemex.jni.JniConcaveHull;
import ee.almemex.jni.JniContourTools;
import ee.almemex.models.Circle;
import ee.almemex.viewport.ContourValidator;
import ee.almemex.viewport.LogPartitioner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Point;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The native geometry (libcontourtools, libconcavehull) on shapes with known answers. Robolectric,
 * so that the JNI libraries bind to the one sandbox the app's other tests use.
 */
@RunWith(RobolectricTestRunner.class)
public class ContourGeometryTest {
    @Rule
    public final NewProcess process = new NewProcess();


	static List<Point> path(double... xy) {
		List<Point> points = new ArrayList<>();
		for (int i = 0; i < xy.length; i += 2) points.add(new Point(xy[i], xy[i + 1]));
		return points;
	}

	/** Ray casting. */
	static boolean inside(double x, double y, List<Point> polygon) {
		boolean in = false;
		for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
			Point a = polygon.get(i), b = polygon.get(j);
			if ((a.y > y) != (b.y > y) && x < (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x) in = !in;
		}
		return in;
	}

	private static final List<Point> SQUARE = path(0, 0, 100, 0, 100, 100, 0, 100);

	@Test
	public void innerCoefIsTheShareOfTheContourCoveredByCircles() {
		// one circle inside, one half inside on the right edge, one outside: (100π + 50π) / 10000
		List<Circle> circles = Arrays.asList(new Circle(50, 50, 10), new Circle(100, 50, 10), new Circle(300, 300, 10));
		assertEquals(150 * Math.PI / 10000, JniContourTools.calcInnerCoef(circles, SQUARE, true), 1e-9);
		assertEquals(0.0, JniContourTools.calcInnerCoef(circles, path(0, 0, 100, 0), true), 0.0);
	}

	@Test
	public void pocketsClosedAboveAndBelowAreFilled() {
		// a pocket cut into the right side (vertical lines cross the outline four times) is filled
		List<Point> sidePocket = path(0, 0, 100, 0, 100, 40, 50, 40, 50, 60, 100, 60, 100, 100, 0, 100);
		List<Point> filled = JniContourTools.getContourWithFilledPockets(sidePocket);
		assertEquals(9000, LogPartitioner.INSTANCE.area(sidePocket), 1e-9);
		assertEquals(10000, LogPartitioner.INSTANCE.area(filled), 1e-9);
		assertEquals(4, filled.size());
		// a notch open to the top stays
		List<Point> topNotch = path(0, 0, 40, 0, 40, 50, 60, 50, 60, 0, 100, 0, 100, 100, 0, 100);
		assertEquals(9000, LogPartitioner.INSTANCE.area(JniContourTools.getContourWithFilledPockets(topNotch)), 1e-9);
	}

	@Test
	public void simplificationDropsSmallZigZagsWithoutCrossingItself() {
		List<Point> zigzag = path(0, 0, 10, 2, 20, 0, 30, 2, 40, 0);
		assertEquals(path(0, 0, 40, 0).toString(), JniContourTools.safeSimplifyPath(zigzag, 3.0, false).toString());
		assertEquals(5, JniContourTools.safeSimplifyPath(zigzag, 1.0, false).size());
		// plain Douglas-Peucker drops (50,10) here, and (100,10)-(10,30) then crosses the first edge
		List<Point> hook = path(50, 20, 80, 90, 100, 10, 50, 10, 10, 30, 30, 50);
		List<Point> simple = JniContourTools.safeSimplifyPath(hook, 15.0, false);
		assertFalse(ContourValidator.hasSelfIntersection(hook, false));
		assertFalse(ContourValidator.hasSelfIntersection(simple, false));
		assertEquals(new Point(50, 10), simple.get(3));
	}

	@Test
	public void concaveHullFollowsWideGapsAtThisScale() {
		// a U of logs (radius 10 px), 220 px wide; 1 px/cm digs edges longer than 30 cm
		List<Circle> u = new ArrayList<>();
		for (int i = 0; i <= 10; i++) {
			u.add(new Circle(i * 20, 200, 10));
			u.add(new Circle(0, i * 20, 10));
			u.add(new Circle(200, i * 20, 10));
		}
		double convex = LogPartitioner.INSTANCE.area(new JniConcaveHull().concaveHull(u, 100.0));
		List<Point> hull = new JniConcaveHull().concaveHull(u, 1.0);
		assertEquals(220 * 220, convex, 220 * 220 * 0.02);
		assertTrue(LogPartitioner.INSTANCE.area(hull) < 0.5 * convex);
		assertFalse(ContourValidator.hasSelfIntersection(hull, true));
		for (Circle c : u) {
			assertTrue(inside(c.x, c.y, hull));
		}
	}
}
