/*
 * Fits an ARIMA model, optionally with seasonal stages, and returns in-sample estimates followed
 * by forecasts. fitARIMA validates the parameters and can log the series. It fits one ARMA stage
 * per seasonal control set, each on the residual left by the previous one, then fits the
 * non-seasonal stage on the last residual and sums every stage's estimates and constants.
 * modelARIMA makes one series stationary by differencing or detrending, mean-centres it and picks
 * orders from the ACF/PACF when they are not given. It then either fits once through coreARIMA or
 * hands over to hkARIMA, which searches AR/MA orders by RMSE. coreARIMA fits the AR and MA parts,
 * runs the arma recursion for forecasts, and undoes the centring and stationarity step.
 */
package zml.lib.forecast.arima;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.DoubleStream;

import zml.lib.exception.ParameterException;
import zml.lib.exception.ZMLException;
import zml.lib.statistics.BasicStatistics;
import zml.lib.timeseries.trendline.TrendHandler;
import zml.lib.utils.common.DecimalFormatUtils;
import zml.lib.utils.timeseries.PerformanceIndicators;
import zml.lib.utils.timeseries.TimeSeriesUtils;

public class ARIMA {
	/*
	 * Initial (AR, MA) orders evaluated by the HK algorithm search
	 */
	private static final List<int[]> HK_ARMA_INTIAL_ORDERS = Arrays.asList(
			new int[] { 0, 0 },
			new int[] { 2, 2 },
			new int[] { 1, 0 },
			new int[] { 0, 1 });

