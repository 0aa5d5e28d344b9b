/*
 * Fits forecasts to single time series and turns them into threshold bands and anomaly profiles.
 * Comma-separated rows enter through the row-based forecast method, which splits them into a
 * timestamp list and one value column per variable. It then calls the per-column forecast, which
 * checks the model settings and hands the series to singleSeriesForecast. That method refines the
 * series, detects trend, seasonality and zero variance, and calls model, which runs STL, ETS,
 * ARIMA, frequency-domain or regression fits, or blends that keep the candidate with the lowest
 * comparison RMSE. The cache-based train and query keep the refined series, last forecast and
 * chosen model, so a later query can append points and either refit that model or choose again.
 * ForecastParameters is changed along the way (horizon, interval, column, prechecked flag), so one
 * instance carries state from call to call.
 */
package zml.lib.forecast.univariate;

import static zml.lib.exception.InputDataException.InputDataExceptions.INPUT_DATA_INCOMPATIBLE;
import static zml.lib.exception.InputDataException.InputDataExceptions.INPUT_DATA_INSUFFICIENT;
import static zml.lib.exception.InputDataException.InputDataExceptions.INPUT_DATA_INVALID;

import com.github.brandtg.stl.StlDecomposition;
import com.github.brandtg.stl.StlResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.DoubleStream;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.linear.MatrixUtils;

import zml.lib.exception.InputDataException;
import zml.lib.exception.InvalidOperationException;
import zml.lib.exception.ParameterException;
import zml.lib.exception.ZMLException;
import zml.lib.forecast.Forecast;
import zml.lib.forecast.ForecastHandler;
import zml.lib.forecast.ForecastModel;
import zml.lib.forecast.ForecastOperationType;
import zml.lib.forecast.ForecastParameters;
import zml.lib.forecast.arima.ARIMA;
import zml.lib.forecast.arima.ARIMAControls;
import zml.lib.forecast.arima.ARIMAFitDetails;
import zml.lib.forecast.arima.ARIMAParameters;
import zml.lib.forecast.arima.OptimizationStrategy;
import zml.lib.forecast.changepointsdetection.ChangePointsDetection;
import zml.lib.forecast.ets.ETSFitDetails;
import zml.lib.forecast.ets.ETSModel;
import zml.lib.forecast.ets.ETSParameters;
import zml.lib.forecast.ets.ExponentialSmoothing;
import zml.lib.forecast.stl.STLDecomposition;
import zml.lib.forecast.stl.STLForecastFitDetails;
import zml.lib.forecast.stl.STLModel;
import zml.lib.regression.ols.ComputePredictions;
import zml.lib.regression.ols.FitOLSRegression;
import zml.lib.regression.ols.ModelDesign;
import zml.lib.regression.ols.OLSRegressionResult;
import zml.lib.statistics.BasicStatistics;
import zml.lib.timeseries.spectralanalysis.FrequencyDomainOperations;
import zml.lib.timeseries.spectralanalysis.FrequencyValidation;
import zml.lib.timeseries.trendline.TrendHandler;
import zml.lib.tuples.Pair;
import zml.lib.utils.common.DecimalFormatUtils;
import zml.lib.utils.common.Utils;
import zml.lib.utils.timeseries.PerformanceIndicators;
import zml.lib.utils.timeseries.RefineTimeSeries;
import zml.lib.utils.timeseries.TimeSeriesUtils;

/**
 * UnivariateForecastHandler provides methods to create,train,update and query
 * 1. Model {@link #train(ArrayList, ArrayList, ForecastParameters)} {@link #train(List)}
 *    - train univariate model 
 * 2. Model {@link #update(List, UnivariateForecastModel, Boolean)}
 *    - update univariate model
 * 3. Model {@link #query(ArrayList, ArrayList, UnivariateForecastCache, ForecastParameters, boolean)}
 *    and {@link #query(List, ForecastParameters, UnivariateForecastModel)}
 *    - query Univariate model(Univariate Forecasting)
 * 4. Model {@link #forecast(ArrayList, ArrayList, ForecastParameters)}
 *    - given data and parameters forecast univariate data.
 */
public class UnivariateForecastHandler implements ForecastHandler<Forecast>{
		
