/*
 * Builds the neighbour relation used by LoadingPile. buildNeighbors lists, for each mark i, every
 * other mark j whose offset from i lies inside a wedge around +y set by LoadConfig.angleRad and is
 * closer than 5.5 times the two diameters summed. countNeighbors then counts how many lists
 * contain each index.
 */
package ee.almemex.loading;

import ee.almemex.models.Mark;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PileGeometry implements Serializable {


	public static List<List<Integer>> buildNeighbors(List<Mark> piles) {
		double sinAngle = Math.sin(LoadConfig.angleRad);
		double cosAngle = Math.cos(LoadConfig.angleRad);

		List<List<Integer>> neighbors = new ArrayList<>();

		double smallestDiam = 10000.0;

		for (int i = 0; i < piles.size(); i++) {
			neighbors.add(new ArrayList<>());

			for (int j = 0; j < piles.size(); j++) {
				if (i != j) {
					Mark pi = piles.get(i);
					Mark pj = piles.get(j);

					double xi = pi.getX();
					double yi = pi.getY();
					double di = pi.getDiameter();
					double xj = pj.getX();
					double yj = pj.getY();
					double dj = pj.getDiameter();

					if (dj < smallestDiam) smallestDiam = j;

					double dx = xj - xi;
					double dy = yj - yi;
					double margin = (di + dj) * 5.5;

					// Both projections are positive only when dy is positive and |dx| · sin < dy ·
					// cos, i.e. within 90 degrees minus the angle of +y; at 30 degrees that is 60
					// degrees either side. Squares are compared to avoid a square root; diameters
					// 10 and 12 give a margin of 121.
					if (dy * cosAngle + dx * sinAngle > 0.0 && dy * cosAngle - dx * sinAngle > 0.0 && dx * dx + dy * dy < margin * margin)
						neighbors.get(i).add(Integer.valueOf(j));
				}
			}
		}

		return neighbors;
	}



	public static int[] countNeighbors(List<Mark> piles, List<List<Integer>> neighbors) {
		int[] counts = new int[piles.size()];

		for (int i = 0; i < neighbors.size(); i++) {
			for (int j = 0; j < neighbors.get(i).size(); j++) {
				// counts[j] is how many marks list j. For angles under 90 degrees, listing
				// requires the other mark to have a larger y, so no pair lists each other.
				counts[neighbors.get(i).get(j).intValue()]++;
			}
		}

		return counts;
	}
}
