/*
 * The constructor makes one pass over the first actual.length estimates and stores every measure
 * and margin, so the getters only read fields. It treats any remaining estimates as forecast
 * steps. computeMSE and computeLogLikelihood stand apart: they are static and check their input
 * through errors. All three margin maps share the keys made by String.valueOf of each confidence
 * level.
 */
package zml.lib.utils.timeseries;

import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.exception.NotStrictlyPositiveException;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ZMLException;
import zml.lib.utils.common.DecimalFormatUtils;

/**
 * Error measures, information criteria and uncertainty margins of a fit. The estimates hold the
 * fitted values for the actuals followed by the forecast steps, if any: with 10 actuals and 13
 * estimates, the first 10 are compared with the actuals and the last 3 get prediction margins.
 */
public class PerformanceIndicators {

	/**
	 * Grades of a forecast, from its MAPD based accuracy.
	 */
	public enum ForecastQuality {
		EXCELLENT, GOOD, FAIR, POOR
	}

	/**
	 * Parallel to INTERVAL_MULTIPLIERS: index i of one pairs with index i of the other.
	 */
	private static final double[] CONFIDENCE_LEVELS = { 70.0, 75.0, 80.0, 85.0, 90.0, 95.0, 99.0 };

	/**
	 * Two sided normal quantiles of the confidence levels above.
	 */
	private static final double[] INTERVAL_MULTIPLIERS = { 1.04, 1.15, 1.28, 1.44, 1.64, 1.96, 2.58 };

	private final double sse;
	private final double rmse;
	private final double rmseForComparison;
	private final double mapd;
	private final double wmapd;
	private final double leps;
	private final double aicc;
	private final double bic;
	private final HashMap<String, Double> confidenceMargins = new HashMap<>();
	private final HashMap<String, double[]> predictionMargins = new HashMap<>();
	private final HashMap<String, double[]> flatPredictionMargins = new HashMap<>();

	/**
	 * estimates must be at least as long as actual, or the loop below reads past its end;
	 * hyperparameters is the k used in the penalties.
	 */
	public PerformanceIndicators(double[] actual, double[] estimates, int hyperparameters) throws InputDataException {
		int instants = actual.length;
		int horizon = estimates.length - instants;

		// Sorted on a copy, so the caller's array keeps its order, and empiricalCDF can binary
		// search it.
		double[] sortedActual = actual.clone();
		Arrays.sort(sortedActual);
		double squaredErrors = 0, absoluteErrors = 0, absoluteActuals = 0, percentageErrors = 0, cdfDistances = 0;
		int nonZeroActuals = 0;
		for (int eachIndex = 0; eachIndex < instants; eachIndex++) {
			double error = estimates[eachIndex] - actual[eachIndex];
			squaredErrors += error * error;
			absoluteErrors += Math.abs(error);
			absoluteActuals += Math.abs(actual[eachIndex]);
			// Zero actuals are left out of MAPD only; WMAPD still counts their errors.
			if (actual[eachIndex] != 0) {
				percentageErrors += Math.abs(error / actual[eachIndex]);
				nonZeroActuals++;
			}
			// With actuals {1, 2, 3, 4}, an estimate of 2.5 against an actual of 3 adds |0.5 -
			// 0.75| = 0.25.
			cdfDistances += Math.abs(empiricalCDF(sortedActual, estimates[eachIndex]) - empiricalCDF(sortedActual, actual[eachIndex]));
		}

		this.sse = squaredErrors;
		this.rmse = Math.sqrt(sse / instants);
		// When k >= n this is infinite, so an over-parameterised model never ranks best on it.
		this.rmseForComparison = instants > hyperparameters ? Math.sqrt(sse / (instants - hyperparameters)) : Double.POSITIVE_INFINITY;
		this.mapd = nonZeroActuals == 0 ? Double.NaN : 100 * percentageErrors / nonZeroActuals;
		// When every actual is 0 this divides by zero, giving NaN or infinity.
		this.wmapd = 100 * absoluteErrors / absoluteActuals;
		this.leps = cdfDistances / instants;

		// Gaussian errors: n ln(SSE / n) plus the penalties; AICc is undefined once k + 1 >= n.
		double logLikelihoodTerm = instants * Math.log(sse / instants);
		// With n = 10 and k = 3 the small-sample correction is 2 * 3 * 4 / 6 = 4.
		this.aicc = instants - hyperparameters - 1 > 0
				? logLikelihoodTerm + 2.0 * hyperparameters + 2.0 * hyperparameters * (hyperparameters + 1) / (instants - hyperparameters - 1)
				: Double.POSITIVE_INFINITY;
		this.bic = logLikelihoodTerm + hyperparameters * Math.log(instants);

		// The margins scale the fit's RMSE: the confidence margin by 1 / sqrt(n) (uncertainty of
		// the fitted level), the flat margin by 1, and the prediction margin of step h by sqrt(h)
		// (errors accumulating along the horizon).
		for (int eachLevel = 0; eachLevel < CONFIDENCE_LEVELS.length; eachLevel++) {
			// Keys read "70.0" to "99.0", the same strings getIntervalMultipliersKeyStrings
			// returns.
			String key = String.valueOf(CONFIDENCE_LEVELS[eachLevel]);
			// RMSE 2 at 95% gives 3.92; step 4 then widens to 7.84, and with n = 16 the confidence
			// margin is 0.98.
			double margin = INTERVAL_MULTIPLIERS[eachLevel] * rmse;
			double[] growing = new double[horizon];
			double[] flat = new double[horizon];
			for (int eachStep = 0; eachStep < horizon; eachStep++) {
				growing[eachStep] = DecimalFormatUtils.fourDecimalFormat(margin * Math.sqrt(eachStep + 1.0));
				flat[eachStep] = DecimalFormatUtils.fourDecimalFormat(margin);
			}
			confidenceMargins.put(key, DecimalFormatUtils.fourDecimalFormat(margin / Math.sqrt(instants)));
			predictionMargins.put(key, growing);
			flatPredictionMargins.put(key, flat);
		}
	}

