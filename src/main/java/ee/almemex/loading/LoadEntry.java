/*
 * Pairs a mark's list index with a sort score of lateralFactor times x plus heightFactor times y.
 * The factors are read from LoadConfig when the entry is built, so configure has to run first for
 * them to apply. Entries compare by ascending score.
 */
package ee.almemex.loading;

import ee.almemex.models.Mark;

import java.io.Serializable;
import java.util.List;

class LoadEntry implements Serializable, Comparable<LoadEntry> {
	public Double score;
	public Integer index;

	public LoadEntry(List<Mark> piles, int index) {
		Mark p = piles.get(index);

		this.score = Double.valueOf(LoadConfig.lateralFactor * p.getX() + LoadConfig.heightFactor * p.getY());
		this.index = Integer.valueOf(index);
	}


	@Override
	public int compareTo(LoadEntry other) {
		return this.score.compareTo(other.score);
	}
}
