/*
 * Computes autocorrelation, autocovariance and partial autocorrelation of a series up to a lag
 * cap, and picks orders for auto regression and moving average by counting the leading
 * correlations that lie outside a normal-based confidence margin.
 * populateAutoCorrelationAndCovariancePlots fills the instance arrays, and
 * optimizeOrdersForARandMA reads them, so it must be called first. The static helpers compute the
 * same values without touching instance state. Partial autocorrelations come from ordinary least
 * squares fits in AutoRegression.
 */
package zml.lib.forecast.arima;

import java.util.Arrays;

import org.apache.commons.math3.distribution.NormalDistribution;

import zml.lib.exception.InputDataException;
import zml.lib.statistics.BasicStatistics;

/**
 * This class helps in calculation of autocorrelation factor (ACF) and partial
 * autocorrelation factor (PACF) for time series data. ACF and PACF form the
 * essentials to calculate confidence bounds on which the order for
 * auto-regression and moving average can be measured.
 * 
 * The usage of this class is simple:
 * 
 * <pre>
 * double[] inputSignal = ...
 * 			
 * AutoCorrelationAnalysis autoCorelations = new AutoCorrelationAnalysis();
 * autoCorelations.populateAutoCorrelationAndCovariancePlots(inputSignal);
 * autoCorelations.optimizeOrdersForARandMA(inputSignal);
 * double[] lagsVsACFs = autoCorelations.getLagsVsACFs();
 * double[] lagsVsPACFs = autoCorelations.getLagsVsPACFs();
 * int optimalOrderForAutoRegression = autoCorelations.getOptimalOrderForAutoRegression();
 * int optimalOrderForMovingAverage = autoCorelations.getOptimalOrderForMovingAverage();
 *
 * </pre>
 * 
 */
public class AutoCorrelationAnalysis {

	private static final int MIN_OBSERVATIONS = 6;
	private static final double CONFIDENCE_LEVEL = 0.95;

	/**
	 * Both start at zero and are overwritten only when the lag-zero ACF is strictly positive or
	 * strictly negative; otherwise they keep their previous values.
	 */
	private int optimalOrderForAutoRegression = 0;
	private int optimalOrderForMovingAverage = 0;

	/**
	 * These stay null until populateAutoCorrelationAndCovariancePlots runs. ACF and ACVF are
	 * indexed from lag zero, while PACF is indexed from lag one.
	 */
	private double[] lagVsACF = null;
	private double[] lagVsPACF = null;
	private double[] lagVsACVF = null;

	public void optimizeOrdersForARandMA(double[] signal) throws InputDataException {
		double confidenceMargin = confidenceMargin(signal, CONFIDENCE_LEVEL);
		// Because the ACF array starts at lag zero, the moving average count below includes lag
		// zero.
		if (lagVsACF[0] > 0) {
			optimalOrderForAutoRegression = cutOff(lagVsPACF, confidenceMargin);
			optimalOrderForMovingAverage = 0;
		}
		if (lagVsACF[0] < 0) {
			optimalOrderForAutoRegression = 0;
			optimalOrderForMovingAverage = cutOff(lagVsACF, confidenceMargin);
		}
	}

	/**
	 * Counts only the leading run of factors beyond the margin and stops at the first one inside
	 * it. For example, margin 0.2 and factors 0.8, 0.5, 0.1, 0.6 give 2.
	 */
	private int cutOff(double[] correlationFactors, double confidenceMargin) {
		int lag = 0;
		for (double eachFactor : correlationFactors)
			if (Math.abs(eachFactor) > confidenceMargin)
				lag = lag + 1;
			else
				break;
		return lag;
	}

	// The margin is based on the normal distribution and hence is near accurate
	// for normally distributed data only.
	public static double confidenceMargin(double[] series, double confidenceLevel) throws InputDataException {
		preCheck(series);
		// The inverse normal at 0.025 is about -1.96, so 100 observations give a margin of about
		// 1.96/10 = 0.196.
		return Math.abs(new NormalDistribution().inverseCumulativeProbability((1 - confidenceLevel) / 2))
				/ Math.sqrt(series.length);
	}

