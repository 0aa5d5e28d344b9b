package zml.lib.forecast.arima;

import java.util.Arrays;

import org.apache.commons.math3.exception.MathIllegalArgumentException;
import org.apache.commons.math3.linear.SingularMatrixException;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

import zml.lib.exception.InputDataException;

/**
 * Support for autoregression functionalities that calculate autoregression
 * coefficients, residuals and standard errors of coefficients using ordinary
 * least squares multiple linear regression (OLS MLR).
 * 
 */
public class AutoRegression {

	private OLSMultipleLinearRegression autoRegressionModel = null;

	/**
	 * Each row pairs series[i + order] with the preceding order values, newest first. With order 2
	 * and values x0..x5 there are 4 rows, and the first is x2 against [x1, x0].
	 */
	protected AutoRegression(double[] series, int order, boolean isNoIntercept) throws InputDataException {
		preCheck(series, order);
		this.autoRegressionModel = new OLSMultipleLinearRegression();
		int observations = series.length;
		int pairs = observations - order;
		double[] dependent = new double[pairs];
		double[][] independent = new double[pairs][order];
		for (int eachObservation = 0; eachObservation < pairs; eachObservation++) {
			dependent[eachObservation] = series[eachObservation + order];
			for (int eachIndependent = 0; eachIndependent < order; eachIndependent++) {
				independent[eachObservation][eachIndependent] = series[eachObservation + order - eachIndependent - 1];
			}
		}
		// With no intercept, the coefficients hold only the lag terms. Otherwise index 0 is the
		// intercept.
		autoRegressionModel.setNoIntercept(isNoIntercept);
		autoRegressionModel.newSampleData(dependent, independent);
	}

	protected double[] getCoefficients() {
		try {
			// A singular design returns an empty array instead of throwing, so callers must check
			// the length.
			return autoRegressionModel.estimateRegressionParameters();
		} catch (SingularMatrixException sMException) {
			return new double[0];
		}
	}

	protected double[] getResiduals() {
		try {
			return autoRegressionModel.estimateResiduals();
		} catch (SingularMatrixException sMException) {
			return new double[0];
		}
	}

	protected double[] getCoeffStdErrors() {
		try {
			return autoRegressionModel.estimateRegressionParametersStandardErrors();
		} catch (SingularMatrixException sMException) {
			return new double[0];
		}
	}

	/**
	 * Fits an autoregression of the given order with an intercept using ordinary
	 * least squares and returns the coefficients, intercept first. If the
	 * regression cannot be carried out, all coefficients are returned as zero.
	 * This is a static method and hence initialization is not needed before
	 * calling the method.
	 */
	protected static double[] autoRegression(double[] series, int order) {
		// Same lagged layout as the constructor, but with no preCheck and with the default
		// intercept.
		int observations = series.length;
		int pairs = observations - order;
		double[] dependent = new double[pairs];
		double[][] independent = new double[pairs][order];
		for (int eachObservation = 0; eachObservation < pairs; eachObservation++) {
			dependent[eachObservation] = series[eachObservation + order];
			for (int eachIndependent = 0; eachIndependent < order; eachIndependent++) {
				independent[eachObservation][eachIndependent] = series[eachObservation + order - eachIndependent - 1];
			}
		}
		double[] coefficients = null;
		try {
			OLSMultipleLinearRegression regression = new OLSMultipleLinearRegression();
			regression.newSampleData(dependent, independent);
			coefficients = regression.estimateRegressionParameters();
		} catch (MathIllegalArgumentException mIAException) {
			// Order + 1 zeros match the intercept-first layout. SingularMatrixException is a
			// MathIllegalArgumentException, so singular designs land here too.
			coefficients = new double[order + 1];
			Arrays.fill(coefficients, 0.0);
		}
		return coefficients;
	}

	/**
	 * Validates that the series is present and has enough observations for the
	 * given order.
	 */
	private static void preCheck(double[] series, int order) throws InputDataException {
		if (series == null)
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID,
					"Series is null !");
		int observations = series.length;
		int pairs = observations - order;
		// Needs at least order + 3 values and more pairs than the order, whichever is stricter:
		// order 2 needs 5 values, order 5 needs 11.
		if (observations < order + ARIMAParameters.MINIMUM_PAIRS || pairs <= order)
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INSUFFICIENT,
					"Observations insufficient w.r.t. the order specified for AutoRegression !");
	}

}