	private static final Logger LOGGER = Logger.getLogger(UnivariateForecastHandler.class.getName());
	/**
	 * When a query arrives, the bounded RMSE that includes the new points is compared with the
	 * model's own bounded RMSE. A relative change above this ratio makes query choose the model
	 * again. For example, 0.05 against 0.056 is a 12% change, which is above 0.1, so the model is
	 * chosen again.
	 */
	private static final double RMSE_DEVIATION_RATIO = 0.1;
	/**
	 * A model bounded RMSE below this value counts as zero. The relative deviation is then not
	 * computed, because it would divide by a near-zero number.
	 */
	private static final double RMSE_EPSILON =1e-8;
	/**
     * train univariate data with timestamps and series
     * <p>
     * @param timestamps historical timestamps of time series data
     * @param timeSeries historical time series data
     * @param parameters {@link ForecastParameters} --for additional algorithm alterations
     * @return Model in form of UnivariateForecast and forecast cache in UnivariateForecastCache
     * @throws ZMLException
     */
	public Pair<UnivariateForecast, UnivariateForecastCache> train(ArrayList<Long> timestamps, ArrayList<Double> timeSeries, 
			ForecastParameters parameters) throws ZMLException {
		
		// Series shorter than the minimum learning size are rejected before any refinement or
		// fitting starts.
		TimeSeriesUtils.preCheckTimeSeries(timestamps, timeSeries, ForecastParameters.MIN_LEARNING_SIZE);
		
		// Training exists to produce the cache that later cache-based queries extend, so the
		// retain flag must be set. Without it a ParameterException is raised before any work is
		// done.
		if (!parameters.isRetain()) {
			throw new ParameterException(3039, "Must retain data in Train phase !");
		}

		long startTime = System.currentTimeMillis();

		// Each array-valued parameter gives only its first element. A missing interval falls back
		// to the most recurrent smallest gap between timestamps, a missing validation flag to
		// true, a missing frequency to -1 (detect it) and a missing model to BLEND_2. STL
		// competes, and fresh default ETS and ARIMA settings are used whatever parameters holds.
		UnivariateForecast forecastResult = singleSeriesForecast(timestamps, timeSeries,
				parameters.getInterval() == null ? RefineTimeSeries.mostRecurrentLeastInterval(timestamps)
						: parameters.getInterval(),
				parameters.getValidateFrequencies() == null || parameters.getValidateFrequencies().length == 0
						? true
						: parameters.getValidateFrequencies()[0],
				parameters.isSmoothenAnomalies(), parameters.getMissingDataInfo(), 
				parameters.getForecast(),
				(parameters.getFrequencies() == null || parameters.getFrequencies().length == 0) ? -1: parameters.getFrequencies()[0], 
				parameters.getMinimumFrequency(), parameters.isDetectLevelShift(),
				(parameters.getForecastModels() == null || parameters.getForecastModels().length == 0) ? 
						ForecastModel.BLEND_2 : parameters.getForecastModels()[0], 
				STLModel.COMPETE,new FitOLSRegression(),
				new ETSParameters(), new ARIMAParameters());

		long totalTrainingTime = System.currentTimeMillis() - startTime;
		
		double[] estimates = forecastResult.getEstimates();
		// The estimates array holds the fitted history followed by the forecast, so the last
		// getForecast() entries are the forecast. For example, 50 estimates with horizon 10 gives
		// indices 40 to 49.
		double[] forecasts = Arrays.copyOfRange(estimates, estimates.length - parameters.getForecast(), estimates.length);
		forecastResult.setForecast(parameters, forecasts);
		// This rewrites the forecast map with clamped and rounded values and attaches a band for
		// each confidence level. The raw forecasts array above is what the cache keeps.
		frameAdaptiveThresholds(forecastResult, parameters);

		// The minimum and maximum of the refined training series are stored in the cache.
		// validateModelQuality later widens them with query values and divides the RMSE by their
		// range.
		double minValue = Double.POSITIVE_INFINITY, maxValue = Double.NEGATIVE_INFINITY;
		double[] refinedSeries = forecastResult.getRefinedSeries();
		for (double eachRefinedSeriesValue : refinedSeries) {
			if (eachRefinedSeriesValue < minValue) {
				minValue = eachRefinedSeriesValue;
			}
			if (eachRefinedSeriesValue > maxValue) {
				maxValue = eachRefinedSeriesValue;
			}
		}

		// The last-model-update timestamp starts as the last refined training timestamp. A query
		// keeps it unchanged unless it is called with updateModel.
		UnivariateForecastCache forecastCache = new UnivariateForecastCache(forecastResult)
				.setForecastArray(forecasts)
				.setLastModelUpdatedTimestamp(forecastResult.getLastTimestamp())
				.setMinValue(minValue)
				.setMaxValue(maxValue);

		LOGGER.log(Level.INFO, "Forecast Model Train : TrainPoints: {0}; TimeTaken: {1} ms; IsSeasonal: {2}; HasTrend: {3}; Frequency: {4}; ForecastModel: {5} ; Last model updated TimeStamp: {6}",
				new Object[] { timestamps.size(), totalTrainingTime, forecastResult.isSeasonalGivenModel(),
						forecastResult.hasTrendGivenModel(), forecastResult.getFrequency(),
						forecastResult.getForecastModel(), forecastCache.getLastModelUpdatedTimestamp()});
		return new Pair<>(forecastResult, forecastCache);
	}
    /**
     * train univariate data with list(time stamps with data)
     * <p>
     * @param data historical timestamps and data
     * @return Model in form of UnivariateModel
     * @throws InputDataException
	 * @throws ParameterException
     */
	public UnivariateForecastModel train(List<String> data) throws InputDataException, ParameterException {
		
		long startingTime = System.currentTimeMillis();
		// pre-check chronological order for input timeStamps
		RefineTimeSeries.preCheckChronologicalOrder(data);
		// Nothing is fitted here. The model only stores the raw rows, and forecasting happens on
		// each later query over the stored rows plus the query rows.
		UnivariateForecastModel trainModel = new UnivariateForecastModel(data);
		
		long trainingTime = System.currentTimeMillis() - startingTime;
		int trainingPointsCount = data.size();
		// The variable count is the number of fields after the timestamp in the first row, so
		// "t,1.0,2.0" gives 2. It is used only for logging.
		int variables = (data.get(0).split(",")).length - 1;

		LOGGER.log(Level.INFO, "Forecast Model Train : TrainPoints: {0}; variables : {1}; TimeTaken: {2} ms", 
				new Object[] {trainingPointsCount, variables, trainingTime});

		return trainModel;
	}
    /**
     * update univariate data with data
     * <p>
     * @param updateData historical timestamps and data which should be updated
     * @param modelData time series data present in the model,data also updates to this model
     * @param reTrain if true the model data is replaced by updateData, otherwise updateData is appended to it
     * @return Model in form of UnivariateModel
     * @throws InputDataException
	 * @throws ZMLException
     */
	public UnivariateForecastModel update(List<String> updateData, UnivariateForecastModel modelData, Boolean reTrain) throws ZMLException {
		
		// The model and the update rows are checked first, because the dimension lookups below
		// read the first row of each.
		if (modelData == null) {
			throw new ZMLException(400, "Update model is null !");
		}

		if (updateData == null) {
			throw new InputDataException(INPUT_DATA_INVALID, "UpdateFile is required!");
		}

		if (updateData.isEmpty()){
			throw new InputDataException(INPUT_DATA_INSUFFICIENT, "Update Data is Empty ! Atleast one data point is required to update !");
		}

		long startingTime = System.currentTimeMillis();
		int updateDataPointsCount = updateData.size();
		// Both dimensions come from the first row only. A reTrain never compares them, since the
		// stored rows are replaced as a whole.
		int updateDataVariables = (updateData.get(0).split(",")).length - 1;
		int modelDataVariables = (modelData.getData().get(0).split(",")).length - 1;

		// pre-check chronological order for input timeStamps
		RefineTimeSeries.preCheckChronologicalOrder(updateData);

		// reTrain swaps in the update rows directly. The dimension and boundary checks below apply
		// only when appending.
		if (reTrain) {
			// reUpdate model
			modelData.setData(updateData);
			long trainingTime = System.currentTimeMillis() - startingTime;
			
			LOGGER.log(Level.INFO, "Forecast Model Update : reTrain: {0}; Old ModelData Variables: {1}; UpdateData Samples: {2}; UpdateData Variables: {3}; TimeTaken: {4} ms", 
				new Object[] { true, modelDataVariables, updateDataPointsCount, updateDataVariables, trainingTime });
			
			return modelData;
		}

		// check dimension
		if (updateDataVariables!=modelDataVariables){
			throw new InputDataException(INPUT_DATA_INCOMPATIBLE, "Dimention mismatch ! - train data and update data is not in same dimension !");
		}

		// Append updated data to existing train data
		List<String> data = modelData.getData();
		int dataSize= data.size();
		int updateDataSize = updateData.size();

		// pre-check order for modelData and updateData
		long currentStamp = RefineTimeSeries.parseLongWithCheck((updateData.get(0).split(","))[0]);
		long previousStamp = RefineTimeSeries.parseLongWithCheck((data.get(data.size()-1).split(","))[0]);
		
		if (currentStamp <= previousStamp) {
			throw new InputDataException(INPUT_DATA_INVALID, "Timestamps are not in chronological order ! ");
		}
		
		// The update rows go after the stored rows, and the combined list is then set on the
		// model.
		data.addAll(updateData);
		int updatedDataSize = data.size();
		modelData.setData(data);
		
		long trainingTime = System.currentTimeMillis() - startingTime;
		LOGGER.log(Level.INFO, "Forecast Model Update : reTrain: {0}; TimeTaken: {1} ms; dataPoints in model: {2}; dataPoints given for update: {3}; total Points after update: {4}", 
			new Object[] { false, trainingTime, dataSize, updateDataSize, updatedDataSize });

		return modelData;
	}
    /**
     * query univariate data with timestamps and series
     * <p>
     * @param timestamps query timestamps of time series data
     * @param timeSeries query time series data
     * @param forecastCache model data for query
     * @param parameters {@link ForecastParameters} --for additional algorithm alterations
     * @param updateModel if true, trend, seasonality and forecast model are detected again before forecasting
     * @return Model in forms of UnivariateForecast and UnivariateForecastCache which is current state of the model after query
     * @throws ZMLException
     */
	public Pair<UnivariateForecast, UnivariateForecastCache> query(ArrayList<Long> timestamps,
			ArrayList<Double> timeSeries, UnivariateForecastCache forecastCache, ForecastParameters parameters, boolean updateModel)
			throws ZMLException {
		
		// A query needs only one new point, unlike train, because the cached history supplies the
		// rest of the series.
		TimeSeriesUtils.preCheckTimeSeries(timestamps, timeSeries, 1);
		if(forecastCache == null) {
			throw new ZMLException(400, "Model not available !");
		}
		
		double[] oldRefinedSeries = forecastCache.getRefinedSeries();
		int forecastDimension = parameters.getForecast();
		// historyDimension counts the cached refined points. The last of them is reused as the
		// seed point below.
		int historyDimension = oldRefinedSeries.length;
		int queryDimension = timeSeries.size();
		// The tracker count is carried into the new cache. It goes up on each drift-triggered
		// reselection and is reset when the model is updated or no cached forecast exists.
		int modelSelectionCountTracker =  forecastCache.getModelSelectionCountTracker();
		
		long lastTimestamp = forecastCache.getLastTimestamp();
		long interval = forecastCache.getInterval();
		int recentDimension;
		// The last cached timestamp and refined value are put in front of the query data.
		// Refinement can then place the first query point on the cached interval relative to the
		// history. This changes the caller's lists.
		timestamps.add(0, lastTimestamp);
		timeSeries.add(0, oldRefinedSeries[historyDimension-1]);
		
		// Only the seed point and the query points are refined here, at the cached interval. The
		// cached history is already refined.
		RefineTimeSeries refine = new RefineTimeSeries(timestamps, timeSeries, interval, 
				parameters.isSmoothenAnomalies(), parameters.getMissingDataInfo());

		lastTimestamp = refine.getLastTimestamp();
		
		double[] recentDummyTime, recentRefinedSeries;
		recentDummyTime = refine.getDummyTime();
		recentRefinedSeries = refine.getSeries();
		recentDimension = recentDummyTime.length;
		
		// The seed point is counted both in the history and in the refined recent part, so one
		// copy is dropped. For example, history 100 and 6 refined recent points (5 query points
		// plus the seed) give 105.
		int currentDimension = (historyDimension - 1) + recentDimension ;
		double[] combinedDummyTime = new double[currentDimension];
		double[] combinedSeries = new double[currentDimension];
	
		// Dummy time is numbered 1 to n over the combined series, not taken from refinement. This
		// matches regressionForecast, which predicts at n+1 onward.
		for (int eachDummyTime = 0; eachDummyTime < currentDimension; eachDummyTime++) {
			combinedDummyTime[eachDummyTime] = eachDummyTime + 1;
		}
	
		// The history is copied without its last value, because that value is the first element of
		// the refined recent series.
		System.arraycopy(oldRefinedSeries, 0, combinedSeries, 0, historyDimension - 1);
		System.arraycopy(recentRefinedSeries, 0, combinedSeries, historyDimension - 1, recentDimension);
	
		boolean hasTrend = forecastCache.hasTrend();
		boolean isSeasonal = forecastCache.isSeasonal();
		int frequency = forecastCache.getFrequency();
		boolean performModelSelection = false;
			
		// Unless an update is forced, the newly refined values are compared with the cached
		// forecast to decide whether to choose the model again. With no cached forecast, a new
		// choice is forced.
		if(!updateModel) {
			if(!(forecastCache.getForecastArray() == null)) {
				performModelSelection = validateModelQuality(refine.getSeries(), forecastCache, queryDimension);
			} else {
				performModelSelection = true;
			}
		}
	
		// With no cached forecast the tracker restarts at 0, even though a new choice is forced.
		// Otherwise each drift-triggered choice adds one.
		if(forecastCache.getForecastArray() == null) {
			modelSelectionCountTracker = 0;
		} else if(performModelSelection) {
			modelSelectionCountTracker = modelSelectionCountTracker + 1; 
		}
		
		ForecastModel forecastModel = forecastCache.getForecastModel();
		// fDomain stays null unless the model is re-detected. model then builds its own
		// frequency-domain fit when it needs one.
		FrequencyDomainOperations fDomain =  null;
		// An explicit update detects trend and seasonality again on the combined series. It resets
		// the model to the configured one, or BLEND_2, and sets the tracker back to 0.
		if(updateModel) {
			TrendHandler trendHandler = new TrendHandler(combinedSeries, true);  
			hasTrend = trendHandler.isTrendDetected();
			fDomain = hasTrend ? 
					new FrequencyDomainOperations(trendHandler.detrend(combinedSeries), false, parameters.getMinimumFrequency()) : 
					new FrequencyDomainOperations(combinedSeries, false, parameters.getMinimumFrequency());
			isSeasonal = fDomain.isSeasonal();
			// If the series is no longer seasonal, the cached frequency is kept but isSeasonal is
			// false. model receives both values.
			if(isSeasonal) {
				frequency = fDomain.getTopValidFrequency(parameters.getMinimumFrequency() == -1 ? ForecastParameters.MIN_FREQUENCY_TO_BE_DETECTED : parameters.getMinimumFrequency());
			}
			forecastModel = (parameters.getForecastModels() == null || parameters.getForecastModels().length == 0) ? 
					ForecastModel.BLEND_2 : parameters.getForecastModels()[0];
			modelSelectionCountTracker = 0;
		}
	
		long startTime = System.currentTimeMillis();
		UnivariateForecast forecastResult = null;
		// A new model choice fits with HK_Algorithm ARIMA and no trend differencing. If that
		// throws a ZMLException, the fit is retried once as BLEND_2 with default ARIMA settings,
		// and a second failure propagates.
		if(performModelSelection || updateModel) {
			try {
				// frequency != -1 is passed as the externalFrequency flag. Any cached or detected
				// frequency is therefore treated as if the caller had supplied it.
				forecastResult = model(combinedDummyTime, combinedSeries, hasTrend, isSeasonal, forecastDimension, frequency != -1, 
						frequency, interval, forecastModel, STLModel.COMPETE, new FitOLSRegression(), new ETSParameters(),
						new ARIMAParameters().setOptimizationStrategy(OptimizationStrategy.HK_Algorithm).setTrendDifferencing(false), fDomain)
						.setHasTrend(hasTrend).setIsSeasonal(isSeasonal).setLastTimestamp(lastTimestamp).setInterval(interval)
						.setHistoricalData(DecimalFormatUtils.fourDecimalFormat(combinedSeries));
			} catch (ZMLException zmlException) {
				forecastResult = model(combinedDummyTime, combinedSeries, hasTrend, isSeasonal, forecastDimension, frequency != -1, 
						frequency, interval, ForecastModel.BLEND_2, STLModel.COMPETE, new FitOLSRegression(), new ETSParameters(),
						new ARIMAParameters(), fDomain)
						.setHasTrend(hasTrend).setIsSeasonal(isSeasonal).setLastTimestamp(lastTimestamp).setInterval(interval)
						.setHistoricalData(DecimalFormatUtils.fourDecimalFormat(combinedSeries));
			}
		}else {
			// Without reselection, ARIMA reuses the cached simple and seasonal controls, STL
			// reuses the cached STL variant, and any other model is refitted as it is. This refits
			// on the new data without searching again.
			if(forecastModel.equals(ForecastModel.ARIMA_MODELS)) {
				forecastResult =  model(combinedDummyTime, combinedSeries, hasTrend, isSeasonal, forecastDimension, 
						frequency != -1, frequency, interval, forecastModel, STLModel.COMPETE, new FitOLSRegression(), new ETSParameters(),
						new ARIMAParameters().setSimpleARIMAControls(forecastCache.getSimpleARIMAControls())
								.setSeasonalARIMAControls(forecastCache.getSeasonalARIMAControls()), fDomain)
						.setHasTrend(hasTrend).setIsSeasonal(isSeasonal).setLastTimestamp(lastTimestamp).setInterval(interval)
						.setHistoricalData(DecimalFormatUtils.fourDecimalFormat(combinedSeries));

			} else {
				forecastResult =  model(combinedDummyTime, combinedSeries, hasTrend, isSeasonal, forecastDimension, 
						frequency != -1, frequency, interval, forecastModel, forecastCache.getStlModel(), new FitOLSRegression(),
						 new ETSParameters(), new ARIMAParameters(), fDomain)
						.setHasTrend(hasTrend).setIsSeasonal(isSeasonal).setLastTimestamp(lastTimestamp).setInterval(interval)
						.setHistoricalData(DecimalFormatUtils.fourDecimalFormat(combinedSeries));
			}
		}
	
		// The forecast is taken from the end of the estimates and thresholded the same way as in
		// train.
		double[] estimates = forecastResult.getEstimates();
		double[] forecasts = Arrays.copyOfRange(estimates, estimates.length - parameters.getForecast(), estimates.length);
		forecastResult.setForecast(parameters, forecasts);
		frameAdaptiveThresholds(forecastResult, parameters);
		long coreQueryTime = System.currentTimeMillis() - startTime;
		
		// Without retain, the cache passed in is returned unchanged and the query points are not
		// kept. validateModelQuality may still have widened its min and max.
		if(parameters.isRetain()) {
			
			UnivariateForecastCache model = new UnivariateForecastCache(forecastResult)
					.setForecastArray(forecasts)
					.setModelSelectionCountTracker(modelSelectionCountTracker);
			
			// The update timestamp moves forward only on an explicit update. A drift-triggered
			// choice keeps the old timestamp.
			if(updateModel) {
				model.setLastModelUpdatedTimestamp(lastTimestamp);
			}else {
				model.setLastModelUpdatedTimestamp(forecastCache.getLastModelUpdatedTimestamp());
			}
			double[] trimRefinedSeries = model.getRefinedSeries();
			int window = parameters.getWindow();
			int dimension = trimRefinedSeries.length;
			
			// The refined series is cut to its last window values, and min and max are computed
			// again from the kept part. For example, window 200 over 205 points keeps indices 5 to
			// 204.
			if(window < dimension) {
				trimRefinedSeries = Arrays.copyOfRange(trimRefinedSeries, dimension- window, dimension);
				model.setRefinedSeries(trimRefinedSeries);
				
				double minValue = Double.POSITIVE_INFINITY, maxValue= Double.NEGATIVE_INFINITY; 
				for (int eachIndex = 0; eachIndex < trimRefinedSeries.length; eachIndex++) {
					if(trimRefinedSeries[eachIndex] < minValue) {
						minValue = trimRefinedSeries[eachIndex];
					}
					if(trimRefinedSeries[eachIndex] > maxValue) {
						maxValue = trimRefinedSeries[eachIndex];
					}
				}
				model.setMinValue(minValue);
				model.setMaxValue(maxValue);
			}else {
				// When nothing is cut, min and max come from the old cache, which
				// validateModelQuality may already have widened with the new values.
				model.setMinValue(forecastCache.getMinValue()).setMaxValue(forecastCache.getMaxValue());
			}

			LOGGER.log(Level.INFO, "Forecast Model Query : dataPoints in model: {0}; QueryPoints: {1}; TotalPoints given for forecast: {2}; IsSeasonal: {3}; HasTrend: {4}; Frequency: {5}; "
			+ "ForecastModel: {6}; Last model updated TimeStamp: {7}; Core Query Time: {8} ms; dataPoints in model after Query: {9}; Is model selection performed: {10};Model update(Frequency): {11}", 
				new Object[] { historyDimension, queryDimension, combinedSeries.length, forecastResult.isSeasonalGivenModel(), 
				forecastResult.hasTrendGivenModel(), forecastResult.getFrequency(), forecastResult.getForecastModel(), 
				model.getLastModelUpdatedTimestamp(), coreQueryTime, trimRefinedSeries.length, performModelSelection, updateModel });
			
			return new Pair<>(forecastResult, model);
		}
		
		return new Pair<>(forecastResult, forecastCache);
	}
    /**
     * query univariate data with list(time stamps with data)
     * <p>
     * @param queryData query timestamps and data
     * @param parameters {@link ForecastParameters} --for additional algorithm alterations
     * @param model model data for query
     * @return ensamble of univariate forecast in forms of UnivariateForecastEnsemble and UnivariateForecastModel which is current state of model after query
     * @throws ZMLException
     */
	public Pair<UnivariateForecastEnsemble, UnivariateForecastModel> query(List<String> queryData,
			ForecastParameters parameters, UnivariateForecastModel model) throws ZMLException{
		
		UnivariateForecastEnsemble result = null;
		ArrayList<String> data = model.getData();
		int trainDataSize = data.size();
		int queryDataSize = queryData.size();

		// Input errors are returned inside the ensemble rather than thrown. The model is returned
		// with its stored rows unchanged.
		try{	
			// check dimension of train data and query data
			if( (data.get(0).split(",")).length - 1 != (queryData.get(0).split(",")).length - 1){
				throw new InputDataException(INPUT_DATA_INCOMPATIBLE, "Dimention mismatch ! - train data and query data is not in same dimension !");
			}

			// pre-check order for modleData and queryData
			long currentStamp = RefineTimeSeries.parseLongWithCheck((queryData.get(0).split(","))[0]);
			long previousStamp = RefineTimeSeries.parseLongWithCheck((data.get(data.size()-1).split(","))[0]);
			
			if (currentStamp <= previousStamp) {
				throw new InputDataException(INPUT_DATA_INVALID, "Timestamps are not in chronological order ! ");
			}

			// pre-check chronological order for input timeStamps
			RefineTimeSeries.preCheckChronologicalOrder(queryData);

		}catch(InputDataException ide){
			result = new UnivariateForecastEnsemble().setException(ide);
			return new Pair<UnivariateForecastEnsemble, UnivariateForecastModel>(result, model);
		}

		// Anomaly Profiling-True 
		if( parameters.isAnomalyProfile() ){
			parameters.setForecast(queryDataSize);
		}

		// append queryData to existing train data
		data.addAll(queryData);
		if( data.size() < ForecastParameters.MIN_LEARNING_SIZE ){
			model.setData(data);
		}

		LOGGER.log(Level.INFO, "Forecast Model Query : dataPoints already in model: {0}; QueryPoints: {1}; TotalPoints given for forecast: {2}", 
			new Object[] { trainDataSize, queryDataSize, data.size() });
		
		// forecastException stays null on success. The finally block uses it to decide whether the
		// stored rows are trimmed and replaced.
		ZMLException forecastException = null;
		long startTime = System.currentTimeMillis();
		try{	
			// forecast 
			result = forecast(data, parameters);
		}catch(ZMLException zmlException){
			forecastException = zmlException;
			result = new UnivariateForecastEnsemble().setException(zmlException);
		}finally{
			// Trimming and storing run on success, or on a parameter, input-data or
			// invalid-operation error. Any other ZMLException skips this step.
			if(forecastException == null||forecastException instanceof ParameterException
					||forecastException instanceof InputDataException
					||forecastException instanceof InvalidOperationException) {
				
				long coreQueryTime = System.currentTimeMillis() - startTime;
				
				// update current trendTrain data with latest forecast input instants for next query
				int dataSize = data.size();
				// Only the last window rows are kept, in a new list. For example, 1050 rows with
				// window 1000 keeps rows 50 to 1049.
				if(dataSize > parameters.getWindow()){
					int startIndex = dataSize - parameters.getWindow();
					data = new ArrayList<>(data.subList(startIndex, dataSize));
				}
				model.setData(data);

				LOGGER.log(Level.INFO, "Forecast Model Query : Core Query Time: {0} ms; dataPoints in model after Query: {1}", 
					new Object[] { coreQueryTime, data.size() });
			}	
		}

		return new Pair<UnivariateForecastEnsemble, UnivariateForecastModel>(result, model);
	}
    /**
     *This method is used for leveraging univariate forecast functionality where detailed insights of 
     *every state of when forecast was done will be available in {@link UnivariateForecastEnsemble}
     *<p>
     * @param data time series data in form of list in which every element contains comma separated time stamp and series data ex: (1487023800000,6.0,100.76) like wise
     * @param parameters {@link ForecastParameters} --for additional forecast parameters
     * @return ensamble of univariate forecast
     * @throws ZMLException
     */
	@Override
	public UnivariateForecastEnsemble forecast(ArrayList<String> data, ForecastParameters parameters) throws ZMLException {

		ArrayList<String> queryData = null;
		ForecastOperationType operationType = parameters.getOperationType();
	
		// Anomaly profiling holds back the tail of the rows as query points and forecasts them
		// from the earlier rows.
		if (parameters.isAnomalyProfile()) {

			// ANOMALY_PROFILE_AND_FORECAST profiles the training rows instead, so it cannot be
			// combined with the anomaly profile flag.
			if(ForecastOperationType.ANOMALY_PROFILE_AND_FORECAST.equals(operationType)) {
				throw new ParameterException(3038, "Anomaly profile cannot be processed !");
			}
			int querySize = -1;
			int dataSize = data.size();

			// With the default horizon, a third of the rows is held back (integer division), so 90
			// rows give 30 query and 60 training rows. An explicit horizon above a third is
			// rejected.
			if (parameters.getForecast() == ForecastParameters.DEFAULT_FORECAST_VALUE) {
				parameters.setForecast(dataSize / 3);
				querySize = dataSize / 3;
			} else {
				querySize = parameters.getForecast();
				if (querySize > (dataSize / 3)) {
					throw new InputDataException(INPUT_DATA_INSUFFICIENT,
							"Data insufficient - Only " + (dataSize / 3) + " points can be anomaly profiled for the given data ! ");
				}
			}

			// Spliting data(train and query) and forecast
			queryData = new ArrayList<String>(data.subList(dataSize - querySize, dataSize));
			data = new ArrayList<String>(data.subList(0, dataSize - querySize));

			LOGGER.log(Level.INFO, "Forecast : AnomalyProfile - True : TrainPoints : {0} ; QueryPoints : {1} ", 
				new Object[] { data.size(), queryData.size() });
		}
		// ANOMALY_PROFILE takes dataSplitRatio as a percentage and floors the query size. For
		// example, 20 over 100 rows gives 20 query and 80 training rows, which is allowed because
		// 80/2 = 40 is at least 20.
		if(ForecastOperationType.ANOMALY_PROFILE.equals(operationType)) {
			// In this mode the horizon must be left at its default, because the split ratio sets
			// the held-back size.
			if(parameters.getForecast() != ForecastParameters.DEFAULT_FORECAST_VALUE) {
				throw new ParameterException(3041, "should not specify forecast in ANOMALY_PROFILE !");
			}
			Double queryRatio = parameters.getDataSplitRatio();
			if(queryRatio == null) {
				throw new ParameterException(3040, "dataSplitRatio should not be null for ANOMALY_PROFILE !");
			}
			queryRatio = queryRatio/100.0;
			int querySize = (int) Math.floor(queryRatio*data.size());
			int dataSize = data.size();
			int trainSize = dataSize - querySize;
			// The training part must be at least twice the query part. With ratio 40 over 100
			// rows, 60/2 = 30 is below 40, so it is rejected.
			if((trainSize/2) < querySize) {
				throw new InputDataException(INPUT_DATA_INSUFFICIENT,
						"Train Data Insufficient : Only " + (trainSize/2) + " points can be anomaly profiled for the provided train data !");
			}
			// Spliting data(train and query) and forecast
			queryData = new ArrayList<String>(data.subList(dataSize - querySize, dataSize));
			data = new ArrayList<String>(data.subList(0, dataSize - querySize));

			LOGGER.log(Level.INFO, "Forecast : AnomalyProfile - True : TrainPoints : {0} ; QueryPoints : {1} ", 
				new Object[] { data.size(), queryData.size() });
		}
		
		int instants = data.size();
		// The minimum-size check applies to the training part after any split, not to the rows
		// given.
		if (instants < ForecastParameters.MIN_LEARNING_SIZE) {
			throw new InputDataException(INPUT_DATA_INSUFFICIENT, "Atleast 7 past instants are required to forecast ! ");
		}

		// Marking parameters as prechecked makes the per-column forecast read this column's entry
		// of each per-column array. It also skips the checks that combine model settings.
		parameters.setPreChecked(true);
		// The column count comes from the first row. Later rows with a different field count get
		// null for every value, not an error.
		int columnsToForecast = data.get(0).split(",").length - 1;
		if (columnsToForecast < 1) {
			throw new InputDataException(INPUT_DATA_INVALID, "Invalid format ! Timestamp followed by series is accepted !");
		}	
		
		// When both bounds are given, the upper bound may not be below the lower bound. Equal
		// bounds are allowed.
		if( parameters.getUpperBound() != null && parameters.getLowerBound() != null ) {
			if(parameters.getUpperBound() < parameters.getLowerBound()) {
			throw new ParameterException(3057, "UpperBound can't be less than lowerBound !");
			}
		}

		// This must run before the column loop. The loop indexes frequencies, validation flags and
		// models by column, so those arrays need an entry for every column.
		parameters.preCheckAndPopulateForecastParameters(columnsToForecast);

		// 1. Process data
		long currentInterval = 0;
		String[] eachDataPoint = null;
		ArrayList<Long> timestamps = new ArrayList<Long>();
		ArrayList<ArrayList<Double>> separateColumns = new ArrayList<ArrayList<Double>>();
		// This counts how often each gap between consecutive timestamps occurs, so the series
		// interval can be chosen as the most frequent, smallest gap.
		HashMap<Long, Integer> intervalFrequencies = new HashMap<Long, Integer>();

		for (int eachColumn = 0; eachColumn < columnsToForecast; eachColumn++) {
			separateColumns.add(new ArrayList<Double>());
		}

		for (int eachInstant = 0; eachInstant < instants; eachInstant++) {

			eachDataPoint = data.get(eachInstant).split(",");
			timestamps.add(RefineTimeSeries.parseLongWithCheck(eachDataPoint[0]));

			if (eachInstant != 0) {
				currentInterval = timestamps.get(eachInstant) - timestamps.get(eachInstant - 1);
				if (intervalFrequencies.containsKey(currentInterval)) {
					intervalFrequencies.put(currentInterval, intervalFrequencies.get(currentInterval) + 1);
				} else {
					intervalFrequencies.put(currentInterval, 1);
				}
			}

			for (int eachColumn = 1; eachColumn <= columnsToForecast; eachColumn++) {
				// A value is parsed only when the row has exactly one field per column plus the
				// timestamp and the field has a value. Otherwise null marks it as missing for
				// refinement.
				if (eachDataPoint.length == columnsToForecast+1 && Utils.hasValue(eachDataPoint[eachColumn])) {
					separateColumns.get(eachColumn - 1).add(Double.parseDouble(eachDataPoint[eachColumn]));
				} else {
					separateColumns.get(eachColumn - 1).add(null);
				}
			}
		}

		// Zero gaps come from repeated timestamps. They are removed so they cannot be chosen as
		// the interval.
		intervalFrequencies.remove((long) 0);

		// The chosen interval is stored on parameters. Every column's forecast then uses it,
		// instead of working out an interval on its own.
		parameters.setInterval(RefineTimeSeries.selectMostRecurrentLeastInterval(intervalFrequencies));
		UnivariateForecastEnsemble ensemblePredictions = new UnivariateForecastEnsemble();
		List<UnivariateForecast> univariateForecast = new ArrayList<>();
		UnivariateForecast eachPredictions = null;
		
		// list to keep track of variables currently being forecasted
		List<Integer> forecastValidVariables = new ArrayList<>();
		List<Integer> forecastErrorVariables = null;
		ArrayList<String> errorMessageList = null;
		String errorMessage = null;
		ArrayList<UnivariateForecast> forecastCache = null;
		ArrayList<BasicStatistics> statistics = new ArrayList<>();
		
		// Each column is forecast on its own copies of the timestamp list and value list, because
		// the per-column path can pass those lists on to refinement and change-point smoothing.
		for (int eachColumn = 0; eachColumn < columnsToForecast; eachColumn++) {
			
			try {
				
				eachPredictions = forecast(new ArrayList<Long>(timestamps),
										new ArrayList<Double>(separateColumns.get(eachColumn)), parameters.setColumn(eachColumn));
				univariateForecast.add(eachPredictions);
				forecastValidVariables.add(eachColumn);
				LOGGER.log(Level.INFO, "Forecast Variable {0} : IsSeasonal: {1}; HasTrend: {2}; Frequency: {3}; ForecastModel: {4}", 
						new Object[] { eachColumn+1, eachPredictions.isSeasonalGivenModel(), eachPredictions.hasTrendGivenModel(), 
						eachPredictions.getFrequency(), eachPredictions.getForecastModel() });
			
			} catch (ZMLException exception) {
				
				errorMessage = exception.getMessage();
				if(forecastErrorVariables == null) {
					forecastErrorVariables = new ArrayList<>();
					errorMessageList = new ArrayList<>();
				}
				// A failed column is kept as a forecast that carries the exception. The result
				// list then stays aligned with column indices, one entry per column.
				univariateForecast.add(new UnivariateForecast().setException(exception));
				errorMessageList.add(errorMessage);
				forecastErrorVariables.add(eachColumn);
				
				LOGGER.log(Level.INFO, "Forecast Variable {0} : Error Message : {1}", 
						new Object[] { eachColumn+1, errorMessage });
			}
			
			// In any profiling mode, each column's forecast is cached with statistics of its
			// non-null values. Both lists are indexed by column position.
			if( parameters.isAnomalyProfile() || ForecastOperationType.ANOMALY_PROFILE.equals(operationType) 
					|| ForecastOperationType.ANOMALY_PROFILE_AND_FORECAST.equals(operationType) ){
				if(forecastCache == null) {
					forecastCache = new ArrayList<>();
				}
				forecastCache.add(eachPredictions);
				statistics.add(new BasicStatistics(separateColumns.get(eachColumn).stream().filter(Objects::nonNull).mapToDouble(Double::doubleValue).toArray()));
			}
		}
		
		// If every column failed, the first column's exception is thrown when there is a single
		// column or all messages are the same. Different messages are returned inside the ensemble
		// instead.
		if(forecastErrorVariables != null && forecastErrorVariables.size() == columnsToForecast) {
			if(columnsToForecast == 1) {
				throw univariateForecast.get(0).getException();
			} else if(errorMessageList.stream().distinct().count() == 1) {
				throw univariateForecast.get(0).getException();
			}
		}
		
		// forecastValidVariables -indicating - variables currently being forecasted(valid tracker)
		if(forecastValidVariables.size() > 0) {
			// Profiling uses only the columns that forecast successfully. Any exception from it is
			// logged and wrapped as an InvalidOperationException with the cause attached.
			if(parameters.isAnomalyProfile() || ForecastOperationType.ANOMALY_PROFILE.equals(operationType)) {
				try {
					ensemblePredictions.setAnomalyProfile(getAnomalyProfile(forecastCache, statistics, queryData, parameters, forecastValidVariables));
				} catch (Exception e) {
					LOGGER.log(Level.INFO, "AnomalyProfileOnTrain : Error Message : {0}", e.getLocalizedMessage());
					throw new InvalidOperationException(4144, "Could not perform anomaly profile !", e);
				}
			} else if (ForecastOperationType.ANOMALY_PROFILE_AND_FORECAST.equals(operationType)){
				try {
					ensemblePredictions.setAnomalyProfile(getAnomalyProfileOnTrain(separateColumns, forecastCache, statistics, timestamps, parameters,
							new ArrayList<>(forecastValidVariables)));
				} catch (Exception e) {
					LOGGER.log(Level.INFO, "AnomalyProfileOnTrain : Error Message : {0}", e.getLocalizedMessage());
					throw new ZMLException(4143, "Could not perform anomaly profile on train !");
				}
			}
		}
		
		ensemblePredictions.setUnivariateForecast(univariateForecast);
		return ensemblePredictions;
	}
    /**
     *This method is used for leveraging univariate forecast directly with time stamp and series data
     *<p>
     * @param timestamps historical time stamps 
     * @param seriesData historical series data
     * @param parameters {@link ForecastParameters} --for additional forecast parameters
     * @return forecasted values in {@link UnivariateForecast} format
     * @throws ZMLException
     */
	@Override
	public <T> UnivariateForecast forecast(ArrayList<Long> timestamps, ArrayList<T> seriesData, ForecastParameters parameters)
			throws ZMLException {
		
		
		@SuppressWarnings("unchecked")
		ArrayList<Double> timeSeries = (ArrayList<Double>) seriesData;
		// Series shorter than the minimum learning size are rejected before any parameter
		// handling.
		TimeSeriesUtils.preCheckTimeSeries(timestamps, timeSeries, ForecastParameters.MIN_LEARNING_SIZE);

		// Pre-checks
		boolean[] validateFrequency = null;
		int []  frequency = null;

		boolean prechecked = parameters.isPreChecked();
		int column = parameters.getColumn();

		// In the prechecked path, only this column's validation flag and frequency are used, each
		// wrapped as a one-element array. The model-level settings arrays stay null, so the
		// combination checks below never fire.
		if (prechecked) {
			validateFrequency = new boolean[] { parameters.getValidateFrequencies()[column] };
			frequency = new int[] { parameters.getFrequencies()[column] };
		} else {
			validateFrequency = parameters.getValidateFrequencies();
			frequency = parameters.getFrequencies();
		}

		int instants = timestamps.size();
		// Unless unlimited forecasting is allowed, the horizon is capped at half the points
		// (integer division). For example, 31 points allow at most 15 forecast steps.
		if ( !parameters.isUnlimitedForecastAllowed() && (parameters.getForecast() > (instants / 2)) ){
			throw new ParameterException(3067, "Only " + (instants / 2) + " points can be forecasted for given dataset !");
		}

		// The default horizon becomes half the points. This changes the shared parameters object
		// for later columns too.
		if (parameters.getForecast() == ForecastParameters.DEFAULT_FORECAST_VALUE) {
			parameters.setForecast(instants / 2);
		}

		// At most one frequency and one validation flag are accepted. A validation flag also needs
		// exactly one frequency to validate.
		if (frequency != null && frequency.length > 1) {
			throw new ParameterException(3068, "Only one major frequency is accepted !");
		}

		if (validateFrequency != null) {
			if (validateFrequency.length > 1) {
				throw new ParameterException(3069, "Only one permission is accepted !");
			}
			if (frequency == null || frequency.length != 1) {
				throw new ParameterException(3070, "Validate permission cannot be given when frequency is not specified !");
			}
		}

		ForecastModel forecastModel = null;
		STLModel[] stlModel=null;
		FitOLSRegression[] regressionParameters=null;
		ETSParameters[] etsParameters=null;
		ARIMAParameters[] arimaParameters=null;

		// Without prechecking, at most one model may be named, and each family's settings are read
		// as arrays so they can be checked against that model.
		if (prechecked) {
			forecastModel =  parameters.getForecastModels()[column];
		} else {
			ForecastModel[] forecastModels = parameters.getForecastModels();
			if(forecastModels!=null){
				if(forecastModels.length > 1 ){
					throw new ParameterException(3071, "Only one forecast model can be specified !");
				}
				forecastModel = forecastModels[0];
			}
			stlModel = parameters.getSTLModels();
			regressionParameters = parameters.getRegressionParameters();
			etsParameters = parameters.getETSParameters();
			arimaParameters = parameters.getARIMAParameters();
		}

		// Each named model accepts only its own family's settings. Settings that belong to another
		// family raise a ParameterException with a distinct code.
		if (forecastModel != null){
			
			switch (forecastModel) {
			
			case STL_MODELS:
				
				if (stlModel!=null && stlModel.length > 1) {
					throw new ParameterException(3072, "Only one STL model can be specified !");
				}
				if (regressionParameters !=null && regressionParameters.length == 1 && regressionParameters[0] != null) {
					throw new ParameterException(3073, "Regression parameters specified for STL model !");
				}
				if (etsParameters !=null && etsParameters.length == 1 && etsParameters[0] != null) {
					throw new ParameterException(3074, "ETS parameters specified for STL model !");
				}
				if (arimaParameters !=null && arimaParameters.length == 1 && arimaParameters[0] != null) {
					throw new ParameterException(3075, "ARIMA parameters specified for STL model !");
				}
				break;
			
			case ETS_MODELS:
				
				if (etsParameters !=null && etsParameters.length > 1) {
					throw new ParameterException(3076, "Only one set of ETS parameters can be specified !");
				}
				if (stlModel!=null) {
					throw new ParameterException(3077, "STL model specified for ETS model !");
				}
				if (regressionParameters !=null && regressionParameters.length == 1 && regressionParameters[0] != null) {
					throw new ParameterException(3078, "Regression parameters specified for ETS model !");
				}
				if (arimaParameters !=null && arimaParameters.length == 1 && arimaParameters[0] != null) {
					throw new ParameterException(3079, "ARIMA parameters specified for ETS model !");
				}
				break;
			
			case ARIMA_MODELS:
				
				if (arimaParameters !=null && arimaParameters.length > 1) {
					throw new ParameterException(3114, "Only one set of ARIMA parameters can be specified !");
				}
				if (stlModel!=null) {
					throw new ParameterException(3080, "STL model specified for ARIMA model !");
				}
				if (regressionParameters !=null && regressionParameters.length == 1 && regressionParameters[0] != null) {
					throw new ParameterException(3112, "Regression parameters specified for ARIMA model !");
				}
				if (etsParameters !=null && etsParameters.length == 1 && etsParameters[0] != null) {
					throw new ParameterException(3081, "ETS parameters specified for ARIMA model !");
				}
				break;
	
			case FREQUENCY_DOMAIN_MODEL:
				
				if (stlModel!=null) {
					throw new ParameterException(3082, "STL model specified for Frequency domain model !");
				}
				if (regressionParameters !=null && regressionParameters.length == 1 && regressionParameters[0] != null) {
					throw new ParameterException(3083, "Regression parameters specified for Frequency domain model !");
				}
				if (etsParameters !=null && etsParameters.length == 1 && etsParameters[0] != null) {
					throw new ParameterException(3084, "ETS parameters specified Frequency domain model !");
				}
				if (arimaParameters !=null && arimaParameters.length == 1 && arimaParameters[0] != null) {
					throw new ParameterException(3085, "ARIMA parameters specified for Frequency domain model !");
				}
				break;
	
			case REGRESSION_MODELS:
				
				if (regressionParameters !=null && regressionParameters.length > 1) {
					throw new ParameterException(3086, "Only one set of regression parameters can be specified !");
				}
				// The regression model takes no frequency. -1, the detect marker, is the only
				// value allowed.
				if (frequency !=null && frequency[0] != -1) {
					throw new ParameterException(3087, "Cannot specify frequency for Regression model !");
				}
				if (stlModel!=null) {
					throw new ParameterException(3088, "STL model specified for Regression model !");
				}
				if (etsParameters !=null && etsParameters.length == 1 && etsParameters[0] != null) {
					throw new ParameterException(3089, "ETS parameters specified for Regression model !");
				}
				if (arimaParameters !=null && arimaParameters.length == 1 && arimaParameters[0] != null) {
					throw new ParameterException(3090, "ARIMA parameters specified for Regression model !");
				}
				break;
			
			// Combination models accept no model-level settings at all. Even an array holding only
			// nulls is rejected, because only the array reference is tested.
			default:
				
				if (stlModel != null) {
					throw new ParameterException(3091, "Model level configurations not accepted for predesigned Combination Flows !");
				}
				if (etsParameters != null) {
					throw new ParameterException(3091, "Model level configurations not accepted for predesigned Combination Flows !");
				}
				if (arimaParameters != null) {
					throw new ParameterException(3091, "Model level configurations not accepted for predesigned Combination Flows !");
				}
				if (regressionParameters != null) {
					throw new ParameterException(3091, "Model level configurations not accepted for predesigned Combination Flows !");
				}
					
			}
		} else {
			// Without a named model, giving a family's settings makes the caller name that model.
			if (stlModel != null) {
				throw new ParameterException(3092, "Confirm forecast model as STL_MODELS !");
			}
			if (etsParameters != null && etsParameters.length == 1 && etsParameters[0] != null) {
				throw new ParameterException(3093, "Confirm forecast model as ETS_MODELS !");
			}
			if (regressionParameters != null && regressionParameters.length == 1 && regressionParameters[0] != null) {
				throw new ParameterException(3094, "Confirm forecast model as REGRESSION_MODELS !");
			}
			if (arimaParameters != null && arimaParameters.length == 1 && arimaParameters[0] != null) {
				throw new ParameterException(3095, "Confirm forecast model as ARIMA_MODELS !");
			}
		}
		
		UnivariateForecast predictions = null;
		
		// The regular fit below works on these copies, not on the caller's lists that the
		// level-shift branch passes on.
		@SuppressWarnings("unchecked")
		ArrayList<Long> time = (ArrayList<Long>) timestamps.clone();
		@SuppressWarnings("unchecked")
		ArrayList<Double> series = (ArrayList<Double>) timeSeries.clone();
		
		/*
		 * If level shift detection is true while parameters, then:
		 * 1. Check if data is seasonal
		 * 2. If not, run ChangePointsDetection(CPD)
		 * 3. If seasonal, follow regular FDS template
		 */
		if(parameters.isDetectLevelShift()) {
			boolean isDataSeasonal = false;
			int originalSeriesLength = timestamps.size();
			FrequencyDomainOperations fDomain = null;
			// With no model named, the level-shift model is chosen and the seasonality test is
			// skipped, so the data counts as non-seasonal.
			if(forecastModel == null) {
				forecastModel = ForecastModel.LEVEL_SHIFT_FORECAST_MODEL;
				isDataSeasonal = false;
			} else if (forecastModel != ForecastModel.LEVEL_SHIFT_FORECAST_MODEL) {	//If a user specified forecastmodel is there, check seasonality
				@SuppressWarnings("unchecked")
				RefineTimeSeries refinedTimeSeries = new RefineTimeSeries(timestamps, (ArrayList<Double>) timeSeries.clone(), 
						RefineTimeSeries.mostRecurrentLeastInterval(timestamps), parameters.isSmoothenAnomalies(), parameters.getMissingDataInfo());

				int[] stlFrequency = { -1 };
				boolean isSeasonal = false;
				if(frequency == null || frequency.length == 0 || frequency[0] == -1) {
					TrendHandler trendHandler = new TrendHandler(refinedTimeSeries.getSeries(), true);
					boolean hasTrend = trendHandler.isTrendDetected();
					fDomain = hasTrend ? 
							new FrequencyDomainOperations(trendHandler.detrend(refinedTimeSeries.getSeries()), false) : 
							new FrequencyDomainOperations(refinedTimeSeries.getSeries(),false);
					isSeasonal = fDomain.isSeasonal();
	
					stlFrequency[0] = fDomain.getTopValidFrequency(parameters.getMinimumFrequency() == -1 ? ForecastParameters.MIN_FREQUENCY_TO_BE_DETECTED : parameters.getMinimumFrequency());
					frequency = stlFrequency;
					// A detected frequency is not validated again later, so the validation flag is
					// forced to false.
					if(validateFrequency != null && validateFrequency.length == 1) {
						validateFrequency[0] = false;
					} else {
						validateFrequency = new boolean[] { false };
					}
				} else {
					stlFrequency = frequency;
					isSeasonal = true;
				}
				
				if(isSeasonal) {
					StlDecomposition stl = new StlDecomposition(stlFrequency[0]);
					StlResult stlComponents = stl.decompose(refinedTimeSeries.getDummyTime(), refinedTimeSeries.getSeries());
					// An STL seasonality strength of at least 0.525, after rounding to three
					// decimals, counts as seasonal and the series falls through to the regular
					// path. Below that value the change-point path runs.
					double seasonalityStrength = DecimalFormatUtils.threeDecimalFormat(STLDecomposition.ComputeSeasonalityStrength(stlComponents));
					isDataSeasonal = (seasonalityStrength < 0.525) ? false : true;
				} else {
					isDataSeasonal = false;
				}
			}
	
			// The level-shift model takes no frequency. No frequency becomes -1 with validation
			// off, and a positive one is rejected.
			if(forecastModel == ForecastModel.LEVEL_SHIFT_FORECAST_MODEL) {
				if(frequency == null || frequency.length == 0) {
					frequency = new int[] { -1 };
					validateFrequency = new boolean[] { false };
				} else if(frequency[0] > 0) {
					throw new ParameterException(3096, "Level Shift Forecast Model does not accept frequency");
				}
			}
			
			// Non-seasonal data goes through change-point smoothing. It is then forecast from the
			// same lists with validation on and frequency -1, so any seasonality is detected
			// afresh.
			if(!isDataSeasonal) {
				ChangePointsDetection changePointsDetection = new ChangePointsDetection();
	
				changePointsDetection.levelShiftSmoothenedSeries(timestamps, timeSeries);
				
				// Each model setting falls back in order: the single top-level entry, then this
				// column's entry, then a default.
				predictions = singleSeriesForecast(timestamps, timeSeries,
						RefineTimeSeries.mostRecurrentLeastInterval(timestamps), 
						true, parameters.isSmoothenAnomalies(), parameters.getMissingDataInfo(),
						parameters.getForecast(), -1, parameters.getMinimumFrequency(), parameters.isDetectLevelShift(), forecastModel,
						stlModel != null && stlModel.length != 0 ? stlModel[0]
								: parameters.getSTLModels() != null && parameters.getSTLModels()[column] != null ? parameters
										.getSTLModels()[column] : STLModel.COMPETE,
						regressionParameters != null && regressionParameters.length != 0 && regressionParameters[0] != null ? regressionParameters[0]
								: parameters.getRegressionParameters() != null && parameters.getRegressionParameters()[column] != null ? parameters
										.getRegressionParameters()[column] : new FitOLSRegression(),
						etsParameters != null && etsParameters.length != 0 && etsParameters[0] != null ? etsParameters[0]
								: parameters.getETSParameters() != null && parameters.getETSParameters()[column] != null ? parameters.getETSParameters()[column]
										: new ETSParameters(),
						arimaParameters != null && arimaParameters.length != 0 && arimaParameters[0] != null ? arimaParameters[0]
								: parameters.getARIMAParameters() != null && parameters.getARIMAParameters()[column] != null ? parameters
										.getARIMAParameters()[column] : new ARIMAParameters());
				
				// Post processing and simulations
				double[] estimates = predictions.getEstimates();
				double[] forecasts = Arrays.copyOfRange(estimates, estimates.length - parameters.getForecast(), estimates.length);		
				
				// Add std error to flat forecast
				double [] postprocessedForecast = postProcess(forecasts, new BasicStatistics(predictions.getRefinedSeries()).getStandardDeviation(), forecastModel, parameters);
				predictions.setForecast(parameters, postprocessedForecast);
					
				
				double[] levelSmoothenedRefinedSeries = predictions.getRefinedSeries();
				double[] levelSmoothenedEstimates = predictions.getEstimates(); 
				// The smoothed output is right-aligned into arrays sized from the original length,
				// or from the refined length where filled gaps make it longer. If smoothing returns
				// fewer points, the leading slots stay 0. For example, with 100 original points and
				// 95 refined, indices 0..4 are 0.
				double[] refinedSeries = new double[Math.max(originalSeriesLength, levelSmoothenedRefinedSeries.length)];
				// The estimates are right-aligned as well, so the fitted history lines up with
				// refinedSeries and the forecast sits at the end.
				double[] finalEstimates = new double[refinedSeries.length + predictions.getForecast().size()];
				System.arraycopy(levelSmoothenedEstimates, 0, finalEstimates, finalEstimates.length - levelSmoothenedEstimates.length, levelSmoothenedEstimates.length);
				System.arraycopy(levelSmoothenedRefinedSeries, 0, refinedSeries, refinedSeries.length - levelSmoothenedRefinedSeries.length, levelSmoothenedRefinedSeries.length);
	
				predictions.setHistoricalData(refinedSeries);
				predictions.setEstimates(finalEstimates);
		
				return predictions;
			}
		}
		
		// With no named model, the default combination is used.
		forecastModel = forecastModel == null ? ForecastParameters.DEFAULT_MODEL_COMBO : forecastModel;
		// A missing interval falls back to the most recurrent least gap. A missing validation flag
		// means true, and a missing frequency means -1, which asks for detection.
		predictions = singleSeriesForecast(time, series, parameters.getInterval() == null ? RefineTimeSeries.mostRecurrentLeastInterval(timestamps) : parameters.getInterval(),
			validateFrequency != null && validateFrequency.length == 1 ? validateFrequency[0] : true, parameters.isSmoothenAnomalies(), parameters.getMissingDataInfo(),
			parameters.getForecast(),
			frequency != null && frequency.length != 0 ? frequency[0] : -1, parameters.getMinimumFrequency(), parameters.isDetectLevelShift(), 
			forecastModel,
			stlModel != null && stlModel.length != 0 ? stlModel[0] : parameters.getSTLModels() != null && parameters.getSTLModels()[column] != null
					? parameters.getSTLModels()[column] : STLModel.COMPETE,
			regressionParameters != null && regressionParameters.length != 0 && regressionParameters[0] != null ? regressionParameters[0]
					: parameters.getRegressionParameters() != null && parameters.getRegressionParameters()[column] != null
							? parameters.getRegressionParameters()[column] : new FitOLSRegression(),
			etsParameters != null && etsParameters.length != 0 && etsParameters[0] != null ? etsParameters[0]
					: parameters.getETSParameters() != null && parameters.getETSParameters()[column] != null ? parameters.getETSParameters()[column]
							: new ETSParameters(),
			arimaParameters != null && arimaParameters.length != 0 && arimaParameters[0] != null ? arimaParameters[0]
					: parameters.getARIMAParameters() != null && parameters.getARIMAParameters()[column] != null
							? parameters.getARIMAParameters()[column] : new ARIMAParameters());
		
		double[] estimates = predictions.getEstimates();
		double[] forecasts = Arrays.copyOfRange(estimates, estimates.length - parameters.getForecast(), estimates.length);
		// Forecast values are post-processed first. The margins then get the same clamping and
		// rounding, so both stay consistent.
		double[] postprocessedForecast = postProcess(forecasts, new BasicStatistics(predictions.getRefinedSeries()).getStandardDeviation(),
				forecastModel, parameters);
		predictions.setForecast(parameters, postprocessedForecast);
		predictions.setPerformanceIndicators(postProcessPerformanceIndicators(predictions.getPerformanceIndicators(), parameters));
		return predictions;
	}
	// Time series exogenous data
	/**
     *This method is used for leveraging univariate forecast directly with time stamp,series data and exogenous data
     *<p>
	 * @param time historical time stamps
	 * @param series historical time series data
	 * @param pastExogenousData historical exogenous data
	 * @param futureExogenousData future exogenous data
     * @param parameters {@link ForecastParameters} --for additional forecast parameters
     * @return forecasted values in {@link UnivariateForecast} format
	 * @throws ZMLException
	 */
	@Override
	public <T> UnivariateForecast forecast(ArrayList<Long> time, ArrayList<T> series, ArrayList<T> pastExogenousData, ArrayList<T> futureExogenousData,
			ForecastParameters parameters) throws ZMLException {
	
		throw new UnsupportedOperationException("Unimplemented method - Exogenous data forecast is not implemented !");
	}

