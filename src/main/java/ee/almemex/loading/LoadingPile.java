/*
 * Holds the selection state of a load over a list of marks. The constructor builds each mark's
 * neighbour list, counts how many marks list each one, and then runs LoadPlanner.buildLoad. A mark
 * can be selected only while it is unselected and its count is zero. Selecting a mark adds its
 * depth to volume and lowers the count of every mark it lists, so a mark becomes selectable only
 * after all marks listing it are selected.
 */
package ee.almemex.loading;

import ee.almemex.models.Mark;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LoadingPile implements Loadable, Serializable {
	List<Mark> piles = new ArrayList<>();

	List<List<Integer>> neighbors;
	int[] conflictCounts;
	boolean[] selected;
	int currentIndex = -1;
	public double value = 0.0;

	/**
	 * Sum of the depths of the selected marks, kept in step by toggle.
	 */
	double volume = 0.0;


	public LoadingPile(List<Mark> piles) {
		setPiles(piles);

		this.neighbors = PileGeometry.buildNeighbors(this.piles);
		this.conflictCounts = PileGeometry.countNeighbors(this.piles, neighbors);
		selected = new boolean[piles.size()];

		// neighbors, conflictCounts and selected are set first because buildLoad calls canSelect
		// and select on them.
		LoadPlanner.buildLoad(this, piles);
	}

	public List<Integer> getSelectedIndices() {
		List<Integer> result = new ArrayList<>();
		for (int i = 0; i < selected.length; i++) {
			if (selected[i])
				result.add(Integer.valueOf(i));
		}
		return result;
	}

	public double getVolume() {
		return volume;
	}

	void setPiles(List<Mark> piles) {
		this.piles = piles;
	}


	public boolean canSelect(int index) {
		// Example: a mark listed by two others starts at 2 and becomes selectable only after both
		// of those are selected.
		return !selected[index] && conflictCounts[index] == 0;
	}


	public void toggle() {
		// d is +1 when selecting and −1 when deselecting; volume changes by d times the depth and
		// each listed mark's count changes by −d, so toggling twice restores both.
		int d = (this.selected[this.currentIndex]) ? -1 : 1;

		this.selected[this.currentIndex] = !this.selected[this.currentIndex];

		volume += d * piles.get(currentIndex).getDepth();

		for (Integer n : neighbors.get(this.currentIndex)) {
			int i = n.intValue();
			this.conflictCounts[i] -= d;
		}
	}

	public void setValue(double value) {
		this.value = value;
	}

	public void select(int index) {
		// toggle reads the shared currentIndex, so select must set it first.
		this.currentIndex = index;
		toggle();
	}

	@Override
	public String toString() {
		String res = "LoadingPile:";
		for (Mark p : this.piles)
			res = res + p;
		return res;
	}

}
