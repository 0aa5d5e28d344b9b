/*
 * Names the four models and two read-only preset sets of them; being EnumSets, the presets iterate
 * in declaration order.
 */
package zml.lib.regression.ols;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The regression models a fit can choose from, and the sets of them callers start from.
 */
public class ModelDesign {

	/**
	 * LINEAR: y on x. POLYNOMIAL: y on powers of x. EXPONENTIAL: ln y on x. POWER: ln y on ln x.
	 */
	public enum RegressionModel {
		/**
		 * With no models chosen the fit tries these in this order, and the earlier one wins a tie.
		 */
		LINEAR, POLYNOMIAL, EXPONENTIAL, POWER
	}

	/** The linear model alone. */
	public static final Set<RegressionModel> LINEAR_MODEL = Collections.unmodifiableSet(EnumSet.of(RegressionModel.LINEAR));

	/** Every model but the polynomial. */
	public static final Set<RegressionModel> NON_POLYNOMIAL_MODELS = Collections
			.unmodifiableSet(EnumSet.complementOf(EnumSet.of(RegressionModel.POLYNOMIAL)));

}