	// Core method
	public UnivariateForecast singleSeriesForecast(ArrayList<Long> timestamps, 
			ArrayList<Double> timeSeries, long interval, boolean validateFrequency, boolean smoothenAnomalies, 
			boolean missingDataInfo, int forecastPoints, int frequency, int minimumFrequency, 
			boolean isDetectLevelShift, ForecastModel forecastModel, STLModel stlModel,
			FitOLSRegression regressionParameters, ETSParameters etsParameters,
			ARIMAParameters arimaParameters) throws ZMLException {

		// Refinement places the series on the given interval. The refined arrays, not the inputs,
		// are used from here on, and they can be longer than the inputs.
		RefineTimeSeries refinedTimeSeries = new RefineTimeSeries(timestamps, timeSeries, interval, 
				smoothenAnomalies, missingDataInfo);
		long[] time = refinedTimeSeries.getTime();
		double[] dummyTime = refinedTimeSeries.getDummyTime();
		double[] series = refinedTimeSeries.getSeries();
		// The last refined timestamp is recorded so later forecast keys and cached queries
		// continue from it.
		long lastTimestamp = time[time.length - 1];
		int instants = series.length;
		
		// Check for trend
		TrendHandler trendHandler = new TrendHandler(series, true);
		boolean hasTrend = trendHandler.isTrendDetected();

		// Check if data series is seasonal for FDS model
		FrequencyDomainOperations fDomain = null;
		// A supplied frequency (anything but -1) starts out seasonal and external. External means
		// an error is raised, rather than a silent fallback, when it does not hold.
		boolean isSeasonal = (frequency != -1);
		boolean externalFrequency = isSeasonal;
		boolean findFrequency = false;
		// With level-shift detection and no validation, a supplied frequency is not treated as
		// external.
		if(externalFrequency && isDetectLevelShift && !validateFrequency) {
			externalFrequency = false;
		}

		int configuredFrequency = frequency;

		// Validation finds the frequency again when none is given, when fewer than two full
		// seasons fit (for example frequency 12 with 24 points, since 24 >= 24), or when the
		// series fails the frequency check. Otherwise the given frequency stands.
		if (validateFrequency) {
			if (frequency == -1) {
				findFrequency = true;
			} else if (frequency * 2 >= instants) {
				findFrequency = true;
			} else if (!FrequencyValidation.isFrequencyValid(series, frequency)) {
				findFrequency = true;
			} else {
				isSeasonal = true;
			}

			if (findFrequency) {
				// Detection runs on the detrended series when a trend is present, so the trend
				// does not dominate the spectrum.
				fDomain = hasTrend ? 
						new FrequencyDomainOperations(trendHandler.detrend(refinedTimeSeries.getSeries()), false, minimumFrequency) : 
						new FrequencyDomainOperations(series,false, minimumFrequency);
				isSeasonal = fDomain.isSeasonal();

				frequency = fDomain.getTopValidFrequency(minimumFrequency == -1 ? ForecastParameters.MIN_FREQUENCY_TO_BE_DETECTED : minimumFrequency);
				// A top frequency of 0 means none was found. That is an error if the caller
				// supplied a frequency; otherwise the series becomes non-seasonal with frequency
				// -1.
				if (frequency == 0) {
					if (externalFrequency) {
						throw new ParameterException(3097, "Series validated as non-seasonal !");
					} else {
						frequency = -1;
						isSeasonal = false;
					}
				}
				configuredFrequency = frequency;
			}

		} else {
			// Without validation, the frequency must still leave more than two seasons. With
			// frequency -1 this never fires, because -2 is below any point count.
			if (frequency * 2 >= instants) {
				throw new ParameterException(3098, "Incompatible frequency - more than 2 seasons must be available !");
			}
		}

		// For a constant series the trend is dropped. Unless a frequency was supplied, the
		// frequency is forced to 1 and seasonality is turned off.
		boolean isZeroVariance = (new BasicStatistics(series)).isZeroVariance();
		if (isZeroVariance) {
			if (!externalFrequency) {
				configuredFrequency = 1;
				frequency = 1;
				isSeasonal = false;
			}
			hasTrend = false;
		}

		UnivariateForecast forecastResult = model(dummyTime, series, hasTrend, isSeasonal,
				forecastPoints, externalFrequency, frequency, interval, forecastModel, 
				stlModel, regressionParameters, etsParameters, arimaParameters, fDomain)
				.setHasTrend(hasTrend).setTrendDirection(trendHandler.getTrendDirection()).setTrendStrength(trendHandler.getTrendStrength())
				.setIsSeasonal(isSeasonal).setLastTimestamp(lastTimestamp).setInterval(interval)
				.setHistoricalData(DecimalFormatUtils.fourDecimalFormat(series));
		
		// The configured frequency is reported only when the chosen model uses seasonality.
		// Constant series are never reported as seasonal.
		forecastResult.setFrequencyConfigured(forecastResult.isSeasonalGivenModel() ? configuredFrequency : -1)
		.setIsSeasonal(isZeroVariance ? false : isSeasonal).setZeroVariance(isZeroVariance);

		return forecastResult;
	}
	
