package zml.lib.forecast.arima;

/**
 * <p>
 * Different algorithms to find optimum ARIMA parameters: ACF and PACF plots
 * method and Hyndman Khandakar algorithm.
 * </p>
 * 
 * 
 * @see ARIMA
 *
 */
public enum OptimizationStrategy {
	/**
	 * Order identification from ACF and PACF plots
	 */
	ACF_PACF_PLOTS,
	/**
	 * Algorithm proposed by Hyndman Khandakar which combines unit root tests, the
	 * minimization of the AICc and MLE to obtain an ARIMA model.
	 */
	HK_Algorithm;
}
