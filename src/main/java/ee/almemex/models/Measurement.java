/*
 * Holds one measurement record as a serializable set of nullable boxed fields, plus an array of
 * Pile objects and a list of CustomFieldEntry items. Several yes/no flags are kept as Integer,
 * each with a boolean setter and an is-method that reads null and 0 as false. createFromContext
 * builds a record stamped with the app's version code. copy builds a new record through getters
 * and setters and deep-copies piles and custom fields. copyStripped starts from that copy and
 * nulls fields chosen by its web argument and by TypePredicatesKt checks on the source.
 */
package ee.almemex.models;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Measurement implements Serializable {
	private Integer measurementId;
	private String pictureName;
	private Integer imageId;
	private Integer imageHash;
	private Double volume;
	private Long dateTaken;
	private Integer groupId;
	private Double referenceY1;
	private Double referenceY2;
	private Double referenceX1;
	private Double referenceX2;
	private Double latitude;
	private Double longitude;
	private Integer deviceAngle;
	private Integer uploaded;
	private String extension;
	private Integer preexisting;
	private Integer deleted;
	private String comment;
	/**
	 * Public, unlike the other fields, so callers can read or replace the array without going
	 * through getPiles or setPiles.
	 */
	public Pile[] piles;
	private Integer measuringTime;
	private Double heightLineStep;
	private Double avHeightLine;
	private Integer heightLineOffset;
	private String owner;
	private Integer apiMeasurementId;
	private Integer storageId;
	private Double referenceSize;
	private Integer reported;
	private Integer versionCode;
	private String shipmentNumber;
	private String truckLicense;
	private Integer formula;
	private Integer timberTypeId;
	private Integer diameterCull;
	private Double pileWidth;
	private Double taper;
	private Integer useAutoContour;
	private Double coef;
	private Integer diameterProfileId;
	private Double weightCoef;
	private Integer captureType;
	private Integer accountId;
	private Long dateMeasured;
	private String drivePath;
	private String uuid;
	private Integer type;
	private Double limitDecrease;
	private Integer limitType;
	private Double weight;
	private Integer measured;
	private Integer refType;
	private Double qrSizeReal;
	private Double qrSizePx;
	private Integer uploadAttempts;
	private Double pileHeight;
	private Integer randomValidationFlag;
	private Integer integrationId;
	private Integer detectorId;

	/**
	 * Null until set; copy leaves it null when the source's is null, and otherwise gives the copy
	 * a new list of new entries.
	 */
	private List<CustomFieldEntry> customFieldEntries;

	/**
	 * Five flag fields start at 0, so on a fresh record getPreexisting, isMeasured, isReported and
	 * isDeleted all return false and getUploaded returns 0; every other field starts null.
	 */
	public Measurement() {
		uploaded = 0;
		preexisting = 0;
		deleted = 0;
		reported = 0;
		measured = 0;
	}

	/**
	 * Reads versionCode from the package manager entry for the context's own package name; if that
	 * lookup throws NameNotFoundException, the trace is printed and the record is stamped with 0
	 * instead of failing.
	 */
	public static Measurement createFromContext(Context context) {
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Measurement m = new Measurement();
		m.setVersionCode(versionCode);
		return  m;
	}

	public Integer getIntegrationId() {
		return integrationId;
	}

	public void setDetectorId(Integer detectorId) {
		this.detectorId = detectorId;
	}

	public void setVolume(Double volume) {
		this.volume = volume;
	}

	public Integer getMeasured() {
		return measured;
	}

	public void setDeviceAngle(Integer deviceAngle) {
		this.deviceAngle = deviceAngle;
	}

	public void setWeight(Double weight) {
		this.weight = weight;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setDiameterCull(Integer diameterCull) {
		this.diameterCull = diameterCull;
	}

	public void setWeightCoef(Double weightCoef) {
		this.weightCoef = weightCoef;
	}

	public Double getLimitDecrease() {
		return limitDecrease;
	}

	public void setDiameterProfileId(Integer diameterProfileId) {
		this.diameterProfileId = diameterProfileId;
	}

	public Integer getLimitType() {
		return limitType;
	}

	public void setDrivePath(String drivePath) {
		this.drivePath = drivePath;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setExtension(String e) {
		extension = e;
	}

	public Integer getMeasuringTime() {
		return this.measuringTime;
	}

	public void setFormula(Integer formula) {
		this.formula = formula;
	}

	public String getOwner() {
		return owner;
	}

	public void setGroupId(Integer groupId) {
		this.groupId = groupId;
	}

	public String getPictureName() {
		return pictureName;
	}

	public void setHeightLineOffset(Integer i) {
		this.heightLineOffset = i;
	}

	public Double getPileHeight() {
		return pileHeight;
	}

	public void setHeightLineStep(Double heightLineStep) {
		this.heightLineStep = heightLineStep;
	}

	public Double getPileWidth() {
		return pileWidth;
	}

	public void setMeasurementId(Integer id) {
		measurementId = id;
	}

	/**
	 * Returns the internal array itself, so changes to its elements change this record.
	 */
	public Pile[] getPiles() {
		return piles;
	}

	public void setImageHash(Integer i) {
		imageHash = i;
	}

	/**
	 * Tri-state read: null stays null, 1 gives true and any other stored number gives false. A
	 * stored 2 therefore reads as false here, while the is-methods further down treat any nonzero
	 * value as true.
	 */
	public Boolean getPreexisting() {
		if(preexisting==null) return null;
		return preexisting==1;
	}

	public void setImageId(Integer imageId) {
		this.imageId = imageId;
	}

	public Double getQrSizePx() {
		return qrSizePx;
	}

	public void setIntegrationId(Integer integrationId) {
		this.integrationId = integrationId;
	}

	public Double getQrSizeReal() {
		return qrSizeReal;
	}

	/**
	 * Stores 1 for true and 0 for false, never null; the Integer overload further down stores null
	 * or any number as given.
	 */
	public void setRandomValidationFlag(boolean randomValidationFlag) {
		this.randomValidationFlag = randomValidationFlag ? 1 : 0;
	}

	public Integer getRandomValidationFlag() {
		return randomValidationFlag;
	}

	public void setMeasured(Integer measured) {
		this.measured = measured;
	}

	public Integer getRefType() {
		return refType;
	}

	/**
	 * Maps true to 1 and false to 0. The Integer overload above passes null or any number through
	 * unchanged.
	 */
	public void setMeasured(boolean measured) {
		this.measured = measured ? 1 : 0;
	}

	public Double getReferenceSize() {
		return referenceSize;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getReferenceX1() {
		return referenceX1;
	}

	public void setLimitDecrease(Double i) {
		this.limitDecrease = i;
	}

	public Double getReferenceX2() {
		return referenceX2;
	}

	public void setLimitType(Integer limitType) {
		this.limitType = limitType;
	}

	public Double getReferenceY1() {
		return referenceY1;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public Double getReferenceY2() {
		return referenceY2;
	}

	public void setMeasuringTime(Integer t) {
		this.measuringTime = t;
	}

	public Integer getReported() {
		return reported;
	}

	public void setOwner(String o) {
		owner = o;
	}

	public String getShipmentNumber() {
		return shipmentNumber;
	}

	public void setPictureName(String pictureName) {
		this.pictureName = pictureName;
	}

	public Integer getStorageId() {
		return storageId;
	}

	public void setPileHeight(Double pileHeight) {
		this.pileHeight = pileHeight;
	}

	public Double getTaper(){
		return taper;
	}

	public void setPileWidth(Double pileWidth) {
		this.pileWidth = pileWidth;
	}

	/**
	 * Builds an independent record. Boxed numbers and Strings are immutable, so sharing them is
	 * harmless, while the piles array and the custom field list get new containers and new
	 * elements. Setters called on the copy's piles or entries therefore do not reach the source's.
	 */
	public Measurement copy() {
		Measurement res = new Measurement();
		//copy fields
		res.setMeasurementId(getMeasurementId());
		res.setImageId(getImageId());
		res.setImageHash(getImageHash());
		res.setDateTaken(getDateTaken());
		res.setVolume(getVolume());
		res.setGroupId(getGroupId());
		res.setReferenceY1(getReferenceY1());
		res.setReferenceY2(getReferenceY2());
		res.setReferenceX1(getReferenceX1());
		res.setReferenceX2(getReferenceX2());
		res.setLatitude(getLatitude());
		res.setLongitude(getLongitude());
		res.setDeviceAngle(getDeviceAngle());
		res.setPictureName(getPictureName());
		// Overwrites the constructor's 0 with the source value, so a source uploaded of null stays
		// null in the copy; deleted, reported and measured below behave the same way.
		res.setUploaded(getUploaded());
		// Goes through the Boolean getter and setter, so a stored 1 copies as 1, null as null, and
		// any other number as 0. For example, a source preexisting of 2 becomes 0 in the copy.
		res.setPreexisting(getPreexisting());
		res.setApiMeasurementId(getApiMeasurementId());
		res.setDeleted(getDeleted());
		res.setExtension(getExtension());
		res.setComment(getComment());
		res.setStorageId(getStorageId());
		res.setReferenceSize(getReferenceSize());
		res.setReported(getReported());
		res.setLimitDecrease(getLimitDecrease());
		res.setLimitType(getLimitType());
		res.setType(getType());
		res.setTimberTypeId(getTimberTypeId());
		res.setTruckLicense(getTruckLicense());
		res.setOwner(getOwner());
		res.setShipmentNumber(getShipmentNumber());
		res.setVersionCode(getVersionCode());
		res.setDateMeasured(getDateMeasured());
		res.setDiameterCull(getDiameterCull());
		res.setFormula(getFormula());
		res.setCaptureType(getCaptureType());
		res.setMeasuringTime(getMeasuringTime());
		res.setDrivePath(getDrivePath());
		res.setHeightLineStep(getHeightLineStep());
		res.setPileWidth(getPileWidth());
		res.setUseAutoContour(getUseAutoContour());
		res.setWeight(getWeight());
		res.setUuid(getUuid());
		res.setTaper(getTaper());
		res.setWeightCoef(getWeightCoef());
		res.setDiameterProfileId(getDiameterProfileId());
		// getMeasured returns Integer, so Java picks the Integer overload and the stored number
		// passes through unchanged rather than being folded to 0 or 1.
		res.setMeasured(getMeasured());
		res.setRefType(getRefType());
		res.setQrSizeReal(getQrSizeReal());
		res.setQrSizePx(getQrSizePx());
		res.setUploadAttempts(getUploadAttempts());
		res.setPileHeight(getPileHeight());
		res.setAvHeightLine(getAvHeightLine());
		res.setHeightLineOffset(getHeightLineOffset());
		// Likewise resolves to the Integer overload, keeping null or any number as stored.
		res.setRandomValidationFlag(getRandomValidationFlag());
		res.setIntegrationId(getIntegrationId());
		res.setDetectorId(getDetectorId());

		// A null array leaves the copy's piles null and an empty one gives a new empty array; a
		// null element would make new Pile throw NullPointerException.
		Pile[] resPiles = getPiles();
		if(resPiles!=null) {
			Pile[] copyPiles = new Pile[resPiles.length];
			for(int i=0; i<resPiles.length; ++i) {
				// Pile's copy constructor copies field by field, so copyStripped can null fields
				// on these piles without touching the source's.
				copyPiles[i] = new Pile(resPiles[i]);
			}
			res.setPiles(copyPiles);
		}

		// Each entry is rebuilt from its key and value, giving the copy its own list and entry
		// objects; the key and value themselves are passed along as they are.
		List<CustomFieldEntry> customFields = getCustomFieldEntries();
		if(customFields!=null) {
			List<CustomFieldEntry> copy = new ArrayList<>();
			for(CustomFieldEntry cf : customFields) {
				copy.add(new CustomFieldEntry(cf.getFieldKey(), cf.getValue()));
			}
			res.setCustomFieldEntries(copy);
		}

		return res;
	}

	public Integer getTimberTypeId() {
		return timberTypeId;
	}

	/**
	 * Stores the caller's array reference itself, so later changes to that array show in this
	 * record.
	 */
	public void setPiles(Pile[] piles) {
		this.piles = piles;
	}

	/**
	 * Copies first so that all the nulling below, including on the piles, changes only the new
	 * record. With web false, identifiers and several other fields are also cleared; with web true
	 * they are kept. Fields nulled in both modes include uploaded and measured, so the result
	 * gives getUploaded null and isMeasured false rather than the constructor's 0.
	 */
	public Measurement copyStripped(boolean web) {
		Measurement res = copy();

		// fields that should not be preserved
		if (!web) res.measurementId = null;
		// Volume survives only when TypePredicatesKt.isTypeManual accepts the source record; the
		// check runs on this, whose type the copy shares.
		if (!TypePredicatesKt.isTypeManual(this)) res.volume = null;
		// Set to null, not 0, so getUploaded on the result returns null.
		res.uploaded = null;
		if (!web) res.apiMeasurementId = null;
		if (!web) res.comment = null;
		if (!web) res.limitDecrease = null;
		// Cleared whatever web is, along with measuringTime, pileWidth and measured below.
		res.dateMeasured = null;
		res.measuringTime = null;
		res.pileWidth = null;
		res.measured = null;
		if (!web) res.qrSizePx = null;

		if (!web) {
			res.uuid = null;
		}

		// pileHeight and avHeightLine are cleared in both modes, while heightLineOffset and
		// integrationId survive only when web is true.
		res.pileHeight = null;
		res.avHeightLine = null;
		if(!web) res.heightLineOffset = null;
		if (!web) res.integrationId = null;

		// copy leaves a null piles array null, and there is then nothing to strip.
		if (res.piles != null) for (Pile p: res.piles) {
			// Cleared with web false, matching the record's own measurementId.
			if (!web) p.setMeasurementId(null);
			// Uses the same manual check as the record's volume, so record and pile volumes are
			// kept or cleared together.
			if (!TypePredicatesKt.isTypeManual(this)) p.setVolume(null);
			// Height is cleared only for records that TypePredicatesKt.isTypeTruck accepts; web
			// has no effect here.
			if (TypePredicatesKt.isTypeTruck(this)) p.setHeight(null);
		}
		return res;
	}

	public String getTruckLicense() {
		return truckLicense;
	}

	/**
	 * Maps null to null, true to 1 and false to 0, the inverse of getPreexisting for those three
	 * stored values.
	 */
	public void setPreexisting(Boolean preexisting) {
		if(preexisting==null) this.preexisting = null;
		else if(preexisting) this.preexisting = 1;
		else this.preexisting = 0;
	}

	/**
	 * Returns a Boolean that is never null: null and 0 read as false, and any other number reads
	 * as true.
	 */
	public Boolean isUseAutoContour() {
		return useAutoContour != null && useAutoContour != 0;
	}

	public Integer getType() {
		return type;
	}

	/**
	 * Stores any number as given; getPreexisting then reads only 1 as true.
	 */
	public void setPreexisting(Integer preexisting) {
		this.preexisting = preexisting;
	}

	public Integer getAccountId() {
		return accountId;
	}

	public String getUuid() {
		return uuid;
	}

	public void setQrSizePx(Double qrSizePx) {
		this.qrSizePx = qrSizePx;
	}

	public Integer getApiMeasurementId() {
		return apiMeasurementId;
	}

	public Integer getUploadAttempts() {
		return uploadAttempts;
	}

	public void setQrSizeReal(Double qrSizeReal) {
		this.qrSizeReal = qrSizeReal;
	}

	public Double getAvHeightLine() {
		return avHeightLine;
	}

	public Integer getUploaded() {
		return uploaded;
	}

	public void setRandomValidationFlag(Integer randomValidationFlag) {
		this.randomValidationFlag = randomValidationFlag;
	}

	public Integer getCaptureType() {
		return this.captureType;
	}

	public Integer getUseAutoContour() {
		return useAutoContour;
	}

	public void setRefType(Integer refType) {
		this.refType = refType;
	}

	public Double getCoef() {
		return coef;
	}

	public Integer getVersionCode() {
		return versionCode;
	}

	public void setReferenceSize(Double d) {
		referenceSize = d;
	}

	public String getComment() {
		return comment;
	}

	public Double getVolume() {
		return volume;
	}

	public void setReferenceX1(Double d) {
		this.referenceX1 = d;
	}

	/**
	 * Returns the stored list itself, so changes made through it alter this record.
	 */
	public List<CustomFieldEntry> getCustomFieldEntries() {
		return customFieldEntries;
	}

	public Double getWeight() {
		return weight;
	}

	public void setReferenceX2(Double d) {
		this.referenceX2 = d;
	}

	public Long getDateMeasured() {
		return dateMeasured;
	}

	public Double getWeightCoef() {
		return weightCoef;
	}

	public void setReferenceY1(Double d) {
		this.referenceY1 = d;
	}

	public Long getDateTaken() {
		return dateTaken;
	}

	/**
	 * Null and 0 read as false and any other number as true; isDeleted, isMeasured and isReported
	 * below follow the same rule.
	 */
	public boolean isRandomValidationFlag() {
		return randomValidationFlag != null && randomValidationFlag != 0;
	}

	public void setReferenceY2(Double d) {
		this.referenceY2 = d;
	}

	public Integer getDeleted() {
		return deleted;
	}

	public boolean isDeleted() {
		return deleted != null && deleted != 0;
	}

	public void setReported(Integer reported) {
		this.reported = reported;
	}

	public Integer getDetectorId() {
		return detectorId;
	}

	public boolean isMeasured() {
		return measured != null && measured != 0;
	}

	public void setReported(boolean reported) {
		if(reported) this.reported = 1;
		else this.reported = 0;
	}

	public Integer getDeviceAngle() { return this.deviceAngle; }

	public boolean isReported() {
		return this.reported != null && this.reported != 0;
	}

	public void setShipmentNumber(String shipmentNumber) {
		this.shipmentNumber = shipmentNumber;
	}

	public Integer getDiameterCull() {
		return diameterCull;
	}

	public void setStorageId(Integer storageId) {
		this.storageId = storageId;
	}

	public Integer getDiameterProfileId() {
		return diameterProfileId;
	}

	public void setAccountId(Integer accountId) {
		this.accountId = accountId;
	}

	public void setTaper(Double taper) {
		this.taper = taper;
	}

	public String getDrivePath() {
		return drivePath;
	}

	public void setApiMeasurementId(Integer id) {
		apiMeasurementId = id;
	}

	public void setTimberTypeId(Integer timberTypeId) {
		this.timberTypeId = timberTypeId;
	}

	public String getExtension() {
		return extension;
	}

	public void setAvHeightLine(Double avHeightLine) {
		this.avHeightLine = avHeightLine;
	}

	public void setTruckLicense(String truckLicense) {
		this.truckLicense = truckLicense;
	}

	public Integer getFormula() {
		return formula;
	}

	public void setCaptureType(Integer captureType) {
		this.captureType = captureType;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Integer getGroupId() {
		return groupId;
	}

	public void setCoef(Double coef) {
		this.coef = coef;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public Integer getHeightLineOffset() {
		return heightLineOffset;
	}

	public void setComment(String c) {
		comment = c;
	}

	public void setUploadAttempts(Integer uploadAttempts) {
		this.uploadAttempts = uploadAttempts;
	}

	public Double getHeightLineStep() {
		return heightLineStep;
	}

	public void setCustomFieldEntries(List<CustomFieldEntry> customFieldEntries) {
		this.customFieldEntries = customFieldEntries;
	}

	public void setUploaded(Integer uploaded) {
		this.uploaded = uploaded;
	}

	public Integer getMeasurementId() {
		return this.measurementId;
	}

	public void setDateMeasured(Long date) {
		this.dateMeasured = date;
	}

	public void setUseAutoContour(Integer use_auto_radius) {
		this.useAutoContour = use_auto_radius;
	}

	public Integer getImageHash() {
		return imageHash;
	}

	public void setDateTaken(Long dateTaken) {
		this.dateTaken = dateTaken;
	}

	/**
	 * False stores null rather than 0, so getUseAutoContour returns null after
	 * setUseAutoContour(false), while isUseAutoContour returns false in both cases.
	 */
	public void setUseAutoContour(boolean use_auto_radius) {
		this.useAutoContour = use_auto_radius ? 1 : null;
	}

	public Integer getImageId() {
		return imageId;
	}

	public void setDeleted(Integer deleted) {
		this.deleted = deleted;
	}

	public void setVersionCode(Integer c) {
		this.versionCode = c;
	}

	@Override
	public String toString() {
		// Lists the scalar fields by name, labelling measurementId as id and measured as
		// isMeasured. Piles go through Arrays.toString, which prints null for a null array and
		// otherwise calls each Pile's toString.
		return "Measurement{" +
				"id=" + measurementId +
				", type=" + type +
				", apiMeasurementId=" + apiMeasurementId +
				", pictureName='" + pictureName + '\'' +
				", imageId=" + imageId +
				", imageHash=" + imageHash +
				", dateTaken=" + dateTaken +
				", volume=" + volume +
				", groupId=" + groupId +
				", referenceY1=" + referenceY1 +
				", referenceY2=" + referenceY2 +
				", referenceX1=" + referenceX1 +
				", referenceX2=" + referenceX2 +
				", latitude=" + latitude +
				", longitude=" + longitude +
				", deviceAngle=" + deviceAngle +
				", uploaded=" + uploaded +
				", preexisting=" + preexisting +
				", deleted=" + deleted +
				", extension='" + extension + '\'' +
				", comment='" + comment + '\'' +
				", storageId=" + storageId +
				", referenceSize=" + referenceSize +
				", reported=" + reported +
				", limitDecrease=" + limitDecrease +
				", limitType=" + limitType +
				", timberTypeId=" + timberTypeId +
				", truckLicense='" + truckLicense + '\'' +
				", owner='" + owner + '\'' +
				", shipmentNumber='" + shipmentNumber + '\'' +
				", versionCode=" + versionCode +
				", dateMeasured=" + dateMeasured +
				", diameterCull=" + diameterCull +
				", formula=" + formula +
				", captureType=" + captureType +
				", accountId=" + accountId +
				", measuringTime=" + measuringTime +
				", drivePath='" + drivePath + '\'' +
				", coef=" + coef +
				", heightLineStep=" + heightLineStep +
				", pileWidth=" + pileWidth +
				", useAutoContour=" + useAutoContour +
				", weight=" + weight +
				", UUID='" + uuid + '\'' +
				", taper=" + taper +
				", weightCoef=" + weightCoef +
				", diameterProfileId=" + diameterProfileId +
				", isMeasured=" + measured +
				", refType=" + refType +
				", qrSizeReal=" + qrSizeReal +
				", qrSizePx=" + qrSizePx +
				", uploadAttempts=" + uploadAttempts +
				", pileHeight=" + pileHeight +
				", avHeightLine=" + avHeightLine +
				", heightLineOffset=" + heightLineOffset +
				", randomValidationFlag=" + randomValidationFlag +
				", integrationId=" + integrationId +
				", detectorId=" + detectorId +
				", piles=" + Arrays.toString(piles) +
				", customFieldEntries=" + customFieldEntries +
				'}';
	}
}
