/*
 * Plain holder for one detection's values: whole-number coordinates and codes, double radii and
 * size, and a string code. Every field is a boxed type or a String, so each may be null, and the
 * parcel wrapper records that with a marker for each field.
 */
package ee.almemex.models;

public class LogDetection {

    private Integer x;
    private Integer y;
    private Double pxRadius;
    private Double cmRadius;
    private Integer assortment;
    private Integer cullType;
    private Double qrSize;
    private String qrCode;
    private Integer measurement;

    public Integer getAssortment() {
        return assortment;
    }

    public Double getCmRadius() {
        return cmRadius;
    }

    public Integer getCullType() {
        return cullType;
    }

    public Integer getMeasurement() {
        return measurement;
    }

    public Double getPxRadius() {
        return pxRadius;
    }

    public String getQrCode() {
        return qrCode;
    }

    public Double getQrSize() {
        return qrSize;
    }

    public Integer getX() {
        return x;
    }

    public Integer getY() {
        return y;
    }

    /**
     * Setters store the given value, null included, with no checks or conversion.
     */
    public void setAssortment(Integer assortment) {
        this.assortment = assortment;
    }

    public void setCmRadius(Double cmRadius) {
        this.cmRadius = cmRadius;
    }

    public void setCullType(Integer cullType) {
        this.cullType = cullType;
    }

    public void setMeasurement(Integer measurement) {
        this.measurement = measurement;
    }

    public void setPxRadius(Double pxRadius) {
        this.pxRadius = pxRadius;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public void setQrSize(Double qrSize) {
        this.qrSize = qrSize;
    }

    public void setX(Integer x) {
        this.x = x;
    }

    public void setY(Integer y) {
        this.y = y;
    }
}
