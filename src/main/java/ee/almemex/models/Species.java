/*
 * Describes a named species with an id, a hidden flag and optional numeric settings: ratio, scale,
 * upper and lower bounds, and an integer maximum and minimum. As with Section, equality and
 * hashing use only the id, but here isHidden never returns null.
 */
package ee.almemex.models;

import ee.almemex.util.EqualityUtil;
import ee.almemex.util.NamedItem;

public class Species implements NamedItem {

    private int id;
    private String name;
    private Integer hiddenFlag;
    /**
     * The numeric settings are nullable and stored as given; no setter checks that lowerBound
     * stays below upperBound or minimum below maximum.
     */
    private Float ratio;
    private Double scale;
    private Double upperBound;
    private Double lowerBound;
    private Integer maximum;
    private Integer minimum;

    public Species() {
    }

    /**
     * Species built this way start visible (hidden flag 0). The no-arg constructor leaves the flag
     * null, which isHidden also reports as false.
     */
    public Species(int id, String name) {
        this.id = id;
        this.name = name;
        hiddenFlag = 0;
    }

    public Integer getHiddenFlag() {
        return hiddenFlag;
    }

    public Float getRatio() {
        return ratio;
    }

    public Double getUpperBound() {
        return upperBound;
    }

    public Double getLowerBound() {
        return lowerBound;
    }

    public Integer getMaximum() {
        return maximum;
    }

    public Integer getMinimum() {
        return minimum;
    }

    public Double getScale() {
        return scale;
    }

    @Override
    public boolean equals(Object obj) {
        // A null or non-Species argument fails the instanceof test and gives false, so only the
        // ids of two species are ever compared.
        if (!(obj instanceof Species)) {
            return false;
        }
        Species species = (Species) obj;
        return EqualityUtil.areEqual(species.id, id);
    }

    @Override
    public int hashCode() {
        // Returns the id, the same value that equals compares.
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getId() {
        return id;
    }

    // A missing flag counts as visible (not hidden).
    public Boolean isHidden() {
        // Any nonzero flag counts as hidden: a flag of 1 or 2 gives true, while 0 or null gives
        // false.
        return hiddenFlag != null && hiddenFlag != 0;
    }

    /**
     * Null clears the flag rather than storing 0; isHidden still returns false for it.
     */
    public void setHidden(Boolean hidden) {
        if (hidden == null) {
            hiddenFlag = null;
        } else if (hidden) {
            hiddenFlag = 1;
        } else {
            hiddenFlag = 0;
        }
    }

    /**
     * Stores the raw flag, so callers can set values other than 0 and 1, which isHidden still
     * reads as hidden.
     */
    public void setHiddenFlag(Integer hiddenFlag) {
        this.hiddenFlag = hiddenFlag;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setRatio(Float ratio) {
        this.ratio = ratio;
    }

    public void setUpperBound(Double upperBound) {
        this.upperBound = upperBound;
    }

    public void setLowerBound(Double lowerBound) {
        this.lowerBound = lowerBound;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMaximum(Integer maximum) {
        this.maximum = maximum;
    }

    public void setMinimum(Integer minimum) {
        this.minimum = minimum;
    }

    public void setScale(Double scale) {
        this.scale = scale;
    }

    @Override
    public String toString() {
        // Returns the name directly, so the result is null when no name was set.
        return name;
    }
}
