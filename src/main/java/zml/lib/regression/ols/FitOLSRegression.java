/*
 * Settings are kept on the object by fluent setters and read by fit, which runs fitModel for each
 * chosen model and keeps the lowest criterion. fitModel tries each polynomial degree through
 * fitDesign, which drops points a log cannot take, scales the columns, solves with the commons
 * math OLS estimator, unscales the coefficients and builds an OLSRegressionResult. Comparing
 * criteria on the original scale lets fits of y and of ln y, on different numbers of points,
 * compete.
 */
package zml.lib.regression.ols;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.math3.linear.SingularMatrixException;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ParameterException;
import zml.lib.regression.ols.ModelDesign.RegressionModel;

/**
 * The regression settings a caller hands in, and the fit that applies them: each chosen model is
 * fitted by ordinary least squares on its transform and the best one is returned.
 */
public class FitOLSRegression {

	/** Highest polynomial degree tried. */
	private static final int MAXIMUM_DEGREE = 3;

	/**
	 * Pivot of the QR decomposition, per square root of the observations, at or below which the
	 * design (its columns scaled to a largest magnitude of 1) counts as singular.
	 */
	private static final double SINGULARITY_THRESHOLD = 1e-10;

	/**
	 * Null or empty means every model in enum order; a caller's set keeps its insertion order,
	 * which decides ties.
	 */
	private LinkedHashSet<RegressionModel> regressionModels = null;
	private boolean allowAlternativeModel = true;
	private boolean noIntercept = false;
	private Integer degree = null;

	/** The models to compete; none chosen means all four. */
	public FitOLSRegression setRegressionModels(LinkedHashSet<RegressionModel> regressionModels) {
		this.regressionModels = regressionModels;
		return this;
	}

	/** Makes the given model the only one chosen. */
	public FitOLSRegression setRegressionModel(RegressionModel regressionModel) {
		this.regressionModels = new LinkedHashSet<>(EnumSet.of(regressionModel));
		return this;
	}

	/** When set, a chosen model that cannot be fitted is replaced by the linear one. */
	public FitOLSRegression setAllowAlternativeModel(boolean allowAlternativeModel) {
		this.allowAlternativeModel = allowAlternativeModel;
		return this;
	}

	public FitOLSRegression setNoIntercept(boolean noIntercept) {
		this.noIntercept = noIntercept;
		return this;
	}

	public LinkedHashSet<RegressionModel> getRegressionModels() {
		return regressionModels;
	}

	/** The polynomial degree asked for; null lets the fit choose it. */
	public Integer getDegree() {
		return degree;
	}

	/**
	 * Fits each chosen model to y against the columns of x (one row per point) and returns the one
	 * with the lowest criterion, the first on a tie. Points a log transform cannot take are left out
	 * of that model's fit.
	 */
	public OLSRegressionResult fit(double[] y, double[][] x) throws ParameterException, InputDataException, OLSException {

		Set<RegressionModel> models = regressionModels == null || regressionModels.isEmpty()
				? EnumSet.allOf(RegressionModel.class) : regressionModels;
		OLSRegressionResult bestFit = null;
		for (RegressionModel eachModel : models) {
			OLSRegressionResult eachFit = fitModel(eachModel, y, x);
			// The linear fit then competes in the failed model's place, so the result can be
			// LINEAR although LINEAR was not chosen.
			if (eachFit == null && allowAlternativeModel)
				eachFit = fitModel(RegressionModel.LINEAR, y, x);
			// Only a strictly lower criterion replaces the best, so on equal criteria the earlier
			// model in iteration order stays.
			if (eachFit != null && (bestFit == null || criterion(eachFit) < criterion(bestFit)))
				bestFit = eachFit;
		}
		if (bestFit == null)
			throw new OLSException(500, "Regression could not be fitted - singular design or too few usable points !");
		return bestFit;
	}

	/**
	 * Fits one model, or returns null when it cannot be fitted. A polynomial takes the degree from 2
	 * to MAXIMUM_DEGREE with the lowest criterion.
	 */
	private OLSRegressionResult fitModel(RegressionModel model, double[] y, double[][] x) {

		if (!model.equals(RegressionModel.POLYNOMIAL))
			return fitDesign(model, 1, y, x);

		OLSRegressionResult bestFit = null;
		// Degree 1 would give the same design as the linear model, so polynomials start at 2.
		for (int eachDegree = 2; eachDegree <= MAXIMUM_DEGREE; eachDegree++) {
			OLSRegressionResult eachFit = fitDesign(model, eachDegree, y, x);
			if (eachFit != null && (bestFit == null || criterion(eachFit) < criterion(bestFit)))
				bestFit = eachFit;
		}
		return bestFit;
	}

