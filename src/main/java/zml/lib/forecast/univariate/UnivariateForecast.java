/*
 * Holds the result of fitting one series: the chosen model family, its fit details, error
 * indicators, the historical and fitted values, and the forecast keyed by timestamp. Setters
 * return this so a builder can chain them. setLastTimestamp and setInterval have to run before
 * setForecast(parameters, values), because that method derives every key from them. toMap flattens
 * everything into a name-to-value map, taking the trend and seasonality flags from
 * hasTrendGivenModel and isSeasonalGivenModel rather than from the stored ones. toString reuses
 * toMap with arrays turned into readable text, and a set exception replaces the whole report.
 */
package zml.lib.forecast.univariate;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import zml.lib.exception.ZMLException;
import zml.lib.forecast.Forecast;
import zml.lib.forecast.ForecastModel;
import zml.lib.forecast.ForecastParameters;
import zml.lib.forecast.arima.ARIMAFitDetails;
import zml.lib.forecast.ets.ETSFitDetails;
import zml.lib.forecast.stl.STLForecastFitDetails;
import zml.lib.regression.ols.ModelDesign;
import zml.lib.regression.ols.OLSRegressionResult;
import zml.lib.utils.timeseries.PerformanceIndicators;
import zml.lib.utils.timeseries.TimeSeriesUtils;

public class UnivariateForecast extends Forecast {
	
	/**
	 * hasTrend and isSeasonal keep whatever their setters were given; toMap reports the
	 * model-derived answers instead.
	 */
	private boolean hasTrend = false;
	private boolean isSeasonal = false;
	private boolean considerAdaptiveThresholds = true;
	/**
	 * When true, both model-based checks answer false whatever the model is.
	 */
	private boolean zeroVariance = false;
	private double trendDirection = 0;
	private double trendStrength = 0;
	private double seasonalityStrength = 0;
	private int frequency = -1;
	private int frequencyConfigured = -1;
	/**
	 * These are the base and the step for the forecast keys: each key is lastTimestamp plus a
	 * whole multiple of interval.
	 */
	private long lastTimestamp = 0;
	private long interval = 0;
	private double[] refinedSeries = null;
	private double[] estimates = null;
	private ForecastModel bestFitForecastModel = null;
	private PerformanceIndicators performanceIndicators = null;
	private HashMap<String, Double> forecast = null;
	/**
	 * Package-private, unlike the other fields, so code in this package can reach it directly as
	 * well as through its accessors.
	 */
	HashMap<String, HashMap<String, HashMap<String, Double>>> adaptiveThresholds = null;
	private STLForecastFitDetails stlForecastFitDetails = null;
	private ETSFitDetails etsFitDetails = null;
	private ARIMAFitDetails arimaFitDetails = null;
	private OLSRegressionResult regressionFitDetails = null;
	private ZMLException exception = null;
	
	protected UnivariateForecast() {}
	
	public UnivariateForecast(int frequency, ForecastModel bestFitForecastModel,
			PerformanceIndicators performanceIndicators, double[] estimates) {
		super();
		this.frequency = frequency;
		this.bestFitForecastModel = bestFitForecastModel;
		this.performanceIndicators = performanceIndicators;
		this.estimates = estimates;
	}
	
	public UnivariateForecast(PerformanceIndicators performanceIndicators, 
			OLSRegressionResult regressionFitDetails) {
		super();
		this.performanceIndicators = performanceIndicators;
		this.regressionFitDetails = regressionFitDetails;
	}
	
	/**
	 * Turns the raw forecast array into a timestamp-to-value map. When a zone id is set,
	 * TimeSeriesUtils.businessHourHolidayOperations builds the map from the holidays and business
	 * hours. Otherwise point i gets the key lastTimestamp + (i+1) * interval, so lastTimestamp
	 * 1000 and interval 60 give the keys "1060", "1120" and "1180" for three points. In the plain
	 * branch an empty array gives an empty map.
	 */
	public UnivariateForecast setForecast(ForecastParameters parameters, double[] forecast) {
		int forecastPoints = forecast.length;
		HashMap<String, Double> forecasts = null;
		
		if(parameters.getZoneId() != null) {
			forecasts = TimeSeriesUtils.businessHourHolidayOperations(parameters.getHolidays(), parameters.getZoneId(), 
					parameters.getBusinessHours(), forecastPoints, lastTimestamp, interval, forecast);
		}else {
			forecasts = new HashMap<>();
			
			for(int eachForecast = 0; eachForecast< forecastPoints; eachForecast++)
				forecasts.put(String.valueOf(lastTimestamp + (eachForecast + 1) * interval), forecast[eachForecast]);
		}
		this.forecast = forecasts;
		return this;
	}

	public UnivariateForecast setHasTrend(boolean hasTrend) {
		this.hasTrend = hasTrend;
		return this;
	}

