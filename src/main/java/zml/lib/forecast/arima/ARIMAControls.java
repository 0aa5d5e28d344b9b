package zml.lib.forecast.arima;

import zml.lib.exception.ParameterException;

/**
 * The <code>ARIMAControls</code> class is used to specify the control setting
 * for ARIMA or SARIMA. <br>
 * <br>A model is controlled by ordered parameters corresponding to auto
 * regression (AR), Integration (I) and Moving Average (MA), together with a lag
 * for seasonal models.
 * <ul>
 * <li><i>Order For AutoRegression</i> - Number of earlier values that influence
 * future values of the modelled parameter.
 * <li><i>Order for Differencing</i> - To handle non stationary time series, this
 * defines how many times higher order differencing needs to be carried out, a
 * value of zero means differencing is not required and a value of more than zero
 * means the input series need to be differenced.
 * <li><i>Order For Moving Average</i>
 * <li><i>Lag</i>
 * </ul>
 * <br>
 * <br>Usage is as follows,
 * 
 * <pre>
 * 	ARIMAControls arimaControls = <code>new</code> ARIMAControls().setLag(12).setOrderForMovingAverage(1).
 * 			setOrderForDifferencing(1).setOrderForAutoRegression(1);
 * </pre>
 * 
 *
 */
public class ARIMAControls {

	/**
	 * Upper bounds used by initializeMaxControls and the single-order initializers. AR and MA
	 * share one cap of 5, and differencing is capped at 2.
	 */
	protected static final int MAX_ORDER_FOR_AR_AND_MA_DEFAULT = 5;
	protected static final int MAX_ORDER_FOR_DIFFERENCING_DEFAULT = 2;

	/**
	 * Orders start null, meaning not yet chosen, while lag starts at 1. The getters return these
	 * boxed values, so callers can see null until a setter or an initializer has run.
	 */
	private Integer orderForAutoRegression = null;
	private Integer orderForDifferencing = null;
	private Integer orderForMovingAverage = null;
	private Integer lag = 1;

	/**
	 * Initialize this <code>ARIMAControls</code> instance with max controls
	 * using constants defined in {@link ARIMAControls}.
	 * <br>
	 * <br>
	 * <b>NOTE</b> Initializing all parameters with default constants would lead
	 * to a large hypothesis space that might lead to greater computation during
	 * the actual fit.
	 * 
	 * @return This instance.
	 */
	protected ARIMAControls initializeMaxControls() {
		// The chained assignment gives AR and MA the same cap. Any orders set earlier are
		// overwritten.
		orderForAutoRegression = orderForMovingAverage = MAX_ORDER_FOR_AR_AND_MA_DEFAULT;
		orderForDifferencing = MAX_ORDER_FOR_DIFFERENCING_DEFAULT;
		return this;
	}

	protected void initializeMaxOrderForAutoRegression() {
		orderForAutoRegression = MAX_ORDER_FOR_AR_AND_MA_DEFAULT;
	}

	protected void initializeMaxOrderForMovingAverage() {
		orderForMovingAverage = MAX_ORDER_FOR_AR_AND_MA_DEFAULT;
	}

	protected void initializeMaxOrderForDifferencing() {
		orderForDifferencing = MAX_ORDER_FOR_DIFFERENCING_DEFAULT;
	}

	/**
	 * Max controls for SARIMA instances <br>
	 * <br>
	 * <b>NOTE</b> Initializing all parameters with default constants would lead
	 * to a large hypothesis space that might lead to greater computation during
	 * the actual fit.
	 * 
	 * @return This instance.
	 */
	protected ARIMAControls initializeSeasonalMaxControls() {
		// Seasonal caps are copied from the current lag, so setLag must run before this. With the
		// default lag of 1, both orders become 1. Differencing is fixed at 1 whatever the lag.
		orderForAutoRegression = orderForMovingAverage = lag;
		orderForDifferencing = 1;
		return this;
	}

