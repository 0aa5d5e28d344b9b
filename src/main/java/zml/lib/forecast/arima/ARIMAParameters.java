package zml.lib.forecast.arima;

/**
 * {@code ARIMAParameters} is used for the specification of parameters for
 * auto-regressive integrated moving average (ARIMA) and its variant
 * seasonal-autoregressive integrated moving average (SARIMA). Here is a simple
 * example on how to use it
 * <br>
 * <br>
 *
 * <pre>
 * 	ARIMAControls simpleARIMAControls = <code>new</code> ARIMAControls();
 * 	ARIMAControls[] maxSeasonalARIMAControls = {
 * 			<code>new</code> ARIMAControls().setLag(21).setOrderForMovingAverage(1)
 * 					.setOrderForDifferencing(1).setOrderForAutoRegression(1) };
 * 	ARIMAParameters arimaParameters = <code>new</code> ARIMAParameters().
 * 					setMaxSimpleARIMAControls(simpleARIMAControls).setUseConstant(false).
 * 					setDoSeasonalARIMA(true).setOptimizationStrategy(OptimizationStrategy.ACF_PACF_PLOTS).
 * 					setMaxSeasonalARIMAControls(maxSeasonalARIMAControls);
 * </pre>
 *
 * <br>
 * <br>
 *
 */
public class ARIMAParameters {

	/**
	 * Extra observations AutoRegression demands beyond the order: a series of order p needs at
	 * least p + 3 values.
	 */
	protected static final int MINIMUM_PAIRS = 3;

	/**
	 * Defaults: constant on, no log transform, seasonal modelling on, no trend differencing, and
	 * ACF/PACF plots for order selection. All control fields start null.
	 */
	private boolean useConstant = true;
	private boolean useLog = false;
	private boolean doSeasonalARIMA = true;
	private boolean trendDifferencing = false;
	/**
	 * A fixed and a max form are held for both the simple and the seasonal controls. This class
	 * only stores them and never checks one against the other.
	 */
	private ARIMAControls simpleARIMAControls = null;
	private ARIMAControls maxSimpleARIMAControls = null;
	private OptimizationStrategy optimizationStrategy = OptimizationStrategy.ACF_PACF_PLOTS;
	private ARIMAControls[] seasonalARIMAControls = null;
	private ARIMAControls[] maxSeasonalARIMAControls = null;

	/**
	 * Whether a constant need to be used in the linear regression to estimate a
	 * forecasted value.
	 * 
	 * @return {@code true} if constant needs to be used else {@code false}.
	 */
	public boolean isUseConstant() {
		return useConstant;
	}

	/**
	 * Configuration parameter to specify whether a constant needs to be used in the
	 * calculation of a forecast value.
	 * 
	 * @param useConstant Is set to {@code true} if constant needs to be used else
	 *                    {@code false}.
	 * @return {@code ARIMAParameters} modified {@code ARIMAParameters} instance.
	 */
	public ARIMAParameters setUseConstant(boolean useConstant) {
		// Every setter returns this so that settings can be chained, as in the class example.
		this.useConstant = useConstant;
		return this;
	}

	/**
	 * Flag that determines is log transformation is required for the input signal,
	 * it might be key in cases where the input signal is exponentially
	 * distributed.
	 * 
	 * @return {@code true} if log transformation is required else {@code false}.
	 * @see #setUseLog(boolean)
	 */
	public boolean isUseLog() {
		return useLog;
	}

	/**
	 * Configuration parameter to specify whether a logarithmic transformation needs
	 * to be applied to the input signal.
	 * 
	 * @param useLog Is set to {@code true} if log transformation needs to be used
	 *               else {@code false}. This would be use only for strictly
	 *               positive signal values.
	 * @return {@code ARIMAParameters} modified {@code ARIMAParameters} instance.
	 */
	public ARIMAParameters setUseLog(boolean useLog) {
		// Only the flag is stored. Nothing here checks that the signal is strictly positive.
		this.useLog = useLog;
		return this;
	}