	public boolean hasTrend() {
		return hasTrend;
	}
	
	/**
	 * Return True has trend based on best model.
	 * 
	 * @return
	 * <ul>
	 * 		<li>True if has trend.</li>
	 * 		<li>False if no trend is present.</li>
	 * </ul>
	 */
	public boolean hasTrendGivenModel() {
		// Zero variance is checked before the model. Among ETS variants, only SIMPLE_ES and the
		// two simple seasonal ones count as trendless; every other ETS variant, and any ARIMA,
		// regression, STL or other family, falls through to true. A null model gives false. The
		// ETS branch reads etsFitDetails, so those details must be set whenever the model is
		// ETS_MODELS.
		if(zeroVariance)
			return false;
		
		if(bestFitForecastModel != null) {
			switch(bestFitForecastModel) {
			case ARIMA_MODELS:
				break;
			case ETS_MODELS:
				switch(etsFitDetails.getETSModel()) {
				case SIMPLE_ES:
				case SIMPLE_ADDITIVE_SEASON_ES:
				case SIMPLE_MULTIPLICATIVE_SEASON_ES:	
					return false;
				default:
					return true;		
				}
			case REGRESSION_MODELS:
				break;
			case STL_MODELS:
				break;
			default:
				break;
			}
		}
		else	
			return false;	
		
		return true;
	}

	public UnivariateForecast setIsSeasonal(boolean isSeasonal) {
		this.isSeasonal = isSeasonal;
		return this;
	}

	public boolean isSeasonal() {
		return isSeasonal;
	}

	/**
	 * Return True is seasonality is present based on best model.
	 * 
	 * @return
	 * <ul>
	 * 		<li>True if is seasonal.</li>
	 * 		<li>False if no seasonality is present.</li>
	 * </ul>
	 */
	public boolean isSeasonalGivenModel() {
		// Zero variance answers first here too. ETS counts as seasonal unless its variant is one
		// of the six listed non-seasonal ones. ARIMA is seasonal only when it carries at least one
		// seasonal control set, so an empty array gives false. Regression is never seasonal, while
		// STL and any other family report true. The ETS and ARIMA branches need etsFitDetails or
		// arimaFitDetails set.
		if(zeroVariance)
			return false;
		
		if(bestFitForecastModel != null) {
			switch(bestFitForecastModel) {
			case ETS_MODELS:
				switch(etsFitDetails.getETSModel()) {
				case SIMPLE_ES:
				case BROWNS_LINEAR_ES:
				case HOLTS_ADDITIVE_DOUBLE_ES:
				case HOLTS_ADDITIVE_DAMPED_TREND_ES:
				case HOLTS_MULTIPLICATIVE_DOUBLE_ES:
				case HOLTS_MULTIPLICATIVE_DAMPED_TREND_ES:
					return false;
				default:
					return true;
				}
			case ARIMA_MODELS:
				return (arimaFitDetails.getSeasonalARIMAControls().length != 0);
			case REGRESSION_MODELS:
				return false;
			default:
				return true;
			}
		}
		else
			return false;
	}

	protected UnivariateForecast setConsiderAdaptiveThresholds(boolean considerAdaptiveThresholds) {
		this.considerAdaptiveThresholds = considerAdaptiveThresholds;
		return this;
	}

	public boolean considerAdaptiveThresholds() {
		return considerAdaptiveThresholds;
	}

	public UnivariateForecast setZeroVariance(boolean zeroVariance) {
		this.zeroVariance = zeroVariance;
		return this;
	}

	public boolean considerZeroVariance() {
		return zeroVariance;
	}
	
	public int getFrequency() {
		return frequency;
	}

	public UnivariateForecast setFrequency(int frequency) {
		this.frequency = frequency;
		return this;
	}

	public double getTrendDirection() {
		return trendDirection;
	}
	
	public UnivariateForecast setTrendDirection(double trendDirection) {
		this.trendDirection = trendDirection;
		return this;
	}

	public double getTrendStrength() {
		return trendStrength;
	}
	
	public UnivariateForecast setTrendStrength(double trendStrength) {
		this.trendStrength = trendStrength;
		return this;
	}
	
	public int getFrequencyConfigured() {
		return frequencyConfigured;
	}

	protected UnivariateForecast setFrequencyConfigured(int frequencyConfigured) {
		this.frequencyConfigured = frequencyConfigured;
		return this;
	}

	public long getLastTimestamp() {
		return lastTimestamp;
	}
	
	protected UnivariateForecast setLastTimestamp(long lastTimestamp) {
		this.lastTimestamp = lastTimestamp;
		return this;
	}

	protected long getInterval() {
		return interval;
	}
	
	protected UnivariateForecast setInterval(long interval) {
		this.interval = interval;
		return this;
	}