	protected void initializeSeasonalMaxOrderForAutoRegression() {
		orderForAutoRegression = lag;
	}

	protected void initializeSeasonalMaxOrderForMovingAverage() {
		orderForMovingAverage = lag;
	}

	protected void initializeSeasonalMaxOrderForDifferencing() {
		orderForDifferencing = 1;
	}

	/**
	 * Sum of the three orders, e.g. (2,1,1) gives 4. All three must be set first, because a null
	 * order fails when it is unboxed.
	 */
	protected int getHyperparameterCount() {
		return orderForAutoRegression + orderForDifferencing + orderForMovingAverage;
	}

	/**
	 * Order for auto regression in the {@code AutoRegressiveIntegratiedMovingAverage}
	 * univariate model.
	 * 
	 * @return Order of auto regression.
	 */
	public Integer getOrderForAutoRegression() {
		return orderForAutoRegression;
	}

	/**
	 * Set the order of auto regression in the
	 * {@code AutoRegressiveIntegratiedMovingAverage} univariate model.
	 * 
	 * @param orderForAutoRegression Order of auto regression, any negative value
	 *                               is invalid.
	 * @throws ParameterException Is thrown if the input is invalid.
	 */
	public ARIMAControls setOrderForAutoRegression(Integer orderForAutoRegression) throws ParameterException {
		// A null argument fails on unboxing into checkOrder before any range check. Zero is
		// accepted.
		checkOrder(orderForAutoRegression);
		this.orderForAutoRegression = orderForAutoRegression;
		return this;
	}

	/**
	 * Order for differencing in the {@code AutoRegressiveIntegratiedMovingAverage}
	 * univariate model.
	 * 
	 * @return Order of differencing.
	 */
	public Integer getOrderForDifferencing() {
		return orderForDifferencing;
	}

	/**
	 * Set the order of differencing in the
	 * {@code AutoRegressiveIntegratiedMovingAverage} univariate model.
	 * 
	 * @param orderForDifferencing Order of differencing, any negative value is
	 *                             invalid.
	 * @throws ParameterException Is thrown if the input is invalid.
	 */
	public ARIMAControls setOrderForDifferencing(Integer orderForDifferencing) throws ParameterException {
		checkOrder(orderForDifferencing);
		this.orderForDifferencing = orderForDifferencing;
		return this;
	}

	/**
	 * Order for moving average in the {@code AutoRegressiveIntegratiedMovingAverage}
	 * univariate model.
	 * 
	 * @return Order of moving average.
	 */
	public Integer getOrderForMovingAverage() {
		return orderForMovingAverage;
	}

	/**
	 * Set the order of moving average in the
	 * {@code AutoRegressiveIntegratiedMovingAverage} univariate model.
	 * 
	 * @param orderForMovingAverage Order of moving average, any negative value is
	 *                              invalid.
	 * @throws ParameterException Is thrown if the input is invalid.
	 */
	public ARIMAControls setOrderForMovingAverage(Integer orderForMovingAverage) throws ParameterException {
		checkOrder(orderForMovingAverage);
		this.orderForMovingAverage = orderForMovingAverage;
		return this;
	}

	/**
	 * Seasonality lag for the input time series univariate series - this can be
	 * any integral value corresponding to the time range of the input series.
	 * 
	 * @return Seasonality lag of the time series input.
	 */
	public Integer getLag() {
		return lag;
	}

	/**
	 * Set the seaonality lag to be checked in the input time series.
	 * 
	 * @param lag Seasonality lag for each observation.
	 */
	public ARIMAControls setLag(Integer lag) {
		// The lag is stored as given. Unlike the orders, it gets no range check.
		this.lag = lag;
		return this;
	}

	/**
	 * Zero is a valid order. Only negative values are rejected, with error code 3009.
	 */
	private void checkOrder(int order) throws ParameterException {
		if (order < 0)
			throw new ParameterException(3009, "Any ARIMA order cannot be negative !");
	}

}
