/*
 * Holds two nullable Integer values with getters and setters; the no-argument constructor leaves
 * both null.
 */
package ee.almemex.models;

import java.io.Serializable;

public class IntPair implements Serializable {
	private Integer first;
	private Integer second;

	public IntPair() {}

	public Integer getFirst() {
		return first;
	}

	public Integer getSecond() {
		return second;
	}

	public void setFirst(Integer first) {
		this.first = first;
	}

	public void setSecond(Integer second) {
		this.second = second;
	}

	/**
	 * Takes primitives, so both values set here are non-null.
	 */
	public IntPair(int first, int second) {
		this.first = first;
		this.second = second;
	}

	public void setIgnored(Integer i) {

	}

}
