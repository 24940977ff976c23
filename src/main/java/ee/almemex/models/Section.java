/*
 * Describes a named section with an id, an optional hidden flag and optional start and end values.
 * Equality and hashing use only the id, so sets and maps match sections by id whatever their name
 * or flag.
 */
package ee.almemex.models;

import ee.almemex.util.EqualityUtil;
import ee.almemex.util.NamedItem;

public class Section implements NamedItem {

    private int id;
    private String name;
    private Integer hiddenFlag;
    private Float startValue;
    private Float endValue;

    public Section() {
    }

    public Integer getHiddenFlag() {
        return hiddenFlag;
    }

    public Float getEndValue() {
        return endValue;
    }

    public Float getStartValue() {
        return startValue;
    }

    /**
     * Unlike Species.isHidden, a missing flag gives null here, not false. Callers that unbox the
     * result must check for null first.
     */
    public Boolean isHidden() {
        if (hiddenFlag == null) {
            return null;
        }
        // Any nonzero flag counts as hidden, so a flag of 2 set through setHiddenFlag also returns
        // true.
        return hiddenFlag != 0;
    }

    /**
     * Starts visible with hidden flag 0. The no-arg constructor leaves the flag null.
     */
    public Section(int id, String name) {
        this.id = id;
        this.name = name;
        hiddenFlag = 0;
    }

    /**
     * Maps true to 1, false to 0 and null to a cleared flag, which isHidden then reports as null.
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

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Section)) {
            return false;
        }
        Section section = (Section) obj;
        // Only the ids are compared; a null or non-Section argument fails the instanceof test and
        // gives false.
        return EqualityUtil.areEqual(section.id, id);
    }

    @Override
    public int hashCode() {
        // Returns the id, the same value that equals compares.
        return id;
    }

    public void setHiddenFlag(Integer hiddenFlag) {
        this.hiddenFlag = hiddenFlag;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setEndValue(Float endValue) {
        this.endValue = endValue;
    }

    public void setStartValue(Float startValue) {
        this.startValue = startValue;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Returns the name directly, so the result is null when no name is set.
        return name;
    }
}
