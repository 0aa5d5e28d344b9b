/*
 * Computes mean and population variance once at construction; the other methods read them, while
 * the static getContextualSignificance works on its own input.
 */
package zml.lib.statistics;

import org.apache.commons.math3.stat.StatUtils;

import zml.lib.exception.InputDataException;

/**
 * Mean, population variance and standard deviation of a series.
 */
public class BasicStatistics {

	private final double mean;
	private final double variance;

	public BasicStatistics(double[] series) throws InputDataException {
		// Null or empty input throws here, so every instance holds statistics of at least one
		// value.
		if (series == null || series.length == 0) {
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INSUFFICIENT, "Series is empty !");
		}
		this.mean = StatUtils.mean(series);
		// Population variance divides by n: for 2 and 4 it is 1.
		this.variance = StatUtils.populationVariance(series, mean);
	}

	public double getMean() {
		return mean;
	}

	public double getVariance() {
		return variance;
	}

	public double getStandardDeviation() {
		return Math.sqrt(variance);
	}

	public boolean isZeroVariance() {
		return variance == 0;
	}

	/**
	 * Subtracts this object's mean from the given signal, in place.
	 */
	public void meanCenteredSignal(double[] signal) {
		for (int eachIndex = 0; eachIndex < signal.length; eachIndex++) {
			signal[eachIndex] -= mean;
		}
	}

	/**
	 * How variable the recent values are: their coefficient of variation, 0 for a zero mean.
	 */
	public static double getContextualSignificance(double[] recentValues) {
		double recentMean = StatUtils.mean(recentValues);
		if (recentMean == 0) {
			return 0;
		}
		// Example: 2 and 4 give mean 3 and standard deviation 1, so 1/3; the absolute mean keeps
		// the result non-negative for negative means.
		return Math.sqrt(StatUtils.populationVariance(recentValues, recentMean)) / Math.abs(recentMean);
	}

}