	/**
	 * Method to fit ARIMA model to time series
	 * 
	 * @param series         is univariate numerical array
	 * @param parameters     ARIMA fitting parameters and controls
	 * @param forecastPoints number of points to be forecast
	 * @return an <code> ARIMAFitDetails </code> object instance with detailed
	 *         fitting parameters
	 * @throws ZMLException
	 */
	public ARIMAFitDetails fitARIMA(double[] series, ARIMAParameters parameters, int forecastPoints)
			throws ZMLException {

		TimeSeriesUtils.preCheckTimeSeries(series);

		/*
		 * Parameter extraction
		 */
		boolean useConstant = parameters.isUseConstant();
		boolean useLog = parameters.isUseLog();
		boolean doSeasonalARIMA = parameters.isDoSeasonalARIMA();
		ARIMAControls simpleARIMAControls = parameters.getSimpleARIMAControls();
		ARIMAControls maxARIMAControls = parameters.getMaxSimpleARIMAControls();
		ARIMAControls[] seasonalARIMAControls = parameters.getSeasonalARIMAControls();
		ARIMAControls[] maxSeasonalARIMAControls = parameters.getMaxSeasonalARIMAControls();
		OptimizationStrategy optimizationStrategy = parameters.getOptimizationStrategy();

		/*
		 * Pre-Check of Parameters
		 */
		if (maxARIMAControls != null) {
			// Max and exact simple controls are mutually exclusive; when no max set is given a
			// fresh ARIMAControls stands in, so modelARIMA always receives a non-null max object.
			if (simpleARIMAControls != null)
				throw new ParameterException(3000, "SimpleARIMAControls cannot be given with maxSimpleARIMAControls !");
			else if (maxARIMAControls.getLag() != 1)
				throw new ParameterException(3001, "Lag has to be 1 for simple ARIMA !");
		} else
			maxARIMAControls = new ARIMAControls();
		// Likewise a missing exact set is replaced by a fresh ARIMAControls; a given set must use
		// lag 1, because seasonal lags belong to the seasonal control arrays.
		if (simpleARIMAControls == null)
			simpleARIMAControls = new ARIMAControls();
		else if (simpleARIMAControls.getLag() != 1)
			throw new ParameterException(3001, "Lag has to be 1 for simple ARIMA !");

		// Number of seasonal stages to fit; it stays 0 when seasonal ARIMA is off or no seasonal
		// controls are given, which makes both seasonal loops below do nothing.
		int seasonalControlSets = 0;
		if (doSeasonalARIMA) {
			if (maxSeasonalARIMAControls != null && maxSeasonalARIMAControls.length != 0) {
				if (seasonalARIMAControls != null && seasonalARIMAControls.length != 0)
					throw new ParameterException(3002,
							"SeasonalARIMAControls cannot be given along with  maxSeasonalARIMAControls !");
				/*
				 * Seasonal controls derived from the max seasonal controls (lag only)
				 */
				seasonalControlSets = maxSeasonalARIMAControls.length;
				// Each derived exact set carries only the lag, so its orders are chosen in
				// modelARIMA within the matching max set.
				seasonalARIMAControls = new ARIMAControls[seasonalControlSets];
				ARIMAControls eachControls = null;
				for (int i = 0; i < seasonalControlSets; i++) {
					eachControls = maxSeasonalARIMAControls[i];
					if (eachControls.getLag() <= 0)
						throw new ParameterException(3003,
								"Proper frequency has to be specified along with maxSeasonalARIMAControls !");
					// At most one seasonal difference is allowed per frequency; null leaves that
					// order to be searched up to that one difference.
					if (eachControls.getOrderForDifferencing() == null)
						eachControls.initializeSeasonalMaxOrderForDifferencing();
					else if (eachControls.getOrderForDifferencing() > 1)
						throw new ParameterException(3004,
								"Seasonality adjustment is safe only when applied once per frequency in sARIMA !"
										+ eachControls.getLag());

					maxSeasonalARIMAControls[i] = eachControls;
					seasonalARIMAControls[i] = new ARIMAControls().setLag(eachControls.getLag());
				}
			} else if (seasonalARIMAControls != null && seasonalARIMAControls.length != 0) {
				// Exact seasonal controls given: an unset seasonal difference defaults to one, and
				// each matching max set carries only the same lag.
				seasonalControlSets = seasonalARIMAControls.length;
				maxSeasonalARIMAControls = new ARIMAControls[seasonalControlSets];
				for (int i = 0; i < seasonalControlSets; i++) {
					if (seasonalARIMAControls[i].getLag() <= 0)
						throw new ParameterException(3005,
								"Proper frequency has to be specified along with seasonalARIMAControls !");
					if (seasonalARIMAControls[i].getOrderForDifferencing() == null)
						seasonalARIMAControls[i].setOrderForDifferencing(1);
					else if (seasonalARIMAControls[i].getOrderForDifferencing() > 1)
						throw new ParameterException(3004,
								"Seasonality adjustment is safe only when applied once per frequency in sARIMA !"
										+ seasonalARIMAControls[i].getLag());

					maxSeasonalARIMAControls[i] = new ARIMAControls().setLag(seasonalARIMAControls[i].getLag());
				}
			}
		} else {
			// With seasonal ARIMA off, either seasonal array being non-empty is an error, so
			// seasonal settings are not silently dropped.
			if (maxSeasonalARIMAControls != null && maxSeasonalARIMAControls.length != 0)
				throw new ParameterException(3006, "Enable seasonalARIMA to set maxSeasonalARIMAControls !");
			if (seasonalARIMAControls != null && seasonalARIMAControls.length != 0)
				throw new ParameterException(3007, "Enable seasonalARIMA to set seasonalARIMAControls !");
		}

		int sampleSize = series.length;

		// signal is the working series; series itself is kept as the ground truth that the final
		// estimates are scored against.
		double[] signal = new double[sampleSize];
		System.arraycopy(series, 0, signal, 0, sampleSize);

		// findLog reads series rather than signal; the two hold the same values at this point.
		if (useLog)
			signal = TimeSeriesUtils.findLog(series);

		/*
		 * ACF and PACF Plots, Initial Diagnostics
		 */
		AutoCorrelationAnalysis populatePlots = new AutoCorrelationAnalysis();
		// These plots describe the whole, possibly logged, series and are returned with the
		// result; each stage computes its own for order selection.
		populatePlots.populateAutoCorrelationAndCovariancePlots(signal);

		ARIMAFitDetails eachFitDetails = null, finalFitDetails = null;
		ArrayList<ARIMAFitDetails> fitsPerSeason = new ArrayList<>();
		ArrayList<double[]> seriesFeedsPerSeason = new ArrayList<>();
		double[] seriesFeed = signal;
		// When no seasonal stage runs, this copy of the signal is what the non-seasonal stage is
		// fitted on.
		double[] seasonalARMAResiduals = Arrays.copyOf(signal, seriesFeed.length);

		/*
		 * Fit Seasonal Models
		 */
		if (doSeasonalARIMA) {
			int feedDimension = 0;
			// Seasonal stages are chained: stage i fits the feed left by stage i-1, and its
			// in-sample estimates are subtracted to form the next feed. Each stage uses ACF/PACF
			// order choice and plain differencing, never trend detrending or the HK search.
			for (int i = 0; i < seasonalControlSets; i++) {
				seriesFeedsPerSeason.add(seriesFeed);
				eachFitDetails = modelARIMA(seriesFeed, useConstant, seasonalARIMAControls[i],
						maxSeasonalARIMAControls[i], forecastPoints, false, OptimizationStrategy.ACF_PACF_PLOTS);
				// residual reads only as many estimates as the feed has points, so the forecast
				// tail is left out; a 100-point feed with 12 forecast points yields a 100-point
				// residual.
				seasonalARMAResiduals = this.residual(seriesFeedsPerSeason.get(i), eachFitDetails.getForecasts());
				feedDimension = seasonalARMAResiduals.length;
				// The next feed is a new array, so the feed already stored for this stage is not
				// overwritten.
				System.arraycopy(seasonalARMAResiduals, 0, seriesFeed = new double[feedDimension], 0, feedDimension);
				fitsPerSeason.add(eachFitDetails);
			}
		}

		/*
		 * Fit ARIMA on the residuals left by the seasonal models
		 */
		int hyperparameterCount = 0;
		// The constant adds one to the parameter count given to the performance indicators; the
		// rest comes from each fitted stage's controls.
		if (useConstant)
			hyperparameterCount += 1;

		// Only this final, non-seasonal stage uses the caller's trend-differencing flag and
		// optimization strategy.
		finalFitDetails = modelARIMA(seasonalARMAResiduals, useConstant, simpleARIMAControls, maxARIMAControls,
				forecastPoints, parameters.isTrendDifferencing(), optimizationStrategy);
		hyperparameterCount += finalFitDetails.getSimpleARIMAControls().getHyperparameterCount();

		double consolidatedConstant = finalFitDetails.getConstant();
		double[] estimates = finalFitDetails.getForecasts();
		/*
		 * Seasonality/Differencing
		 */
		ARIMAControls seasonalARIMAControlsConsolidation[] = new ARIMAControls[seasonalControlSets];
		ARIMAFitDetails.ARIMASummary seasonalARIMASummaryConsolidation[] = new ARIMAFitDetails.ARIMASummary[seasonalControlSets];
		// Adding the seasonal estimates back onto the final stage's estimates reverses the
		// residual chain, so the sum models the signal and carries forecasts past its end; the
		// stage constants are summed in the same pass.
		for (int i = seasonalControlSets - 1; i >= 0; i--) {
			eachFitDetails = fitsPerSeason.get(i);
			double[] seasonalARMA = eachFitDetails.getForecasts();
			// Runs over the final estimates' length, so each seasonal forecast array must be at
			// least that long.
			for (int j = 0; j < estimates.length; j++)
				estimates[j] += seasonalARMA[j];

			seasonalARIMAControlsConsolidation[i] = eachFitDetails.getSimpleARIMAControls();
			seasonalARIMASummaryConsolidation[i] = eachFitDetails.getSimpleARIMASummary();
			hyperparameterCount += seasonalARIMAControlsConsolidation[i].getHyperparameterCount();
			consolidatedConstant += eachFitDetails.getConstant();
		}

		/*
		 * De-Logging ... if performed log transform during training
		 */
		if (useLog)
			estimates = DoubleStream.of(estimates).map(d -> Math.exp(d)).toArray();

		/*
		 * Bundle up ARIMAFitDetails
		 */
		return finalFitDetails.setConstant(consolidatedConstant)
				.setForecasts(DecimalFormatUtils.fourDecimalFormat(estimates))
				.setSeasonalARIMAControls(seasonalARIMAControlsConsolidation)
				.setSeasonalARIMASummary(seasonalARIMASummaryConsolidation)
				.setPerformanceIndicators(new PerformanceIndicators(series, estimates, hyperparameterCount))
				.setSeasonalityEstimate(null)
				.setSeasonalitySignal(null)
				.setLagVsAutoCorrelation(populatePlots.getLagsVsACFs())
				.setLagVsAutoCovariance(populatePlots.getLagsVsACVFs())
				.setLagVsPartialAutoCorrelation(populatePlots.getLagsVsPACFs());
	}

