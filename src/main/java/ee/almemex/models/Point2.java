/*
 * Holds a mutable point as two public double coordinates.
 */
package ee.almemex.models;

public class Point2 {
	public double xCoord;
	public double yCoord;
	public Point2(double x, double y) {
		xCoord = x;
		yCoord = y;
	}
}
