/*
 * Serializable value holder for one measurement picture, whose fields mirror part of the
 * measurement table's columns and are filled and read through plain setters and getters. Three
 * flags, measuredManually, hidden and deleted, are stored as Integer but read back as Boolean,
 * with null passed through as null. Nothing here touches the database; toString gives a short
 * label built from the name, extension and picture id.
 */
package ee.almemex.db;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives one from the class shape; adding, removing or
 * retyping fields makes copies serialized before the change unreadable.
 */
public class Picture implements Serializable {

    private String pictureName;

    /**
     * Kept apart from pictureName and joined to it with a dot only in toString.
     */
    private String extension;
    /**
     * Boxed types let these values stay null until a setter is called, unlike the primitive
     * pictureId.
     */
    private Double referenceY1;
    private Double referenceY2;
    private Double referenceX1;
    private Double referenceX2;
    private Integer deviceAngle;
    private Long dateTaken;
    private Double volume;
    private Double latitude;
    private Double longitude;
    private Integer diameterCull;
    private Integer formula;
    private String groupId;
    private Integer uploaded;
    /**
     * Starts at -1 and is the id printed by toString.
     */
    private int pictureId = -1;
    private Integer version;
    private String comment;
    private Integer storageId;
    private Integer limitType;
    /**
     * deleted, hidden, timberTypeId and measuredManually start at 0, so on a new instance the
     * Boolean getters report false rather than null.
     */
    private Integer deleted = 0;
    private Integer hidden = 0;
    private Double weight;
    private Integer timberTypeId = 0;
    private Integer measuredManually = 0;
    private String truckLicense;
    private Double taper;
    private String drivePath;

    public Double getVolume() {
        return volume;
    }

    public void setGroupId(String x) {
        this.groupId = x;
    }

    public void setDeviceAngle(Integer x) {
        this.deviceAngle = x;
    }

    public void setDiameterCull(Integer x) {
        this.diameterCull = x;
    }

    public void setReferenceX1(Double x) {
        this.referenceX1 = x;
    }

    public void setComment(String x) {
        this.comment = x;
    }

    public void setDateTaken(Long x) {
        this.dateTaken = x;
    }

    public void setMeasuredManually(Integer x) {
        this.measuredManually = x;
    }

    public void setLimitType(Integer x) {
        this.limitType = x;
    }

    public void setExtension(String x) {
        this.extension = x;
    }

    public void setFormula(Integer x) {
        this.formula = x;
    }

    public void setLatitude(Double x) {
        this.latitude = x;
    }

    public void setReferenceY1(Double x) {
        this.referenceY1 = x;
    }

    public void setWeight(Double weight) {
        this.weight = weight;
    }

    public void setLongitude(Double x) {
        this.longitude = x;
    }

    public void setTimberTypeId(Integer timberTypeId) {
        this.timberTypeId = timberTypeId;
    }

    public void setDrivePath(String drivePath) {
        this.drivePath = drivePath;
    }

    public void setPictureName(String x) {
        this.pictureName = x;
    }

    public void setTruckLicense(String x) {
        this.truckLicense = x;
    }

    public void setHidden(Integer x) {
        this.hidden = x;
    }

    public void setTaper(Double x) {
        this.taper = x;
    }

    public void setReferenceY2(Double x) {
        this.referenceY2 = x;
    }

    public void setReferenceX2(Double x) {
        this.referenceX2 = x;
    }

    public void setStorageId(Integer x) {
        this.storageId = x;
    }

    public void setVersion(Integer x) {
        this.version = x;
    }

    public void setUploaded(Integer x) {
        this.uploaded = x;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setDeleted(Integer x) {
        this.deleted = x;
    }

    public Integer getDeviceAngle() {
        return this.deviceAngle;
    }

    public void setVolume(Double x) {
        this.volume = x;
    }

    public Integer getDiameterCull() {
        return this.diameterCull;
    }

    public Double getReferenceX1() {
        return this.referenceX1;
    }

    public String getComment() {
        return this.comment;
    }

    public Long getDateTaken() {
        return dateTaken;
    }

    /**
     * Maps 1 to true and any other number to false, so 2 also gives false; a null passed to
     * setMeasuredManually comes back as null.
     */
    public Boolean getMeasuredManually() {
        if (measuredManually == null) {
            return null;
        }

        return measuredManually == 1;
    }

    public Integer getLimitType() {
        return this.limitType;
    }

    public String getExtension() {
        return this.extension;
    }

    public Integer getFormula() {
        return this.formula;
    }

    public Double getLatitude() {
        return this.latitude;
    }

    public Double getReferenceY1() {
        return this.referenceY1;
    }

    public Double getWeight() {
        return weight;
    }

    public Double getLongitude() {
        return this.longitude;
    }

    public Integer getTimberTypeId() {
        return timberTypeId;
    }

    public String getDrivePath() {
        return drivePath;
    }

    public String getPictureName() {
        return pictureName;
    }

    public String getTruckLicense() {
        return this.truckLicense;
    }

    /**
     * Same mapping as getMeasuredManually: null stays null and only 1 is true.
     */
    public Boolean getHidden() {
        return hidden == null ? null : hidden == 1;
    }

    public Double getTaper() {
        return this.taper;
    }

    public Double getReferenceY2() {
        return this.referenceY2;
    }

    public Double getReferenceX2() {
        return this.referenceX2;
    }

    public Integer getStorageId() {
        return this.storageId;
    }

    public Integer getVersion() {
        return version;
    }

    public Integer getUploaded() {
        return this.uploaded;
    }

    /**
     * Only 1 reads as true; 0, the starting value, reads as false.
     */
    public Boolean getDeleted() {
        return deleted == null ? null : deleted == 1;
    }

    @Override
    public String toString() {
        // Null fields print as null; with pictureName pile and extension jpg on a new instance
        // this gives "Picture - name: pile.jpg Id: -1".
        return "Picture - name: " + pictureName + "." + extension + " Id: " + pictureId;
    }
}
