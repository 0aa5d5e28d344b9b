/*
 * Fits the series by least squares to a straight line in t plus a cosine and sine at each harmonic
 * of the leading periods from the inherited seasonality profile, then evaluates the same
 * regressors past the end to forecast. The constructor fills frequencies once, then builds the
 * design rows with regressors and stores the coefficients. ifftForecast and regressors read that
 * list again, so the columns come out in the same order as when fitted and the coefficients match
 * by position.
 */
package zml.lib.timeseries.spectralanalysis;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.exception.MathIllegalArgumentException;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

import zml.lib.exception.InputDataException;
import zml.lib.regression.ols.ComputePredictions;

/**
 * The spectral analysis of {@link FourierTransform} plus a forecast from it. The series is
 * rebuilt from its strongest frequency components: the line (intercept and slope against
 * t = 1..n) and, for each of the three strongest seasonal periods, a sinusoid at the period and
 * at its second and third harmonics, all fitted together by least squares. Evaluating that sum
 * past the series continues the dominant cycles.
 */
public class FrequencyDomainOperations extends FourierTransform {

	/**
	 * Periods beyond this count are skipped even when they pass the minimum.
	 */
	private static final int MAXIMUM_PERIODS = 3;
	/**
	 * Also capped at period / 2, so no harmonic rises above 0.5 cycles per point.
	 */
	private static final int MAXIMUM_HARMONICS = 3;
	/**
	 * Used both to spot duplicate frequencies and to treat a frequency as 0.5.
	 */
	private static final double FREQUENCY_TOLERANCE = 1e-9;

	private final int observations;
	private final List<Double> frequencies = new ArrayList<>();
	/**
	 * Intercept first, as OLSMultipleLinearRegression returns it, then the t weight, then the
	 * cosine and sine weights in the order of frequencies.
	 */
	private final double[] coefficients;

	public FrequencyDomainOperations(double[] series, boolean taper) throws InputDataException {
		// Periods are never below -1, so every period passes the eachPeriod < minimumFrequency
		// test.
		this(series, taper, -1);
	}

	/**
	 * As the two-argument constructor, but the forecast uses only seasonal periods of at least
	 * minimumFrequency points (-1: any).
	 */
	public FrequencyDomainOperations(double[] series, boolean taper, int minimumFrequency) throws InputDataException {
		super(series, taper);
		this.observations = series.length;

		// Frequencies in cycles per point. A harmonic shared by two periods is taken once, and a
		// component is taken only while the fit keeps more points than parameters.
		int parameters = 2;
		// Counts only periods that pass the minimum, so periods too short to qualify do not use up
		// the three places.
		int periodsUsed = 0;
		for (int eachPeriod : getSeasonalityProfile()) {
			if (eachPeriod < minimumFrequency || periodsUsed == MAXIMUM_PERIODS) {
				continue;
			}
			periodsUsed++;
			// Period 12 gives 1/12, 2/12 and 3/12; period 4 gives 1/4 and 0.5; period 3 only 1/3.
			for (int eachHarmonic = 1; eachHarmonic <= Math.min(MAXIMUM_HARMONICS, eachPeriod / 2); eachHarmonic++) {
				double frequency = (double) eachHarmonic / eachPeriod;
				int columns = columnsFor(frequency);
				// With n = 10 and 2 parameters, a two-column frequency is taken since 4 < 10; a
				// frequency that does not fit is skipped, but a later one-column frequency at 0.5
				// may still be taken.
				if (!contains(frequency) && parameters + columns < observations) {
					frequencies.add(frequency);
					parameters = parameters + columns;
				}
			}
		}

		// Rows use t = 1..n, the same t that ifftForecast continues past n.
		double[][] design = new double[observations][];
		for (int eachIndex = 0; eachIndex < observations; eachIndex++) {
			design[eachIndex] = regressors(eachIndex + 1);
		}
		try {
			OLSMultipleLinearRegression regression = new OLSMultipleLinearRegression();
			// The library adds the intercept column itself, which is why regressors holds no
			// constant; too few rows or a singular design raise MathIllegalArgumentException.
			regression.newSampleData(series, design);
			coefficients = regression.estimateRegressionParameters();
		} catch (MathIllegalArgumentException mIAException) {
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID,
					"Frequency components could not be fitted to the series !");
		}
	}

	/**
	 * The strongest seasonal period of at least minimumPeriod points; 0 when there is none.
	 */
	public int getTopValidFrequency(int minimumPeriod) {
		for (int eachPeriod : getSeasonalityProfile()) {
			if (eachPeriod >= minimumPeriod) {
				return eachPeriod;
			}
		}
		return 0;
	}

	/**
	 * The rebuilt series: n fitted values followed by forecastPoints continued ones.
	 */
	public double[] ifftForecast(int forecastPoints) {
		// With 10 observations and 3 forecast points, t runs 1..13 and the last three values are
		// the forecast.
		double[] estimates = new double[observations + forecastPoints];
		for (int eachIndex = 0; eachIndex < estimates.length; eachIndex++) {
			estimates[eachIndex] = ComputePredictions.estimateLinear(coefficients, regressors(eachIndex + 1), false);
		}
		return estimates;
	}

	/**
	 * Intercept, slope and the cosine and sine weights of the rebuilt series.
	 */
	public int getEstimatedParametersCount() {
		// One more than the number of regressor columns, because of the intercept.
		return coefficients.length;
	}

	/**
	 * t, then a cosine and a sine for each frequency. At 0.5 cycles per point the sine is 0 at
	 * every whole t, so it is left out.
	 */
	private double[] regressors(int time) {
		// Column order here defines the meaning of coefficients, so the fit and the forecast must
		// both build their rows through this method.
		List<Double> values = new ArrayList<>();
		values.add((double) time);
		for (double eachFrequency : frequencies) {
			double angle = 2 * Math.PI * eachFrequency * time;
			values.add(Math.cos(angle));
			if (columnsFor(eachFrequency) == 2) {
				values.add(Math.sin(angle));
			}
		}
		return values.stream().mapToDouble(Double::doubleValue).toArray();
	}

	private static int columnsFor(double frequency) {
		// 1/3 gives two columns, 0.5 gives one; frequencies above 0.5 cannot arise because
		// harmonics stop at period / 2.
		return frequency < 0.5 - FREQUENCY_TOLERANCE ? 2 : 1;
	}

	/**
	 * Compares within the tolerance rather than exactly, so two periods that share a harmonic,
	 * such as 6 and 12 at 1/6, add it only once.
	 */
	private boolean contains(double frequency) {
		for (double eachFrequency : frequencies) {
			if (Math.abs(eachFrequency - frequency) < FREQUENCY_TOLERANCE) {
				return true;
			}
		}
		return false;
	}

}
