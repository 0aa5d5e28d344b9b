package zml.lib.forecast.arima;

import java.util.ArrayList;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ParameterException;
import zml.lib.exception.ZMLException;
import zml.lib.statistics.BasicStatistics;

/**
 * <h1>Stationarity Operations</h1>
 * 
 * <p>
 * {@code Differencing} and {@code Seasonal Differencing} operations on a
 * series and integrating the differenced series back
 * </p>
 * 
 *
 * 
 * @see ARIMA
 *
 */
public class StationarityOperations {

	/**
	 * order counts the differencing passes found or set; lag is the step between differenced
	 * points, 1 by default.
	 */
	private int order = 0;
	private int lag = 1;

	/**
	 * priorSeries.get(k) is the series just before the (k+1)-th differencing. integrate reads the first
	 * order entries.
	 */
	private ArrayList<double[]> priorSeries = null;

	/**
	 * Statistics of the latest output series. Only optimizeOrderForDifferencing and
	 * specificOrderDifferencing set them, so getMean and meanCenteringSignal need one of these
	 * called first.
	 */
	private BasicStatistics signalStatistics = null;

	/**
	 * Finding hyper parameter <i>d</i> (differencing) that minimizes the
	 * standard deviation of the differenced series
	 * 
	 * @param series
	 *            Input data signal
	 * @param maxOrderForDifferencing
	 *            Hyper-parameter to restrict the number of trials for identifying
	 *            the order of differencing
	 * @return Stationary Data series associated with the order <i>d</i> that
	 *         gives minimum Standard Deviation
	 * @throws ZMLException
	 *             in case of any exceptions
	 */
	protected double[] optimizeOrderForDifferencing(double[] series, int maxOrderForDifferencing) throws ZMLException {
		int observations = series.length;
		signalStatistics = new BasicStatistics(series);
		order = 0;

		double minStdev = signalStatistics.getStandardDeviation();
		double currentStdev = 0.0;

		double[] signal = new double[observations];
		double[] trendStationarySignal = new double[observations];
		System.arraycopy(series, 0, trendStationarySignal, 0, observations);
		BasicStatistics currentSignalStatistics = null;
		priorSeries = new ArrayList<double[]>();

		// Each pass differences once more and is kept only if the standard deviation drops. The
		// first pass without a drop returns the current series, and order stays at the last
		// improving pass.
		for (int eachIteration = 1; eachIteration <= maxOrderForDifferencing; eachIteration++) {
			// This is added before differencing, so an early return leaves one entry beyond order,
			// which integrate never reads.
			priorSeries.add(trendStationarySignal);
			signal = differentiate(trendStationarySignal, lag);
			currentSignalStatistics = new BasicStatistics(signal);
			currentStdev = currentSignalStatistics.getStandardDeviation();

			if (currentStdev >= minStdev) {
				return trendStationarySignal;
			} else {
				minStdev = currentStdev;
				signalStatistics = currentSignalStatistics;
				order = eachIteration;
				trendStationarySignal = new double[signal.length];
				System.arraycopy(signal, 0, trendStationarySignal, 0, signal.length);
			}

		}

		if (priorSeries.size() > order) {
			priorSeries.remove(order);
		}

		return trendStationarySignal;
	}

	/**
	 * Making series stationary during seasonal stationarization
	 * 
	 * @param series
	 *            Input data series
	 * @return Seasonally differenced stationary series
	 * @throws ZMLException
	 *             in case of any exceptions
	 */
	protected double[] seasonalStationarization(double[] series) throws ZMLException {
		// priorSeries keeps the undifferenced input for integrate; signalStatistics is left unchanged.
		priorSeries = new ArrayList<double[]>();
		priorSeries.add(series);
		return differentiate(series, lag);
	}

	/**
	 * Differentiating the series by specific order
	 * 
	 * @param series
	 *            Input series for differencing
	 * @return Differenced stationary series
	 * @throws ZMLException
	 *             in case of any exceptions
	 */
	public double[] specificOrderDifferencing(double[] series) throws ZMLException {

		// Order 0 returns the input array itself, not a copy.
		if (order == 0) {
			signalStatistics = new BasicStatistics(series);
			priorSeries = new ArrayList<double[]>();
			priorSeries.add(series);
			return series;
		}

		int observations = series.length;

		double[] signal = new double[observations];

		// To avoid reference change to original array and immutablity
		System.arraycopy(series, 0, signal, 0, observations);

		priorSeries = new ArrayList<double[]>();

		// Each pass shortens the series by lag: 10 points with lag 1 and order 2 give 8.
		for (int eachDifferencing = 0; eachDifferencing < order; eachDifferencing++) {
			priorSeries.add(signal);
			signal = differentiate(signal, lag);
		}

		signalStatistics = new BasicStatistics(signal);
		return signal;
	}

	/**
	 * Operation to mean center the given signal
	 * 
	 * @param signal
	 *            Input data signal
	 */
	public void meanCenteringSignal(double[] signal) {
		signalStatistics.meanCenteredSignal(signal);
	}