	/**
	 * Share of the sorted values that are <= value.
	 */
	private static double empiricalCDF(double[] sortedValues, double value) {
		// Upper-bound search: low ends at the first value above value, so sorted {1, 2, 2, 3} and
		// value 2 give 3 / 4 = 0.75.
		int low = 0, high = sortedValues.length;
		while (low < high) {
			int middle = (low + high) >>> 1;
			if (sortedValues[middle] <= value) {
				low = middle + 1;
			} else {
				high = middle;
			}
		}
		return (double) low / sortedValues.length;
	}

	/**
	 * Mean squared error of the first actual.length estimates.
	 */
	public static double computeMSE(double[] actual, double[] estimate) throws ZMLException {
		double[] errors = errors(actual, estimate);
		double squaredErrors = 0;
		for (double eachError : errors) {
			squaredErrors += eachError * eachError;
		}
		return squaredErrors / errors.length;
	}

	/**
	 * Gaussian log likelihood of the errors of the first actual.length estimates, with the
	 * maximum likelihood variance SSE / n. Throws when the errors have no spread.
	 */
	public static double computeLogLikelihood(double[] actual, double[] estimate) throws ZMLException {
		double[] errors = errors(actual, estimate);
		double squaredErrors = 0;
		for (double eachError : errors) {
			squaredErrors += eachError * eachError;
		}
		try {
			// Standard deviation 0 raises NotStrictlyPositiveException, rethrown below; the sum
			// equals -n / 2 * (ln(2 pi SSE / n) + 1).
			NormalDistribution errorDistribution = new NormalDistribution(null, 0, Math.sqrt(squaredErrors / errors.length));
			double logLikelihood = 0;
			for (double eachError : errors) {
				logLikelihood += errorDistribution.logDensity(eachError);
			}
			return logLikelihood;
		} catch (NotStrictlyPositiveException nspException) {
			throw new ZMLException(400, "Log likelihood is undefined for errors without spread !");
		}
	}

