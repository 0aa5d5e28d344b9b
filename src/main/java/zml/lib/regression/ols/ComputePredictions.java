/*
 * predict rebuilds the fit's features for each x, the powers 1..degree of x or of ln x, and
 * combines them with the coefficients through estimateLinear, which the fitting code also uses for
 * its own fitted values.
 */
package zml.lib.regression.ols;

import zml.lib.exception.InputDataException;
import zml.lib.regression.ols.ModelDesign.RegressionModel;

/**
 * Evaluates a fitted regression model at new values of its single independent variable.
 */
public class ComputePredictions {

	/**
	 * The fitted model's value at each x, on the original scale. A power model cannot be evaluated
	 * at x <= 0.
	 */
	public double[] predict(double[] x, OLSRegressionResult fit) throws InputDataException {

		RegressionModel model = fit.getRegressionModel();
		double[] coefficients = fit.getCoefficients();
		// Non-polynomial fits store no degree and use x alone; with an intercept a degree-2 fit
		// has 3 coefficients, so the count test below tells the two cases apart.
		int degree = fit.getDegree() == null ? 1 : fit.getDegree();
		// One coefficient per power means the fit had no intercept.
		boolean noIntercept = coefficients.length == degree;
		boolean logY = model.equals(RegressionModel.EXPONENTIAL) || model.equals(RegressionModel.POWER);
		double[] predictions = new double[x.length];
		// Reused for every point; each pass overwrites all of it.
		double[] features = new double[degree];
		for (int eachPoint = 0; eachPoint < x.length; eachPoint++) {
			double value = x[eachPoint];
			if (model.equals(RegressionModel.POWER)) {
				if (value <= 0)
					throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID,
							"Power model cannot be evaluated at a non-positive value !");
				value = Math.log(value);
			}
			for (int eachPower = 1; eachPower <= degree; eachPower++)
				features[eachPower - 1] = Math.pow(value, eachPower);
			double estimate = estimateLinear(coefficients, features, noIntercept);
			// Exponential and power models were fitted on ln y, so the estimate is brought back
			// with exp.
			predictions[eachPoint] = logY ? Math.exp(estimate) : estimate;
		}
		return predictions;
	}

	/**
	 * coefficients . x, plus coefficients[0] as intercept unless noIntercept.
	 */
	public static double estimateLinear(double[] coefficients, double[] x, boolean noIntercept) {
		int offset = noIntercept ? 0 : 1;
		// Example: coefficients [1, 2, 3] and x [4, 5] give 1 + 8 + 15 = 24; coefficients [1, 2]
		// without intercept give 1*4 + 2*5 = 14.
		double estimate = noIntercept ? 0 : coefficients[0];
		for (int eachVariable = 0; eachVariable < x.length; eachVariable++)
			estimate += coefficients[offset + eachVariable] * x[eachVariable];
		return estimate;
	}

}