	/**
	 * Chooses the fit by forecast model. The blends call this method again for each candidate, and
	 * the settings objects passed in may be changed on the way.
	 */
	protected UnivariateForecast model(double[] dummyTime, double[] series, boolean hasTrend, 
			boolean isSeasonal, int forecastPoints, boolean externalFrequency, int frequency, 
			long interval, ForecastModel forecastModel,
			STLModel stlModel, FitOLSRegression regressionParameters, ETSParameters etsParameters,
			ARIMAParameters arimaParameters, FrequencyDomainOperations fDomain) throws ZMLException {
		
		int instants = series.length;
		switch (forecastModel) {
		
		case STL_MODELS:
			
			BasicStatistics basicStatisticsSTL = new BasicStatistics(series);
			// A constant series skips STL and gets a flat forecast at the mean.
			if (basicStatisticsSTL.isZeroVariance()) {
				return naiveForecast(basicStatisticsSTL.getMean(), series.length, forecastPoints, externalFrequency, forecastModel, 
						stlModel, etsParameters);
			}
			
			// STL needs at least two full seasons, so frequency 7 needs at least 14 points.
			// Frequency 0 is rejected.
			if ((frequency == 0) || (frequency * 2 > instants)) {
				throw new ParameterException(3099, "STL model inappropriate when series is non-seasonal ! ");
			} else {
				
				STLDecomposition stl = new STLDecomposition(frequency);
				// Any STL variant other than additive or multiplicative, such as COMPETE, is
				// handled by bestSTLModel.
				switch (stlModel) {
					case ADDITIVE:
						return stl.additiveModel(dummyTime, series, frequency, forecastPoints);
					case MULTIPLICATIVE:
						return stl.multiplicativeModel(dummyTime, series, frequency, forecastPoints);
					default:
						return stl.bestSTLModel(dummyTime, series, frequency, forecastPoints);
				}
			}
			
		case ETS_MODELS:

			BasicStatistics basicStatisticsETS = new BasicStatistics(series);
			// A constant series skips ETS and gets a flat forecast at the mean, labelled with the
			// configured ETS model.
			if (basicStatisticsETS.isZeroVariance()) {
				return naiveForecast(basicStatisticsETS.getMean(), series.length, forecastPoints, externalFrequency, forecastModel, 
						stlModel, etsParameters);
			}
			
			return etsForecast(series, forecastPoints, externalFrequency, frequency, etsParameters);
			
		case ARIMA_MODELS:
			
			// ARIMA controls are checked for conflicts. A differencing order cannot be given with
			// trend differencing on, and AR or MA orders cannot be given with HK_Algorithm.
			if(arimaParameters.getSimpleARIMAControls() != null) {
				if(arimaParameters.getSimpleARIMAControls().getOrderForDifferencing() != null && arimaParameters.isTrendDifferencing()) {
					throw new ParameterException(3100, "Should not provide order for Differencing(d), when trendDifferencing is set to True !");
				}
				if(arimaParameters.getOptimizationStrategy().equals(OptimizationStrategy.HK_Algorithm) &&
						(arimaParameters.getSimpleARIMAControls().getOrderForAutoRegression() != null 
						|| arimaParameters.getSimpleARIMAControls().getOrderForMovingAverage() != null)) {
					throw new ParameterException(3101, "Should not provide orders for AR and MA, when optimization strategy is HK_Algorithm");
				}
			}
			return arimaForecast(series, forecastPoints, externalFrequency, isSeasonal, frequency, arimaParameters);
			
		case FREQUENCY_DOMAIN_MODEL:
			
			// A frequency-domain fit passed in is reused only for a series without trend.
			// Otherwise a new one is built on the raw series.
			return fDomainForecast(series, (fDomain == null || hasTrend) ? new FrequencyDomainOperations(series, false) : fDomain, frequency, forecastPoints);
			
		case REGRESSION_MODELS:
			
			// If series has constant value and no valid model is specified, then default to linear.
			LinkedHashSet<ModelDesign.RegressionModel> regressionModels = regressionParameters.getRegressionModels();
			// A constant series with no regression model chosen falls back to the linear model.
			if( (new BasicStatistics(series)).isZeroVariance() && ( regressionModels == null || regressionModels.isEmpty()) ) {
				regressionParameters.setRegressionModels(new LinkedHashSet<ModelDesign.RegressionModel>(ModelDesign.LINEAR_MODEL));
			}
			return regressionForecast(dummyTime, series, regressionParameters, false, frequency, forecastPoints);
			
		case BLEND_1:
			
			// BLEND_1 fits linear regression, then additive STL, and keeps the one with the lower
			// comparison RMSE. A candidate that throws is skipped, and if neither fits a 500 error
			// is raised.
			ForecastModel[] competeModels = new ForecastModel[] { ForecastModel.REGRESSION_MODELS, ForecastModel.STL_MODELS };
			// The regression settings passed in are overwritten with the linear model, and the STL
			// variant is fixed to additive.
			regressionParameters.setRegressionModels(new LinkedHashSet<ModelDesign.RegressionModel>(ModelDesign.LINEAR_MODEL));
			stlModel = STLModel.ADDITIVE;
			
			UnivariateForecast modelForecast = null, bestModelForecast = null;
			try {
				bestModelForecast = model(dummyTime, series, hasTrend, isSeasonal, forecastPoints, externalFrequency, frequency, 
						interval, competeModels[0], stlModel, regressionParameters, etsParameters, 
						arimaParameters.setTrendDifferencing(false).setOptimizationStrategy(OptimizationStrategy.HK_Algorithm), fDomain);
			} catch (ZMLException e) {}
			
			for (int eachModel = 1; eachModel < competeModels.length; eachModel++) {
				try {
					modelForecast = model(dummyTime, series, hasTrend, isSeasonal, forecastPoints, 
							externalFrequency, frequency, interval, competeModels[eachModel], stlModel, 
							regressionParameters, etsParameters, 
							arimaParameters.setTrendDifferencing(false).setOptimizationStrategy(OptimizationStrategy.HK_Algorithm), fDomain);
					if(bestModelForecast == null || modelForecast.getPerformanceIndicators().getRMSEForComparison() < 
							bestModelForecast.getPerformanceIndicators().getRMSEForComparison()) {
						bestModelForecast = modelForecast;
					}
				} catch (ZMLException e) {}
			}
			if(bestModelForecast == null) {
				throw new ZMLException(500, "Could not forecast !");
			}
			return bestModelForecast;
			
		case BLEND_2:
			
			// BLEND_2 fits STL, then ARIMA, each with its exception swallowed. If only one
			// succeeds, it wins.
			ForecastModel[] competeModelsBlendTwo = new ForecastModel[] { ForecastModel.STL_MODELS, ForecastModel.ARIMA_MODELS };
			UnivariateForecast[] blendTwo =  new UnivariateForecast[2];
			UnivariateForecast bestForecastModelBlendTwo = null;
			
			for (int eachModel = 0; eachModel < competeModelsBlendTwo.length; eachModel++) {
				try {
					// The same ARIMA settings object is set to HK_Algorithm without trend
					// differencing before each call, which changes the caller's object.
					blendTwo[eachModel] = model(dummyTime, series, hasTrend, isSeasonal, forecastPoints, 
							externalFrequency, frequency, interval, competeModelsBlendTwo[eachModel], stlModel, 
							regressionParameters, etsParameters, 
							arimaParameters.setTrendDifferencing(false).setOptimizationStrategy(OptimizationStrategy.HK_Algorithm), fDomain);
				} catch (ZMLException e) {}
			}
			
			if(blendTwo[0] == null && blendTwo[1] == null) {
				throw new ZMLException(500, "Could not forecast !");
			}
			
			if(blendTwo[0] == null && blendTwo[1] != null) {
				bestForecastModelBlendTwo = blendTwo[1];
			} else if(blendTwo[1] == null && blendTwo[0] != null) {
				bestForecastModelBlendTwo = blendTwo[0];
			} else {
				// The comparison is strict, so equal RMSE picks ARIMA. For example, 2.0 against
				// 2.0 returns the ARIMA forecast.
				bestForecastModelBlendTwo = blendTwo[0].getPerformanceIndicators().getRMSEForComparison() <
						blendTwo[1].getPerformanceIndicators().getRMSEForComparison() ? blendTwo[0] : blendTwo[1];
			}
			return bestForecastModelBlendTwo;
		case LEVEL_SHIFT_FORECAST_MODEL:
			// Level-shift forecasting is non-seasonal ARIMA with HK_Algorithm and no trend
			// differencing.
			arimaParameters.setDoSeasonalARIMA(false).setOptimizationStrategy(OptimizationStrategy.HK_Algorithm).setTrendDifferencing(false);
			return arimaForecast(series, forecastPoints, externalFrequency, isSeasonal, frequency, arimaParameters);
		default:
			
			// Any other model picks an ETS variant that fits the trend and seasonality, with STL
			// or regression as the second candidate and regression or ARIMA as the third. It then
			// keeps the fit with the lowest comparison RMSE.
			UnivariateForecast modelForecast1 = null, modelForecast2 = null, modelForecast3 = null;
			if (hasTrend) {
				if (isSeasonal) {	// combined ets (trend + seasonal) + stl + regression
					try {
						// If ETS throws, its catch fills the second slot. The null check after it
						// fills the slot only when ETS succeeded, so the second fit runs exactly
						// once.
						modelForecast1 = etsForecast(series, forecastPoints, externalFrequency, frequency, 
								etsParameters.setFrequency(frequency).setModels(ETSParameters.getCombinedModels()));
					} catch (Exception etsE1) {
						try {
							modelForecast2 = (new STLDecomposition(frequency)).bestSTLModel(dummyTime, series, frequency, forecastPoints);
						} catch (Exception stlE1) {
							modelForecast2 = regressionForecast(dummyTime, series, regressionParameters, true, frequency, forecastPoints);
						}
					}
					if (modelForecast2 == null) {
						try {
							modelForecast2 = (new STLDecomposition(frequency)).bestSTLModel(dummyTime, series, frequency, forecastPoints);
						} catch (Exception stlE2) {
							modelForecast2 = regressionForecast(dummyTime, series, regressionParameters, true, frequency, forecastPoints);
						}
					}
					// The trend-and-season case always adds a plain regression as the third
					// candidate.
					modelForecast3 = regressionForecast(dummyTime, series, regressionParameters, true, frequency, forecastPoints);
				} else {	// combination of ets - trend + regression
					try {
						// Trending, non-seasonal series use only pure trend ETS models with
						// frequency 0, and have no third candidate.
						modelForecast1 = etsForecast(series, forecastPoints, externalFrequency, frequency, 
								etsParameters.setFrequency(0).setModels(ETSParameters.getPureTrendModels()));
					} catch (Exception etsE2) {
						modelForecast2 = regressionForecast(dummyTime, series, regressionParameters, true, frequency, forecastPoints);
					}
					if (modelForecast2 == null) {
						modelForecast2 = regressionForecast(dummyTime, series, regressionParameters, true, frequency, forecastPoints);
					}
				}
			} else {
				if (isSeasonal) {	// combination of ets - seasonal + stl + regression polynomial
					try {
						modelForecast1 = etsForecast(series, forecastPoints, externalFrequency, frequency, 
								etsParameters.setFrequency(frequency).setModels(ETSParameters.getPureSeasonalModels()));
					} catch (Exception etsE3) {
						try {
							modelForecast2 = (new STLDecomposition(frequency)).bestSTLModel(dummyTime, series, frequency, forecastPoints);
						} catch (Exception stlE3) {
							modelForecast2 = regressionForecast(dummyTime, series, regressionParameters, true, frequency, forecastPoints);
						}
					}
					if (modelForecast2 == null) {
						try {
							modelForecast2 = (new STLDecomposition(frequency)).bestSTLModel(dummyTime, series, frequency, forecastPoints);
						} catch (Exception stlE4) {
							modelForecast2 = regressionForecast(dummyTime, series, regressionParameters, true, frequency, forecastPoints);
						}
					}
					// Seasonal series without trend use a polynomial regression as the third
					// candidate, set on the shared regression settings.
					modelForecast3 = regressionForecast(dummyTime, series, regressionParameters.setRegressionModel(ModelDesign.RegressionModel.POLYNOMIAL), true, frequency, forecastPoints);
				} else {	// simple ets + regression + arima
					try {
						modelForecast1 = etsForecast(series, forecastPoints, externalFrequency, frequency, 
								etsParameters.setFrequency(0).setModels(new ETSModel[] { ETSModel.SIMPLE_ES }));
					} catch (Exception etsE4) {
						modelForecast2 = regressionForecast(dummyTime, series, regressionParameters, true, frequency, forecastPoints);
					}
					if(modelForecast2 == null) {
						modelForecast2 = regressionForecast(dummyTime, series, regressionParameters, true, frequency, forecastPoints);
					}
					// The plain case runs ARIMA without a catch, so an ARIMA failure propagates
					// even when the other two candidates succeeded.
					modelForecast3 = arimaForecast(series, forecastPoints, externalFrequency, isSeasonal, frequency, 
							arimaParameters.setTrendDifferencing(false).setOptimizationStrategy(OptimizationStrategy.HK_Algorithm));
				}
			}
			
			// A null RMSE marks a candidate that was not fitted, and that candidate is left out of
			// the comparison.
			Double rmse1 = modelForecast1 == null ? null : modelForecast1.getPerformanceIndicators().getRMSEForComparison();
			Double rmse2 = modelForecast2 == null ? null : modelForecast2.getPerformanceIndicators().getRMSEForComparison();
			Double rmse3 = modelForecast3 == null ? null : modelForecast3.getPerformanceIndicators().getRMSEForComparison();
			
			if (rmse1 != null) {
				if (rmse2 != null) {
					if (rmse3 != null) {
						// Strict comparisons break ties toward the later candidate. With equal
						// RMSE for the first and second, both below the third, the second is
						// returned.
						return (rmse1 < (rmse2 < rmse3 ? rmse2 : rmse3)) ? modelForecast1 : (rmse2 < rmse3 ? modelForecast2 : modelForecast3);	
					} else {
						return (rmse1 < rmse2) ? modelForecast1 : modelForecast2;
					}
				} else {
					return modelForecast1;
				}
			} else {
				if (rmse2 != null) {
					if (rmse3 != null) {
						return (rmse2 < rmse3) ? modelForecast2 : modelForecast3;	
					} else {
						return modelForecast2;
					}
				} else {
					if (rmse3 != null) {
						return modelForecast3;	
					} else {
						throw new ZMLException(500, "Could not forecast !");
					}
				}
			}
		}
	}
	
