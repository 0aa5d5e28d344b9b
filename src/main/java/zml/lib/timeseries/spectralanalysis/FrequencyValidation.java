/*
 * Removes the least squares line with TrendHandler, then tests the sample autocorrelation of the
 * residual at the period in three ways: against the confidence margin from
 * AutoCorrelationAnalysis, against the value at half the period, and for a local peak near the
 * period. Holds no state, so calls are independent.
 */
package zml.lib.timeseries.spectralanalysis;

import zml.lib.exception.InputDataException;
import zml.lib.forecast.arima.AutoCorrelationAnalysis;
import zml.lib.timeseries.trendline.TrendHandler;

/**
 * Checks whether a seasonal period shows in a series, through the autocorrelation of the
 * series with its linear trend removed.
 */
public class FrequencyValidation {

	/**
	 * Passed to confidenceMargin.
	 */
	private static final double CONFIDENCE_LEVEL = 0.95;

	/**
	 * A period is valid when the series holds at least two full cycles of it and, after the
	 * least squares line is removed, the autocorrelation at that lag is above the 95% confidence
	 * margin, exceeds the autocorrelation at half the period by more than that margin, and is on
	 * a peak: the autocorrelation
	 * has a local maximum at the period, or within a tenth of it for periods of 10 and more,
	 * whose estimate is noisier. A trend alone therefore does not validate a period, nor does a
	 * slowly decaying autocorrelation. Periods below 2 are never valid. Throws for fewer than six
	 * points.
	 */
	public static boolean isFrequencyValid(double[] series, int period) throws InputDataException {
		// Length 10 allows periods 2 to 5.
		if (period < 2 || 2 * period > series.length) {
			return false;
		}
		// Without this step a rising series would correlate at every lag.
		double[] signal = new TrendHandler(series, false).detrendWithoutScaling(series);
		double confidenceMargin = AutoCorrelationAnalysis.confidenceMargin(signal, CONFIDENCE_LEVEL);
		double autoCorrelation = autoCorrelation(signal, period);
		// A zero-variance signal gives NaN, and every comparison is then false.
		if (!(autoCorrelation > confidenceMargin && autoCorrelation - autoCorrelation(signal, period / 2) > confidenceMargin)) {
			return false;
		}
		// Period 9 gives tolerance 0, so only lag 9 is checked; period 20 checks lags 18 to 22.
		int tolerance = period / 10;
		// The floor of 2 keeps the neighbour lag eachLag - 1 at 1 or more.
		for (int eachLag = Math.max(2, period - tolerance); eachLag <= period + tolerance; eachLag++) {
			double lagAutoCorrelation = eachLag == period ? autoCorrelation : autoCorrelation(signal, eachLag);
			// A lag at or past the series length gives no products, so autoCorrelation returns 0
			// there instead of failing.
			if (lagAutoCorrelation >= autoCorrelation(signal, eachLag - 1)
					&& lagAutoCorrelation >= autoCorrelation(signal, eachLag + 1)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sample autocorrelation at one lag: the lagged cross products about the mean over the sum of
	 * squares about the mean.
	 */
	private static double autoCorrelation(double[] signal, int lag) {
		// The mean is recomputed on every call, so each lag costs a full pass over the signal.
		double mean = 0;
		for (double eachValue : signal) {
			mean = mean + eachValue;
		}
		mean = mean / signal.length;
		double sumOfSquares = 0;
		double sumOfProducts = 0;
		for (int eachIndex = 0; eachIndex < signal.length; eachIndex++) {
			sumOfSquares = sumOfSquares + (signal[eachIndex] - mean) * (signal[eachIndex] - mean);
			// Sums only n - lag products but divides by the sum of squares over all n points, the
			// usual biased estimator, which keeps results within -1 to 1.
			if (eachIndex >= lag) {
				sumOfProducts = sumOfProducts + (signal[eachIndex] - mean) * (signal[eachIndex - lag] - mean);
			}
		}
		return sumOfProducts / sumOfSquares;
	}

}