	/**
	 * Flag that determines is SARIMA need to be used with/without ARIMA, it might
	 * be key in cases of seasonal data,
	 * 
	 * @return {@code true} is SARIMA would be used with/without ARIMA.
	 */
	public boolean isDoSeasonalARIMA() {
		return doSeasonalARIMA;
	}

	/**
	 * To specify whether SARIMA needs to be used in combination of ARIMA.
	 * 
	 * @param doSeasonalARIMA Is set to {@code true} if SARIMA needs to be use
	 *                        combination with ARIMA.
	 * @return {@code ARIMAParameters} modified {@code ARIMAParameters} instance.
	 * 
	 */
	public ARIMAParameters setDoSeasonalARIMA(boolean doSeasonalARIMA) {
		this.doSeasonalARIMA = doSeasonalARIMA;
		return this;
	}

	public ARIMAControls getSimpleARIMAControls() {
		return simpleARIMAControls;
	}

	public ARIMAParameters setSimpleARIMAControls(ARIMAControls plainARIMAControls) {
		this.simpleARIMAControls = plainARIMAControls;
		return this;
	}

	public ARIMAControls getMaxSimpleARIMAControls() {
		return maxSimpleARIMAControls;
	}

	/**
	 * The controls object is kept by reference, so later changes to it through its own setters
	 * show through here.
	 */
	public ARIMAParameters setMaxSimpleARIMAControls(ARIMAControls maxARIMAControls) {
		this.maxSimpleARIMAControls = maxARIMAControls;
		return this;
	}

	public ARIMAControls[] getSeasonalARIMAControls() {
		return seasonalARIMAControls;
	}

	/**
	 * The array is kept as passed, including null. It is neither copied nor checked for null
	 * entries.
	 */
	public ARIMAParameters setSeasonalARIMAControls(ARIMAControls[] seasonalARIMAControls) {
		this.seasonalARIMAControls = seasonalARIMAControls;
		return this;
	}

	public ARIMAControls[] getMaxSeasonalARIMAControls() {
		return maxSeasonalARIMAControls;
	}

	public ARIMAParameters setMaxSeasonalARIMAControls(ARIMAControls[] maxSeasonalARIMAControls) {
		this.maxSeasonalARIMAControls = maxSeasonalARIMAControls;
		return this;
	}

	/**
	 * Flag that determines is trend differencing of the seasonal signal is required
	 * during the modelling.
	 * 
	 * @return {@code true} if differencing is needed for the seasonal signal else
	 *         {@code false}
	 */
	public boolean isTrendDifferencing() {
		return trendDifferencing;
	}

	/**
	 * Flag that specifies is trend differencing of the seasonal signal is required.
	 * 
	 * @param trendDifferencing Specifies a {@code boolean} flag that determines if
	 *                          differencing is needed for the seasonal signal.
	 * @return {@code ARIMAParameters} modified {@code ARIMAParameters} instance.
	 */
	public ARIMAParameters setTrendDifferencing(boolean trendDifferencing) {
		// Only stored here. The flag has no effect on the other settings of this class.
		this.trendDifferencing = trendDifferencing;
		return this;
	}

	/**
	 * Parameter that specify the optimization technique that is to be used.
	 * 
	 * @param optimizationStrategy Optimization technique, passing a value as
	 *                             {@code null} implies default and this is
	 *                             equivalent to passing
	 *                             {@code OptimizationStrategy.ACF_PACF_PLOTS}.
	 * @return {@code ARIMAParameters} modified {@code ARIMAParameters} instance.
	 */
	public ARIMAParameters setOptimizationStrategy(OptimizationStrategy optimizationStrategy) {
		// Null is mapped to the default, so getOptimizationStrategy never returns null.
		if (optimizationStrategy == null)
			this.optimizationStrategy = OptimizationStrategy.ACF_PACF_PLOTS;
		else
			this.optimizationStrategy = optimizationStrategy;
		return this;
	}

	/**
	 * Parameter that specify the optimization technique that is used.
	 * 
	 * @return Optimization technique that is used.
	 * @see ARIMAParameters#setOptimizationStrategy
	 * @see OptimizationStrategy
	 */
	public OptimizationStrategy getOptimizationStrategy() {
		return optimizationStrategy;
	}

}
