package zml.lib.forecast.arima;

import zml.lib.utils.timeseries.PerformanceIndicators;

/**
 * The <code>ARIMAFitDetails</code> class captures and stores essential details
 * of the ARIMA forecasting, some of the details can be used by applications or
 * external processes for further processing via getters. Some of the essential
 * details that are available in the class are as follows,<br>
 * <br>
 * <ul>
 * <li>Forecasts for the user specified horizon.
 * <li>ACF and PACF of the input time series.
 * <li>Details of the ARIMA model applied on the given data.
 * <li>Information about the parameters used in the ARIMA fitting.
 * </ul>
 * <br>
 * <br>
 * The usage is as follows,
 * 
 * <pre>
 * ARIMAFitDetails fitDetails = ...
 * ARIMAControls simpleARIMAControls = fitDetails.getSimpleARIMAControls();
 * ARIMAControls[] sARIMAControls = fitDetails.getSeasonalARIMAControls();
 * System.out.println("ARIMA MODEL " + fitDetails.getArimaModelString());
 * double[] forecasts = fitDetails.getForecasts();
 * double[] lagVsACF = fitDetails.getLagVsAutoCorrelation();
 * double[] lagVsPACF = fitDetails.getLagVsPartialAutoCorrelation();
 * double[] orderForAutoRegressionCoeffs = fitDetails.getSimpleARIMASummary().getAutoRegressionCoefficients();
 * double[] orderForMovingAverageCoeffs = fitDetails.getSimpleARIMASummary().getMovingAverageCoefficients();
 * double[] orderForAutoRegressionCoeffStdErrs = fitDetails.getSimpleARIMASummary().getAutoRegressionCoeffStdErrors();
 * double[] orderForMovingAverageCoeffStdErs = fitDetails.getSimpleARIMASummary().getMovingAverageCoeffStdErrors();
 * PerformanceIndicators performanceMetrics = fitDetails.getPerformanceIndicators();
 * </pre>
 * 
 *
 */
public class ARIMAFitDetails {

	/**
	 * Every field starts empty. The full constructor leaves the seasonality and correlation arrays
	 * null, so those stay null until their own setters run.
	 */
	private double constant = 0.0;
	private double[] forecasts = null;
	private double[] seasonalitySignal = null;
	private double[] seasonalityEstimate = null;
	private double[] lagVsAutoCorrelation = null;
	private double[] lagVsPartialAutoCorrelation = null;
	private double[] lagVsAutoCovariance = null;

	/**
	 * The simple controls hold the non-seasonal orders. The seasonal array holds one controls
	 * object per seasonal part, each carrying its own lag.
	 */
	private ARIMAControls simpleARIMAControls = null;
	private ARIMAControls[] seasonalARIMAControls = null;
	private ARIMASummary simpleARIMASummary = null;
	private ARIMASummary[] seasonalARIMASummary = null;
	private PerformanceIndicators performanceIndicators = null;

	/**
	 * Empty instance, to be filled through the protected setters, which return this so they can be
	 * chained.
	 */
	protected ARIMAFitDetails() {
	}

	protected ARIMAFitDetails(double constant, double[] forecasts, ARIMAControls simpleARIMAControls,
			ARIMAControls[] seasonalARIMAControls, ARIMASummary simpleARIMASummary,
			ARIMASummary[] seasonalARIMASummary, PerformanceIndicators performanceIndicators) {
		this.constant = constant;
		this.forecasts = forecasts;
		this.simpleARIMAControls = simpleARIMAControls;
		this.seasonalARIMAControls = seasonalARIMAControls;
		this.simpleARIMASummary = simpleARIMASummary;
		this.seasonalARIMASummary = seasonalARIMASummary;
		this.performanceIndicators = performanceIndicators;
	}

