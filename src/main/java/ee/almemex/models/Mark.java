/*
 * Models one placed mark: a float position, a diameter, an optional width, height, depth, code,
 * group and label, and selected and locked flags. A mark can be copied with the copy constructor
 * or passed through an Android Parcel, where writeToParcel and the Parcel constructor must agree
 * field for field.
 */
package ee.almemex.models;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

public class Mark implements Parcelable {

    private float x;
    private float y;
    private double diameter;
    /**
     * These boxed fields may be null, unlike diameter, which is 0.0 when unset.
     */
    private Double width;
    private Integer code;
    private Integer group;
    private String label;
    private Double height;
    private Double depth;
    private boolean selected = false;
    private boolean locked = false;

    public Mark() {
    }

    /**
     * Copies every field; the boxed values and the label are immutable, so sharing their
     * references still leaves the two marks independent.
     */
    public Mark(Mark other) {
        x = other.x;
        y = other.y;
        diameter = other.diameter;
        width = other.width;
        code = other.code;
        group = other.group;
        label = other.label;
        height = other.height;
        depth = other.depth;
        selected = other.selected;
        locked = other.locked;
    }

    public float getY() {
        return y;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setGroup(Integer group) {
        this.group = group;
    }

    /**
     * Copies x and y out of the point, so later changes to that PointF do not move the mark.
     */
    public void setPosition(PointF position) {
        x = position.x;
        y = position.y;
    }

    public void setWidth(Double width) {
        this.width = width;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setDiameter(double diameter) {
        this.diameter = diameter;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setHeight(Double height) {
        this.height = height;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setDepth(Double depth) {
        this.depth = depth;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public Integer getGroup() {
        return group;
    }

    /**
     * Builds a new PointF on each call, so editing the returned point leaves the mark's position
     * unchanged.
     */
    public PointF getPosition() {
        return new PointF(x, y);
    }

    public Double getWidth() {
        return width;
    }

    public Integer getCode() {
        return code;
    }

    public double getDiameter() {
        return diameter;
    }

    public String getLabel() {
        return label;
    }

    public Double getHeight() {
        return height;
    }

    public Double getDepth() {
        return depth;
    }

    public float getX() {
        return x;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes x, y and diameter unconditionally, then puts a presence byte before each nullable
     * number: 0 for null, or 1 followed by the value. For example, a null width and a code of 7
     * give the byte 0, then the byte 1 and the int 7.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.x);
        dest.writeFloat(this.y);
        dest.writeDouble(this.diameter);
        if (this.width == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.width);
        }
        if (this.code == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.code);
        }
        if (this.group == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.group);
        }
        // The label needs no presence byte because writeString handles a null String itself.
        dest.writeString(this.label);
        if (this.height == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.height);
        }
        if (this.depth == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.depth);
        }
        // Each boolean goes out as one byte, 1 for true and 0 for false.
        dest.writeByte(this.selected ? (byte) 1 : (byte) 0);
        dest.writeByte(this.locked ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads the values in exactly the order writeToParcel wrote them; a presence byte of 0 leaves
     * the field null.
     */
    protected Mark(Parcel in) {
        this.x = in.readFloat();
        this.y = in.readFloat();
        this.diameter = in.readDouble();
        if (in.readByte() == 0) {
            this.width = null;
        } else {
            this.width = in.readDouble();
        }
        if (in.readByte() == 0) {
            this.code = null;
        } else {
            this.code = in.readInt();
        }
        if (in.readByte() == 0) {
            this.group = null;
        } else {
            this.group = in.readInt();
        }
        this.label = in.readString();
        if (in.readByte() == 0) {
            this.height = null;
        } else {
            this.height = in.readDouble();
        }
        if (in.readByte() == 0) {
            this.depth = null;
        } else {
            this.depth = in.readDouble();
        }
        // Any nonzero byte reads back as true.
        this.selected = in.readByte() != 0;
        this.locked = in.readByte() != 0;
    }

    /**
     * Android finds this static CREATOR to rebuild a Mark through the protected Parcel
     * constructor.
     */
    public static final Creator<Mark> CREATOR = new Creator<Mark>() {
        @Override
        public Mark createFromParcel(Parcel source) {
            return new Mark(source);
        }

        @Override
        public Mark[] newArray(int size) {
            return new Mark[size];
        }
    };
}
