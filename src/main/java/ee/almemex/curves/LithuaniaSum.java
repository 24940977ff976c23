package ee.almemex.curves;

/**
 * The Lithuanian round-timber volume table (volume by top diameter in cm and log length in m, as
 * the rules for measuring round timber approved by the Minister of Environment's order No. 631 of
 * 2002 give it), summed over logs. Rows are lengths and columns diameters (see HeaderTable).
 * The table itself is not in this build: it could not be had, so every use of it throws.
 */
public class LithuaniaSum extends HeaderTable {

	@Override
	protected double toDiameterHeader(double diameter) {
		return diameter;
	}

	@Override
	protected double toHeightHeader(double height) {
		return height;
	}

	@Override
	public double[][] getTable() {
		throw missingTable();
	}

	/** The length headers, one a row. */
	@Override
	public double[] getDiameterHeaders() {
		throw missingTable();
	}

	/** The diameter headers, one a column. */
	@Override
	public double[] getHeightHeaders() {
		throw missingTable();
	}

	private static UnsupportedOperationException missingTable() {
		return new UnsupportedOperationException("The Lithuanian round-timber volume table is not available");
	}
}