	/**
	 * Get a string specifying the ARIMA model used for forecasting,
	 * {@link #getSimpleARIMAControls} and {@link #getSeasonalARIMAControls()} are
	 * used to retrieve applied ARIMA parameters.
	 * 
	 * @return ARIMA model employed in the forecasting.
	 */
	public String getArimaModelString() {
		// Builds "(p,d,q)" from the simple controls, then appends "-lag(P,D,Q)" for each seasonal
		// control. For simple orders (1,1,1) and one seasonal control with lag 12 and orders
		// (0,1,1), the result is "(1,1,1)-12(0,1,1)". An order that is still null prints as
		// "null".
		String arimaModelString = "(" + String.valueOf(simpleARIMAControls.getOrderForAutoRegression()) + ","
				+ String.valueOf(simpleARIMAControls.getOrderForDifferencing()) + ","
				+ String.valueOf(simpleARIMAControls.getOrderForMovingAverage()) + ")";
		String seasonalArimaString = "";
		// The seasonal controls array must be non-null here. An empty array yields only the
		// non-seasonal part.
		if (getSeasonalARIMAControls().length > 0)
			for (int eachSeason = 0; eachSeason < getSeasonalARIMAControls().length; eachSeason++)
				seasonalArimaString = seasonalArimaString + "-" + getSeasonalARIMAControls()[eachSeason].getLag() + "("
						+ String.valueOf(getSeasonalARIMAControls()[eachSeason].getOrderForAutoRegression()) + ","
						+ String.valueOf(getSeasonalARIMAControls()[eachSeason].getOrderForDifferencing()) + ","
						+ String.valueOf(getSeasonalARIMAControls()[eachSeason].getOrderForMovingAverage()) + ")";
		return arimaModelString + seasonalArimaString;
	}

	/**
	 * Constant (intercept) used in calculating a forecasted value.
	 * 
	 * @return Constant value for the regression estimate.
	 */
	public double getConstant() {
		return constant;
	}

	/**
	 * The constant is the intercept added to each forecast value. It is 0.0 unless set.
	 */
	protected ARIMAFitDetails setConstant(double constant) {
		this.constant = constant;
		return this;
	}

	/**
	 * Once the fit has been applied as per the configurations the final forecasted
	 * values are part of the object. This returns the forecasted values.
	 * 
	 * @return Forecasted values.
	 */
	public double[] getForecasts() {
		// Returns the stored array itself, so any change the caller makes is also seen through
		// this instance.
		return forecasts;
	}

	protected ARIMAFitDetails setForecasts(double[] forecasts) {
		this.forecasts = forecasts;
		return this;
	}

	/**
	 * Get seasonality signal for the input time series
	 * 
	 * @return Seasonality signal for the input
	 */
	protected double[] getSeasonalitySignal() {
		// Seasonality signal and estimate are only visible inside the package, unlike the
		// correlation arrays.
		return seasonalitySignal;
	}

	protected ARIMAFitDetails setSeasonalitySignal(double[] seasonalitySignal) {
		this.seasonalitySignal = seasonalitySignal;
		return this;
	}

	/**
	 * Calculated seasonality estimate based on seasonality signal
	 * 
	 * @return Seasonality estimate
	 */
	protected double[] getSeasonalityEstimate() {
		return seasonalityEstimate;
	}

	protected ARIMAFitDetails setSeasonalityEstimate(double[] seasonalityEstimate) {
		this.seasonalityEstimate = seasonalityEstimate;
		return this;
	}

	/**
	 * Filled only through its setter. It stays null on instances built with the full constructor.
	 */
	public double[] getLagVsAutoCorrelation() {
		return lagVsAutoCorrelation;
	}

	protected ARIMAFitDetails setLagVsAutoCorrelation(double[] lagVsAutoCorrelation) {
		this.lagVsAutoCorrelation = lagVsAutoCorrelation;
		return this;
	}

	public double[] getLagVsPartialAutoCorrelation() {
		return lagVsPartialAutoCorrelation;
	}

	protected ARIMAFitDetails setLagVsPartialAutoCorrelation(double[] lagVsPartialAutoCorrelation) {
		this.lagVsPartialAutoCorrelation = lagVsPartialAutoCorrelation;
		return this;
	}

	public double[] getLagVsAutoCovariance() {
		return lagVsAutoCovariance;
	}