	private UnivariateForecast naiveForecast(double mean, int historicalPoints, int forecastPoints, boolean externalFrequency, ForecastModel forecastModel,
			STLModel stlModel, ETSParameters etsParameters) throws ZMLException {
		
		// The flat forecast at the mean covers history plus horizon, and it is scored with zero
		// estimated parameters.
		int totalDimension = historicalPoints + forecastPoints;
		double[] naiveForecast = new double[totalDimension];
		Arrays.fill(naiveForecast, mean);
		// An ENSEMBLE_MODEL request is reported as regression.
		if(forecastModel.equals(ForecastModel.ENSEMBLE_MODEL)) {
			forecastModel = ForecastModel.REGRESSION_MODELS;
		}
		UnivariateForecast forecastResult =  new UnivariateForecast(1, forecastModel, new PerformanceIndicators(
				Arrays.copyOf(naiveForecast, historicalPoints), naiveForecast, 0), naiveForecast);
		switch (forecastModel) {
		
		case STL_MODELS:
			return forecastResult.setSTLForecastFitDetails(new STLForecastFitDetails(mean, historicalPoints, stlModel));
			
		case ETS_MODELS:
			ETSModel[] etsConfiguredModels = etsParameters.getModels();
			ETSModel etsModelConfigured = ETSModel.SIMPLE_ES;
			if(etsConfiguredModels != null && etsConfiguredModels.length > 0) {
				etsModelConfigured = etsConfiguredModels[0];
			}
			// A supplied frequency is allowed only when the configured ETS model is seasonal.
			if(externalFrequency && !ETSParameters.SEASONAL_MODELS.contains(etsModelConfigured)) {
				throw new ParameterException(3026, "Frequency not applicable !");
			}
			// The ETS fit details come from simple exponential smoothing on the flat history, but
			// they are labelled with the configured model. The models on etsParameters are
			// replaced by the simple model.
			return forecastResult.setETSFitDetails(new ExponentialSmoothing()
					.bestFitETS(Arrays.copyOf(naiveForecast, historicalPoints),
						etsParameters.setModels(new ETSModel[] { ETSModel.SIMPLE_ES }), forecastPoints).setETSModel(etsModelConfigured));
		default:
			return forecastResult;
		}
	}