	/**
	 * estimate - actual over the length of actual; throws when an estimate is missing or an
	 * error is not finite.
	 */
	private static double[] errors(double[] actual, double[] estimate) throws ZMLException {
		// Empty actuals are rejected so no mean divides by zero; estimates past actual.length are
		// ignored.
		if (estimate.length < actual.length || actual.length == 0) {
			throw new ZMLException(400, "Estimates (" + estimate.length + ") do not cover the actuals (" + actual.length + ") !");
		}
		double[] errors = new double[actual.length];
		for (int eachIndex = 0; eachIndex < actual.length; eachIndex++) {
			errors[eachIndex] = estimate[eachIndex] - actual[eachIndex];
			// A NaN or infinite estimate or actual stops the computation here instead of spreading
			// into the result.
			if (!Double.isFinite(errors[eachIndex])) {
				throw new ZMLException(400, "Non-finite error at index " + eachIndex + " !");
			}
		}
		return errors;
	}

	public double getSSE() {
		return sse;
	}

	public double getRMSE() {
		return rmse;
	}

	/**
	 * sqrt(SSE / (n - k)), so extra parameters must earn their place; infinite when k >= n.
	 */
	public double getRMSEForComparison() {
		return rmseForComparison;
	}

	/**
	 * Mean absolute percentage deviation over the non-zero actuals; NaN when all are zero.
	 */
	public double getMAPD() {
		return mapd;
	}

	/**
	 * NaN when MAPD is NaN; otherwise 100 - MAPD, floored at 0.
	 */
	public double getMAPDBasedAccuracy() {
		return accuracy(mapd);
	}

	/**
	 * 100 * sum |error| / sum |actual|.
	 */
	public double getWMAPD() {
		return wmapd;
	}

	public double getWMAPDBasedAccuracy() {
		return accuracy(wmapd);
	}

	/**
	 * Linear error in probability space: mean |F(estimate) - F(actual)| with F the empirical
	 * distribution of the actuals.
	 */
	public double getLEPS() {
		return leps;
	}

	/**
	 * LEPS 0.25 gives 75; not floored, since LEPS is at most 1.
	 */
	public double getLEPSBasedAccuracy() {
		return 100 * (1 - leps);
	}

	public double getAICc() {
		return aicc;
	}

	public double getBIC() {
		return bic;
	}

	/**
	 * EXCELLENT from 90% MAPD based accuracy, GOOD from 80%, FAIR from 60%, POOR below or when
	 * undefined.
	 */
	public ForecastQuality getForecastQuality() {
		// A NaN accuracy fails every comparison and falls through to POOR.
		double accuracy = getMAPDBasedAccuracy();
		if (accuracy >= 90) {
			return ForecastQuality.EXCELLENT;
		} else if (accuracy >= 80) {
			return ForecastQuality.GOOD;
		} else if (accuracy >= 60) {
			return ForecastQuality.FAIR;
		}
		return ForecastQuality.POOR;
	}

	/**
	 * Margin of the fitted level per confidence level.
	 */
	public HashMap<String, Double> getConfidenceMargins() {
		// Returns the internal map itself, so changes by the caller show in later calls.
		return confidenceMargins;
	}

	/**
	 * Per confidence level, one margin per forecast step, widening with the step.
	 */
	public HashMap<String, double[]> getPredictionMargins() {
		return predictionMargins;
	}

	/**
	 * Per confidence level, one margin per forecast step, the same for every step.
	 */
	public HashMap<String, double[]> getFlatPredictionMargins() {
		return flatPredictionMargins;
	}

	/**
	 * The margin maps' keys, in increasing confidence: "70.0" to "99.0".
	 */
	public String[] getIntervalMultipliersKeyStrings() {
		String[] keys = new String[CONFIDENCE_LEVELS.length];
		for (int eachLevel = 0; eachLevel < CONFIDENCE_LEVELS.length; eachLevel++) {
			keys[eachLevel] = String.valueOf(CONFIDENCE_LEVELS[eachLevel]);
		}
		return keys;
	}

	/**
	 * 100 - deviation, floored at 0; undefined deviations stay undefined.
	 */
	private static double accuracy(double deviation) {
		// A deviation of 130 gives 0 rather than -30.
		return Double.isNaN(deviation) ? Double.NaN : Math.max(0, 100 - deviation);
	}

}
