package ee.almemex.models;

import ee.almemex.R;
import android.content.Context;

import ee.almemex.util.NamedItem;

public class TimberQuality implements NamedItem {
	private int typeId;
	private String name;
	private Integer hidden;

	public TimberQuality() {

	}

	/**
	 * Joins the R.string.idLabel text and the id with a space. For example, typeId 3 gives that
	 * text followed by " 3".
	 */
	public static String formatLabel(Context context, int typeId) {
		return context.getString(R.string.idLabel) + " " + Integer.toString(typeId);
	}

	/**
	 * Tri-state: null, left by the no-argument constructor, stays null, and any non-zero value
	 * gives true.
	 */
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
	public String toString() {
		return name;
	}

	/**
	 * Starts with hidden 0 (visible), so isHidden returns false rather than null.
	 */
	public TimberQuality(int typeId, String name) {
		this.typeId = typeId;
		this.name = name;
		this.hidden = 0;
	}
}