	/**
	 * Fits one ARIMA stage and returns its in-sample estimates followed by forecastPoints
	 * forecasts. Orders left null in controls are chosen here, each capped by maxControls or by a
	 * default limited to maxLag, and any order above maxLag throws ParameterException 3008. On the
	 * non-HK path the chosen orders are written through the setters of controls into the result.
	 */
	public ARIMAFitDetails modelARIMA(double[] series, boolean useConstant, ARIMAControls controls,
			ARIMAControls maxControls, int forecastPoints, boolean trendDifferencing,
			OptimizationStrategy optimizationStrategy) throws ZMLException {
		// The differencing limit is checked against this raw-length maxLag; the AR and MA limits
		// use the value recomputed after differencing.
		Integer maxLag = AutoCorrelationAnalysis.maxLag(series.length);

		Integer maxOrderForAR = maxControls.getOrderForAutoRegression();
		Integer maxOrderForD = maxControls.getOrderForDifferencing();
		Integer maxOrderForMA = maxControls.getOrderForMovingAverage();

		Integer lag = controls.getLag();
		Integer orderForAR = controls.getOrderForAutoRegression();
		Integer orderForD = controls.getOrderForDifferencing();
		Integer orderForMA = controls.getOrderForMovingAverage();

		/*
		 * Max ARIMA Controls Allowances
		 */
		if (maxOrderForD == null)
			maxOrderForD = Math.min(ARIMAControls.MAX_ORDER_FOR_DIFFERENCING_DEFAULT, maxLag);
		else
			checkOrdersWithMaxLag(maxOrderForD, maxLag, "maxOrderForDifferencig");

		/*
		 * Hyperparameter Validation
		 */
		checkOrdersWithMaxLag(orderForD, maxLag, "orderForDifferencing");

		double[] signal = null;
		ARIMAFitDetails arimaFitDetails = new ARIMAFitDetails();

		/*
		 * STATIONARITY ==> Stationarize using differencing operator
		 * 
		 */
		StationarityOperations stationarityOperations = new StationarityOperations().setLag(lag);
		TrendHandler handler = null;
		// Trend differencing replaces differencing: the handler removes a detected trend, the
		// differencing order is recorded as 0, and maxLag keeps its raw-length value.
		if (trendDifferencing) {
			handler = new TrendHandler(series, false);
			signal = handler.isTrendDetected() ? handler.detrendWithoutScaling(series) : series;
			orderForD = 0;
		} else {
			/*
			 * Number of Differencing Optimization if not user-specified
			 */
			if (orderForD == null) {
				// The chosen order, at most maxOrderForD, stays in stationarityOperations, which
				// coreARIMA later uses to integrate the estimates back.
				signal = stationarityOperations.optimizeOrderForDifferencing(series, maxOrderForD);
				orderForD = stationarityOperations.getOrder();
			} else {
				stationarityOperations.setOrder(orderForD);
				signal = stationarityOperations.specificOrderDifferencing(series);
			}
			maxLag = AutoCorrelationAnalysis.maxLag(signal.length);
		}
		// The stationary series is stored on the result.
		arimaFitDetails.setSeasonalitySignal(signal);

		double mean = 0.0d;
		// The mean is taken from the stationary signal and passed down as the constant that
		// coreARIMA adds back to every estimate.
		if (useConstant) {
			if (trendDifferencing) {
				BasicStatistics basicStatistics = new BasicStatistics(signal);
				mean = basicStatistics.getMean();
				basicStatistics.meanCenteredSignal(signal);
			} else {
				stationarityOperations.meanCenteringSignal(signal);
				mean = stationarityOperations.getMean();
			}
		}

		/*
		 * Max ARIMA Controls Allowances
		 */
		if (maxOrderForAR == null)
			maxOrderForAR = Math.min(ARIMAControls.MAX_ORDER_FOR_AR_AND_MA_DEFAULT, maxLag);
		else
			checkOrdersWithMaxLag(maxOrderForAR, maxLag, "maxOrderForAutoRegression");

		if (maxOrderForMA == null)
			maxOrderForMA = Math.min(ARIMAControls.MAX_ORDER_FOR_AR_AND_MA_DEFAULT, maxLag);
		else
			checkOrdersWithMaxLag(maxOrderForMA, maxLag, "maxOrderForMovingAverage");

		/*
		 * Hyperparameter Validation
		 */
		checkOrdersWithMaxLag(orderForAR, maxLag, "orderForAutoRegression");
		checkOrdersWithMaxLag(orderForMA, maxLag, "orderForMovingAverage");

		AutoCorrelationAnalysis acAnalysis = new AutoCorrelationAnalysis();
		acAnalysis.populateAutoCorrelationAndCovariancePlots(signal);

		// When orders are chosen here, a zero-variance signal forces them to 0; coreARIMA also
		// zeroes its MA innovations in that case.
		boolean zeroVariance = new BasicStatistics(signal).isZeroVariance();

		/*
		 * AR and MA order optimization if not user-specified
		 */
		if (orderForAR == null || orderForMA == null) {
			// Example: if the ACF/PACF suggest AR 7 and MA 2 under a maximum of 5 for each, the
			// chosen orders are 5 and 2.
			acAnalysis.optimizeOrdersForARandMA(signal);
			if (orderForAR == null)
				orderForAR = (zeroVariance) ? 0
						: Math.min(acAnalysis.getOptimalOrderForAutoRegression(), maxOrderForAR);
			if (orderForMA == null)
				orderForMA = (zeroVariance) ? 0
						: Math.min(acAnalysis.getOptimalOrderForMovingAverage(), maxOrderForMA);
		}

		// HK_Algorithm searches orders and fills arimaFitDetails itself; every other strategy fits
		// the chosen orders once.
		switch (optimizationStrategy) {
		case HK_Algorithm:
			arimaFitDetails = hkARIMA(signal, orderForAR, orderForMA, orderForD, maxOrderForAR, maxOrderForMA, acAnalysis,
					lag, maxLag, forecastPoints, zeroVariance, handler, stationarityOperations, mean, trendDifferencing,
					useConstant, optimizationStrategy, arimaFitDetails);
			break;
		default: {
			// Performance indicators are not set on this path, since coreARIMA computes them only
			// for HK_Algorithm.
			ARIMAFitDetails fitDetails = coreARIMA(signal, orderForAR, orderForMA, acAnalysis, maxLag,
					forecastPoints, zeroVariance, handler, stationarityOperations, mean, useConstant, trendDifferencing,
					optimizationStrategy);
			arimaFitDetails
					.setSeasonalityEstimate(fitDetails.getSeasonalityEstimate())
							.setForecasts(fitDetails.getForecasts())
							.setConstant(fitDetails.getConstant())
							.setSimpleARIMASummary(fitDetails.getSimpleARIMASummary())
							.setSimpleARIMAControls(controls
									.setLag(lag)
									.setOrderForAutoRegression(orderForAR)
									.setOrderForDifferencing(orderForD)
									.setOrderForMovingAverage(orderForMA));
			break;
		}
		}

		return arimaFitDetails;
	}

