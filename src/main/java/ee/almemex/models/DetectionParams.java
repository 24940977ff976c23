package ee.almemex.models;

/**
 * Diameter statistics of the current detections, given to the detector when a single log is
 * looked for at a tapped point: smallest, largest and average diameter (the average is the
 * detector's start depth).
 */
public class DetectionParams {
    private final double minDiameter;
    private final double maxDiameter;
    private final double zoomValue;

    public DetectionParams(double minDiameter, double maxDiameter, double zoomValue) {
        this.minDiameter = minDiameter;
        this.maxDiameter = maxDiameter;
        this.zoomValue = zoomValue;
    }

    public double getMinDiameter() {
        return minDiameter;
    }

    public double getMaxDiameter() {
        return maxDiameter;
    }

    public double getZoomValue() {
        return zoomValue;
    }
}
