package ee.almemex.models;

/**
 * A QR code read at one candidate circle: its text and its measured size. Built by the native QR
 * detector.
 */
public class QrDetection {
    private final String code;
    private final Double size;

    public QrDetection(String code, double size) {
        this.code = code;
        this.size = size;
    }

    public String getCode() {
        return code;
    }

    public Double getSize() {
        return size;
    }
}
