/*
 * Holds the results of a forecast run over several series and flattens them into one map per
 * series for output. Callers fill it through one of two constructors plus fluent setters, each
 * returning this for chaining. toMap reads eachSeriesPI to decide how many maps to build. For each
 * series it reports either the estimate matrix, lag data and performance indicators (multivariate
 * mode, the default) or the chosen univariate model's details. toString renders that list, or the
 * exception message if building it fails.
 */
package zml.lib.forecast.multivariate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.math3.linear.RealMatrix;

import zml.lib.exception.InputDataException;
import zml.lib.forecast.Forecast;
import zml.lib.forecast.univariate.UnivariateForecast;
import zml.lib.regression.ols.ModelDesign;
import zml.lib.utils.common.DecimalFormatUtils;
import zml.lib.utils.common.MatrixUtils;

/**
 * Mutable result holder; neither the constructors nor the setters validate anything, so toMap
 * relies on the arrays being mutually consistent in size.
 */
public class MultivariateForecast extends Forecast
{

    private List<HashMap<String, double[]>> forecastVsTime = null;
    /**
     * Per-series lags, indexed like eachSeriesPI; when this is null, toMap reports the single
     * optimalLag for every series.
     */
    private int[] optimalLags = null;
    /**
     * toMap takes column i as the estimates of series i and uses the row count when slicing off
     * the trailing forecastPoints values.
     */
    private double[][] estimateMatrix = null;
    private double[][] refinedSeries = null;
    /**
     * Indexed the other way round, with row i for series i; when present, it supplies the
     * forecasts in place of the estimate matrix.
     */
    private double[][] postProcessedPredictions = null;
    /**
     * Its length fixes how many maps toMap emits; each entry supplies the indicators and fit
     * details for the series at that index.
     */
    private UnivariateForecast[] eachSeriesPI = null;
    /**
     * Rounded and repeated identically in every series' map in the multivariate layout.
     */
    private double consolidatedAIC = 0;
    private int optimalLag = 0;
    private int maxLag = 0;
    private int trainSplit = 0;
    /**
     * Number of trailing values reported as forecasts; it must not exceed the length of the source
     * row or column, or Arrays.copyOfRange receives a negative start and throws.
     */
    private int forecastPoints = 0;
    private long interval = 0;
    private long lastTimeStamp = 0;
    private RealMatrix[] fevd = null;
    /**
     * Defaults to true, so toMap uses the multivariate layout unless a caller switches it off.
     */
    private boolean isMultivariate = true;

    /**
     * Leaves optimalLags null, so toMap falls back to optimalLag for every series; all arrays and
     * the list are kept by reference.
     */
    public MultivariateForecast(List<HashMap<String, double[]>> forecastVsTime,
                                double[][] estimateMatrix,
                                double[][] postProcessedPredictions,
                                double[][] refinedSeries,
                                UnivariateForecast[] eachSeriesPI)
    {
        this.forecastVsTime = forecastVsTime;
        this.estimateMatrix = estimateMatrix;
        this.postProcessedPredictions = postProcessedPredictions;
        this.refinedSeries = refinedSeries;
        this.eachSeriesPI = eachSeriesPI;

    }

    /**
     * Same as the other constructor, but stores per-series lags, which toMap reports instead of
     * optimalLag.
     */
    public MultivariateForecast(List<HashMap<String, double[]>> forecastVsTime,
                                double[][] estimateMatrix,
                                double[][] postProcessedPredictions,
                                double[][] refinedSeries,
                                UnivariateForecast[] eachSeriesPI,
                                int[] optimalLags)
    {
        this.forecastVsTime = forecastVsTime;
        this.estimateMatrix = estimateMatrix;
        this.postProcessedPredictions = postProcessedPredictions;
        this.refinedSeries = refinedSeries;
        this.eachSeriesPI = eachSeriesPI;
        this.optimalLags = optimalLags;
    }

    public int getForecastPoints()
    {
        return forecastPoints;
    }

