package ee.almemex.models;

import ee.almemex.R;
import android.content.Context;

import ee.almemex.util.NamedItem;

public class TimberQuality implements NamedItem {
	private int typeId;
	private String name;
	private Integer enabled;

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
	public Boolean isEnabled() {
		if(enabled==null) return null;
		return enabled!=0;
	}

	public void setEnabled(Integer enabled) {
		this.enabled = enabled;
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
	 * Starts with enabled 0, so isEnabled returns false rather than null.
	 */
	public TimberQuality(int typeId, String name) {
		this.typeId = typeId;
		this.name = name;
		this.enabled = 0;
	}
}
