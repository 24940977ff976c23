/*
 * Holds three nullable Integer values that are read and written one at a time; with only the
 * implicit no-argument constructor, all three start null.
 */
package ee.almemex.models;

import java.io.Serializable;

public class IntTriple implements Serializable {
	private Integer first;
	private Integer second;
	private Integer third;

	public Integer getThird() {
		return third;
	}

	public Integer getSecond() {
		return second;
	}

	public Integer getFirst() {
		return first;
	}

	public void setThird(Integer third) {
		this.third = third;
	}

	public void setSecond(Integer second) {
		this.second = second;
	}

	public void setFirst(Integer first) {
		this.first = first;
	}

	public void setIgnored(Integer i) {

	}
}