	/**
	 * Chooses AR and MA orders by in-sample RMSE on the stationary series. It fits the fixed
	 * starting orders within the maxima plus the given or chosen pair, then climbs from the best
	 * of them to lower-RMSE neighbours. Each new best overwrites the fields of arimaFitDetails, so
	 * the returned object holds the lowest-RMSE fit found. The differencing order is not searched;
	 * orderForD is only recorded.
	 */
	public ARIMAFitDetails hkARIMA(double[] series, Integer orderForAR, Integer orderForMA, Integer orderForD,
			Integer maxOrderForAR, Integer maxOrderForMA,
			AutoCorrelationAnalysis acAnalysis, Integer lag, Integer maxLag, int forecastPoints, boolean zeroVariance,
			TrendHandler handler, StationarityOperations stationarityOperations, double mean, boolean trendDifferencing,
			boolean useConstant, OptimizationStrategy optimizationStrategy, ARIMAFitDetails arimaFitDetails)
			throws ZMLException {
		// Example: maxima AR 1 and MA 1 with chosen orders (1, 1) leave the candidates (0,0),
		// (1,0), (0,1) and (1,1), and (2,2) is dropped.
		List<int[]> hkARMAOrders = new ArrayList<>(HK_ARMA_INTIAL_ORDERS);
		// Fixed starting candidates beyond the caller's maxima are not fitted.
		hkARMAOrders.removeIf(eachOrder -> eachOrder[0] > maxOrderForAR || eachOrder[1] > maxOrderForMA);
		// The orders chosen from the ACF/PACF, or given by the caller, join the fixed starting
		// candidates left. If they equal one of those, the table check fits them only once.
		hkARMAOrders.add(new int[] { orderForAR, orderForMA });

		// Entry [p][q] caches the RMSE of ARMA(p, q), and infinity marks an order not yet fitted;
		// both loops use this to skip repeats. It spans the maxima and the chosen or given orders.
		double[][] rmseMatrix = new double[Math.max(orderForAR, maxOrderForAR) + 1][Math.max(orderForMA,
				maxOrderForMA) + 1];
		for (int i = 0; i < rmseMatrix.length; i++)
			Arrays.fill(rmseMatrix[i], Double.POSITIVE_INFINITY);

		double minRMSE = Double.POSITIVE_INFINITY;
		// Index into hkARMAOrders of the best starting candidate; the local search starts from it.
		int minRMSEindex = -1;

		int hkARMAOrdersSize = hkARMAOrders.size();
		for (int j = 0; j < hkARMAOrdersSize; j++) {
			int[] eachOrder = hkARMAOrders.get(j);
			if (rmseMatrix[eachOrder[0]][eachOrder[1]] == Double.POSITIVE_INFINITY) {
				// Each fit receives a fresh copy of the series, and its RMSE, measured on the
				// centred stationary scale, is cached before comparison.
				double[] signalDuplicate = Arrays.copyOfRange(series, 0, series.length);
				ARIMAFitDetails fitDetails = coreARIMA(signalDuplicate, eachOrder[0], eachOrder[1], acAnalysis, maxLag,
						forecastPoints, zeroVariance, handler, stationarityOperations, mean, useConstant,
						trendDifferencing, optimizationStrategy);
				double eachOrderRMSE = fitDetails.getPerformanceIndicators().getRMSE();
				rmseMatrix[eachOrder[0]][eachOrder[1]] = eachOrderRMSE;
				// Strict less-than keeps the earlier candidate on ties.
				if (eachOrderRMSE < minRMSE) {
					minRMSE = eachOrderRMSE;
					minRMSEindex = j;
					arimaFitDetails
							.setSeasonalityEstimate(fitDetails.getSeasonalityEstimate())
									.setForecasts(fitDetails.getForecasts())
									.setConstant(fitDetails.getConstant())
									.setSimpleARIMASummary(fitDetails.getSimpleARIMASummary())
									.setPerformanceIndicators(fitDetails.getPerformanceIndicators())
									.setSimpleARIMAControls(new ARIMAControls()
											.setLag(lag)
											.setOrderForAutoRegression(eachOrder[0])
											.setOrderForMovingAverage(eachOrder[1])
											.setOrderForDifferencing(orderForD));
				}
			}
		}

		/*
		 * Local search around the best order until no neighbour improves the RMSE
		 */
		int[] hkMinOrder = hkARMAOrders.get(minRMSEindex);
		// Neighbours are limited to orders 0..3 and to the maxima, so the local search never steps
		// beyond ARMA(3, 3), even from a higher starting order.
		int maxRow = Math.min(4, maxOrderForAR + 1), maxCol = Math.min(4, maxOrderForMA + 1);
		// Example: a best start of (1, 0) with maxima 2 and 2 gives maxRow = maxCol = 3 and
		// neighbours (1,1), (2,0), (0,0), (0,1), (2,1); cells already fitted are skipped.
		List<int[]> nearbyOrders = findNearbyIndices(maxRow, maxCol, hkMinOrder[0], hkMinOrder[1]);

		boolean improved = true;
		// Each pass fits only neighbours not yet in the table and re-centres on the best
		// improvement of that pass, and the loop stops after a pass with none. It always ends,
		// since an improvement needs a fit and every fit fills one of finitely many table cells.
		while (improved) {
			improved = false;
			int[] minOrder = null;
			for (int[] eachOrder : nearbyOrders) {
				if (rmseMatrix[eachOrder[0]][eachOrder[1]] == Double.POSITIVE_INFINITY) {
					double[] signalDuplicate = Arrays.copyOfRange(series, 0, series.length);
					ARIMAFitDetails fitDetails = coreARIMA(signalDuplicate, eachOrder[0], eachOrder[1], acAnalysis,
							maxLag, forecastPoints, zeroVariance, handler, stationarityOperations, mean, useConstant,
							trendDifferencing, optimizationStrategy);
					double eachOrdeRMSE = fitDetails.getPerformanceIndicators().getRMSE();
					rmseMatrix[eachOrder[0]][eachOrder[1]] = eachOrdeRMSE;
					if (eachOrdeRMSE < minRMSE) {
						minOrder = eachOrder;
						minRMSE = eachOrdeRMSE;
						arimaFitDetails
								.setSeasonalityEstimate(fitDetails.getSeasonalityEstimate())
										.setForecasts(fitDetails.getForecasts())
										.setConstant(fitDetails.getConstant())
										.setSimpleARIMASummary(fitDetails.getSimpleARIMASummary())
										.setPerformanceIndicators(fitDetails.getPerformanceIndicators())
										.setSimpleARIMAControls(new ARIMAControls()
												.setLag(lag)
												.setOrderForAutoRegression(minOrder[0])
												.setOrderForMovingAverage(minOrder[1])
												.setOrderForDifferencing(orderForD));
						improved = true;
					}
				}
			}
			if (minOrder != null)
				nearbyOrders = findNearbyIndices(maxRow, maxCol, minOrder[0], minOrder[1]);

		}

		return arimaFitDetails;
	}