	private UnivariateForecast regressionForecast(double[] time, double[] series, FitOLSRegression regressionParameters, boolean isEnsembleModel, 
			int frequency, int forecastPoints) throws ZMLException {
		
		LinkedHashSet<ModelDesign.RegressionModel> regressionModels = regressionParameters.getRegressionModels();
			
		// A degree without a regression model is rejected, since only a polynomial model uses one.
		if (regressionParameters.getDegree() != null && (regressionModels == null || regressionModels.isEmpty())){
			throw new ParameterException(3102, "Confirm regressionModel as Polynomial - degree is specified !");
		}
		
		int instants = time.length;
		
		// polynomial models are left out of ensemble selection for series shorter than 18 points
		if (isEnsembleModel && instants < ForecastParameters.LOW_DATA_DIMENSION) {
			regressionParameters.setRegressionModels(new LinkedHashSet<ModelDesign.RegressionModel>(ModelDesign.NON_POLYNOMIAL_MODELS ));
		}
		
		// The single regressor is the dummy time. Forecasts are predicted at indices n+1 to n+h,
		// so 20 points and 3 steps give 21, 22 and 23.
		double[][] independentVariables = new double[instants][1];
		for (int eachInstant = 0; eachInstant < instants; eachInstant++) {
			independentVariables[eachInstant][0] = time[eachInstant];
		}
		OLSRegressionResult regressionFit = regressionParameters.fit(series, independentVariables);
		double[] predictFor = new double[forecastPoints];
		for (int eachForecastPoint = 0; eachForecastPoint < forecastPoints; eachForecastPoint++) {
			predictFor[eachForecastPoint] = instants + eachForecastPoint + 1;
		}
		double[] regressionForecast = DecimalFormatUtils.fourDecimalFormat(new ComputePredictions().predict(predictFor, regressionFit));
		double[] pastPredictions = regressionFit.getPredictions();
		
		// drop the instants removed by the regression fit
		int[] removals = regressionFit.getRemovals();
		int removalsDimension = removals.length;
		int workingDimension = instants-removalsDimension;
		double[] seriesAfterRemovals = new double[workingDimension];
		double[] finalPredictions =  new double[workingDimension+forecastPoints];

		if(workingDimension == instants) {
			// no removals
			System.arraycopy(series, 0, seriesAfterRemovals, 0, instants);
		} else {
			int eachRemoval = 0;
			int afterRemovalIndex = 0;
			for(int eachInstant=0;eachInstant<instants && afterRemovalIndex < workingDimension;eachInstant++) {
				if(eachRemoval < removalsDimension && removals[eachRemoval]==eachInstant) {
					eachRemoval++;
				} else {
					seriesAfterRemovals[afterRemovalIndex] = series[eachInstant];
					afterRemovalIndex++;
				}
			}
		}
		
		// The first workingDimension fitted values, rounded to four decimals, come before the
		// forecast in finalPredictions.
		for(int eachInstant=0;eachInstant<workingDimension;eachInstant++) {
			finalPredictions[eachInstant]=DecimalFormatUtils.fourDecimalFormat(pastPredictions[eachInstant]);
		}
		System.arraycopy(regressionForecast, 0, finalPredictions, workingDimension, forecastPoints);
				
		// Performance is measured against the series with removed points left out, and the
		// coefficient count is the parameter count.
		return new UnivariateForecast(frequency, ForecastModel.REGRESSION_MODELS, new PerformanceIndicators(
				seriesAfterRemovals, finalPredictions, regressionFit.getCoefficients().length), finalPredictions)
				.setRegressionFitDetails(regressionFit);
	}
	
	private UnivariateForecast fDomainForecast(double[] series,  FrequencyDomainOperations fDomain, 
			int frequency, int forecastPoints) throws ZMLException {
		
		// The inverse-FFT output, rounded to two decimals, is passed as the full estimates array.
		// It is scored against the series with the spectral parameter count.
		double[] ifftForecast = DoubleStream.of(fDomain.ifftForecast(forecastPoints)).
				map(value -> DecimalFormatUtils.twoDecimalFormat(value)).toArray();
		return new UnivariateForecast(frequency, ForecastModel.FREQUENCY_DOMAIN_MODEL, new PerformanceIndicators(
				series, ifftForecast, fDomain.getEstimatedParametersCount()), ifftForecast);
	}

	private UnivariateForecast etsForecast(double[] series, int forecastPoints, boolean externalFrequency, 
			int frequency, ETSParameters etsParameters) throws ZMLException {
		
		ETSModel[] etsModels = etsParameters.getModels();
		// getModels must be non-null, because its length is read here and the arrays are compared
		// below.
		boolean multipleModels = etsParameters.getModels().length > 1;
		// Without a frequency, a single seasonal model or the pure seasonal set is rejected, and
		// the full model list is narrowed to pure trend models.
		if(frequency == -1) {
			if(etsModels.length == 1 && ETSParameters.SEASONAL_MODELS.contains(etsModels[0])) {
				throw new ParameterException(3097, "Series validated as non-seasonal !");
			}
			if(Arrays.equals(etsModels, ETSParameters.getPureSeasonalModelsWithoutSimpleES())) {
				throw new ParameterException(3103, "Series validated as non-seasonal, pure seasonal models not applicable !");
			}
			if(Arrays.equals(etsModels, ETSModel.values())) {
				etsParameters.setModels(ETSParameters.getPureTrendModels());
			}
		} else {
			// With a frequency and several models, at least one must be seasonal when the
			// frequency was supplied. The frequency is always passed on.
			if(multipleModels) {
				boolean applicable = false;
				for (ETSModel eachModel : etsModels) {
					if(ETSParameters.SEASONAL_MODELS.contains(eachModel)){
						applicable = true;
					}
				}
				if(!applicable && externalFrequency) {
					throw new ParameterException(3026, "Frequency not applicable !");
				}
				etsParameters.setFrequency(frequency);
			} else {
				// With one model, the frequency is passed on when it was supplied or when that
				// model is seasonal.
				if(etsModels.length == 1 && externalFrequency) {
					etsParameters.setFrequency(frequency);
				} else if(ETSParameters.SEASONAL_MODELS.contains(etsModels[0])){
					etsParameters.setFrequency(frequency);
				}
			}
		}
		
		ETSFitDetails etsFitDetails = new ExponentialSmoothing().bestFitETS(series, etsParameters, forecastPoints);
		return new UnivariateForecast(frequency, ForecastModel.ETS_MODELS,etsFitDetails.getPerformanceIndicators(), etsFitDetails.getEstimate())
				.setETSFitDetails(etsFitDetails);
	}
	
	private UnivariateForecast arimaForecast(double[] series, int forecastPoints, boolean externalFrequency, 
			boolean isSeasonal, int frequency, ARIMAParameters arimaParameters) throws ZMLException{
			
		// A supplied positive frequency needs seasonal ARIMA to be enabled.
		if (!arimaParameters.isDoSeasonalARIMA() && externalFrequency && frequency > 0){
			throw new ParameterException(3026, "Frequency not applicable !");
		}
		
		ARIMAControls [] seasonalARIMAControls =  arimaParameters.getSeasonalARIMAControls();
		ARIMAControls [] maxSeasonalARIMAControls =  arimaParameters.getMaxSeasonalARIMAControls();
		
		if(arimaParameters.isDoSeasonalARIMA()) {
			// A single seasonal control with lag 1 is taken as an unset lag and replaced with the
			// series frequency. This requires the series to be seasonal.
			if(seasonalARIMAControls != null && seasonalARIMAControls.length == 1 && seasonalARIMAControls[0].getLag() == 1) {
				if(!isSeasonal) {
					throw new ParameterException(3104, "Series does not exhibit any proper frequency. Set intended lag in seasonalARIMAControls !");
				}
				seasonalARIMAControls[0].setLag(frequency);
			}
			if(maxSeasonalARIMAControls != null && maxSeasonalARIMAControls.length == 1 && maxSeasonalARIMAControls[0].getLag() == 1) {
				if(!isSeasonal) {
					throw new ParameterException(3105, "Series does not exhibit any proper freqeuncy. Set intended lag in maxSeasonalARIMAControls !");
				}
				maxSeasonalARIMAControls[0].setLag(frequency);
			}
			
			// With no seasonal controls at all, a seasonal or supplied frequency other than 1
			// creates one seasonal control with that lag. Without one, the fit stays non-seasonal.
			if(arimaParameters.getSeasonalARIMAControls() == null && arimaParameters.getMaxSeasonalARIMAControls() == null) {
				if(externalFrequency || isSeasonal) {
					if (frequency != 1) {
						arimaParameters.setSeasonalARIMAControls(new ARIMAControls[] {new ARIMAControls().setLag(frequency)});
					}
				}
			}
		}
		
		// The ARIMA forecasts array is used as the estimates, like the other models' estimates.
		ARIMAFitDetails arimaFitDetails = new ARIMA().fitARIMA(series, arimaParameters, forecastPoints);
		return new UnivariateForecast(frequency, ForecastModel.ARIMA_MODELS, arimaFitDetails.getPerformanceIndicators(), arimaFitDetails.getForecasts())
				.setArimaFitDetails(arimaFitDetails);
	}