	protected ARIMAFitDetails setLagVsAutoCovariance(double[] lagVsAutoCovariance) {
		this.lagVsAutoCovariance = lagVsAutoCovariance;
		return this;
	}

	public ARIMAControls getSimpleARIMAControls() {
		return simpleARIMAControls;
	}

	protected ARIMAFitDetails setSimpleARIMAControls(ARIMAControls simpleARIMAControls) {
		this.simpleARIMAControls = simpleARIMAControls;
		return this;
	}

	/**
	 * May be null if never set, in which case getArimaModelString cannot be used.
	 */
	public ARIMAControls[] getSeasonalARIMAControls() {
		return seasonalARIMAControls;
	}

	protected ARIMAFitDetails setSeasonalARIMAControls(ARIMAControls[] seasonalARIMAControls) {
		this.seasonalARIMAControls = seasonalARIMAControls;
		return this;
	}

	public ARIMASummary getSimpleARIMASummary() {
		return simpleARIMASummary;
	}

	protected ARIMAFitDetails setSimpleARIMASummary(ARIMASummary simpleARIMASummary) {
		this.simpleARIMASummary = simpleARIMASummary;
		return this;
	}

	public ARIMASummary[] getSeasonalARIMASummary() {
		return seasonalARIMASummary;
	}

	protected ARIMAFitDetails setSeasonalARIMASummary(ARIMASummary[] seasonalARIMASummary) {
		this.seasonalARIMASummary = seasonalARIMASummary;
		return this;
	}

	public PerformanceIndicators getPerformanceIndicators() {
		return performanceIndicators;
	}

	protected ARIMAFitDetails setPerformanceIndicators(PerformanceIndicators performanceIndicators) {
		this.performanceIndicators = performanceIndicators;
		return this;
	}

	/**
	 * Coefficients and standard errors of one fitted model. The fit details keep one summary for
	 * the simple model and an array of them for the seasonal controls.
	 */
	public static class ARIMASummary {

		private double[] autoRegressionCoefficients = null;
		private double[] movingAverageCoefficients = null;

		private double[] autoRegressionCoeffStdErrors = null;
		private double[] movingAverageCoeffStdErrors = null;

		/**
		 * All four arrays are kept by reference as passed. Any of them may be null.
		 */
		protected ARIMASummary(double[] autoRegressionCoefficients, double[] movingAverageCoefficients,
				double[] autoRegressionCoeffStdErrors, double[] movingAverageCoeffStdErrors) {
			this.autoRegressionCoefficients = autoRegressionCoefficients;
			this.movingAverageCoefficients = movingAverageCoefficients;
			this.autoRegressionCoeffStdErrors = autoRegressionCoeffStdErrors;
			this.movingAverageCoeffStdErrors = movingAverageCoeffStdErrors;
		}

		public double[] getAutoRegressionCoefficients() {
			return autoRegressionCoefficients;
		}

		protected ARIMASummary setAutoRegressionCoefficients(double[] autoRegressionCoefficients) {
			this.autoRegressionCoefficients = autoRegressionCoefficients;
			return this;
		}

		public double[] getMovingAverageCoefficients() {
			return movingAverageCoefficients;
		}

		protected ARIMASummary setMovingAverageCoefficients(double[] movingAverageCoefficients) {
			this.movingAverageCoefficients = movingAverageCoefficients;
			return this;
		}

		public double[] getAutoRegressionCoeffStdErrors() {
			return autoRegressionCoeffStdErrors;
		}

		protected ARIMASummary setAutoRegressionCoeffStdErrors(double[] autoRegressionCoeffStdErrors) {
			this.autoRegressionCoeffStdErrors = autoRegressionCoeffStdErrors;
			return this;
		}

		public double[] getMovingAverageCoeffStdErrors() {
			return movingAverageCoeffStdErrors;
		}

		protected ARIMASummary setMovingAverageCoeffStdErrors(double[] movingAverageCoeffStdErrors) {
			this.movingAverageCoeffStdErrors = movingAverageCoeffStdErrors;
			return this;
		}

	}
}
