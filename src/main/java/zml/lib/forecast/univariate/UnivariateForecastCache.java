/*
 * Snapshot of the settings of a finished UnivariateForecast. The protected constructor copies the
 * flags, timing, historical series, thresholds and model family. Of the model-specific settings it
 * keeps only those that match the family, and it also takes the SSE from the performance
 * indicators. The min and max values, the forecast array, the update timestamp and the selection
 * counter are not taken from the forecast; they are filled through the chained setters.
 */
package zml.lib.forecast.univariate;

import java.util.HashMap;

import zml.lib.forecast.ForecastModel;
import zml.lib.forecast.arima.ARIMAControls;
import zml.lib.forecast.stl.STLModel;

public class UnivariateForecastCache {
	
	private boolean hasTrend = false;
	private boolean isSeasonal = false;
	private boolean considerAdaptiveThresholds = true;
	private int frequency = -1;
	private int modelSelectionCountTracker = 0;
	/**
	 * sse, minValue and maxValue start as NaN and stay so until set; the forecast-based
	 * constructor sets sse.
	 */
	private double sse = Double.NaN;
	private double minValue = Double.NaN;
	private double maxValue = Double.NaN;
	private long lastTimestamp = 0;
	private long interval = 0;
	private long lastModelUpdatedTimestamp = 0;
	private double[] refinedSeries = null;
	private double[] forecastArray = null;
	private HashMap<String, HashMap<String, HashMap<String, Double>>> adaptiveThresholds = null;
	/**
	 * The no-arg constructor leaves the family as STL_MODELS with no STL variant or ARIMA
	 * controls.
	 */
	private ForecastModel forecastModel = ForecastModel.STL_MODELS;
	private STLModel stlModel = null;
	private ARIMAControls simpleARIMAControls = null;
	private ARIMAControls[] seasonalARIMAControls = null;
	
	public UnivariateForecastCache() {}
	
	/**
	 * Reads hasTrend and isSeasonal as stored on the forecast, not the model-derived values.
	 * Arrays and maps are kept by reference, so the cache and the forecast share refinedSeries and
	 * adaptiveThresholds.
	 */
	protected UnivariateForecastCache(
			UnivariateForecast forecast) {
		super();
		
		this.hasTrend = forecast.hasTrend();
		this.isSeasonal = forecast.isSeasonal();
		this.considerAdaptiveThresholds = forecast.considerAdaptiveThresholds();
		
		this.frequency = forecast.getFrequency();		
		this.lastTimestamp = forecast.getLastTimestamp();
		this.interval = forecast.getInterval();
		this.refinedSeries = forecast.getRefinedSeries();
		this.adaptiveThresholds = forecast.getAdaptiveThresholds();
		this.forecastModel = forecast.getForecastModel();
		// Only one model-specific group survives: ARIMA keeps its simple and seasonal controls,
		// STL keeps its variant, and any other family leaves all three null. The forecast's
		// matching details must be set, and getForecastModel must not return null here.
		if(this.forecastModel.equals(ForecastModel.ARIMA_MODELS)) {
			this.simpleARIMAControls = forecast.getArimaFitDetails().getSimpleARIMAControls();
			this.seasonalARIMAControls = forecast.getArimaFitDetails().getSeasonalARIMAControls();
			this.stlModel = null;
		}else if(this.forecastModel.equals(ForecastModel.STL_MODELS)) {
			this.stlModel = forecast.getSTLForecastFitDetails().getSTLModel();
			this.simpleARIMAControls = null;
			this.seasonalARIMAControls = null;
		}else {
			this.stlModel = null;
			this.simpleARIMAControls = null;
			this.seasonalARIMAControls = null;
		}
		// Requires getPerformanceIndicators to be non-null.
		this.sse = forecast.getPerformanceIndicators().getSSE();
	}
	
	protected boolean hasTrend() {
		return hasTrend;
	}

	protected boolean isSeasonal() {
		return isSeasonal;
	}

	public boolean considerAdaptiveThresholds() {
		return considerAdaptiveThresholds;
	}

	protected int getFrequency() {
		return frequency;
	}

	protected long getLastTimestamp() {
		return lastTimestamp;
	}

	protected long getInterval() {
		return interval;
	}

	protected UnivariateForecastCache setRefinedSeries(double[] refinedSeries) {
		this.refinedSeries = refinedSeries;
		return this;
	}

	protected double[] getRefinedSeries() {
		return refinedSeries;
	}

	protected double[] getForecastArray() {
		return forecastArray;
	}

	protected UnivariateForecastCache setForecastArray(double[] forecastArray) {
		this.forecastArray = forecastArray;
		return this;
	}

	public HashMap<String, HashMap<String, HashMap<String, Double>>> getAdaptiveThresholds() {
		return adaptiveThresholds;
	}

	protected ForecastModel getForecastModel() {
		return forecastModel;
	}

	protected double getsse() {
		return sse;
	}

	protected UnivariateForecastCache setSSE(double sse) {
		this.sse = sse;
		return this;
	}

	protected long getLastModelUpdatedTimestamp() {
		return lastModelUpdatedTimestamp;
	}

	protected UnivariateForecastCache setLastModelUpdatedTimestamp(
			long lastModelUpdatedTimestamp) {
		this.lastModelUpdatedTimestamp = lastModelUpdatedTimestamp;
		return this;
	}

	protected STLModel getStlModel() {
		return stlModel;
	}

	protected ARIMAControls getSimpleARIMAControls() {
		return simpleARIMAControls;
	}

	protected ARIMAControls[] getSeasonalARIMAControls() {
		return seasonalARIMAControls;
	}

	protected double getMinValue() {
		return minValue;
	}

	protected UnivariateForecastCache setMinValue(double minValue) {
		this.minValue = minValue;
		return this;
	}

	protected double getMaxValue() {
		return maxValue;
	}

	protected UnivariateForecastCache setMaxValue(double maxValue) {
		this.maxValue = maxValue;
		return this;
	}
	
	protected int getModelSelectionCountTracker() {
		return modelSelectionCountTracker;
	}

	protected UnivariateForecastCache setModelSelectionCountTracker(int modelSelectionCountTracker) {
		this.modelSelectionCountTracker = modelSelectionCountTracker;
		return this;
	}

}