    /**
     * Setters return this so they can be chained after a constructor.
     */
    public MultivariateForecast setForecastPoints(int forecastPoints)
    {
        this.forecastPoints = forecastPoints;
        return this;
    }

    public long getLastTimeStamp()
    {
        return lastTimeStamp;
    }

    public MultivariateForecast setLastTimeStamp(long lastTimeStamp)
    {
        this.lastTimeStamp = lastTimeStamp;
        return this;
    }

    public long getInterval()
    {
        return interval;
    }

    public MultivariateForecast setInterval(long interval)
    {
        this.interval = interval;
        return this;
    }

    public boolean isMultivariate()
    {
        return isMultivariate;
    }

    /**
     * Selects which key layout toMap produces for every series.
     */
    public MultivariateForecast setMultivariate(boolean isMultivariate)
    {
        this.isMultivariate = isMultivariate;
        return this;
    }

    public int getTrainSplit()
    {
        return trainSplit;
    }

    public MultivariateForecast setTrainSplit(int trainSplit)
    {
        this.trainSplit = trainSplit;
        return this;
    }

    public double[][] getRefinedSeries()
    {
        return refinedSeries;
    }

    public MultivariateForecast setRefinedSeries(double[][] refinedSeries)
    {
        this.refinedSeries = refinedSeries;
        return this;
    }

    public int getMaxLag()
    {
        return maxLag;
    }

    public MultivariateForecast setMaxLag(int maxLag)
    {
        this.maxLag = maxLag;
        return this;
    }

    public int getOptimalLag()
    {
        return optimalLag;
    }

    public MultivariateForecast setOptimalLag(int optimalLag)
    {
        this.optimalLag = optimalLag;
        return this;
    }

    public List<HashMap<String, double[]>> getForecastVsTime()
    {
        return forecastVsTime;
    }

    public MultivariateForecast setForecastVsTime(List<HashMap<String, double[]>> forecastVsTime)
    {
        this.forecastVsTime = forecastVsTime;
        return this;
    }

    public double[][] getEstimateMatrix()
    {
        return estimateMatrix;
    }

    public MultivariateForecast setEstimateMatrix(double[][] estimateMatrix)
    {
        this.estimateMatrix = estimateMatrix;
        return this;
    }

    public UnivariateForecast[] getEachSeriesPI()
    {
        return eachSeriesPI;
    }

    public MultivariateForecast setEachSeriesPI(UnivariateForecast[] eachSeriesPI)
    {
        this.eachSeriesPI = eachSeriesPI;
        return this;
    }

    public double getConsolidatedAIC()
    {
        return consolidatedAIC;
    }

    public MultivariateForecast setConsolidatedAIC(double consolidatedAIC)
    {
        this.consolidatedAIC = consolidatedAIC;
        return this;
    }

    public int[] getOptimalLags()
    {
        return optimalLags;
    }

    public MultivariateForecast setOptimalLags(int[] optimalLags)
    {
        this.optimalLags = optimalLags;
        return this;
    }

    public RealMatrix[] getFevd()
    {
        return fevd;
    }

    public MultivariateForecast setFevd(RealMatrix[] fevd)
    {
        this.fevd = fevd;
        return this;
    }

    public double[][] getPostProcessedPredictions()
    {
        return postProcessedPredictions;
    }

    public MultivariateForecast setPostProcessedPredictions(double[][] postProcessedPredictions)
    {
        this.postProcessedPredictions = postProcessedPredictions;
        return this;
    }

