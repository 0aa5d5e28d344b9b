/*
 * The constructor fits the line once with SimpleRegression over the pairs (t, value) for t = 1..n
 * and stores intercept, slope, significance and R-squared. Every detrend and retrend method then
 * applies that fixed line to whatever array it is given, again counting t from 1. Such an array
 * must therefore start at the same instant as the fitted series. The scale flag affects only
 * detrend.
 */
package zml.lib.timeseries.trendline;

import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.regression.SimpleRegression;

import zml.lib.exception.InputDataException;
import zml.lib.utils.timeseries.RefineTimeSeries;

/**
 * Linear trend of a series: a least squares line against the time index 1..n, whether its
 * slope is significant, and removal or restoration of that line.
 */
public class TrendHandler {

	/**
	 * A slope counts as a trend when its two-sided p-value is below 0.05.
	 */
	private static final double SIGNIFICANCE_LEVEL = 0.05;

	private final boolean scale;
	private final double intercept;
	private final double slope;
	private final boolean trendDetected;
	private final double trendStrength;

	/**
	 * Fits the line to the series. With scale, detrend also divides the detrended series by its
	 * standard deviation.
	 */
	public TrendHandler(double[] series, boolean scale) throws InputDataException {
		this.scale = scale;
		SimpleRegression regression = new SimpleRegression();
		for (int eachIndex = 0; eachIndex < series.length; eachIndex++) {
			// t starts at 1, matching the t used by every detrend and retrend method.
			regression.addData(eachIndex + 1, series[eachIndex]);
		}
		// SimpleRegression gives NaN intercept and slope with fewer than two points; then NaN != 0
		// holds but the NaN significance comparison is false, so no trend is reported.
		this.intercept = regression.getIntercept();
		this.slope = regression.getSlope();
		// A constant series gives a NaN significance and R-squared: no trend, strength 0.
		this.trendDetected = slope != 0 && regression.getSignificance() < SIGNIFICANCE_LEVEL;
		double rSquare = regression.getRSquare();
		this.trendStrength = Double.isNaN(rSquare) ? 0 : rSquare;
	}

	/**
	 * Fits the line to the refined series, without scaling.
	 */
	public TrendHandler(RefineTimeSeries refined) throws InputDataException {
		// Always unscaled, so detrend on this handler never divides.
		this(refined.getSeries(), false);
	}

	public boolean isTrendDetected() {
		return trendDetected;
	}

	/**
	 * The slope of the line, per time step.
	 */
	public double getTrendDirection() {
		return slope;
	}

	/**
	 * R-squared of the line, from 0 to 1.
	 */
	public double getTrendStrength() {
		return trendStrength;
	}

	/**
	 * The series less the line, divided by its standard deviation when scaling was asked for
	 * (left unscaled when that deviation is 0). Returns a new array.
	 */
	public double[] detrend(double[] series) {
		double[] detrended = detrendWithoutScaling(series);
		if (scale && detrended.length > 0) {
			// Population variance, dividing by n: {-1, 1} has deviation 1 and stays unchanged.
			double standardDeviation = Math.sqrt(StatUtils.populationVariance(detrended));
			if (standardDeviation > 0) {
				for (int eachIndex = 0; eachIndex < detrended.length; eachIndex++) {
					detrended[eachIndex] = detrended[eachIndex] / standardDeviation;
				}
			}
		}
		return detrended;
	}

	/**
	 * The series less intercept + slope * t for t = 1..length. Returns a new array.
	 */
	public double[] detrendWithoutScaling(double[] series) {
		double[] detrended = new double[series.length];
		for (int eachIndex = 0; eachIndex < series.length; eachIndex++) {
			// With intercept 2 and slope 0.5, the first value loses 2.5 and the second 3.
			detrended[eachIndex] = series[eachIndex] - (intercept + slope * (eachIndex + 1));
		}
		return detrended;
	}

	/**
	 * Adds intercept + slope * t back for t = 1..length, so values past the fitted series carry
	 * the line on. Returns a new array.
	 */
	public double[] retrendWithoutScaling(double[] series) {
		double[] retrended = new double[series.length];
		for (int eachIndex = 0; eachIndex < series.length; eachIndex++) {
			// Passing an array of n + h values carries the line on to t = n + h, undoing
			// detrendWithoutScaling on the first n.
			retrended[eachIndex] = series[eachIndex] + intercept + slope * (eachIndex + 1);
		}
		return retrended;
	}

	/**
	 * The series less slope * t for t = 1..length, keeping its level. Returns a new array.
	 */
	public double[] detrendWithoutScalingAndIntercept(double[] series) {
		double[] detrended = new double[series.length];
		for (int eachIndex = 0; eachIndex < series.length; eachIndex++) {
			// The intercept stays in, so the values keep their level and only the slope is
			// removed.
			detrended[eachIndex] = series[eachIndex] - slope * (eachIndex + 1);
		}
		return detrended;
	}

}
