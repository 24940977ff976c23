/*
 * Plans a load on a LoadingPile. buildLoad sorts the marks by LoadEntry score, greedyFill selects
 * selectable marks in that order until the pile's volume reaches LoadConfig.diameter, and fillLoad
 * then stores a value on the pile.
 */
package ee.almemex.loading;

import ee.almemex.models.Mark;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LoadPlanner implements Serializable {
	static void fillLoad(LoadingPile p, List<LoadEntry> entries) {
		for (int i = 0; i < entries.size(); i++) {
			if (p.canSelect(i)) {
				p.setValue(entries.get(i).score);
				return;
			}
		}

		// If no position passes canSelect, the last sorted entry's index is stored instead of a
		// score; with no marks, get(-1) throws IndexOutOfBoundsException.
		p.setValue(entries.get(entries.size() - 1).index.intValue());
	}

	static void buildLoad(LoadingPile p, List<Mark> piles) {
		List<LoadEntry> entries = sortedCandidates(piles);

		greedyFill(p, entries);

		fillLoad(p, entries);
	}

	static List<LoadEntry> sortedCandidates(List<Mark> piles) {
		List<LoadEntry> entries = new ArrayList<>();

		for (int i = 0; i < piles.size(); i++) {
			entries.add(new LoadEntry(piles, i));
		}

		Collections.sort(entries);
		return entries;
	}

	static void greedyFill(LoadingPile p, List<LoadEntry> entries) {

		for (int i = 0; i < entries.size(); i++) {
			// Each outer pass selects at most one mark, the first selectable one in sorted order,
			// and a selection can unblock later marks, so the number of passes is bounded by the
			// entry count.
			if (p.getVolume() >= LoadConfig.diameter)
				break;

			for (int j = 0; j < entries.size(); j++) {
				int index = entries.get(j).index;

				if (p.canSelect(index)) {
					p.select(index);
					break;
				}
			}
		}
	}
}