	protected UnivariateForecast setHistoricalData(double[] refinedSeries) {
		this.refinedSeries = refinedSeries;
		return this;
	}

	public double[] getRefinedSeries() {
		return refinedSeries;
	}

	/**
	 * Length of the historical series; setHistoricalData must have been called first, or this
	 * throws NullPointerException.
	 */
	protected int getCurrentDimension() {
		return refinedSeries.length;
	}
	
	public ForecastModel getForecastModel() {
		return bestFitForecastModel;
	}

	protected UnivariateForecast setForecastModel(ForecastModel bestFitForecastModel) {
		this.bestFitForecastModel = bestFitForecastModel;
		return this;
	}

	public PerformanceIndicators getPerformanceIndicators() {
		return performanceIndicators;
	}

	protected UnivariateForecast setPerformanceIndicators(PerformanceIndicators performanceIndicators) {
		this.performanceIndicators = performanceIndicators;
		return this;
	}

	public HashMap<String, Double> getForecast() {
		return forecast;
	}
	
	protected UnivariateForecast setForecast(HashMap<String, Double> forecast) {
		this.forecast = forecast;
		return this;
	}
	
	public double[] getEstimates() {
		return estimates;
	}
	
	protected UnivariateForecast setEstimates(double[] estimates) {
		this.estimates = estimates;
		return this;
	}

	public HashMap<String, HashMap<String, HashMap<String, Double>>> getAdaptiveThresholds() {
		return adaptiveThresholds;
	}
	
	protected UnivariateForecast setAdaptiveThresholds(HashMap<String, HashMap<String, HashMap<String, Double>>> adaptiveThresholds) {
		this.adaptiveThresholds = adaptiveThresholds;
		return this;
	}

	public STLForecastFitDetails getSTLForecastFitDetails() {
		return stlForecastFitDetails;
	}
	
	public UnivariateForecast setSTLForecastFitDetails(STLForecastFitDetails stlForecastFitDetails) {
		this.stlForecastFitDetails = stlForecastFitDetails;
		return this;
	}
	
	public ETSFitDetails getETSFitDetails() {
		return etsFitDetails;
	}
	
	protected UnivariateForecast setETSFitDetails(ETSFitDetails etsFitDetails) {
		this.etsFitDetails = etsFitDetails;
		return this;
	}

	public ARIMAFitDetails getArimaFitDetails() {
		return arimaFitDetails;
	}
	
	protected UnivariateForecast setArimaFitDetails(ARIMAFitDetails arimaFitDetails) {
		this.arimaFitDetails = arimaFitDetails;
		return this;
	}

	public OLSRegressionResult getRegressionFitDetails() {
		return regressionFitDetails;
	}

	protected UnivariateForecast setRegressionFitDetails(OLSRegressionResult regressionFitDetails) {
		this.regressionFitDetails = regressionFitDetails;
		return this;
	}

	/**
	 * The map holds a single entry, "series", which refers to the same array as refinedSeries, so
	 * later changes to that array show through here.
	 */
	public HashMap<String, double[]> getModel() {
		HashMap<String, double[]> model = new HashMap<String, double[]>();
		model.put("series", refinedSeries);
		return model;
	}
	
	public double getSeasonalityStrength() {
		return seasonalityStrength;
	}
	
	public UnivariateForecast setSeasonalityStrength(double seasonalityStrength) {
		this.seasonalityStrength = seasonalityStrength;
		return this;
	}

	public ZMLException getException() {
		return exception;
	}

	protected UnivariateForecast setException(ZMLException exception) {
		this.exception = exception;
		return this;
	}