	/**
	 * Differencing by lag observations at every iteration to make series stationary
	 * so that {@code d=1} is not used always for creating series trend stationary
	 * 
	 * @param series
	 *            Input series for differencing
	 * @param lag
	 *            Order for seasonal differencing
	 * @return Differenced stationary series
	 * @throws ZMLException
	 *             in case of any exceptions
	 */
	private double[] differentiate(double[] series, int lag) throws ZMLException {
		// Pre-Checks
		preCheck(series, lag);

		int observations = series.length;
		int signalDimension = observations - lag;
		double[] signal = new double[signalDimension];

		// y'(t) = y(t+lag) - y(t). With lag 1, [1,4,9,16] gives [3,5,7].
		for (int eachObservation = 0; eachObservation < signalDimension; eachObservation++) {
			signal[eachObservation] = series[eachObservation + lag] - series[eachObservation];
		}

		return signal;
	}

	/**
	 * Integrating the stationary series by lag observations at every iteration to
	 * make series back non stationary
	 * 
	 * @param signal
	 *            Stationary series for integrating back
	 * @param lag
	 *            Order for integrating
	 * @param originalPriorObservations
	 *            Order for integrating back and methods may vary based on order and
	 *            lag
	 * @return Integrated non-stationary series
	 * @throws ZMLException
	 *             in case of any exceptions
	 */
	protected static double[] integrate(double[] signal, int lag, double[] originalPriorObservations)
			throws ZMLException {
		// Pre-Checks
		preCheck(signal, lag);

		// The output has signal.length + lag points. originalPriorObservations must hold at least
		// lag values and no more than that total.
		int originalDimension = originalPriorObservations.length;
		int signalDimension = signal.length;
		int finalDimension = signalDimension + lag;
		int eachObservation = 0;

		double[] reconstructedSeries = new double[finalDimension];

		// add the presence of target y(t-lag) values prior to these values
		for (; eachObservation < lag; eachObservation++) {
			reconstructedSeries[eachObservation] = originalPriorObservations[eachObservation];
		}

		// add the presence of target y(t-lag) values
		for (; eachObservation < originalDimension; eachObservation++) {
			// Inside the known span, each level comes from the original values, not from earlier
			// reconstructed ones.
			reconstructedSeries[eachObservation] = originalPriorObservations[eachObservation - lag]
					+ signal[eachObservation - lag];
		}

		// add the presence of reconstructed y(t-lag) values
		for (; eachObservation < finalDimension; eachObservation++) {
			// Past the originals, each value builds on the observation lag back while there is one,
			// then on reconstructed ones. Prior [1,4,9,16] with signal [3,5,7,9] and lag 1 gives
			// [1,4,9,16,25].
			reconstructedSeries[eachObservation] = (eachObservation - lag < originalDimension
					? originalPriorObservations[eachObservation - lag] : reconstructedSeries[eachObservation - lag])
					+ signal[eachObservation - lag];
		}
		return reconstructedSeries;
	}

	/**
	 * Integrating the stationary series back leads to non-stationary series
	 * 
	 * @param signal
	 *            Input data signal
	 * @return Final Integrated (non stationary series)
	 * @throws ZMLException
	 *             in case of any exceptions
	 */
	protected double[] integrate(double[] signal) throws ZMLException {

		int signalDimension = signal.length;
		double[] reconstructedSeries = new double[signalDimension];

		// To avoid reference change and maintain immutablity
		System.arraycopy(signal, 0, reconstructedSeries, 0, signalDimension);

		// Differencings are undone in reverse order, each using the series saved before it.
		for (int eachOrder = order - 1; eachOrder >= 0; eachOrder--) {
			// The prior series are needed during inverse transformation, otherwise it
			// will lose information
			reconstructedSeries = integrate(reconstructedSeries, lag, priorSeries.get(eachOrder));
		}

		return reconstructedSeries;
	}

	/**
	 * Simple Pre-Conditions to perform stationarity operations
	 * 
	 * @param series
	 *            Input series for stationarity operations
	 * @param lag
	 *            Order for stationarity operations including differencing and
	 *            seasonal differencing
	 * @throws ZMLException
	 *             in case of any exceptions
	 */
	private static void preCheck(double[] series, int lag) throws ZMLException {
		if (series == null)
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INSUFFICIENT,
					"Series is null !");

		int observations = series.length;

		if (observations < 2)
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INSUFFICIENT,
					"Series must have atleast 2 observations to operate !");

		// Differencing needs more points than lag and at least 2 points.
		if (lag >= observations)
			throw new ParameterException(3010,
					"Lag must be less than available observations to apply stationarity operations !");
	}

	protected double getMean() {
		return signalStatistics.getMean();
	}

	/**
	 * Returns this so the setters can be chained.
	 */
	public StationarityOperations setOrder(int order) {
		this.order = order;
		return this;
	}

	protected int getOrder() {
		return order;
	}

	public StationarityOperations setLag(int lag) {
		this.lag = lag;
		return this;
	}

}
