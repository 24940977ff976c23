/*
 * Mutable record of one old picture row: each column has a private field with a getter and setter
 * pair, and nothing checks or converts values in between. Every field is a wrapper type or String,
 * so a column that was NULL can stay null, and a caller that unboxes such a getter's value into a
 * primitive gets a NullPointerException. No method reads more than one field, so fields may be set
 * in any order and any subset may be left unset.
 */
package ee.almemex.db;

/**
 * One row of the version 1 "pictures" table, held while DatabaseMigrations copies it into the
 * measurement and pile tables.
 */
class OldPicture {
    /**
     * Stored as a Long exactly as read; no unit conversion happens in this class.
     */
    private Long dateTaken;
    /**
     * Held as text, unlike the Integer ids below, so any conversion to a number is left to whoever
     * reads this object.
     */
    private String accountId;
    private Double volume;
    private Integer groupId;
    private Double referenceY1;
    private Double referenceY2;
    /**
     * Raw JSON text; it is neither parsed nor validated here.
     */
    private String outerLineJson;
    private Double latitude;
    private Double longitude;
    private Integer deviceAngle;
    private String pictureName;
    /**
     * Kept as Integer rather than Boolean, as are preexisting, deleted and measuredManually, so
     * any number or null passes through unchanged.
     */
    private Integer uploaded;
    private Integer preexisting;
    private Integer apiMeasurementId;
    private Integer deleted;
    private String extension;
    private Integer timberTypeId;
    private Integer timberQualityId;
    private Integer timberCharacteristicId;
    private String pileCoefficientComment;
    private String comment;
    private Double logLength;
    private Double coefficient;
    private Integer storageId;
    private Double referenceSize;
    private Integer measuredManually;
    private Double limitDecrease;

    /**
     * Returns the stored reference, or null when the setter was never called or was given null;
     * the other getters behave the same.
     */
    public Long getDateTaken() {
        return dateTaken;
    }

    /**
     * Accepts any value, null included, and a later call simply replaces the earlier one; every
     * other setter follows this rule.
     */
    public void setDateTaken(Long dateTaken) {
        this.dateTaken = dateTaken;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public Double getVolume() {
        return volume;
    }

    public void setVolume(Double volume) {
        this.volume = volume;
    }

    public Integer getGroupId() {
        return groupId;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    public Double getReferenceY1() {
        return referenceY1;
    }

    public void setReferenceY1(Double referenceY1) {
        this.referenceY1 = referenceY1;
    }

    public Double getReferenceY2() {
        return referenceY2;
    }

    public void setReferenceY2(Double referenceY2) {
        this.referenceY2 = referenceY2;
    }

    public String getOuterLineJson() {
        return outerLineJson;
    }

    public void setOuterLineJson(String outerLineJson) {
        this.outerLineJson = outerLineJson;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Integer getDeviceAngle() {
        return deviceAngle;
    }

    public void setDeviceAngle(Integer deviceAngle) {
        this.deviceAngle = deviceAngle;
    }

    public String getPictureName() {
        return pictureName;
    }

    public void setPictureName(String pictureName) {
        this.pictureName = pictureName;
    }

    public Integer getUploaded() {
        return uploaded;
    }

    public void setUploaded(Integer uploaded) {
        this.uploaded = uploaded;
    }

    public Integer getPreexisting() {
        return preexisting;
    }

    public void setPreexisting(Integer preexisting) {
        this.preexisting = preexisting;
    }

    public Integer getApiMeasurementId() {
        return apiMeasurementId;
    }

    public void setApiMeasurementId(Integer apiMeasurementId) {
        this.apiMeasurementId = apiMeasurementId;
    }

    public Integer getDeleted() {
        return deleted;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public Integer getTimberTypeId() {
        return timberTypeId;
    }

    public void setTimberTypeId(Integer timberTypeId) {
        this.timberTypeId = timberTypeId;
    }

    public Integer getTimberQualityId() {
        return timberQualityId;
    }

    public void setTimberQualityId(Integer timberQualityId) {
        this.timberQualityId = timberQualityId;
    }

    public Integer getTimberCharacteristicId() {
        return timberCharacteristicId;
    }

    public void setTimberCharacteristicId(Integer timberCharacteristicId) {
        this.timberCharacteristicId = timberCharacteristicId;
    }

    public String getPileCoefficientComment() {
        return pileCoefficientComment;
    }

    public void setPileCoefficientComment(String pileCoefficientComment) {
        this.pileCoefficientComment = pileCoefficientComment;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * As with the other Double getters, a null here must be handled before arithmetic, since
     * unboxing it throws.
     */
    public Double getLogLength() {
        return logLength;
    }

    public void setLogLength(Double logLength) {
        this.logLength = logLength;
    }

    public Double getCoefficient() {
        return coefficient;
    }

    public void setCoefficient(Double coefficient) {
        this.coefficient = coefficient;
    }

    public Integer getStorageId() {
        return storageId;
    }

    public void setStorageId(Integer storageId) {
        this.storageId = storageId;
    }

    public Double getReferenceSize() {
        return referenceSize;
    }

    public void setReferenceSize(Double referenceSize) {
        this.referenceSize = referenceSize;
    }

    public Integer getMeasuredManually() {
        return measuredManually;
    }

    public void setMeasuredManually(Integer measuredManually) {
        this.measuredManually = measuredManually;
    }

    public Double getLimitDecrease() {
        return limitDecrease;
    }

    /**
     * No range is enforced by any setter, so negative or NaN values are kept as given.
     */
    public void setLimitDecrease(Double limitDecrease) {
        this.limitDecrease = limitDecrease;
    }
}