	/**
	 * Builds a band for each forecast step, keyed by the forecast's own timestamps in time order
	 * (business hours and holidays decide where they land). Bands are centred on the raw
	 * prediction, not the clamped or rounded one. For example, a prediction of -3 with margin 5
	 * and suppressNegatives reports forecast 0 and a band of l=0, u=2.
	 */
	protected void frameAdaptiveThresholds(UnivariateForecast forecastResult, ForecastParameters parameters) 
			throws ParameterException, InputDataException {

		boolean suppressNegatives = parameters.isSuppressNegatives();
		boolean isCount = parameters.isCount();
		boolean isPercentage = parameters.isPercentage();
		boolean reportAsInteger = parameters.reportAsInteger();
		
		// A metric can be a count or a percentage, not both, because the two clamp rules conflict.
		if (isCount && isPercentage) {
			throw new ParameterException(3106, "Metric can either be a count or a percentage, but not both !");
		}
		
		HashMap<String, Double> forecasts = forecastResult.getForecast();
		// Forecast keys are timestamps stored as strings. They are sorted numerically so position
		// i matches margin i, because string order would put "900" after "1000".
		List<String> forecastTimestamps = forecasts.keySet().stream().map(Long::valueOf).sorted().map(String::valueOf).toList();
		HashMap<String, double[]> predictionMargins = forecastResult.getPerformanceIndicators().getFlatPredictionMargins();
		HashMap<String, HashMap<String, HashMap<String, Double>>> adaptiveThresholds = new HashMap<>();
		
		HashMap<String, HashMap<String, Double>> eachInstantThresholds = null;		
		HashMap<String, Double> eachInstantThresholdMap = null;
		
		int forecastDimension = forecasts.size();
		String eachResultantTimestamp = null;
		double eachPrediction = 0, eachInterval = 0, processedPrediction = 0, lower = 0, upper = 0;
		
		for (int eachPoint = 1; eachPoint <= forecastDimension; eachPoint++) {
			
			// Position eachPoint-1 pairs the sorted timestamp with the same position in each
			// margin array.
			eachResultantTimestamp = forecastTimestamps.get(eachPoint - 1);
			eachPrediction = processedPrediction = forecasts.get(eachResultantTimestamp);
			
			if (suppressNegatives && processedPrediction < 0) {
				processedPrediction = 0;
			}
			if (isCount) {
				processedPrediction = processedPrediction < 0 ? 0 : processedPrediction;
			}
			if (isPercentage) {
				// The reported forecast is clamped to the range -100 to 100 for percentages.
				processedPrediction = processedPrediction > 100 ? 100 : (processedPrediction < -100 ? -100 : processedPrediction);
			}
			// reportAsInteger rounds half up, so 2.5 becomes 3. Otherwise the value is kept to two
			// decimals.
			processedPrediction = reportAsInteger ? Math.round(processedPrediction) : DecimalFormatUtils.twoDecimalFormat(processedPrediction);
			forecasts.put(eachResultantTimestamp, processedPrediction);
			
			eachInstantThresholds = new HashMap<>();
			eachInstantThresholdMap = null;
			for (String eachConfidenceLevel : predictionMargins.keySet()) {
				
				eachInterval = predictionMargins.get(eachConfidenceLevel)[eachPoint-1];
				lower = eachPrediction - eachInterval;
				upper = eachPrediction + eachInterval;
				
				// suppressNegatives floors both ends of the band at 0, while a count floors only
				// the lower end.
				if (suppressNegatives) {
					lower = lower < 0 ? 0 : lower;
					upper = upper < 0 ? 0 : upper;	
				}
				
				if (isCount) {
					if (lower < 0) {
						lower = 0;
					}
				}
				
				// For percentages, the lower end is clamped to 0 to 100 and the upper end capped
				// at 100, unlike the forecast's range of -100 to 100.
				if (isPercentage) {
					lower = lower > 100 ? 100 : (lower < 0 ? 0 : lower);
					upper = upper > 100 ? 100 : upper;	
				}
				
				// Integer bands widen outward, floor below and ceiling above, so 1.2 to 3.4
				// becomes 1 to 4.
				if (reportAsInteger) {
					lower = Math.floor(lower);
					upper = Math.ceil(upper);
				} else {
					lower = DecimalFormatUtils.twoDecimalFormat(lower);
					upper = DecimalFormatUtils.twoDecimalFormat(upper);
				}
				
				eachInstantThresholdMap = new HashMap<>();
				eachInstantThresholdMap.put("l", lower);
				eachInstantThresholdMap.put("u", upper);
				eachInstantThresholds.put(eachConfidenceLevel, eachInstantThresholdMap);	
			}
			adaptiveThresholds.put(eachResultantTimestamp, eachInstantThresholds);
		}
		
		forecastResult.setForecast(forecasts).setAdaptiveThresholds(adaptiveThresholds);
		// The bands are flagged for use only when the standard deviation of the refined series is
		// above the configured cut-off.
		forecastResult.setConsiderAdaptiveThresholds((new BasicStatistics(forecastResult.getRefinedSeries())).getStandardDeviation() > parameters.getStdevCutOff());
	}
	
	private double[] postProcess(double[] forecast, double refinedSeriesStdDev, ForecastModel forecastModel, ForecastParameters parameters) 
			throws ZMLException {
		
		boolean isCount = parameters.isCount();
		boolean isPercentage = parameters.isPercentage();
		boolean reportAsInteger = parameters.reportAsInteger();
		int forecastPoints = forecast.length;
		
		if (isCount && isPercentage) {
			throw new ParameterException(3106, "Metric can either be a count or a percentage, but not both !");
		}
		
		Double upperBound = parameters.getUpperBound();
		Double lowerBound = parameters.getLowerBound();
		
		// Negative suppression also covers trend removal and noise for level-shift forecasts.
		if (parameters.isSuppressNegatives()) {
			// linear trend will be removed in level shift forecast
			if( parameters.isDetectLevelShift() && forecastModel.equals(ForecastModel.LEVEL_SHIFT_FORECAST_MODEL) && forecastPoints > 5 ) {
				TrendHandler handler = new TrendHandler(forecast, false);
				forecast = handler.isTrendDetected() ? handler.detrendWithoutScalingAndIntercept(forecast) : forecast;
			}

			// if the level shift forecast is too flat, add error spread as white noise Ndist(0,stddev/3).
			if(parameters.isFluctuateForecast() && forecastModel.equals(ForecastModel.LEVEL_SHIFT_FORECAST_MODEL)) {
				// Noise is added only when the forecast's spread is below 60% of the history's and
				// the history varies. For example, history sd 3 and forecast sd 1 (below 1.8) adds
				// samples from N(0,1).
				double estimatesStdDev = (new BasicStatistics(forecast)).getStandardDeviation();
				if(estimatesStdDev < (0.6*refinedSeriesStdDev)) {
					if(refinedSeriesStdDev != 0) {
						NormalDistribution Ndist = new NormalDistribution(0,refinedSeriesStdDev/3);
						// The fixed seed makes the added noise the same on every call.
						Ndist.reseedRandomGenerator(12345);
						for (int eachIndex = 0; eachIndex < forecastPoints; eachIndex++) {
							forecast[eachIndex] = forecast[eachIndex] + Ndist.sample();
						} 
					}
				}
			}

			// Negative values are set to zero after the noise is added, so the noise cannot push
			// them below zero.
			for (int eachIndex = 0; eachIndex < forecastPoints; eachIndex++) {
				if (forecast[eachIndex] < 0) {
					forecast[eachIndex] = 0;
				}
			}
		}

		// Every value then goes through the count, percentage, integer and bound handling in
		// postProcessValue.
		for (int eachIndex = 0; eachIndex < forecastPoints; eachIndex++) {
			forecast[eachIndex] = postProcessValue(forecast[eachIndex], isCount, 
					isPercentage, reportAsInteger, lowerBound, upperBound);
		}
		
		return forecast;
	}
	
	/**
	 * Applies the same clamping to each confidence level's prediction margins, flat margins and
	 * confidence margin, and puts the new arrays back into the maps.
	 */
	private PerformanceIndicators postProcessPerformanceIndicators(PerformanceIndicators performanceIndicators, ForecastParameters parameters) {
		
		HashMap<String, Double> confidenceMargins = performanceIndicators.getConfidenceMargins();
		HashMap<String, double[]> predictionMargins = performanceIndicators.getPredictionMargins();
		HashMap<String, double[]> flatPredictionMargins = performanceIndicators.getFlatPredictionMargins();
		  
		boolean isCount = parameters.isCount();
		boolean isPercentage = parameters.isPercentage();
		boolean reportAsInteger = parameters.reportAsInteger();
		boolean isSuppressNegatives = parameters.isSuppressNegatives();
		String[] intervalMultiplierKeySet = performanceIndicators.getIntervalMultipliersKeyStrings();

		Double upperBound = parameters.getUpperBound();
		Double lowerBound = parameters.getLowerBound();
		
		// Each key from getIntervalMultipliersKeyStrings must be present in all three maps, and
		// both margin arrays for a key must have the same length.
		for (int eachMultiplierIndex = 0; eachMultiplierIndex < intervalMultiplierKeySet.length; eachMultiplierIndex++) {
			
			String key = intervalMultiplierKeySet[eachMultiplierIndex];
			
			double[] predMarginArray = predictionMargins.get(key);
			double[] flatpredMarginArray = flatPredictionMargins.get(key);
			
			List<Double> updatedPredMarginArray = new ArrayList<>();
			List<Double> updatedFlatpredMarginArray = new ArrayList<>();
			
			for (int eachIndex = 0; eachIndex < predMarginArray.length; eachIndex++) {
				double predMarginValue = predMarginArray[eachIndex];
				double flatPredMarginValue = flatpredMarginArray[eachIndex];
		
				if(isSuppressNegatives) {
					if (predMarginValue < 0) {
						predMarginValue = 0;
					}
					if (flatPredMarginValue < 0) {
						flatPredMarginValue = 0;
					}
				}
				
				updatedPredMarginArray.add(postProcessValue(predMarginValue, isCount, isPercentage, reportAsInteger, lowerBound, upperBound));
				updatedFlatpredMarginArray.add(postProcessValue(flatPredMarginValue, isCount, isPercentage, reportAsInteger, lowerBound, upperBound));
			}
			
			predictionMargins.put(key, updatedPredMarginArray.stream().mapToDouble(i -> i).toArray());
			flatPredictionMargins.put(key, updatedFlatpredMarginArray.stream().mapToDouble(i -> i).toArray());
			
			double confMarginValue = confidenceMargins.get(key);
			
			if(isSuppressNegatives && confMarginValue < 0) {
				confMarginValue = 0;
			}
			
			confMarginValue = postProcessValue(confMarginValue, isCount, isPercentage, reportAsInteger, lowerBound, upperBound);
		    confidenceMargins.put(key, confMarginValue);
		}
		
		return performanceIndicators;
	}
	
	/**
	 * The steps run in a fixed order: count (zero floor, then rounding), percentage (-100 to 100),
	 * integer rounding, then the soft bounds.
	 */
	private double postProcessValue(double value, boolean isCount, boolean isPercentage, 
			boolean reportAsInteger, Double lowerBound, Double upperBound) { 
		
		if (isCount) {
			value = value < 0 ? 0 : Math.round(value);
		}
		if (isPercentage) {
			value = value > 100 ? 100 : (value < -100 ? -100 : value);
		}
		if (reportAsInteger) {
			value = Math.round(value);
		}

		// Below the lower bound the value is first scaled by 1.25, then set from the bound if it
		// is still below. With bound 10, a value of 8 becomes 10.0 and stays; a value of 4 becomes
		// 5, then 12.5.
		if (lowerBound != null) {
			if (value < lowerBound) {
				value = 1.25*value;
			}
			if (value < lowerBound) {
				value = lowerBound > 0 ? 1.25*lowerBound : 0.75*lowerBound;
			}
		}

		// Above the upper bound the value is first scaled by 0.75, then set from the bound if it
		// is still above. With bound 100, a value of 120 becomes 90; a value of 200 becomes 150,
		// then 75.
		if (upperBound != null) {
			if (value > upperBound) {
				value = 0.75*value;
			}

			if (value > upperBound) {
				value = upperBound > 0 ? 0.75*upperBound : 1.25*upperBound;
			}
		}
		return value;
	}
	
	private boolean validateModelQuality(double[] series, UnivariateForecastCache forecastCache, int queryDimension) {
		
		boolean performModelSelection = false;
		// This takes the last queryDimension refined values, which include any points that
		// refinement filled in.
		double[] groundTruthSeries = Arrays.copyOfRange(series, series.length - queryDimension, series.length);
		
		double[] forecastSeries = forecastCache.getForecastArray();
		// Ground truth and forecast are both cut to the shorter length, so they line up from the
		// first forecast step.
		if(groundTruthSeries.length < forecastSeries.length) {
			forecastSeries = Arrays.copyOfRange(forecastSeries, 0, groundTruthSeries.length);
		} else if(groundTruthSeries.length > forecastSeries.length) {
			groundTruthSeries = Arrays.copyOfRange(groundTruthSeries, 0, forecastSeries.length);
		}
		
		// The cached min and max are widened with the new values in place, which also changes the
		// cache the caller passed in.
		for (int eachIndex = 0; eachIndex < groundTruthSeries.length; eachIndex++) {
			if (groundTruthSeries[eachIndex] < forecastCache.getMinValue()) {
				forecastCache.setMinValue(groundTruthSeries[eachIndex]);
			}
			if (groundTruthSeries[eachIndex] > forecastCache.getMaxValue()) {
				forecastCache.setMaxValue(groundTruthSeries[eachIndex]);
			}
		}
		
		// The cached training SSE is the base. The forecast variant adds the squared forecast
		// errors and their count to it.
		double modelSSE =  forecastCache.getsse();
		double forecastBoundedRMSE = boundedRMSE(modelSSE, forecastCache.getRefinedSeries().length, groundTruthSeries,
				forecastSeries, forecastCache.getMinValue(), forecastCache.getMaxValue());
		double modelBoundedRMSE = boundedRMSE(modelSSE, forecastCache.getRefinedSeries().length,
				forecastCache.getMinValue(), forecastCache.getMaxValue());
				
		// For a near-zero model error, any forecast error above epsilon triggers a new choice.
		// Otherwise a relative change above 10% does, so 0.05 against 0.06 gives 0.2 and triggers
		// one.
		if(modelBoundedRMSE < RMSE_EPSILON) {
			performModelSelection = forecastBoundedRMSE > RMSE_EPSILON;
		} else {
			double deviation = Math.abs(forecastBoundedRMSE-modelBoundedRMSE) /modelBoundedRMSE;
			performModelSelection = deviation > RMSE_DEVIATION_RATIO;
		}
		
		return performModelSelection;
	}
	
	/**
	 * The squared forecast errors are added to the local copy of the model SSE, and the total is
	 * divided over the combined point count.
	 */
	private double boundedRMSE(double modelSSE, int modelPoints, double[] actualSeries, 
			double[] predictedSeries, double minValue, double maxValue) {
		
		double difference;
		for (int eachInstant = 0; eachInstant < actualSeries.length; eachInstant++) {
			difference = predictedSeries[eachInstant] - actualSeries[eachInstant];
			modelSSE += difference*difference;
		}
		return boundedRMSE(modelSSE, modelPoints + actualSeries.length, minValue, maxValue);				
	}
		
	/**
	 * The RMSE is divided by the value range so series on different scales can be compared. With
	 * zero range it is 0 for no error and 1 otherwise. For example, SSE 40 over 10 points gives
	 * RMSE 2, and range 20 gives 0.1.
	 */
	private double boundedRMSE(double modelSSE, int modelPoints, double minValue, double maxValue) {
		
		double range = (maxValue - minValue);
		double boundedRMSE, rmse = Math.sqrt(modelSSE / modelPoints);
		if(range <= 0) {
			boundedRMSE = (rmse == 0) ? DecimalFormatUtils.fourDecimalFormat(0.0) : DecimalFormatUtils.fourDecimalFormat(1.0);
		}else {
			boundedRMSE = DecimalFormatUtils.fourDecimalFormat(rmse/range);
		}
		return boundedRMSE;
	}
	