	/**
	 * Fits ARMA with fixed orders to an already stationary signal and returns estimates on the
	 * original scale. AR coefficients come from AutoRegression with an intercept at index 0, and
	 * MA coefficients and innovations come from the innovations algorithm, which also receives the
	 * AR coefficients. Performance indicators are attached only for HK_Algorithm, where hkARIMA
	 * reads their RMSE.
	 */
	public ARIMAFitDetails coreARIMA(double[] signal, Integer orderForAR, Integer orderForMA,
			AutoCorrelationAnalysis acAnalysis, Integer maxLag, int forecastPoints, boolean zeroVariance,
			TrendHandler handler, StationarityOperations stationarityOperations, double mean, boolean useConstant,
			boolean trendDifferencing, OptimizationStrategy optimizationStrategy) throws ZMLException {
		ARIMAFitDetails fitDetails = new ARIMAFitDetails();

		// Empty arrays stand for an order of 0; they give arma no AR or MA terms and leave those
		// summary entries empty.
		double[] coefficientsAR = new double[0];
		double[] residuals = new double[0];
		double[] stdErrorsAR = new double[0];
		double[] coefficientsMA = new double[0];
		double[] innovations = new double[0];
		double[] stdErrorsMA = new double[0];

		/*
		 * AUTOREGRESSIVE ==> CENTERED AND DIFFERENCED SIGNAL SUPPLIED
		 */
		if (orderForAR > 0) {
			AutoRegression autoRegression = new AutoRegression(signal, orderForAR, false);
			coefficientsAR = autoRegression.getCoefficients();
			stdErrorsAR = autoRegression.getCoeffStdErrors();
			residuals = autoRegression.getResiduals();

			// Missing results fall back to zeros of length orderForAR + 1, which makes the AR part
			// predict 0, and to the signal itself for residuals.
			if (coefficientsAR == null || coefficientsAR.length == 0)
				coefficientsAR = new double[orderForAR + 1];
			if (stdErrorsAR == null || stdErrorsAR.length == 0)
				stdErrorsAR = new double[orderForAR + 1];
			if (residuals == null || residuals.length == 0)
				residuals = signal;
		}

		/*
		 * MOVING AVERAGE ==> ALGORITHM OF INNOVATIONS - CENTERED AND
		 * DIFFERENCED SIGNAL SUPPLIED
		 */

		if (orderForMA > 0) {
			InnovationsAlgorithm iA = new InnovationsAlgorithm();
			iA.estimateMAProcess(signal, acAnalysis.getLagsVsACVFs(), orderForMA, maxLag, forecastPoints, coefficientsAR);
			coefficientsMA = iA.getCoefficientsMA();
			stdErrorsMA = iA.getStdErrorsMA();
			innovations = iA.getInnovations();
			// With a constant signal the innovations are zeroed, so the MA terms add nothing.
			if (zeroVariance)
				Arrays.fill(innovations, 0.0d);
		}
		double[] estimates;

		/*
		 * Forecasting
		 */
		int signalDimension = signal.length;
		int estimateDimension = signalDimension + forecastPoints;
		int residualsDimension = residuals.length;
		// The signal is padded with forecastPoints zeros, and arma fills that tail with its
		// forecasts.
		double[] signalCopy = new double[estimateDimension];
		double[] residualsCopy = new double[estimateDimension];
		System.arraycopy(signal, 0, signalCopy, 0, signalDimension);
		System.arraycopy(residuals, 0, residualsCopy, 0, residualsDimension);

		estimates = arma(signalCopy, innovations, coefficientsAR, coefficientsMA, forecastPoints);

		// RMSE is measured before the mean is added back and before integration, so it is on the
		// centred stationary scale; the parameter count is p + q, plus one for the constant.
		if(optimizationStrategy.equals(OptimizationStrategy.HK_Algorithm))
			fitDetails.setPerformanceIndicators(
					new PerformanceIndicators(signal, estimates, orderForAR + orderForMA + ((useConstant) ? 1 : 0)));

		double constant = 0;
		if (useConstant)
			constant = mean;

		if (useConstant)
			for (int i = 0; i < estimateDimension; i++)
				estimates[i] += constant;

		// Set before the estimates are retrended or integrated, so it holds the stationary-scale
		// values with the mean restored.
		fitDetails.setSeasonalityEstimate(estimates);

		/*
		 * Undo detrending or differencing
		 */
		if (trendDifferencing) {
			estimates = (handler.isTrendDetected()) ? handler.retrendWithoutScaling(estimates) : estimates;
		} else
			estimates = stationarityOperations.integrate(estimates);

		for (int i = 0; i < estimateDimension; i++)
			estimates[i] = DecimalFormatUtils.fourDecimalFormat(estimates[i]);

		return fitDetails
				.setForecasts(estimates)
				.setConstant(constant)
				.setSimpleARIMASummary(new ARIMAFitDetails.ARIMASummary(
						(coefficientsAR.length == 0) ? coefficientsAR
								: DecimalFormatUtils.fourDecimalFormat(coefficientsAR),
						(coefficientsMA.length == 0) ? coefficientsMA
								: DecimalFormatUtils.fourDecimalFormat(coefficientsMA),
						(stdErrorsAR.length == 0) ? stdErrorsAR : DecimalFormatUtils.fourDecimalFormat(stdErrorsAR),
						(stdErrorsMA.length == 0) ? stdErrorsMA : DecimalFormatUtils.fourDecimalFormat(stdErrorsMA)));
	}

