/*
 * Describes one storage as a serializable NamedItem whose id is storageId and whose name is name.
 * Length, width, fill level and a tri-state Integer hidden flag sit alongside.
 */
package ee.almemex.models;

import java.io.Serializable;

import ee.almemex.util.NamedItem;

public class Storage implements Serializable, NamedItem {
	private String serialNumber;
	private String location;
	private Integer hidden;
	private Long timestamp;
	/**
	 * Stays -1 until set by a constructor or setStorageId, so getId returns -1 for a record built
	 * with the no-argument constructor.
	 */
	private int storageId = -1;
	private Double length;
	private Double width;
	/**
	 * Starts at 0.0 rather than null, including after either convenience constructor.
	 */
	private Double fillLevel = 0d;
	private String name;

	public Storage() {

	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getLocation() {
		return location;
	}

	public Integer getHidden(){
		return hidden;
	}

	public Long getTimestamp(){
		return timestamp;
	}

	public Double getLength() {
		return length;
	}

	public Double getWidth() {
		return width;
	}

	public Double getFillLevel() {
		return this.fillLevel;
	}

	@Override
	public String getName() { return name; }

	@Override
	public int getId() { return storageId; }

	/**
	 * Null stays null, and any nonzero value, not just 1, reads as true.
	 */
	public Boolean isHidden(){
		if(hidden==null) return null;
		return hidden!=0;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setHidden(Boolean hidden){
		if(hidden==null)this.hidden = null;
		else if(hidden)this.hidden = 1;
		else this.hidden = 0;
	}

	public void setHidden(Integer hidden){
		this.hidden=hidden;
	}

	public void setStorageId(int storageId){ this.storageId = storageId; }

	public void setTimestamp(Long timestamp){
		this.timestamp = timestamp;
	}

	public void setLength(Double length) { this.length = length; }

	public void setWidth(Double width) { this.width = width; }

	public void setName(String name){ this.name = name; }

	public void setFillLevel(Double fillLevel) {
		this.fillLevel = fillLevel;
	}

	@Override
	public String toString() { return "Storage - name: " + name + " Id: " + storageId; }

	/**
	 * The primitive boolean boxes to Boolean, so setHidden(Boolean) runs and stores 1 or 0.
	 */
	public Storage(int id, String name, double len, double wid, boolean hidden){
		this.storageId = id;
		this.name = name;
		this.length = len;
		this.width = wid;
		setHidden(hidden);
	}
	/**
	 * Leaves length and width null.
	 */
	public Storage(int id, String name, boolean hidden){
		this.storageId = id;
		this.name = name;
		setHidden(hidden);
	}
}
