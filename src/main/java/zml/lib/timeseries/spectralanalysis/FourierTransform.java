/*
 * The constructor does all the work and fills seasonalityProfile, which the getters read. Each
 * round calls significantPeaks on the current residual, turns peaks into periods with wholePeriod,
 * keeps the first one FrequencyValidation accepts and strips its cycle with removeCycle, changing
 * the residual that later rounds see. wholePeriod calls removeCycle on copies to compare candidate
 * periods.
 */
package zml.lib.timeseries.spectralanalysis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

import zml.lib.exception.InputDataException;
import zml.lib.timeseries.trendline.TrendHandler;

/**
 * Seasonality of a series from its periodogram. The least squares line is removed first, so
 * neither the level nor a trend dominates the spectrum, and the series is zero-padded to a power
 * of two at least eight times its length, which gives a fine frequency grid for locating peaks.
 * Each significant peak is turned into a whole period, which {@link FrequencyValidation} must
 * confirm.
 */
public class FourierTransform {

	private static final int MIN_OBSERVATIONS = 6;
	private static final int PADDING_FACTOR = 8;
	private static final double SIGNIFICANCE_LEVEL = 0.05;
	private static final double RELATIVE_TOLERANCE = 1e-9;
	private static final int MAXIMUM_CYCLES_PER_PERIOD = 3;
	/**
	 * Bounds the lag-1 autocorrelation so that 1 - rho^2 in the background stays positive.
	 */
	private static final double MAXIMUM_PERSISTENCE = 0.99;

	/**
	 * Kept in order of discovery, strongest first, without duplicates because of the contains
	 * check.
	 */
	private final List<Integer> seasonalityProfile = new ArrayList<>();

	/**
	 * Finds the seasonal periods of the series from its periodogram.
	 */
	public FourierTransform(double[] series, boolean taper) throws InputDataException {
		if (series == null || series.length < MIN_OBSERVATIONS) {
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INSUFFICIENT,
					"At least " + MIN_OBSERVATIONS + " points are needed for spectral analysis !");
		}
		double[] residual = new TrendHandler(series, false).detrendWithoutScaling(series);
		// The floor scales with the original series' largest magnitude and is never below 1e-9: a
		// largest value of 500 gives 5e-7.
		double largestValue = 0;
		for (double eachValue : series) {
			largestValue = Math.max(largestValue, Math.abs(eachValue));
		}
		// Below this root mean square only rounding errors are left (a constant series, an exact
		// line, or a series fully explained by the periods found).
		double floor = RELATIVE_TOLERANCE * Math.max(1, largestValue);

