package ee.almemex.calc;

import ee.almemex.loading.LoadConfig;
import ee.almemex.loading.LoadingPile;
import ee.almemex.models.Mark;

import org.junit.After;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The loading algorithm: logs are taken from the top of the pile down until the target volume. */
public class LoadPlannerTest {

	private static Mark log(float x, float y, double volume) {
		Mark m = new Mark();
		m.setX(x);
		m.setY(y);
		m.setDiameter(10.0);
		m.setDepth(volume);
		return m;
	}

	@After
	public void reset() {
		LoadConfig.setConfigured(false);
	}

	@Test
	public void takesLogsTopDownUntilTheTarget() {
		// timber 3 orders candidates by list position; target 0.5 m³; 30° wedge below each log
		LoadConfig.configure(3, 4.0, 0.5, 1.0, 30.0);
		// a column listed bottom first (C below B below A) and a log D off to the side
		List<Mark> logs = Arrays.asList(log(100, 160, 0.2), log(100, 130, 0.2), log(100, 100, 0.2), log(300, 100, 0.2));
		LoadingPile pile = new LoadingPile(logs);

		// C and B wait for the logs above them, so A, B, C are taken; D is not needed
		assertEquals(Arrays.asList(0, 1, 2), pile.getSelectedIndices());
		assertEquals(0.6, pile.getVolume(), 1e-9);
	}

	@Test
	public void aSideFactorChangesTheOrderAndATypeIsRequired() {
		// timber 1: lateralFactor -2, so the rightmost log comes first
		LoadConfig.configure(1, 4.0, 0.15, 1.0, 30.0);
		LoadingPile pile = new LoadingPile(Arrays.asList(log(100, 100, 0.2), log(300, 100, 0.2)));
		assertEquals(Arrays.asList(1), pile.getSelectedIndices());
		try {
			LoadConfig.configure(null, 4.0, 0.5, 1.0, 30.0);
			throw new AssertionError("a null timber type");
		} catch (NullPointerException expected) {
		}
	}
}
