/*
 * The constructor computes every statistic once, from the transformed fit held by the commons math
 * estimator and from the kept actual values with their back-transformed predictions; the getters
 * only return stored values. Coefficients, predictions and removals are stored as passed, without
 * copies. setResiduals is the only mutator after construction and changes nothing else.
 */
package zml.lib.regression.ols;

import org.apache.commons.math3.distribution.FDistribution;
import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

import zml.lib.regression.ols.ModelDesign.RegressionModel;

/**
 * A fitted regression model with its statistics. R squared, adjusted R squared, the residual
 * standard error and the F test are of the transformed fit; the corrected figures, residuals and
 * accuracy are on the original scale, over the points the fit kept.
 */
public class OLSRegressionResult {

	private RegressionModel regressionModel = null;
	private Integer degree = null;
	private double[] coefficients = null;
	private double[] predictions = null;
	private double[] residuals = null;
	private int[] removals = null;
	private double rSquared = Double.NaN;
	private double adjustedRSquared = Double.NaN;
	private double correctedAdjustedRSquared = Double.NaN;
	private double correctedRMSE = Double.NaN;
	private double residualStdError = Double.NaN;
	private double residualStdev = Double.NaN;
	private double fStatistic = Double.NaN;
	private double pValue = Double.NaN;
	private double accuracy = Double.NaN;
	private double ySEAboutEstimates = Double.NaN;

	/**
	 * actual and predictions are the kept points of y and their fitted values, both on the original
	 * scale; regression holds the transformed fit.
	 */
	OLSRegressionResult(RegressionModel regressionModel, Integer degree, double[] coefficients, double[] actual,
			double[] predictions, int[] removals, OLSMultipleLinearRegression regression, boolean noIntercept) {

		this.regressionModel = regressionModel;
		this.degree = degree;
		this.coefficients = coefficients;
		this.predictions = predictions;
		this.removals = removals;

		int observations = actual.length;
		int parameters = coefficients.length;
		// Without an intercept every coefficient is a slope; with one, a degree-2 polynomial has 3
		// parameters and 2 model degrees of freedom.
		int modelDegreesOfFreedom = noIntercept ? parameters : parameters - 1;
		// fitDesign only builds results with more points than parameters, so this is at least 1.
		int residualDegreesOfFreedom = observations - parameters;

		this.rSquared = regression.calculateRSquared();
		this.adjustedRSquared = regression.calculateAdjustedRSquared();
		this.residualStdError = regression.estimateRegressionStandardError();
		// Example: R squared 0.9 with 2 and 7 degrees of freedom gives 0.45 / (0.1 / 7) = 31.5.
		this.fStatistic = (rSquared / modelDegreesOfFreedom) / ((1 - rSquared) / residualDegreesOfFreedom);
		// A perfect fit gives an infinite F, which the distribution cannot take.
		this.pValue = Double.isInfinite(fStatistic) ? 0
				: 1 - new FDistribution(modelDegreesOfFreedom, residualDegreesOfFreedom).cumulativeProbability(fStatistic);

		// Same conventions as the transformed fit: without an intercept the total sum of squares is
		// taken about zero.
		double mean = StatUtils.mean(actual);
		this.residuals = new double[observations];
		double sse = 0, sst = 0, absolutePercentage = 0;
		int nonZeroActuals = 0;
		for (int eachObservation = 0; eachObservation < observations; eachObservation++) {
			residuals[eachObservation] = actual[eachObservation] - predictions[eachObservation];
			sse += residuals[eachObservation] * residuals[eachObservation];
			double deviation = noIntercept ? actual[eachObservation] : actual[eachObservation] - mean;
			sst += deviation * deviation;
			// Zero actuals are left out of the percentage error, which would divide by them.
			if (actual[eachObservation] != 0) {
				absolutePercentage += Math.abs(residuals[eachObservation] / actual[eachObservation]);
				nonZeroActuals++;
			}
		}
		// Example: SSE 12 over 6 points with 2 parameters gives an RMSE of sqrt 2 and a standard
		// error of sqrt 3.
		this.correctedRMSE = Math.sqrt(sse / observations);
		this.ySEAboutEstimates = Math.sqrt(sse / residualDegreesOfFreedom);
		// Residual mean square over total mean square, both on the original scale; it falls below
		// 0 when the back-transformed fit does worse than the mean.
		this.correctedAdjustedRSquared = 1 - (sse / residualDegreesOfFreedom) / (sst / (noIntercept ? observations : observations - 1));
		// Back-transformed residuals need not average zero, so this can differ from the RMSE.
		this.residualStdev = new StandardDeviation().evaluate(residuals);
		// Example: a mean absolute percentage error of 5 % gives 95; errors above 100 % give 0,
		// and all-zero actuals give 0 / 0, which Math.max returns as NaN.
		this.accuracy = Math.max(0, 100 - 100 * absolutePercentage / nonZeroActuals);
	}

	/** Intercept first, unless fitted without one. */
	public double[] getCoefficients() {
		return coefficients;
	}

	/** Fitted values on the original scale, one per kept point. */
	public double[] getPredictions() {
		return predictions;
	}

	/** Actual less fitted, on the original scale, one per kept point. */
	public double[] getResiduals() {
		return residuals;
	}

	/**
	 * Only the residuals change; the statistics computed from the original residuals stay as they
	 * were.
	 */
	public OLSRegressionResult setResiduals(double[] residuals) {
		this.residuals = residuals;
		return this;
	}

	/** Ascending indices of the points the model's transform could not take. */
	public int[] getRemovals() {
		return removals;
	}

	public RegressionModel getRegressionModel() {
		return regressionModel;
	}

	/** The polynomial degree; null for the other models. */
	public Integer getDegree() {
		return degree;
	}

	public double getRSquared() {
		return rSquared;
	}

	public double getAdjustedRSquared() {
		return adjustedRSquared;
	}

	/** Adjusted R squared of the fitted values on the original scale. */
	public double getCorrectedAdjustedRSquared() {
		return correctedAdjustedRSquared;
	}

	/** Root mean squared error on the original scale. */
	public double getCorrectedRMSE() {
		return correctedRMSE;
	}

	/** Standard error of the transformed regression. */
	public double getResidualStdError() {
		return residualStdError;
	}

	/** Sample standard deviation of the residuals. */
	public double getResidualStdev() {
		return residualStdev;
	}

	public double getFStatistic() {
		return fStatistic;
	}

	/** Probability of an F at least this large when every slope is zero. */
	public double getPValue() {
		return pValue;
	}

	/** 100 less the mean absolute percentage error over non-zero actuals, at least 0. */
	public double getAccuracy() {
		return accuracy;
	}

	/** Standard error of y about the estimates on the original scale: sqrt(SSE / (n - parameters)). */
	public double getYSEAboutEstimates() {
		return ySEAboutEstimates;
	}

}
