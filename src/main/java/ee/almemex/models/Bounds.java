/*
 * Holds the four double edges of a rectangle (left, top, right, bottom) in a form that can be
 * serialized; each edge is 0.0 until it is set.
 */
package ee.almemex.models;

import java.io.Serializable;

public class Bounds implements Serializable {

    /**
     * No setter checks that left is below right or top below bottom, so the edges are kept exactly
     * as given.
     */
    private double right;
    private double bottom;
    private double left;
    private double top;

    public double getRight() {
        return right;
    }

    public double getBottom() {
        return bottom;
    }

    public double getLeft() {
        return left;
    }

    public double getTop() {
        return top;
    }

    public void setRight(double right) {
        this.right = right;
    }

    public void setBottom(double bottom) {
        this.bottom = bottom;
    }

    public void setLeft(double left) {
        this.left = left;
    }

    public void setTop(double top) {
        this.top = top;
    }

    /**
     * Both callbacks have empty bodies, so calling them changes no state.
     */
    public void onSlotChanged(int slot) {
    }

    public void onCodeChanged(int code) {
    }
}