	public void populateAutoCorrelationAndCovariancePlots(double[] series) throws InputDataException {
		preCheck(series);

		int observations = series.length;
		int maxLag = AutoCorrelationAnalysis.maxLag(observations);

		BasicStatistics stats = new BasicStatistics(series);
		double mean = stats.getMean();
		double stdev = stats.getStandardDeviation();
		this.lagVsACF = new double[maxLag + 1];
		this.lagVsPACF = new double[maxLag + 1];
		this.lagVsACVF = new double[maxLag + 1];
		double acf = 0.0;
		double lagStdev = 0.0;

		for (int eachLag = 0; eachLag <= maxLag; eachLag++) {
			acf = 0.0;
			// The lagged standard deviation covers only the observations from eachLag onward. This
			// makes the ACF denominator differ from the plain variance for lags above zero.
			lagStdev = new BasicStatistics(Arrays.copyOfRange(series, eachLag, observations)).getStandardDeviation();

			for (int eachObservation = eachLag; eachObservation < observations; eachObservation++) {
				acf = acf + ((series[eachObservation] - mean) * (series[eachObservation - eachLag] - mean));
			}

			lagVsACVF[eachLag] = acf / observations;
			lagVsACF[eachLag] = acf / (stdev * lagStdev * observations);

			try {
				// The coefficient at index eachLag belongs to the farthest lagged term, because
				// index 0 holds the intercept. A failed fit stores 0.0 for that lag.
				lagVsPACF[eachLag] = AutoRegression.autoRegression(series, eachLag)[eachLag];
			} catch (Exception exception) {
				lagVsPACF[eachLag] = 0.0;
			}
		}

		// Drops the lag-zero entry, so that PACF index i holds lag i + 1.
		lagVsPACF = Arrays.copyOfRange(lagVsPACF, 1, maxLag + 1);
	}

	public static double[] lagsVsACFs(double[] series, int maxLag) throws InputDataException {
		// A non-positive maxLag falls back to the default cap. The result is indexed from lag one.
		if (maxLag <= 0)
			maxLag = AutoCorrelationAnalysis.maxLag(series.length);
		double[] acfs = new double[maxLag];

		for (int eachLag = 1; eachLag <= maxLag; eachLag++) {
			acfs[eachLag - 1] = acf(series, eachLag);
		}
		return acfs;
	}

	public static double[] lagsVsPACFs(double[] series, int maxLag) {
		if (maxLag <= 0)
			maxLag = AutoCorrelationAnalysis.maxLag(series.length);
		double[] pacfs = new double[maxLag];

		for (int eachLag = 1; eachLag <= maxLag; eachLag++) {
			pacfs[eachLag - 1] = pacf(series, eachLag);
		}
		return pacfs;
	}

	private static double acf(double[] series, int lag) throws InputDataException {
		BasicStatistics stats = new BasicStatistics(series);
		int observations = series.length;
		double mean = stats.getMean();
		double stdev = stats.getStandardDeviation();
		double lagStdev = new BasicStatistics(Arrays.copyOfRange(series, lag, observations)).getStandardDeviation();
		double acf = 0.0;

		for (int eachObservation = lag; eachObservation < observations; eachObservation++) {
			acf = acf + ((series[eachObservation] - mean) * (series[eachObservation - lag] - mean));
		}
		return acf / (stdev * lagStdev * observations);
	}

	private static double pacf(double[] series, int lag) {
		return AutoRegression.autoRegression(series, lag)[lag];
	}

	/**
	 * Examples: 20 observations give 10, and 100 observations give (int)(10 * 2) = 20. preCheck
	 * requires at least 6 observations, so the cap is at least 3 there.
	 */
	public static int maxLag(int observations) {
		if (observations < 30) {
			return observations / 2;
		} else
			return (int) (10 * Math.log10(observations));
	}

	private static void preCheck(double[] series) throws InputDataException {
		if (series == null || series.length < MIN_OBSERVATIONS)
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INSUFFICIENT,
					"Insuffient observations for AutoCorrelation analysis !");
	}

	public int getOptimalOrderForAutoRegression() {
		return optimalOrderForAutoRegression;
	}

	public int getOptimalOrderForMovingAverage() {
		return optimalOrderForMovingAverage;
	}

	public double[] getLagsVsACFs() {
		return lagVsACF;
	}

	public double[] getLagsVsPACFs() {
		return lagVsPACF;
	}

	public double[] getLagsVsACVFs() {
		return lagVsACVF;
	}

}