    /**
     * Builds one map per eachSeriesPI entry, in index order. The key set depends on
     * isMultivariate, so the two modes do not share a schema: for example "forecasts" versus
     * "forecast", and "optimalLag" appears only in the multivariate layout.
     */
    public List<HashMap<String, Object>> toMap() throws InputDataException
    {
        List<HashMap<String, Object>> forecastResultList = new ArrayList<>();
        HashMap<String, Object> forecastResultMap = null;

        // The loop bound comes from eachSeriesPI alone; estimateMatrix columns,
        // postProcessedPredictions rows and optimalLags need at least as many entries, or indexing
        // fails.
        for (int eachColumn = 0; eachColumn < this.eachSeriesPI.length; eachColumn++)
        {
            forecastResultMap = new HashMap<>();

            if (this.isMultivariate)
            {
                // Non-finite values for the deviation and accuracy metrics (wmapd, mapd and both
                // MAPD-based accuracies) are replaced by 0 before insertion, so consumers never
                // see NaN or infinity for those keys.
                double rmse = this.eachSeriesPI[eachColumn].getPerformanceIndicators().getRMSE();
                double aicc = this.eachSeriesPI[eachColumn].getPerformanceIndicators().getAICc();
                double bic = this.eachSeriesPI[eachColumn].getPerformanceIndicators().getBIC();
                double mapdBasedAccuracy = this.eachSeriesPI[eachColumn].getPerformanceIndicators().getMAPDBasedAccuracy();
                double wmapd = this.eachSeriesPI[eachColumn].getPerformanceIndicators().getWMAPD();
                double mapd = this.eachSeriesPI[eachColumn].getPerformanceIndicators().getMAPD();
                double wmapdBasedAccuracy = this.eachSeriesPI[eachColumn].getPerformanceIndicators().getWMAPDBasedAccuracy();

                // Each map records its own layout flag, so a consumer can tell the two schemas
                // apart.
                forecastResultMap.put("multivariate", this.isMultivariate);
                forecastResultMap.put("wmapd", Double.isFinite(wmapd) ? wmapd : 0d);
                forecastResultMap.put("mapd", Double.isFinite(mapd) ? mapd : 0d);
                forecastResultMap.put("wmapdBasedAccuracy", Double.isFinite(wmapdBasedAccuracy) ? wmapdBasedAccuracy : 0d);
                forecastResultMap.put("trendStrength", this.eachSeriesPI[eachColumn].getTrendStrength());
                forecastResultMap.put("hasTrend", this.eachSeriesPI[eachColumn].hasTrend());
                forecastResultMap.put("isSeasonal", this.eachSeriesPI[eachColumn].isSeasonal());
                forecastResultMap.put("trendDirection", this.eachSeriesPI[eachColumn].getTrendDirection());
                forecastResultMap.put("seasonalityStrength",this.eachSeriesPI[eachColumn].getSeasonalityStrength());

                // The estimates of series i come from column i of estimateMatrix.
                double[] estimates = MatrixUtils.getColumn(this.estimateMatrix, eachColumn);
                // Forecasts are the last forecastPoints values, taken from the post-processed row
                // when that matrix exists and otherwise from the estimates column. For example,
                // 100 values and forecastPoints 12 copy indices 88 to 99, and forecastPoints 0
                // yields an empty array.
                forecastResultMap.put("forecasts", (this.postProcessedPredictions != null) ?
                        Arrays.copyOfRange(this.postProcessedPredictions[eachColumn], this.postProcessedPredictions[eachColumn].length - this.forecastPoints, this.postProcessedPredictions[eachColumn].length) :
                        Arrays.copyOfRange(estimates, this.estimateMatrix.length - this.forecastPoints, estimates.length));

                forecastResultMap.put("estimates", estimates);
                forecastResultMap.put("maxLag", this.maxLag);

                // Uses the per-series lag when that array was supplied, otherwise the shared
                // single lag.
                forecastResultMap.put("optimalLag", (this.optimalLags == null) ? this.optimalLag : this.optimalLags[eachColumn]);


                // A non-finite RMSE is reported as 9999 rather than 0.
                forecastResultMap.put("rmse", Double.isFinite(rmse) ? rmse : 9999d);
                forecastResultMap.put("leps", this.eachSeriesPI[eachColumn].getPerformanceIndicators().getLEPS());


                forecastResultMap.put("mapdBasedAccuracy", Double.isFinite(mapdBasedAccuracy) ? mapdBasedAccuracy : 0d);
                // AICc and BIC are rounded to four decimals but not checked for finiteness.
                forecastResultMap.put("aicc", DecimalFormatUtils.fourDecimalFormat(aicc));
                forecastResultMap.put("bic", DecimalFormatUtils.fourDecimalFormat(bic));
                forecastResultMap.put("lepsBasedAccuracy", this.eachSeriesPI[eachColumn].getPerformanceIndicators().getLEPSBasedAccuracy());
                forecastResultMap.put("quality", this.eachSeriesPI[eachColumn].getPerformanceIndicators().getForecastQuality());
                forecastResultMap.put("confidenceMargins", this.eachSeriesPI[eachColumn].getPerformanceIndicators().getConfidenceMargins());
                forecastResultMap.put("predictionMargins", this.eachSeriesPI[eachColumn].getPerformanceIndicators().getPredictionMargins());
                forecastResultMap.put("ConsolidatedAIC", DecimalFormatUtils.fourDecimalFormat(this.consolidatedAIC));
                // Regression fit keys are added only when fit details exist. Most are stored as
                // strings of the four-decimal value, correctedRMSE and residualStdError keep the
                // formatter's own return type, and ySEaboutEstimates is stringified without
                // rounding.
                if (this.eachSeriesPI[eachColumn].getRegressionFitDetails() != null)
                {
                    forecastResultMap.put("correctedRMSE", DecimalFormatUtils.fourDecimalFormat(this.eachSeriesPI[eachColumn].getRegressionFitDetails().getCorrectedRMSE()));
                    forecastResultMap.put("residualStdError", DecimalFormatUtils.fourDecimalFormat(this.eachSeriesPI[eachColumn].getRegressionFitDetails().getResidualStdError()));
                    forecastResultMap.put("rSquared", String.valueOf(DecimalFormatUtils.fourDecimalFormat(this.eachSeriesPI[eachColumn].getRegressionFitDetails().getRSquared())));
                    forecastResultMap.put("adjustedRSquare", String.valueOf(DecimalFormatUtils.fourDecimalFormat(this.eachSeriesPI[eachColumn].getRegressionFitDetails().getAdjustedRSquared())));
                    forecastResultMap.put("correctedAdjustedRsquare", String.valueOf(DecimalFormatUtils.fourDecimalFormat(this.eachSeriesPI[eachColumn].getRegressionFitDetails().getCorrectedAdjustedRSquared())));
                    forecastResultMap.put("fStatistics", String.valueOf(DecimalFormatUtils.fourDecimalFormat(this.eachSeriesPI[eachColumn].getRegressionFitDetails().getFStatistic())));
                    forecastResultMap.put("pValue", String.valueOf(DecimalFormatUtils.fourDecimalFormat(this.eachSeriesPI[eachColumn].getRegressionFitDetails().getPValue())));
                    forecastResultMap.put("regressionAccuracy", String.valueOf(DecimalFormatUtils.fourDecimalFormat(this.eachSeriesPI[eachColumn].getRegressionFitDetails().getAccuracy())));
                    forecastResultMap.put("residualStdev", String.valueOf(DecimalFormatUtils.fourDecimalFormat(this.eachSeriesPI[eachColumn].getRegressionFitDetails().getResidualStdev())));
                    forecastResultMap.put("ySEaboutEstimates", String.valueOf(this.eachSeriesPI[eachColumn].getRegressionFitDetails().getYSEAboutEstimates()));
                }

            }
            else
            {
                // In the univariate layout the trend and seasonality flags come from
                // hasTrendGivenModel and isSeasonalGivenModel, not from the hasTrend and
                // isSeasonal used in the multivariate layout.
                forecastResultMap.put("multivariate", this.isMultivariate);
                forecastResultMap.put("hasTrend", this.eachSeriesPI[eachColumn].hasTrendGivenModel());
                forecastResultMap.put("isSeasonal", this.eachSeriesPI[eachColumn].isSeasonalGivenModel());
                forecastResultMap.put("frequency", this.eachSeriesPI[eachColumn].getFrequency());
                forecastResultMap.put("bestFitForecastModel", this.eachSeriesPI[eachColumn].getForecastModel());

                double rmse = this.eachSeriesPI[eachColumn].getPerformanceIndicators().getRMSE();
                double mapdBasedAccuracy = this.eachSeriesPI[eachColumn].getPerformanceIndicators().getMAPDBasedAccuracy();
                double aicc = this.eachSeriesPI[eachColumn].getPerformanceIndicators().getAICc();
                double bic = this.eachSeriesPI[eachColumn].getPerformanceIndicators().getBIC();


                // RMSE and MAPD-based accuracy get the same non-finite replacements as in the
                // multivariate layout; WMAPD values are not reported here.
                forecastResultMap.put("rmse", Double.isFinite(rmse) ? rmse : 9999d);
                forecastResultMap.put("leps", this.eachSeriesPI[eachColumn].getPerformanceIndicators().getLEPS());
                forecastResultMap.put("lepsBasedAccuracy", this.eachSeriesPI[eachColumn].getPerformanceIndicators().getLEPSBasedAccuracy());
                forecastResultMap.put("mapdBasedAccuracy", Double.isFinite(mapdBasedAccuracy) ? mapdBasedAccuracy : 0d);
                forecastResultMap.put("aicc", DecimalFormatUtils.fourDecimalFormat(aicc));
                forecastResultMap.put("bic", DecimalFormatUtils.fourDecimalFormat(bic));

                forecastResultMap.put("quality", this.eachSeriesPI[eachColumn].getPerformanceIndicators().getForecastQuality());
                forecastResultMap.put("confidenceMargins", this.eachSeriesPI[eachColumn].getPerformanceIndicators().getConfidenceMargins());
                forecastResultMap.put("predictionMargins", this.eachSeriesPI[eachColumn].getPerformanceIndicators().getPredictionMargins());
                forecastResultMap.put("forecast", this.eachSeriesPI[eachColumn].getForecast());
                forecastResultMap.put("estimates", this.eachSeriesPI[eachColumn].getEstimates());

                // Adds one model-description key matching the chosen model type, and any other
                // type adds nothing. Each case reads the matching fit-details object, so that
                // object must be set for the reported model.
                switch (this.eachSeriesPI[eachColumn].getForecastModel())
                {
                    case STL_MODELS ->
                            forecastResultMap.put("stlModel", this.eachSeriesPI[eachColumn].getSTLForecastFitDetails().getSTLModel());
                    case ETS_MODELS ->
                            forecastResultMap.put("etsModel", this.eachSeriesPI[eachColumn].getETSFitDetails().getETSModel());
                    case ARIMA_MODELS ->
                            forecastResultMap.put("arimaModel", this.eachSeriesPI[eachColumn].getArimaFitDetails().getArimaModelString());
                    case REGRESSION_MODELS ->
                    {
                        ModelDesign.RegressionModel regressionModel = this.eachSeriesPI[eachColumn].getRegressionFitDetails().getRegressionModel();
                        forecastResultMap.put("regressionModel", this.eachSeriesPI[eachColumn].getRegressionFitDetails().getRegressionModel());

                        // A degree is reported only for polynomial regressions.
                        if (regressionModel.equals(ModelDesign.RegressionModel.POLYNOMIAL))
                            forecastResultMap.put("degree", this.eachSeriesPI[eachColumn].getRegressionFitDetails().getDegree());
                    }
                    default -> {
                    }
                }
            }
            // One map is added per series, even when a branch adds no model-specific keys.
            forecastResultList.add(forecastResultMap);
        }

        return forecastResultList;
    }

    @Override
    public String toString()
    {
        // If toMap throws InputDataException, the exception's message is returned in place of the
        // rendered data.
        try
        {
            return toMap().toString();
        }
        catch (InputDataException exception)
        {
            return exception.getMessage();
        }
    }
}