	/**
	 * Flags training points whose actual value lies outside the fitted estimate plus or minus a
	 * flat margin and also deviates by more than 20%. Flagged points are grouped per timestamp
	 * into upper and lower anomalies, keyed by 1-based column number.
	 */
	private HashMap<String, HashMap<String, HashMap<String, Map<String, Double>>>> getAnomalyProfileOnTrain(ArrayList<ArrayList<Double>> data, 
			ArrayList<UnivariateForecast> forecastCache, ArrayList<BasicStatistics> statistics, 
			ArrayList<Long> timestamps, ForecastParameters parameters, ArrayList<Integer> forecastValidVariables) throws ZMLException {
		
		HashMap<String, HashMap<String, HashMap<String, Map<String, Double>>>> deepExplanations = new HashMap<>();
		int instants = data.get(0).size();
		int columnsToAnomalyProfile = forecastValidVariables.size();
		int eachColumn = -1;
		
		double lower = 0, upper = 0, eachPrediction = 0, eachActualValue = 0, eachFlatMargin = 0, 
				deviationPercentage = 0, absoluteDeviationPercentage = 0;
		double[] recentPastContextualSignificance = new double[columnsToAnomalyProfile];
		
		double[][] actualSeries = new double[instants][columnsToAnomalyProfile];
		double[][] estimates = new double[instants][columnsToAnomalyProfile];
		double[][] flatPredictionMargins = new double[instants][columnsToAnomalyProfile];

		for (int eachIndex = 0; eachIndex < columnsToAnomalyProfile; eachIndex++) {
			eachColumn = forecastValidVariables.get(eachIndex);
			
			if(parameters.isSmoothenAnomalies()) {
				// With anomaly smoothing on, the actual values are rebuilt from the raw column.
				// Otherwise the refined series from the fit is used.
				actualSeries[eachIndex] = new RefineTimeSeries(timestamps, data.get(eachColumn), parameters.getInterval(), false).getSeries();
			} else {
				actualSeries[eachIndex] = forecastCache.get(eachColumn).getRefinedSeries();
			}
			
			// The estimates are cut to the length of the actual values, which drops the forecast
			// tail.
			estimates[eachIndex] = Arrays.copyOfRange(forecastCache.get(eachColumn).getEstimates(), 0, actualSeries[eachIndex].length);
			// Contextual significance uses the last 7 actual values, so each column needs at least
			// 7 points.
			recentPastContextualSignificance[eachIndex] =  BasicStatistics.getContextualSignificance(Arrays.copyOfRange(actualSeries[eachIndex],
					actualSeries[eachIndex].length - 7, actualSeries[eachIndex].length));
			flatPredictionMargins[eachIndex] = getFlatPredictionMarginEstimates(actualSeries[eachIndex], estimates[eachIndex]);
		}
		
		for (int eachInstant = 0; eachInstant < instants; eachInstant++) {	

			int anomalyCount = 0, upperAnomaly = 0, lowerAnomaly = 0;
			HashMap<String, Map<String, Double>> upperAnomalies = new HashMap<>();
			HashMap<String, Map<String, Double>> lowerAnomalies = new HashMap<>();

			for (int eachIndex = 0; eachIndex < columnsToAnomalyProfile; eachIndex++) {
				
				eachColumn = forecastValidVariables.get(eachIndex);
				eachActualValue = actualSeries[eachIndex][eachInstant];
				eachPrediction = estimates[eachIndex][eachInstant];
				eachFlatMargin = flatPredictionMargins[eachIndex][eachInstant];
				lower = eachPrediction - eachFlatMargin;
				upper = eachPrediction + eachFlatMargin;
				
				// An actual of 130 against an expected 100 gives 30%, which passes the 20% cut if
				// it is also outside the band.
				deviationPercentage = ((eachActualValue - eachPrediction) / eachPrediction) *100; // deviation percentage = (Actual-Expected)/Expected*100
				absoluteDeviationPercentage = Math.abs(deviationPercentage);
				if ((eachActualValue > upper || eachActualValue < lower) && absoluteDeviationPercentage > 20) {
					
					Map<String, Double> predictions = new LinkedHashMap<String, Double>();
					predictions.put("Expected", eachPrediction);
					predictions.put("Actual", eachActualValue);
					predictions.put("Difference", Math.abs(eachPrediction - eachActualValue));
					
					// With a zero expected value the percentage is replaced: by the actual value
					// when the column's sd is 0, otherwise by the absolute difference over the sd
					// times 100. For example, actual 5 and sd 2 give 250.
					if (eachPrediction == 0) { // expected is zero, so the deviation is taken relative to the standard deviation
						double deviation = 0.0;
						if(statistics.get(eachColumn).getStandardDeviation() == 0)
							deviation = eachActualValue;
						else
							deviation = (((eachPrediction - eachActualValue)/(eachPrediction + statistics.get(eachColumn).getStandardDeviation())) * 100);
						predictions.put("DeviationPercentage", Math.abs(deviation));
					} else {
						predictions.put("DeviationPercentage", absoluteDeviationPercentage);
					}
					
					predictions.put("ContexualSignificance", recentPastContextualSignificance[eachIndex]);
					
					if (eachActualValue > eachPrediction) {
						upperAnomalies.put(String.valueOf(eachColumn + 1), predictions);
						upperAnomaly++;
					}
					if (eachActualValue < eachPrediction) {
						lowerAnomalies.put(String.valueOf(eachColumn + 1), predictions);
						lowerAnomaly++;
					}
					
					anomalyCount++;
				}
			}
			if (anomalyCount > 0) {
				HashMap<String, HashMap<String, Map<String, Double>>> anomaly = new HashMap<>();
				// Only groups that are not empty are added to the timestamp's entry.
				if (upperAnomaly == 0) {
					anomaly.put("lowerAnomalies", lowerAnomalies);
				} else if (lowerAnomaly == 0) {
					anomaly.put("upperAnomalies", upperAnomalies);
				} else {
					anomaly.put("upperAnomalies", upperAnomalies);
					anomaly.put("lowerAnomalies", lowerAnomalies);
				}
				deepExplanations.put(String.valueOf(timestamps.get(eachInstant)), anomaly);
			}
		}
		
		return deepExplanations;
	}
	
	/**
	 * Checks each held-back query row against the column's forecast at the matching step. It flags
	 * values outside the 70% flat band that also deviate by more than 20%, and rebuilds the query
	 * rows with flagged values replaced by their prediction.
	 */
	private HashMap<String, HashMap<String, HashMap<String, Map<String, Double>>>> getAnomalyProfile(ArrayList<UnivariateForecast> forecastResults,
			ArrayList<BasicStatistics> statistics, ArrayList<String> queryData, ForecastParameters parameters, List<Integer> forecastValidVariables) {
		
		int instants = queryData.size();
		int columnsToForecast =  queryData.get(0).split(",").length - 1;	
		Pair<ArrayList<Long>, ArrayList<ArrayList<Double>>> datum = timeSeriesDataParser(queryData);
		ArrayList<Long> timestamps = datum.getValue0();
		ArrayList<ArrayList<Double>> separateColumns = datum.getValue1();
		
		HashMap<String, HashMap<String, HashMap<String, Map<String, Double>>>> deepExplanations = new HashMap<>();
		List<String> anomalyReplacedQueryPoints = new ArrayList<>();
		// There is one rebuilt row per query point: the timestamp, then one cell per column.
		String[][] replacedPoints = new String[instants][columnsToForecast+1]; 
	    int validIndexSize =  forecastValidVariables.size();
	    int eachColumn = -1;
		
		for (int eachQueryValue = 1; eachQueryValue <= instants; eachQueryValue++) {
			
			int anomalyCount = 0, upperAnomaly = 0, lowerAnomaly = 0;
			HashMap<String, Map<String, Double>> upperAnomalies = new HashMap<>();
			HashMap<String, Map<String, Double>> lowerAnomalies = new HashMap<>();
			replacedPoints[eachQueryValue-1][0] = String.valueOf(timestamps.get(eachQueryValue-1));

			for (int eachVariableIndex = 0; eachVariableIndex < validIndexSize; eachVariableIndex++) {
				eachColumn = forecastValidVariables.get(eachVariableIndex);
				double eachPrediction = 0, eachInterval = 0, lower = 0, upper = 0;
				String eachResultantTimestamp = null;

				long lastTimeStamp = forecastResults.get(eachColumn).getLastTimestamp();
				long interval = forecastResults.get(eachColumn).getInterval();
				int pastDataCount = forecastResults.get(eachColumn).getRefinedSeries().length;
				HashMap<String, double[]> predictionMargins = forecastResults.get(eachColumn).getPerformanceIndicators().getFlatPredictionMargins();
				Double actualValue = separateColumns.get(eachColumn).get(eachQueryValue - 1);
				// A blank query value is no anomaly, and its rebuilt row keeps it blank.
				if (actualValue == null) {
					replacedPoints[eachQueryValue-1][eachColumn+1] = "";
					continue;
				}
				
				// The forecast key for step k is the last timestamp plus k intervals. For example,
				// last 1000 and interval 60 at step 2 give "1120".
				eachResultantTimestamp = String.valueOf(lastTimeStamp + (interval * eachQueryValue));
				eachPrediction = forecastResults.get(eachColumn).getForecast().get(eachResultantTimestamp);
				// The band for step k uses the 70% confidence level's flat margin.
				eachInterval = predictionMargins.get(String.valueOf(70.00))[eachQueryValue - 1];
				lower = eachPrediction - eachInterval;
				upper = eachPrediction + eachInterval;
				double deviationPercentage = ((actualValue - eachPrediction) / eachPrediction) * 100; // deviation percentage = (Actual-Expected)/Expected*100
				double absoluteDeviationPercentage = Math.abs(deviationPercentage);
				// The context comes from the last 7 refined training values of the column.
				double[] recentPastData = Arrays.copyOfRange(forecastResults.get(eachColumn).getRefinedSeries(), pastDataCount - 7, pastDataCount);
					
				if ((actualValue > upper || actualValue < lower) && absoluteDeviationPercentage > 20) {
					Map<String, Double> predictions = new LinkedHashMap<String, Double>();
					predictions.put("Expected", eachPrediction);
					predictions.put("Actual", actualValue);
					predictions.put("Difference", Math.abs(eachPrediction - actualValue));
					if (eachPrediction == 0) { // expected is zero, so the deviation is taken relative to the standard deviation
						double deviation = 0.0;
						if(statistics.get(eachColumn).getStandardDeviation() == 0)
							deviation = actualValue;
						else
							deviation = (((eachPrediction - actualValue)/(eachPrediction + statistics.get(eachColumn).getStandardDeviation())) * 100);
						predictions.put("DeviationPercentage", Math.abs(deviation));
					} else {
						predictions.put("DeviationPercentage", absoluteDeviationPercentage);
					}
					predictions.put("ContexualSignificance", BasicStatistics.getContextualSignificance(recentPastData));
					if (actualValue > eachPrediction) {
						upperAnomalies.put(String.valueOf(eachColumn + 1), predictions);
						upperAnomaly++;
					}
					if (actualValue < eachPrediction) {
						lowerAnomalies.put(String.valueOf(eachColumn + 1), predictions);
						lowerAnomaly++;
					}
					anomalyCount++;
					// A flagged value is replaced by its prediction in the rebuilt row, while
					// values that are not flagged keep their actual value.
					replacedPoints[eachQueryValue-1][eachColumn+1] = String.valueOf(eachPrediction);
				} 
				else {
					replacedPoints[eachQueryValue-1][eachColumn+1] = String.valueOf(actualValue);
				}
			}
			if (anomalyCount > 0) {
				HashMap<String, HashMap<String, Map<String, Double>>> anomaly = new HashMap<>();
				if (upperAnomaly == 0) {
					anomaly.put("lowerAnomalies", lowerAnomalies);
				} else if (lowerAnomaly == 0) {
					anomaly.put("upperAnomalies", upperAnomalies);
				} else {
					anomaly.put("upperAnomalies", upperAnomalies);
					anomaly.put("lowerAnomalies", lowerAnomalies);
				}
				deepExplanations.put(String.valueOf(timestamps.get(eachQueryValue-1)), anomaly);
			}
		}
		
		for (String[] eachValue : replacedPoints) {
			anomalyReplacedQueryPoints.add(String.join(",", eachValue));
		}
		// The rebuilt rows are handed back to the caller through parameters, not through the
		// return value.
		parameters.setanomalyReplacedQueryPoints(anomalyReplacedQueryPoints);
		return deepExplanations;
	}
	
	/**
	 * Computes a margin for each point as sqrt(MSE*(1+(estimate-mean)^2/Sxx)), scales it by the
	 * 70% multiplier and rounds it to two decimals.
	 */
	private double[] getFlatPredictionMarginEstimates(double[] timeSeries, double[] estimate) throws ZMLException {
		
		if(estimate.length != timeSeries.length) {
			throw new ZMLException(400, "estimate length should be equal to that of timeSeries");
		}
		
		// Only the 70 entry of this table is read below.
		Map<Double, Double> intervalMultipliers = new HashMap<>();
		// interval multipliers for confidence levels 70 to 99.
		intervalMultipliers.put(70.00, 1.04);
		intervalMultipliers.put(75.00, 1.15);
		intervalMultipliers.put(80.00, 1.28);
		intervalMultipliers.put(85.00, 1.44);
		intervalMultipliers.put(90.00, 1.64);
		intervalMultipliers.put(95.00, 1.96);
		intervalMultipliers.put(99.00, 2.58);
			
		TimeSeriesUtils.preCheckFiniteness(estimate, 0);
		
		int instants = timeSeries.length;
		double sse = 0, error = 0;
		
		BasicStatistics timeSeriesStatistics = new BasicStatistics(timeSeries);
		BasicStatistics estimateStatistics = new BasicStatistics(estimate);
		// A constant series or constant estimates give margins that are all zero.
		boolean zeroVariance = timeSeriesStatistics.isZeroVariance() || estimateStatistics.isZeroVariance();

		double actualsMean = timeSeriesStatistics.getMean();
		double sumSquaredDeviations = 0;
		for (int eachInstant = 0; eachInstant < instants; eachInstant++) {
			error =  estimate[eachInstant] - timeSeries[eachInstant];
			sumSquaredDeviations += Math.pow(timeSeries[eachInstant] - actualsMean, 2);
			sse += error * error;
		}
		// The MSE is rounded to four decimals before use.
		double mse =  DecimalFormatUtils.fourDecimalFormat(sse / instants);
		
		double[] flatPredictionStdev = new double[instants];
		double stdErrorFactor = 0, flatPredictionSigma = 0;

		if(!zeroVariance) {
			for (int eachPrediction = 0; eachPrediction < instants; eachPrediction++) {
				// With MSE 4, an estimate 2 above the mean and Sxx 40, the factor is 0.1, the
				// sigma is sqrt(4.4), about 2.10, and the margin is about 2.18.
				stdErrorFactor = Math.pow(estimate[eachPrediction] - actualsMean, 2) / sumSquaredDeviations;
				flatPredictionSigma = Math.sqrt(mse * (1 + stdErrorFactor));
				// A sigma that is not finite becomes 0.
				flatPredictionStdev[eachPrediction] =  Double.isFinite(flatPredictionSigma) ? flatPredictionSigma : 0;
			}
		}
		return MatrixUtils.createRealVector(flatPredictionStdev).
				mapMultiply(intervalMultipliers.get(70.00)).mapToSelf((value) -> DecimalFormatUtils.twoDecimalFormat(value)).toArray();
	}
	
	/**
	 * Splits rows the same way as the row-based forecast, but timestamps are parsed with
	 * Long.parseLong.
	 */
	private Pair<ArrayList<Long>, ArrayList<ArrayList<Double>>> timeSeriesDataParser(List<String> data) {
		
		int instants = data.size();
		int columnsToForecast =  data.get(0).split(",").length - 1;	
		
		String[] eachDataPoint = null;
		ArrayList<Long> timestamps = new ArrayList<Long>();
		ArrayList<ArrayList<Double>> separateColumns = new ArrayList<ArrayList<Double>>();
		
		for (int eachColumn = 0; eachColumn < columnsToForecast; eachColumn++) {
			separateColumns.add(new ArrayList<Double>());
		}
		
		for (int eachInstant = 0; eachInstant < instants; eachInstant++) {
			
			eachDataPoint = data.get(eachInstant).split(",");
			timestamps.add(Long.parseLong(eachDataPoint[0]));
			for (int eachColumn = 1; eachColumn <= columnsToForecast; eachColumn++) {
					
				// A field is parsed only in rows with the full field count. Other fields become
				// null.
				if (eachDataPoint.length == columnsToForecast+1 && Utils.hasValue(eachDataPoint[eachColumn])) {
					separateColumns.get(eachColumn - 1).add(Double.parseDouble(eachDataPoint[eachColumn]));
				} else {
					separateColumns.get(eachColumn - 1).add(null);
				}
			}
		}
		
		return new Pair<ArrayList<Long>, ArrayList<ArrayList<Double>>>(timestamps, separateColumns);
	}
}