	/**
	 * Builds in-sample one-step estimates and recursive forecasts. signal holds sampleSize
	 * observations followed by forecastPoints slots; coefficientsAR[0] is the intercept,
	 * coefficientsAR[j] weights lag j, and coefficientsMA[j] weights innovation lag j + 1.
	 * Forecast slots are written back into signal, so later forecasts use earlier ones as lagged
	 * values, and innovations must reach index totalDimension - 2 whenever coefficientsMA is
	 * non-empty.
	 */
	protected static double[] arma(double[] signal, double[] innovations, double[] coefficientsAR,
			double[] coefficientsMA, int forecastPoints) {
		int totalDimension = signal.length;
		int sampleSize = totalDimension - forecastPoints;
		int coefficientCountAR = coefficientsAR.length;
		int orderForMA = coefficientsMA.length;
		// The first points lack enough history and are copied through unchanged; the AR count
		// includes the intercept, so AR(2) copies three points.
		int firstFewObservations = Math.max(coefficientCountAR, orderForMA);

		double[] arma = new double[totalDimension];

		for (int i = 0; i < firstFewObservations; i++)
			arma[i] = signal[i];
		double eachARsum = 0, eachMAsum = 0;
		for (int i = firstFewObservations; i < totalDimension; i++) {
			for (int j = 0; j < coefficientCountAR - 1; j++)
				eachARsum += (coefficientsAR[j + 1] * signal[i - j - 1]);
			for (int j = 0; j < orderForMA; j++)
				eachMAsum += (coefficientsMA[j] * innovations[i - j - 1]);
			// Example: coefficientsAR = {c, a1, a2} with no MA at i = 3 gives arma[3] = c + a1 *
			// signal[2] + a2 * signal[1].
			arma[i] = eachARsum + eachMAsum + ((coefficientCountAR > 0) ? coefficientsAR[0] : 0);// Coeff AR(0) is the
																							// constant/intercept
			if (i >= sampleSize)
				signal[i] = arma[i];
			// The sums are declared outside the loop, so they must be reset before the next point.
			eachARsum = 0;
			eachMAsum = 0;
		}
		return arma;
	}