		// One period per round, strongest first: the strongest significant peak that gives a
		// confirmed whole period is taken, and that period's cycle is removed before the next
		// round, so one period neither hides nor passes for another.
		boolean found = true;
		// Each successful round adds a period not held before; a round that confirms none ends the
		// loop.
		while (found) {
			found = false;
			for (double eachFrequency : significantPeaks(residual, floor)) {
				// The grid step is one padded bin: 100 points pad to 1024, so 1/1024.
				int period = wholePeriod(residual, eachFrequency, 1.0 / paddedLength(residual.length));
				if (!seasonalityProfile.contains(period) && FrequencyValidation.isFrequencyValid(residual, period)) {
					seasonalityProfile.add(period);
					removeCycle(residual, period);
					found = true;
					break;
				}
			}
		}
	}

	/**
	 * Whether a dominant spectral peak, confirmed as a whole period, stands out.
	 */
	public boolean isSeasonal() {
		return !seasonalityProfile.isEmpty();
	}

	/**
	 * The period, in points, of the strongest confirmed peak; 0 when not seasonal.
	 */
	public int getFundamentalFrequency() {
		return seasonalityProfile.isEmpty() ? 0 : seasonalityProfile.get(0);
	}

	/**
	 * The confirmed periods, in points, strongest first. Each is at least 2 and fits at least two
	 * full cycles in the series. Empty when not seasonal.
	 */
	public List<Integer> getSeasonalityProfile() {
		// A copy, so callers cannot change the stored profile.
		return new ArrayList<>(seasonalityProfile);
	}

	/**
	 * Frequencies (cycles per point) of the significant periodogram peaks with periods from 2
	 * points to half the series, strongest first. A peak must be the highest point within one
	 * natural bin (1/n) on either side, so the sidelobes of a stronger peak are not taken. The
	 * background is the spectrum of a first-order autoregression with the signal's mean square
	 * and lag-1 autocorrelation (white noise when that is 0), so a wandering series is not taken
	 * as seasonal; a peak is significant when it exceeds the level that the background reaches
	 * with probability 0.05 over the n/2 natural bins.
	 */
	private static List<Double> significantPeaks(double[] signal, double floor) {
		int observations = signal.length;
		double meanSquare = 0;
		double persistence = 0;
		for (int eachIndex = 0; eachIndex < observations; eachIndex++) {
			// Mean square and lag-1 autocovariance, both over n; their ratio is the persistence
			// clamped below.
			meanSquare = meanSquare + signal[eachIndex] * signal[eachIndex] / observations;
			if (eachIndex > 0) {
				persistence = persistence + signal[eachIndex] * signal[eachIndex - 1] / observations;
			}
		}
		List<Double> peaks = new ArrayList<>();
		// A signal at rounding level has no peaks; returning here also keeps meanSquare away from
		// zero in the division below.
		if (Math.sqrt(meanSquare) <= floor) {
			return peaks;
		}
		persistence = Math.max(-MAXIMUM_PERSISTENCE, Math.min(MAXIMUM_PERSISTENCE, persistence / meanSquare));
		// For noise, power over background exceeds q with probability e^-q, so n/2 bins reach it
		// with probability 0.05 when q = ln(n / 2 / 0.05): about 6.91 for 100 points.
		double noiseQuantile = Math.log(observations / 2.0 / SIGNIFICANCE_LEVEL);

		int padded = paddedLength(observations);
		double[] paddedSignal = Arrays.copyOf(signal, padded);
		Complex[] spectrum = new FastFourierTransformer(DftNormalization.STANDARD).transform(paddedSignal,
				TransformType.FORWARD);
		double[] power = new double[padded / 2 + 1];
		for (int eachBin = 1; eachBin < power.length; eachBin++) {
			double magnitude = spectrum[eachBin].abs();
			// Dividing by n, not the padded length, keeps the scale of the unpadded periodogram,
			// whose mean for white noise is the mean square; bin 0 is never computed and stays 0.
			power[eachBin] = magnitude * magnitude / observations;
		}

		// For 100 points and 1024 bins: neighbourhood ceil(10.24) = 11 bins and lowest bin
		// ceil(20.48) = 21, a period of about 48.8 points, within n/2 = 50.
		int neighbourhood = (int) Math.ceil((double) padded / observations);
		int lowestBin = (int) Math.ceil(2.0 * padded / observations);
		List<Integer> bins = new ArrayList<>();
		for (int eachBin = lowestBin; eachBin < power.length; eachBin++) {
			// Spectrum of a first-order autoregression with persistence rho, scaled so that its
			// average over frequencies is the mean square.
			double background = meanSquare * (1 - persistence * persistence)
					/ (1 - 2 * persistence * Math.cos(2 * Math.PI * eachBin / padded) + persistence * persistence);
			if (power[eachBin] > noiseQuantile * background && isLocalMaximum(power, eachBin, neighbourhood)) {
				bins.add(eachBin);
			}
		}
		// Descending power, so the strongest peak is tried first.
		bins.sort((first, second) -> Double.compare(power[second], power[first]));
		for (int eachBin : bins) {
			peaks.add((double) eachBin / padded);
		}
		return peaks;
	}

	/**
	 * The whole period of a peak at frequency f: p when p * f is close to a whole number m of
	 * cycles, that is m / p within the frequency uncertainty (half a natural bin) of f, for the
	 * first m of 1..3 where that holds (3.5 points, a harmonic of a weekly pattern, gives 7);
	 * else the nearest whole period. Since a peak locates long periods only roughly (the grid
	 * is coarse there, and few cycles shift the peak), p is then the one, among the whole
	 * periods with m / p within one grid step of f and at least two cycles, whose mean cycle
	 * leaves the least residual variance (sum of squares over n - p).
	 */
	private static int wholePeriod(double[] signal, double frequency, double gridStep) {
		for (int eachMultiple = 1; eachMultiple <= MAXIMUM_CYCLES_PER_PERIOD; eachMultiple++) {
			long nearest = Math.round(eachMultiple / frequency);
			// The tolerance is half a natural bin: 0.005 cycles per point for 100 points.
			if (Math.abs((double) eachMultiple / nearest - frequency) <= 0.5 / signal.length) {
				long bestPeriod = nearest;
				double bestVariance = Double.POSITIVE_INFINITY;
				// Example: f = 2/7 with grid 1/1024 and m = 2 gives candidates from floor 6.98 = 6
				// to ceil 7.02 = 8.
				long shortest = Math.max(2, (long) Math.floor(eachMultiple / (frequency + gridStep)));
				long longest = Math.min(signal.length / 2, (long) Math.ceil(eachMultiple / (frequency - gridStep)));
				for (long eachPeriod = shortest; eachPeriod <= longest; eachPeriod++) {
					// Each trial removes the cycle from a copy, leaving the caller's signal
					// unchanged.
					double[] remainder = signal.clone();
					removeCycle(remainder, (int) eachPeriod);
					double variance = 0;
					for (double eachValue : remainder) {
						variance = variance + eachValue * eachValue;
					}
					// Dividing by n - p charges a longer period for its extra phase means, so a
					// multiple of the true period does not win by fitting more noise.
					variance = variance / (signal.length - eachPeriod);
					if (variance < bestVariance) {
						bestPeriod = eachPeriod;
						bestVariance = variance;
					}
				}
				return (int) bestPeriod;
			}
		}
		// No multiple fits, so the nearest whole number of points per cycle is taken.
		return (int) Math.round(1 / frequency);
	}

	/**
	 * Subtracts from each point the mean of all points at the same phase of the period.
	 */
	private static void removeCycle(double[] signal, int period) {
		double[] phaseSums = new double[period];
		int[] phaseCounts = new int[period];
		for (int eachIndex = 0; eachIndex < signal.length; eachIndex++) {
			// Example: period 3 over 7 points puts indices 0, 3 and 6 in phase 0 and two points in
			// each other phase.
			phaseSums[eachIndex % period] += signal[eachIndex];
			phaseCounts[eachIndex % period]++;
		}
		for (int eachIndex = 0; eachIndex < signal.length; eachIndex++) {
			signal[eachIndex] = signal[eachIndex] - phaseSums[eachIndex % period] / phaseCounts[eachIndex % period];
		}
	}

	/**
	 * The power of two at least eight times the length.
	 */
	private static int paddedLength(int observations) {
		// Example: 100 gives highestOneBit(99) = 64, so 1024; 64 gives 32, so exactly 512.
		return Integer.highestOneBit(observations - 1) * 2 * PADDING_FACTOR;
	}

	private static boolean isLocalMaximum(double[] power, int bin, int neighbourhood) {
		int from = Math.max(1, bin - neighbourhood);
		int to = Math.min(power.length - 1, bin + neighbourhood);
		for (int eachBin = from; eachBin <= to; eachBin++) {
			// Only a strictly higher neighbour rules a bin out, so equal powers on a flat top all
			// count as peaks.
			if (power[eachBin] > power[bin]) {
				return false;
			}
		}
		return true;
	}

}
