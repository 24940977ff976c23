/*
 * Holds the values of one pile within a measurement as nullable boxed fields with plain getters
 * and setters. Measurement.copy clones piles through the copy constructor, and copyStripped then
 * nulls measurementId, volume or height on those clones.
 */
package ee.almemex.models;

import java.io.Serializable;

public class Pile implements Serializable {
	private Integer measurementId;
	private Double volume;
	private Integer timberTypeId;
	private Integer timberQualityId;
	private Integer assortmentId;
	private Double coefficient;
	private String coefficientComment;
	private Double logLength;
	private Double loadWidth;
	/**
	 * Cleared by Measurement.copyStripped on records that TypePredicatesKt.isTypeTruck accepts.
	 */
	private Double height;

	/**
	 * Leaves every field null.
	 */
	public Pile() {

	}

	public Integer getAssortmentId() {
		return assortmentId;
	}

	public Double getCoefficient() {
		return coefficient;
	}

	public String getCoefficientComment() {
		return coefficientComment;
	}

	public Double getHeight() {
		return height;
	}

	public Double getLoadWidth() {
		return loadWidth;
	}

	public Double getLogLength() {
		return logLength;
	}

	public Integer getTimberQualityId() {
		return timberQualityId;
	}

	public Integer getTimberTypeId() {
		return timberTypeId;
	}

	public Double getVolume() {
		return volume;
	}

	public void setAssortmentId(Integer assortmentId) {
		this.assortmentId = assortmentId;
	}

	public void setCoefficient(Double coefficient) {
		this.coefficient = coefficient;
	}

	public void setCoefficientComment(String coefficientComment) {
		this.coefficientComment = coefficientComment;
	}

	public void setHeight(Double height) {
		this.height = height;
	}

	public void setLoadWidth(Double loadWidth) {
		this.loadWidth = loadWidth;
	}

	public void setLogLength(Double logLength) {
		this.logLength = logLength;
	}

	public void setMeasurementId(Integer measurementId) {
		this.measurementId = measurementId;
	}

	public void setTimberQualityId(Integer timberQualityId) {
		this.timberQualityId = timberQualityId;
	}

	public void setTimberTypeId(Integer timberTypeId) {
		this.timberTypeId = timberTypeId;
	}

	public void setVolume(Double volume) {
		this.volume = volume;
	}

	@Override
	public String toString() {
		// Labels measurementId as measurement; null fields print as null.
		return "Pile{" +
				"measurement=" + measurementId +
				", volume=" + volume +
				", timberTypeId=" + timberTypeId +
				", timberQualityId=" + timberQualityId +
				", assortmentId=" + assortmentId +
				", coefficient=" + coefficient +
				", coefficientComment='" + coefficientComment + '\'' +
				", logLength=" + logLength +
				", loadWidth=" + loadWidth +
				", height=" + height +
				'}';
	}

	/**
	 * Copies all ten fields by assignment. They are boxed numbers or a String, all immutable, so
	 * the new pile shares nothing changeable with the source. A null argument throws
	 * NullPointerException on the first field read.
	 */
	public Pile(Pile copy) {
		measurementId = copy.measurementId;
		volume = copy.volume;
		timberTypeId = copy.timberTypeId;
		timberQualityId = copy.timberQualityId;
		assortmentId = copy.assortmentId;
		coefficient = copy.coefficient;
		coefficientComment = copy.coefficientComment;
		logLength = copy.logLength;
		loadWidth = copy.loadWidth;
		height = copy.height;
	}
}
