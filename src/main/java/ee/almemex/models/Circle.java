package ee.almemex.models;

import java.io.Serializable;

/**
 * A detected log end: centre in image pixels and radius. Built by the native detectors through
 * the (int, int, double) constructor, so the fields and that constructor keep their shapes.
 */
public class Circle implements Serializable {
    public int x;
    public int y;
    public double r;

    public Circle(int x, int y, double r) {
        this.x = x;
        this.y = y;
        this.r = r;
    }
}