	/**
	 * A null order means not given and passes; otherwise an order above maxLag throws
	 * ParameterException 3008.
	 */
	protected static void checkOrdersWithMaxLag(Integer order, int maxLag, String orderName) throws ParameterException {
		if (order != null && order > maxLag)
			throw new ParameterException(3008, "Incompatible " + orderName + ", maximum possible is " + maxLag);
	}

	/**
	 * Returns the up to eight cells around (row, col) that lie within rows 0 to maxRow - 1 and
	 * columns 0 to maxCol - 1, ordered right, down, left, up, then diagonals. Example: (0, 0) in a
	 * 4 by 4 grid gives (0,1), (1,0) and (1,1).
	 */
	private static List<int[]> findNearbyIndices(int maxRow, int maxCol, int row, int col) {
		List<int[]> nearbyIndices = new ArrayList<>();

		int[][] directions = { { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 }, { -1, -1 }, { -1, 1 }, { 1, -1 }, { 1, 1 } };

		for (int[] direction : directions) {
			int newRow = row + direction[0];
			int newCol = col + direction[1];
			if (newRow >= 0 && newRow < maxRow && newCol >= 0 && newCol < maxCol) {
				nearbyIndices.add(new int[] { newRow, newCol });
			}
		}
		return nearbyIndices;
	}

	/**
	 * Pointwise ground minus estimates over the length of ground; estimates may be longer, and its
	 * extra forecast entries are ignored.
	 */
	private double[] residual(double[] ground, double[] estimates) {
		int residualLength = ground.length;
		double[] residuals = new double[residualLength];
		for (int j = 0; j < residualLength; j++)
			residuals[j] = ground[j] - estimates[j];
		return residuals;
	}

}
