package ee.almemex.calc.volume;

import android.content.Context;

import ee.almemex.util.NamedItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The volume formulas by id (Measurement.formula), one instance of each, in id order. Ids 10 and
 * 13 have no formula.
 */
public class VolumeFormulas {
	private final Map<Integer, VolumeFormula> formulas = new LinkedHashMap<>();

	public VolumeFormulas() {
		VolumeFormula[] all = {
				new CylinderFormula(), new NilsonFormula(), new DoyleFormula(), new JasFormula(),
				new GostFormula(), new International420Formula(), new RoyFormula(),
				new ScribnerDecimalCFormula(), new OntarioFormula(), new LithuaniaFormula(),
				new MaineFormula(), new LithuaniaBarkFormula(), new HoppusMetricFormula(),
				new HoppusImperialFormula(), new LatvianFormula(), new SapPineFormula(),
				new SapEucalyptusFormula(), new OntarioTaperScaler(), new SlovenianFormula(),
				new SouthAfricanFormula(), new PolishFormula(), new PmtFormula(),
				new DevpromGostFormula(), new HoppusWithTaperMetricFormula(),
				new HoppusWithTaperImperialFormula(), new GeorgianFormula()
		};
		for (VolumeFormula formula : all) {
			formulas.put(formula.getId(), formula);
		}
	}

	/** The formula with this id; an id without one throws IllegalArgumentException. */
	public VolumeFormula get(int id) {
		VolumeFormula formula = formulas.get(id);
		if (formula == null) {
			throw new IllegalArgumentException("No volume formula with id " + id);
		}
		return formula;
	}

	/** The options for the formulas available now (feature flags), in id order. */
	public List<NamedItem> listFormulas(Context context) {
		List<NamedItem> options = new ArrayList<>();
		for (VolumeFormula formula : formulas.values()) {
			if (formula.isAvailable(context)) {
				options.add(formula.createOption(context));
			}
		}
		return options;
	}
}
