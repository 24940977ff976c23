/*
 * Pairs a nullable Double value with an int count, both public.
 */
package ee.almemex.models;

public class ValueCount {
	public Double value;
	public int count;
	public ValueCount(Double value, int count) {
		this.value = value;
		this.count = count;
	}
}
