/*
 * Names one timber type as a NamedItem keyed by typeId, with a tri-state Integer hidden flag. The
 * no-argument constructor leaves hidden null, so isHidden then returns null.
 */
package ee.almemex.models;

import android.content.Context;

import ee.almemex.R;
import ee.almemex.util.NamedItem;

public class TimberType implements NamedItem {
	private int typeId;
	private String name;
	private Integer hidden;

	public TimberType() {

	}

	/**
	 * Joins the R.string.id text and the id with a space; for example, typeId 5 gives that text
	 * followed by " 5".
	 */
	public static String formatLabel(Context context, int typeId) {
		return context.getString(R.string.id) + " " + Integer.toString(typeId);
	}

	public Boolean isHidden() {
		if(hidden==null) return null;
		return hidden!=0;
	}

	public void setHidden(Integer hidden) {
		this.hidden = hidden;
	}

	public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getId() {
        return typeId;
    }

    @Override
    public String toString() { return name; }

    /**
     * New types start with hidden 0 (visible), so isHidden returns false rather than null.
     */
    public TimberType(int typeId, String name) {
        this.typeId = typeId;
        this.name = name;
        this.hidden = 0;
    }
}