	/**
	 * Least squares of the model's transform of y on the powers 1..polynomialDegree of each column of x
	 * (logged for POWER). Null when too few points are left or the design is singular.
	 */
	private OLSRegressionResult fitDesign(RegressionModel model, int polynomialDegree, double[] y, double[][] x) {

		boolean logY = model.equals(RegressionModel.EXPONENTIAL) || model.equals(RegressionModel.POWER);
		boolean logX = model.equals(RegressionModel.POWER);
		int instants = y.length;
		// Example: two x columns at degree 3 make six design columns.
		int columns = x[0].length * polynomialDegree;
		ArrayList<Integer> removals = new ArrayList<>();
		ArrayList<Integer> kept = new ArrayList<>();
		for (int eachInstant = 0; eachInstant < instants; eachInstant++) {
			// ln needs positive values: both log models drop y <= 0, and POWER also drops a point
			// with any x <= 0.
			boolean removed = logY && y[eachInstant] <= 0;
			for (int eachColumn = 0; logX && eachColumn < x[eachInstant].length; eachColumn++)
				removed |= x[eachInstant][eachColumn] <= 0;
			(removed ? removals : kept).add(eachInstant);
		}
		int observations = kept.size();
		// More points than parameters leaves at least one residual degree of freedom; one column
		// at degree 3 with an intercept needs at least 5 points.
		if (observations <= columns + (noIntercept ? 0 : 1))
			return null;

		double[] actual = new double[observations];
		double[] transformedY = new double[observations];
		double[][] features = new double[observations][];
		for (int eachObservation = 0; eachObservation < observations; eachObservation++) {
			int eachInstant = kept.get(eachObservation);
			// actual keeps the untransformed y for the statistics on the original scale.
			actual[eachObservation] = y[eachInstant];
			transformedY[eachObservation] = logY ? Math.log(y[eachInstant]) : y[eachInstant];
			features[eachObservation] = features(x[eachInstant], polynomialDegree, logX);
		}

		// Columns are scaled to a largest magnitude of 1 so that one threshold detects a singular
		// design whatever the units, and high powers stay well conditioned.
		double[] scales = new double[columns];
		for (int eachColumn = 0; eachColumn < columns; eachColumn++) {
			for (double[] eachRow : features)
				scales[eachColumn] = Math.max(scales[eachColumn], Math.abs(eachRow[eachColumn]));
			// An all-zero column keeps scale 1 so nothing is divided by zero; the design stays
			// singular.
			if (scales[eachColumn] == 0)
				scales[eachColumn] = 1;
		}
		double[][] scaledFeatures = new double[observations][columns];
		for (int eachObservation = 0; eachObservation < observations; eachObservation++)
			for (int eachColumn = 0; eachColumn < columns; eachColumn++)
				scaledFeatures[eachObservation][eachColumn] = features[eachObservation][eachColumn] / scales[eachColumn];

		// Example: 100 points give a threshold of 1e-9.
		OLSMultipleLinearRegression regression = new OLSMultipleLinearRegression(SINGULARITY_THRESHOLD * Math.sqrt(observations));
		regression.setNoIntercept(noIntercept);
		regression.newSampleData(transformedY, scaledFeatures);
		double[] coefficients;
		try {
			coefficients = regression.estimateRegressionParameters();
		} catch (SingularMatrixException sMException) {
			// A singular design only makes this model unfittable; fit decides whether another
			// model or the linear fallback takes over.
			return null;
		}
		int offset = noIntercept ? 0 : 1;
		// A scaled column is the feature divided by its scale, so its coefficient is divided by
		// that scale to apply to raw features; the intercept is unchanged. Example: scale 1000 and
		// scaled coefficient 2 give 0.002.
		for (int eachColumn = 0; eachColumn < columns; eachColumn++)
			coefficients[offset + eachColumn] /= scales[eachColumn];

		double[] predictions = new double[observations];
		for (int eachObservation = 0; eachObservation < observations; eachObservation++) {
			// Predictions use raw features and the unscaled coefficients, exactly as
			// ComputePredictions does later.
			double estimate = ComputePredictions.estimateLinear(coefficients, features[eachObservation], noIntercept);
			predictions[eachObservation] = logY ? Math.exp(estimate) : estimate;
		}
		// Only polynomials record a degree, so predict treats every other model as degree 1.
		return new OLSRegressionResult(model, model.equals(RegressionModel.POLYNOMIAL) ? polynomialDegree : null, coefficients,
				actual, predictions, removals.stream().mapToInt(Integer::intValue).toArray(), regression, noIntercept);
	}

	/**
	 * The BIC per point on the original scale, ln(SSE / n) + k ln(n) / n, so that fits that kept
	 * different numbers of points compare, and extra parameters must pay for themselves.
	 */
	private static double criterion(OLSRegressionResult fit) {
		int observations = fit.getPredictions().length;
		double rmse = fit.getCorrectedRMSE();
		// Example: RMSE 2 over 10 points with 3 coefficients gives ln 4 + 3 ln 10 / 10, about
		// 2.08. A zero RMSE gives negative infinity, which beats every other fit.
		return Math.log(rmse * rmse) + fit.getCoefficients().length * Math.log(observations) / observations;
	}

	/**
	 * Each value (its log when logX) raised to the powers 1..powers, value by value.
	 */
	private static double[] features(double[] values, int powers, boolean logX) {
		// Powers are grouped by value: values [2, 3] at degree 2 give [2, 4, 3, 9].
		double[] features = new double[values.length * powers];
		for (int eachValue = 0; eachValue < values.length; eachValue++) {
			double value = logX ? Math.log(values[eachValue]) : values[eachValue];
			for (int eachPower = 1; eachPower <= powers; eachPower++)
				features[eachValue * powers + eachPower - 1] = Math.pow(value, eachPower);
		}
		return features;
	}

}