	public HashMap<String, Object> toMap() {
		HashMap<String, Object> resultMap = new HashMap<String, Object>();
		
		// With an exception set, the map carries only that exception, and none of the fit fields
		// below are read.
		if(this.getException()!=null) {
			resultMap.put("exception", this.getException());
			return resultMap;
		}
			
		resultMap.put("hasTrend", this.hasTrendGivenModel());
		resultMap.put("isSeasonal",this.isSeasonalGivenModel());
		resultMap.put("frequency",this.frequency);
		// bestFitForecastModel and performanceIndicators are dereferenced from here on, so a
		// result without an exception needs both to be set.
		resultMap.put("bestFitForecastModel", this.bestFitForecastModel.name());
		// Formatting with Locale.ROOT keeps '.' as the decimal separator, so BigDecimal can parse
		// the text. %.4f rounds to four places, so 0.123456 becomes 0.1235.
		resultMap.put("trendDirection", new BigDecimal(String.format(Locale.ROOT, "%.4f",this.getTrendDirection())));
		resultMap.put("trendStrength",new BigDecimal(String.format(Locale.ROOT, "%.4f",this.getTrendStrength())));
		double rmse = performanceIndicators.getRMSE();
		double leps = performanceIndicators.getLEPS();
		double lepsBasedAccuracy = performanceIndicators.getLEPSBasedAccuracy();
		double mapdBasedAccuracy = performanceIndicators.getMAPDBasedAccuracy();
		double aicc = performanceIndicators.getAICc();
		double bic = performanceIndicators.getBIC();
		// Weighted mean absolute percentage deviation
		double wmapd = performanceIndicators.getWMAPD();
		double mapd = performanceIndicators.getMAPD();
		// Non-finite metrics are swapped for fixed values so the map never holds NaN or infinity:
		// RMSE becomes 9999, LEPS becomes 1, and every other metric becomes 0.
		resultMap.put("rmse", Double.isFinite(rmse) ? rmse : 9999);
		resultMap.put("leps", Double.isFinite(leps) ? leps : 1);
		// Accuracy derived from LEPS
		resultMap.put("lepsBasedAccuracy", Double.isFinite(lepsBasedAccuracy) ? lepsBasedAccuracy : 0);
		// Accuracy from MAPD of the forecast
		resultMap.put("mapdBasedAccuracy", Double.isFinite(mapdBasedAccuracy) ? mapdBasedAccuracy : 0);
		resultMap.put("aicc", Double.isFinite(aicc) ? aicc : 0);
		// Bayesian Information Criterion
		resultMap.put("bic", Double.isFinite(bic) ? bic : 0);
		resultMap.put("quality", this.performanceIndicators.getForecastQuality().name());
		resultMap.put("confidenceMargins", performanceIndicators.getConfidenceMargins());
		resultMap.put("flatPredictionMargins", performanceIndicators.getFlatPredictionMargins());
		// Return prediction margins
		resultMap.put("predictionMargins", performanceIndicators.getPredictionMargins());
		
		// forecast, estimates and refinedSeries are put in as the stored references, which may be
		// null.
		resultMap.put("forecast", this.forecast);
		
		resultMap.put("estimates", this.estimates); 
		resultMap.put("refinedSeries", 	this.refinedSeries);
		
		resultMap.put("wmapd", Double.isFinite(wmapd) ? wmapd : 0);
		resultMap.put("mapd", Double.isFinite(mapd) ? mapd : 0);
		
		// Adds the fit description for the chosen family. ARIMA, STL and ETS each read their own
		// details object, which must be present for that family. STL takes seasonalityStrength
		// from its details, not from this class's seasonalityStrength field.
		switch(this.bestFitForecastModel) {
		case ARIMA_MODELS:
			resultMap.put("arimaModel", this.arimaFitDetails.getArimaModelString());
			break;
		case STL_MODELS:			
			resultMap.put("stlModel", this.stlForecastFitDetails.getSTLModel().name());
			resultMap.put("seasonalityStrength", this.stlForecastFitDetails.getSeasonalityStrength());
			break;
		case ETS_MODELS:
			resultMap.put("etsModel", this.etsFitDetails.getETSModel().name());
			break;
		case REGRESSION_MODELS:
			// A regression result without details is reported as LINEAR. The degree is added only
			// for POLYNOMIAL, and that path reads regressionFitDetails.
			ModelDesign.RegressionModel regressionModel = regressionFitDetails == null ? 
					ModelDesign.RegressionModel.LINEAR : this.regressionFitDetails.getRegressionModel();
			resultMap.put("regressionModel", regressionModel.name());
			if(regressionModel.equals(ModelDesign.RegressionModel.POLYNOMIAL))
				resultMap.put("degree", this.regressionFitDetails.getDegree());
			break;			
		default:
			break;
		}
		
		return resultMap;
	}

	@Override
	public String toString() {
		// Array-valued entries are replaced by Arrays.toString text so the output shows contents
		// rather than array identities. A map that holds only the exception is given as it is.
		HashMap<String, Object> map = toMap();
		// toMap returned early without these keys, so the replacements below are skipped, as they
		// would read performanceIndicators.
		if(this.getException()!=null)
			return map.toString();
		map.put("flatPredictionMargins", mapToStringMap(this.performanceIndicators.getFlatPredictionMargins()));
		map.put("predictionMargins", mapToStringMap(this.performanceIndicators.getPredictionMargins()));
		map.put("estimates", Arrays.toString(this.estimates));
		map.put("refinedSeries", 	Arrays.toString(this.refinedSeries));
		return map.toString();
	}
	
	/**
	 * Keeps the keys and renders each double[] with Arrays.toString, so a null array becomes
	 * "null"; a null map throws NullPointerException.
	 */
	private static HashMap<String, String> mapToStringMap(HashMap<String, double[]> map){
		HashMap<String, String> stringMap = new HashMap<>();
		for(Map.Entry<String, double[]> e: map.entrySet())
			stringMap.put(e.getKey(), Arrays.toString(e.getValue()));
		
		return stringMap;
	}
}
