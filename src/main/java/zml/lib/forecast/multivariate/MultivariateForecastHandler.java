/*
 * Produces vector-autoregression forecasts for two or more time series that share timestamps,
 * optionally with past and future exogenous inputs. The CSV entry point parses rows into
 * timestamps and value columns, then hands off to the list-based pipeline. That pipeline refines
 * every series onto a common grid, sets constant series aside, and strips trend or STL seasonality
 * to get residual series. It picks an AR lag per variable (by autocorrelation, or by an AIC search
 * over lag combinations) and fits one no-intercept OLS regression per variable on lagged
 * residuals. It then forecasts step by step, adds trend and seasonality back, and reinserts the
 * constant series. Fitting and forecasting share the instance fields varLags, lags and
 * globalMaxLag, so calls on one instance must not overlap.
 */
package zml.lib.forecast.multivariate;

import com.github.brandtg.stl.StlDecomposition;
import com.github.brandtg.stl.StlResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

import org.apache.commons.math3.linear.MatrixUtils;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ParameterException;
import zml.lib.exception.ZMLException;
import zml.lib.forecast.ForecastHandler;
import zml.lib.forecast.ForecastModel;
import zml.lib.forecast.ForecastParameters;
import zml.lib.forecast.arima.ARIMAParameters;
import zml.lib.forecast.arima.AutoCorrelationAnalysis;
import zml.lib.forecast.ets.ETSParameters;
import zml.lib.forecast.stl.STLDecomposition;
import zml.lib.forecast.stl.STLModel;
import zml.lib.forecast.univariate.UnivariateForecast;
import zml.lib.forecast.univariate.UnivariateForecastHandler;
import zml.lib.regression.ols.ComputePredictions;
import zml.lib.regression.ols.FitOLSRegression;
import zml.lib.regression.ols.ModelDesign;
import zml.lib.regression.ols.OLSRegressionResult;
import zml.lib.statistics.BasicStatistics;
import zml.lib.timeseries.spectralanalysis.FourierTransform;
import zml.lib.timeseries.spectralanalysis.FrequencyDomainOperations;
import zml.lib.timeseries.trendline.TrendHandler;
import zml.lib.utils.common.DecimalFormatUtils;
import zml.lib.utils.common.Utils;
import zml.lib.utils.timeseries.PerformanceIndicators;
import zml.lib.utils.timeseries.RefineTimeSeries;

/**
 * Stateful: each forecast call overwrites varLags, lags and globalMaxLag, and fitRegressionModel
 * must run before the step-by-step forecast loop reads varLags.
 */
public class MultivariateForecastHandler implements ForecastHandler<MultivariateForecast>
{
    /**
     * Largest per-variable maximum lag among the fitted regressions. It is reset to -1 and
     * recomputed in every multivariate forecast call, then used to size the coefficient matrix and
     * to decide how many leading residual values are copied into the output.
     */
    public int globalMaxLag = -1;
    /**
     * Written only by getLag: the fundamental frequency of each series that the Fourier transform
     * reports as seasonal, zero otherwise.
     */
    int[] frequency = null;
    /**
     * Lag order per variable. It is set by the main forecast or replaced by the best combination
     * from the AIC search, and later widened with a 0 for each constant series that was
     * reinserted.
     */
    int[] lags = null;
    /**
     * Seasonal frequencies above this value are not accepted as lags in getLag.
     */
    public static final int MAXIMUM_SEASONALITY_THRESHOLD = 366;
    /**
     * At most this many seasonal-profile frequencies are tried with STL for each variable; it also
     * sizes the per-variable STL arrays.
     */
    public static final int TOP_N_SEASONAL_PROFILE_FREQUENCIES = 3;
    /**
     * Per-variable lag layout (which variables, which lags, their sum and maximum) written by
     * fitRegressionModel on every fit. The forecast loop reads it, so it must belong to the same
     * fit as the regression results being used.
     */
    public VariableLags[] varLags;


    /**
     * CSV-only variant with no exogenous inputs.
     */
    @Override
    public MultivariateForecast forecast(ArrayList<String> data, ForecastParameters parameters) throws ZMLException
    {
        return forecast(data, null, null, parameters);
    }

    /**
     * Parses CSV rows "timestamp,v1,...,vk" into one list per value column and tallies the gaps
     * between consecutive timestamps to choose the series interval. Exogenous rows carry no
     * timestamp column and are parsed the same way.
     */
    public MultivariateForecast forecast(ArrayList<String> data, ArrayList<String> pastExogenousData, ArrayList<String> futureExogenousData, ForecastParameters parameters) throws ZMLException
    {
        int instants = data.size();
        // Future exogenous values need past values to fit their coefficients. The reverse is
        // allowed: with past values only, the future ones are forecast later.
        if (pastExogenousData == null && futureExogenousData != null) {
            throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INSUFFICIENT, "Future Exogeneous variables alone is not sufficient to forecast,past exogeneous variables is also needed to perform VarX");
        }
        // The number of value columns comes from the first row alone; for example "t,a,b" gives 2.
        int columnsToForecast = data.get(0).split(",").length - 1;
        long currentInterval = 0, interval;
        String[] eachDataPoint = null;
        ArrayList<Long> timestamps = new ArrayList<Long>();
        ArrayList<ArrayList<Double>> separateColumns = new ArrayList<ArrayList<Double>>();
        HashMap<Long, Integer> intervals = new HashMap<>();
        for (int eachColumn = 0; eachColumn < columnsToForecast; eachColumn++) {
            separateColumns.add(new ArrayList<Double>());
        }
        for (int eachInstant = 0; eachInstant < instants; eachInstant++) {
            eachDataPoint = data.get(eachInstant).split(",");
            timestamps.add(RefineTimeSeries.parseLongWithCheck(eachDataPoint[0]));
            // Gaps start from the second row. For example, timestamps 0, 60, 120, 240 give the
            // counts {60:2, 120:1}.
            if (eachInstant != 0) {
                currentInterval = timestamps.get(eachInstant) - timestamps.get(eachInstant - 1);
                if (intervals.containsKey(currentInterval)) {
                    intervals.put(currentInterval, intervals.get(currentInterval) + 1);
                }
                else {
                    intervals.put(currentInterval, 1);
                }
            }
            for (int eachColumn = 1; eachColumn <= columnsToForecast; eachColumn++) {
                // A row whose field count differs from the first row's contributes null to every
                // column, not only to the short ones; blank fields give null for that column
                // alone.
                if ((eachDataPoint.length == columnsToForecast + 1) && (Utils.hasValue(eachDataPoint[eachColumn])))
                    separateColumns.get(eachColumn - 1).add(Double.parseDouble(eachDataPoint[eachColumn]));
                else {
                    separateColumns.get(eachColumn - 1).add(null);
                }
            }
        }
        ArrayList<ArrayList<Double>> pastExogenousDataList = null;
        ArrayList<ArrayList<Double>> futureExogenousDataList = null;

        // Past exogenous rows must line up one-to-one with the data rows, so the counts are
        // compared before parsing.
        if (pastExogenousData != null && !pastExogenousData.isEmpty()) {
            if (separateColumns.get(0).size() != pastExogenousData.size()) {
                throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID, "Dimension mismatch ! Number of datapoints does not match with exogenous variables");
            }
            pastExogenousDataList = new ArrayList<>();
            // The width comes from the first exogenous row; later rows of a different width become
            // all nulls.
            int pastExogAttributesSize = pastExogenousData.get(0).split(",").length;

            for (int eachColumn = 0; eachColumn < pastExogAttributesSize; eachColumn++) {
                pastExogenousDataList.add(new ArrayList<>());
            }
            for (int eachInstant = 0; eachInstant < instants; eachInstant++) {
                eachDataPoint = pastExogenousData.get(eachInstant).split(",");
                for (int eachColmn = 0; eachColmn < pastExogAttributesSize; eachColmn++) {
                    if ((eachDataPoint.length == pastExogAttributesSize) && (Utils.hasValue(eachDataPoint[eachColmn])))
                        pastExogenousDataList.get(eachColmn).add(Double.parseDouble(eachDataPoint[eachColmn]));
                    else {
                        pastExogenousDataList.get(eachColmn).add(null);
                    }
                }
            }
            // Future exogenous data is parsed only inside the past-exogenous branch, so without
            // past data it is ignored here.
            if (futureExogenousData != null && !futureExogenousData.isEmpty()) {
                futureExogenousDataList = new ArrayList<>();
                int futureExogenousAttributesSize = futureExogenousData.get(0).split(",").length;
                if (futureExogenousAttributesSize != pastExogenousDataList.size()) {
                    throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID, "Dimension mismatch ! Number of attributes of past exogenous variable does not match with future exogenous variables");
                }
                // The future rows must exactly cover the requested horizon, so the forecast count
                // has to be set to that row count before this call.
                if (parameters.getForecast() != futureExogenousData.size()) {
                    throw new ParameterException(3115, "Number of points given for forecast does not match with future exogenous data provided ! ");
                }
                for (int eachColumn = 0; eachColumn < futureExogenousAttributesSize; eachColumn++) {
                    futureExogenousDataList.add(new ArrayList<>());
                }
                for (int eachInstant = 0; eachInstant < parameters.getForecast(); eachInstant++) {
                    eachDataPoint = futureExogenousData.get(eachInstant).split(",");
                    for (int eachColmn = 0; eachColmn < futureExogenousAttributesSize; eachColmn++) {
                        if ((eachDataPoint.length == futureExogenousAttributesSize) && (Utils.hasValue(eachDataPoint[eachColmn])))
                            futureExogenousDataList.get(eachColmn).add(Double.parseDouble(eachDataPoint[eachColmn]));
                        else {
                            futureExogenousDataList.get(eachColmn).add(null);
                        }
                    }
                }
            }
        }
        // Zero gaps come from repeated timestamps and would otherwise count as a candidate
        // interval.
        intervals.remove(0L);
        interval = RefineTimeSeries.selectMostRecurrentLeastInterval(intervals);
        // setInterval returns the same parameters object, so the chosen interval travels on into
        // the list-based pipeline.
        return forecast(timestamps, separateColumns, pastExogenousDataList, futureExogenousDataList, parameters.setInterval(interval));
    }

    /**
     * List-based variant with no exogenous inputs.
     */
    @Override
    public <T> MultivariateForecast forecast(ArrayList<Long> time, ArrayList<T> seriesData, ForecastParameters parameters) throws ZMLException
    {
        return forecast(time, seriesData, null, null, parameters);
    }

    /**
     * Main pipeline. seriesData may be either a list of per-variable lists or a single list of
     * Doubles.
     */
    @Override
    public <T>  MultivariateForecast forecast(ArrayList<Long> time, ArrayList<T> seriesData, ArrayList<T> pastExogenousT, ArrayList<T> futureExogenousT, ForecastParameters parameters) throws ZMLException
    {
        // Null or empty exogenous inputs come back as null, and later steps test for that.
        ArrayList<ArrayList<Double>> series = seriesDataToArrayList(seriesData);
        ArrayList<ArrayList<Double>> pastExogenous = seriesDataToArrayList(pastExogenousT);
        ArrayList<ArrayList<Double>> futureExogenous = seriesDataToArrayList(futureExogenousT);
        int instants = time.size();
        double[] detrendedSeries;
        // Fewer than 7 timestamps are rejected before any refinement.
        if (instants < 7) {
            throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INSUFFICIENT, "Atleast 7 past instants are required to forecast ! ");
        }
        // Without unlimited forecasting the horizon is capped at half the instants; 20 instants
        // allow at most 10 points. A horizon of -1 passes this check.
        if (!(parameters.isUnlimitedForecastAllowed()) && (parameters.getForecast() > (instants / 2))) {
            throw new ParameterException(3116, "Only " + (instants / 2) + " points can be forecasted for given dataset !");
        }
        // -1 means "use the default", which is half the instants (integer division).
        if (parameters.getForecast() == -1) {
            parameters.setForecast(instants / 2);
        }
        parameters.setForecast(parameters.getForecast() == -1 ? series.get(0).size() / 2 : parameters.getForecast());
        // Maps a variable index to the indices of the variables used as regressors for it; an
        // empty map means every variable uses all the others.
        HashMap<Integer, int[]> multivariateVariableRelationHashMap = parameters.getmultivariateVariableRelationHashMap();
        if (multivariateVariableRelationHashMap.size() != 0) {
            int[] eachArray;
            for (int eachVariable = 0; eachVariable < series.size(); eachVariable++) {
                eachArray = multivariateVariableRelationHashMap.get(eachVariable);
                if (eachArray != null && eachArray.length != 0) {
                    ArrayList<Integer> array = Arrays.stream(eachArray).boxed().collect(Collectors.toCollection(ArrayList::new));
                    // The target itself is appended when missing, so each relation contains its
                    // own variable; for example {0:[2]} becomes {0:[2,0]}.
                    if (!array.contains(eachVariable)) {
                        array.add(eachVariable);
                        multivariateVariableRelationHashMap.put(eachVariable, array.stream().mapToInt(Integer::intValue).toArray());
                    }
                    for (int eachIndex : array) {
                        // Any index past the last series is rejected here, before it can reach the
                        // sub-matrix selections in fitting and forecasting.
                        if (eachIndex > series.size()-1) {
                            throw new ParameterException(3056, "Kindly check the indices of the variable hashamp !");
                        }
                    }
                }
            }
            parameters.setmultivariateVariableRelationHashMap(multivariateVariableRelationHashMap);
        }

        int attributes = series.size();
        int maxLag = 0, sumOfLags, maxOfLags, maximumLag;
        boolean allowFitRegression;
        long lastTimestamp = 0;
        double[][] copyOfRefinedSeries = null;
        List<HashMap<String, double[]>> forecastVsTime = null;
        double consolidatedAIC = 0;
        // A single series cannot form a VAR, so at least two are required.
        if (attributes < 2) {
            throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INSUFFICIENT, "kindly provide more than one series to perform multivariate forecast, Applicable only for multivariate Series");
        }
        //Refine each series; lastTimestamp is taken from the last refined series.
        if (parameters.getInterval() == null) {
            parameters.setInterval(RefineTimeSeries.mostRecurrentLeastInterval(time));
        }
        // actualTime keeps the timestamps as given. Each later series is refined from its own copy
        // of them, so every series starts from the same input timestamps as variable 0.
        ArrayList<Long> actualTime = new ArrayList<>(time);
        RefineTimeSeries refineTimeSeries = null;
        try {
            refineTimeSeries = new RefineTimeSeries(time, series.get(0), parameters.getInterval(), parameters.isSmoothenAnomalies());
        } catch (InputDataException ide) {
            // The error is rethrown with the variable index so the caller can tell which series
            // failed.
            throw new InputDataException(ide.getErrorCode(), "Variable 0 : " + ide.getMessage());
        }

        //refinedSeries holds the refined raw series values, not detrended
        int sizeOfRefinedSeries = refineTimeSeries.getTime().length;
        // Rows are sized from variable 0's refined grid; each later row is replaced by the array
        // its own refinement returns.
        double[][] refinedSeries = new double[attributes][sizeOfRefinedSeries];
        refinedSeries[0] = refineTimeSeries.getSeries();
        for (int eachSeries = 1; eachSeries < series.size(); eachSeries++) {
            try {
                refineTimeSeries = new RefineTimeSeries(new ArrayList<Long>(actualTime), series.get(eachSeries), parameters.getInterval(), parameters.isSmoothenAnomalies());
                refinedSeries[eachSeries] = refineTimeSeries.getSeries();
            } catch (InputDataException ide) {
                throw new InputDataException(ide.getErrorCode(), "Variable " + eachSeries + " : " + ide.getMessage());
            }
        }
        // refineTimeSeries now holds the last variable's refinement. Its final timestamp anchors
        // the forecast timestamps, and its dummy time axis is used for every STL call below.
        lastTimestamp = refineTimeSeries.getTime()[refineTimeSeries.getTime().length - 1];
        // A fixed optimal lag and an upper limit for the lag search are mutually exclusive.
        if ((parameters.getOptimalLag() != null) && (parameters.getmaxLag() != null)) {
            throw new ParameterException(3108, "MaxLag not required when optimal lag is given!");
        }
        // This is the bound without the matrix-size limit. For example, 50 observations and 3
        // attributes give 50/4 - 1 = 11.
        maxLag = getMaxLag(sizeOfRefinedSeries, attributes, false);
        sizeOfRefinedSeries = refinedSeries[0].length;
        // This deep copy keeps every variable in its original order and is not touched by the row
        // removals below. It feeds the performance indicators and the returned refined series.
        copyOfRefinedSeries = MatrixUtils.createRealMatrix(refinedSeries).copy().getData();
        boolean isUserDefinedMaxLag = false;
        // A user maxLag may not exceed the derived bound, and it must be at least 1.
        if ((parameters.getmaxLag() != null) && (parameters.getmaxLag() > maxLag)) {
            throw new ParameterException(3109, "MaxLag not compatible with the given datapoints, suggested maxLag: " + (maxLag));
        }
        if (parameters.getmaxLag() != null) {
            isUserDefinedMaxLag = true;
            maxLag = parameters.getmaxLag();
            if (maxLag <= 0) {
                throw new ParameterException(3110, "maxLag should be greater than or equal to one !");
            }
        }
        TrendHandler[] trendHandlerObject;
        FrequencyDomainOperations[] fDomains;
        StlResult[][] eachSTL;
        boolean[][] eachSTLValid;
        int[][] stlFreq;
        double[][] stlResidual;
        int[] stlValidFrequency;
        double[] stlStrength;
        boolean[] isVariableSeasonal;
        ArrayList<Integer> zeroVarianceIndices = new ArrayList<Integer>();
        ArrayList<Double> zeroVarianceMean = new ArrayList<Double>();
        HashSet<Double> varianceCheckList = new HashSet<>();
        // Each refined series is checked for zero variance. The constant ones are removed from the
        // model and forecast later as their mean.
        for (int eachSeries = 0; eachSeries < refinedSeries.length; eachSeries++) {
            BasicStatistics statistics = new BasicStatistics(refinedSeries[eachSeries]);
            if (statistics.isZeroVariance()) {
                zeroVarianceIndices.add(eachSeries);
                zeroVarianceMean.add(statistics.getMean());
            }
            varianceCheckList.add(statistics.getVariance());
        }
        // With every series constant there is nothing left to regress.
        if (zeroVarianceIndices.size() == copyOfRefinedSeries.length) {
            throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID, "All the variables provided are of zero variance, Hence VAR cannot be performed !");
        }
        // The set collapses equal variances, so any two series with exactly the same variance are
        // rejected. Two or more constant series therefore fail here too, since they share variance
        // 0.
        if (varianceCheckList.size() != attributes) {
            throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID, "Could not perform VAR because of matrix singularity");
        }
        // Removing rows shifts the later indices down, so the relation map is renumbered to match
        // the reduced matrix.
        if (zeroVarianceIndices.size() != 0 || !zeroVarianceIndices.isEmpty()) {
            refinedSeries = removeRows(refinedSeries, zeroVarianceIndices);
            attributes = refinedSeries.length;
            if (multivariateVariableRelationHashMap.size() != 0) {
                multivariateVariableRelationHashMap = variableRelationHashMapIndexChange(multivariateVariableRelationHashMap, zeroVarianceIndices);
            }
        }
        //evaluating maxLag (upper limit for the lag search)
        if (!isUserDefinedMaxLag && (maxLag == 0 || maxLag < 7)) {
            maxLag = getMaxLag(sizeOfRefinedSeries, attributes, true);
            if (maxLag == 0 || maxLag < 7) {
                maxLag = minMaxLag(maxLag, attributes, sizeOfRefinedSeries);

            }
            if (maxLag <= 0) {
                throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INSUFFICIENT, "Insufficient training data!");
            }
        }
        // A fixed optimal lag larger than maxLag is rejected.
        if (parameters.getOptimalLag() != null && parameters.getOptimalLag() > maxLag) {
            throw new ParameterException(3118, "Optimal Lag should be less than maxLag - Suggested optimal Lag must be between 1 to " + maxLag);
        }

        //declaring trend handler(for detrending and retrending), frequency(for seasonality), stl( time-series decomposition), residual for stl (for further analysis)
        trendHandlerObject = new TrendHandler[attributes];
        // Per variable, stlResidual holds the trend- and seasonality-free series on which the VAR
        // regressions are fitted.
        stlResidual = new double[attributes][sizeOfRefinedSeries];
        eachSTL = new StlResult[attributes][TOP_N_SEASONAL_PROFILE_FREQUENCIES];
        eachSTLValid = new boolean[attributes][TOP_N_SEASONAL_PROFILE_FREQUENCIES];
        stlFreq = new int[attributes][TOP_N_SEASONAL_PROFILE_FREQUENCIES];
        stlValidFrequency = new int[attributes];
        stlStrength = new double[attributes];
        isVariableSeasonal = new boolean[attributes];
        fDomains = new FrequencyDomainOperations[attributes];
        for (int eachAttributes = 0; eachAttributes < attributes; eachAttributes++) {
            // Detrending is used only when a trend is detected; otherwise detrendedSeries stays
            // null and the raw refined series is analysed.
            trendHandlerObject[eachAttributes] = new TrendHandler(refinedSeries[eachAttributes], false);
            detrendedSeries = trendHandlerObject[eachAttributes].isTrendDetected() ? trendHandlerObject[eachAttributes].detrendWithoutScaling(refinedSeries[eachAttributes]) : null;
            fDomains[eachAttributes] = trendHandlerObject[eachAttributes].isTrendDetected() ? new FrequencyDomainOperations(detrendedSeries, false) : new FrequencyDomainOperations(refinedSeries[eachAttributes], false);
            // A nonzero fundamental frequency sends the variable down the STL path; otherwise only
            // detrending applies.
            if (fDomains[eachAttributes].getFundamentalFrequency() != 0) {   //for Seasonal variable
                isVariableSeasonal[eachAttributes] = true;
                double seasonalityStrength;
                int eachSeasonalProfFrequencies;
                // The seasonality profile is cut to its first TOP_N_SEASONAL_PROFILE_FREQUENCIES
                // entries.
                Object[] seasonalProfileFrequencies = fDomains[eachAttributes].getSeasonalityProfile().toArray();
                double[] refinedSeriesCopy = refinedSeries[eachAttributes];
                int seasonalProfileFrequencySize = seasonalProfileFrequencies.length;
                if (seasonalProfileFrequencySize > TOP_N_SEASONAL_PROFILE_FREQUENCIES) {
                    seasonalProfileFrequencies = Arrays.copyOfRange(seasonalProfileFrequencies, 0, TOP_N_SEASONAL_PROFILE_FREQUENCIES);
                    seasonalProfileFrequencySize = seasonalProfileFrequencies.length;
                }
                // Frequencies are tried in profile order. The first decomposition with positive
                // seasonality strength is accepted and its remainder becomes the residual. A weak
                // decomposition hands its remainder on as the input for the next frequency, so the
                // layers are peeled off one after another.
                for (eachSeasonalProfFrequencies = 0; eachSeasonalProfFrequencies < seasonalProfileFrequencySize; eachSeasonalProfFrequencies++) {
                    stlFreq[eachAttributes][eachSeasonalProfFrequencies] = (int) seasonalProfileFrequencies[eachSeasonalProfFrequencies];
                    StlDecomposition stl = new StlDecomposition(stlFreq[eachAttributes][eachSeasonalProfFrequencies]);
                    // All variables are decomposed against the same dummy time axis from the last
                    // refinement.
                    eachSTL[eachAttributes][eachSeasonalProfFrequencies] = stl.decompose(refineTimeSeries.getDummyTime(), refinedSeriesCopy);

                    seasonalityStrength = STLDecomposition.ComputeSeasonalityStrength(eachSTL[eachAttributes][eachSeasonalProfFrequencies]);
                    if (seasonalityStrength > 0) {
                        // Only the accepted frequency and strength are recorded; these later drive
                        // the seasonal flags in the output.
                        stlStrength[eachAttributes] = seasonalityStrength;
                        eachSTLValid[eachAttributes][eachSeasonalProfFrequencies] = true;
                        stlValidFrequency[eachAttributes] = (int) seasonalProfileFrequencies[eachSeasonalProfFrequencies];
                        stlResidual[eachAttributes] = eachSTL[eachAttributes][eachSeasonalProfFrequencies].getRemainder();
                        break;
                    } else {
                        // A weak layer stays flagged valid because its remainder fed the next
                        // decomposition, so its trend and seasonal parts must be added back too if
                        // a later frequency is accepted.
                        eachSTLValid[eachAttributes][eachSeasonalProfFrequencies] = true;
                        // When no frequency is accepted, only the first decomposition is kept. Its
                        // remainder becomes the residual and it alone stays flagged valid.
                        if (eachSeasonalProfFrequencies == seasonalProfileFrequencySize - 1) {
                            stlResidual[eachAttributes] = eachSTL[eachAttributes][0].getRemainder();
                            Arrays.fill(eachSTLValid[eachAttributes], false);
                            eachSTLValid[eachAttributes][0] = true;
                            break;
                        }
                        refinedSeriesCopy = eachSTL[eachAttributes][eachSeasonalProfFrequencies].getRemainder();
                        stlResidual[eachAttributes] = eachSTL[eachAttributes][eachSeasonalProfFrequencies].getRemainder();
                    }
                }
            } else { //FOR NON SEASONAL VARIABLES
                // For a non-seasonal variable the detrended series is used, unless detrending left
                // it constant, in which case the raw refined series is used instead.
                isVariableSeasonal[eachAttributes] = false;
                if (trendHandlerObject[eachAttributes].isTrendDetected()) {
                    BasicStatistics statistics = new BasicStatistics(detrendedSeries);
                    if(statistics.isZeroVariance()){
                        stlResidual[eachAttributes] = refinedSeries[eachAttributes];
                    }
                    else{
                        stlResidual[eachAttributes] = detrendedSeries;
                    }
                }
                else{
                    stlResidual[eachAttributes] = refinedSeries[eachAttributes];
                }
            }
        }

        // A second sweep catches series whose residual turned constant after detrending or STL.
        // The indices refer to the already reduced rows.
        ArrayList<Integer> detrendedZeroVarianceIndices = new ArrayList<Integer>();
        ArrayList<Double> detrendedZeroVarianceMean = new ArrayList<Double>();
        for (int eachSTLResidual = 0; eachSTLResidual < stlResidual.length; eachSTLResidual++) {
            BasicStatistics statistics = new BasicStatistics(stlResidual[eachSTLResidual]);
            if (statistics.isZeroVariance()) {
                detrendedZeroVarianceIndices.add(eachSTLResidual);
                detrendedZeroVarianceMean.add(statistics.getMean());
            }
        }

        // These residual rows are removed as well, and the relation map is renumbered a second
        // time.
        if (detrendedZeroVarianceIndices.size() != 0 || !detrendedZeroVarianceIndices.isEmpty()) {
            stlResidual = removeRows(stlResidual, detrendedZeroVarianceIndices);
            attributes = stlResidual.length;
            if (multivariateVariableRelationHashMap.size() != 0) {
                multivariateVariableRelationHashMap = variableRelationHashMapIndexChange(multivariateVariableRelationHashMap, detrendedZeroVarianceIndices);
            }
        }
        // The renumbered map is stored back because fitRegressionModel reads it from the
        // parameters.
        parameters.setmultivariateVariableRelationHashMap(multivariateVariableRelationHashMap);

        //AR lags per variable, or the user's optimal lag for all variables
        if (parameters.getOptimalLag() == null) {
            // getARLag returns 0 for any variable whose autocorrelation order exceeds maxLag,
            // which sends the fit down the AIC search path below.
            lags = getARLag(stlResidual, maxLag);
        } else {
            lags = new int[attributes];
            Arrays.fill(lags, parameters.getOptimalLag());
        }
        //If there are no variables with zero lag then fit the regression model directly if not we will choose optimal lag based on aic.
        sumOfLags = 0;
        maxOfLags = 0;
        // The sum of the lags gives the regressor count and the maximum gives the rows lost at the
        // start of each series.
        for (int eachLag = 0; eachLag < lags.length; eachLag++) {
            if (lags[eachLag] > maxOfLags) {
                maxOfLags = lags[eachLag];
            }
            sumOfLags += lags[eachLag];
        }
        //check if any variables have zero lag.
        allowFitRegression = true;
        ArrayList<Integer> zeroLagIndices = new ArrayList<>();
        // Any zero lag means that variable has no own regressors yet, so its lag must be chosen by
        // AIC instead of fitting directly.
        for (int eachLag = 0; eachLag < attributes; eachLag++) {
            if (lags[eachLag] == 0) {
                allowFitRegression = false;
                zeroLagIndices.add(eachLag);
            }
        }
        //obtaining exogenous variables
        double[][] pastExogSeries = null;
        double[][] futureExogSeries = null;
        if (pastExogenous != null && !pastExogenous.isEmpty()) {
            int exogenousAttributesSize = pastExogenous.size();
            // The future exogenous rows are sized to the horizon in both branches.
            futureExogSeries = new double[exogenousAttributesSize][parameters.getForecast()];
            if (futureExogenous != null && !futureExogenous.isEmpty()) {
                pastExogSeries = new double[exogenousAttributesSize][];
                for (int eachExogAttributeIndex = 0; eachExogAttributeIndex < exogenousAttributesSize; eachExogAttributeIndex++) {
                    // Past exogenous series are refined on the same time grid and interval as the
                    // endogenous ones, so row counts match. Blank future values are filled
                    // linearly between the forecast steps.
                    pastExogSeries[eachExogAttributeIndex] = new RefineTimeSeries(new ArrayList<Long>(time), new ArrayList<>(pastExogenous.get(eachExogAttributeIndex)), parameters.getInterval(), parameters.isSmoothenAnomalies()).getSeries();
                    futureExogSeries[eachExogAttributeIndex] = new RefineTimeSeries(LongStream.range(0, futureExogenous.get(eachExogAttributeIndex).size()).boxed().collect(Collectors.toCollection(ArrayList::new)), new ArrayList<>(futureExogenous.get(eachExogAttributeIndex)), 1L, false).getSeries();
                }
            } else {
                // Without future values each exogenous series is forecast on its own with the
                // BLEND_2 univariate model. Its refined series becomes the past rows, and the
                // estimates past the refined length become the future rows; for example, refined
                // length 40 and horizon 5 take estimates 40 to 44.
                pastExogSeries = new double[exogenousAttributesSize][];
                for (int eachExogIndex = 0; eachExogIndex < exogenousAttributesSize; eachExogIndex++) { //predicting exogenous variable to forecast the dependent variable
                    UnivariateForecast futureExogForecast = new UnivariateForecastHandler().forecast(new ArrayList<Long>(time), pastExogenous.get(eachExogIndex), new ForecastParameters().setSmoothenAnomalies(parameters.isSmoothenAnomalies()).setAllowUnlimitedForecast(true).setForecast(parameters.getForecast()).setForecastModels(new ForecastModel[]{ForecastModel.BLEND_2}));
                    pastExogSeries[eachExogIndex] = futureExogForecast.getRefinedSeries();
                    futureExogSeries[eachExogIndex] = Arrays.copyOfRange(futureExogForecast.getEstimates(), futureExogForecast.getRefinedSeries().length, futureExogForecast.getEstimates().length);
                }
            }
        }

        //OLS REGRESSION
        OLSRegressionResult[] regressionFits = null;
        // With every lag nonzero the regressions are fitted in one pass.
        if (allowFitRegression) {
            //fit the regression directly.
            regressionFits = fitRegressionModel(stlResidual, pastExogSeries, lags, sumOfLags, maxOfLags, parameters);
            // A null result means the fit threw a ZMLException. The error is raised unless
            // univariate fallback is allowed, in which case the multivariate flag is cleared.
            if (regressionFits == null) {
                if (!parameters.isAllowUnivariateModel()) {
                    throw new ZMLException(500, "Could not evaluate the parameters because of matrix singularity");
                }
                parameters.setMultivariate(false);
            }
        } else {
            //choose optimal lag based on aic and fit a regression
            if (!isUserDefinedMaxLag) {
                // The search bound is recomputed with the matrix-size limit and with the number of
                // attributes left after both removals.
                maxLag = getMaxLag(sizeOfRefinedSeries, attributes, true);
                if (maxLag == 0 || maxLag < 7) {
                    maxLag = minMaxLag(maxLag, attributes, sizeOfRefinedSeries);
                }
            }
            // Tries lag combinations for the zero-lag variables and keeps the fit with the lowest
            // AIC seen before the first non-improvement; it also replaces varLags and lags.
            regressionFits = getOptimalLagBasedOnAIC(stlResidual, pastExogSeries, maxLag, parameters, lags, zeroLagIndices);
            if (regressionFits == null) {
                if (!parameters.isAllowUnivariateModel()) {
                    throw new ZMLException(500, "Could not evaluate the parameters because of matrix singularity");
                }
                parameters.setMultivariate(false);
            }
        }
        double[][] pastPredictions;
        double[][] residuals;
        double[] individualForecast;
        // globalMaxLag is an instance field, set afresh here for this call's lags.
        globalMaxLag = -1;
        // The loop is skipped when fitting failed, leaving globalMaxLag at -1 for the univariate
        // path.
        for (int eachLag = 0; regressionFits != null && eachLag < attributes; eachLag++) {
            int maxOfLag = varLags[eachLag].getMaxOfLags();
            if (maxOfLag > globalMaxLag)
                globalMaxLag = maxOfLag;
        }
        // With custom relations, variables can have different maximum lags and so different
        // residual lengths. Every residual is cut to the length left after globalMaxLag (for
        // example 100 - 5 = 95), so all of them have the same size.
        if (allowFitRegression && multivariateVariableRelationHashMap.size() != 0) {
            maximumLag = -1;
            for (int eachLag = 0; regressionFits != null && eachLag < attributes; eachLag++) {
                int maxOfLag = varLags[eachLag].getMaxOfLags();
                if (maxOfLag > maximumLag)
                    maximumLag = maxOfLag;
            }
            double[][] residual = new double[attributes][];
            if (regressionFits != null) {
                for (int eachAttribute = 0; eachAttribute < attributes; eachAttribute++) {
                    residual[eachAttribute] = Arrays.copyOf(regressionFits[eachAttribute].getResiduals(), stlResidual[eachAttribute].length - globalMaxLag);
                    regressionFits[eachAttribute].setResiduals(residual[eachAttribute]);
                }
            }
        }
        // Univariate fallback: each series is forecast independently with the ensemble model, and
        // no VAR lags are reported.
        if (!parameters.isMultivariate()) {
            // Every raw series is forecast, constant ones included.
            attributes = series.size();
            // The estimates and refined series are sized from the raw observation count of series
            // 0.
            int observations = series.get(0).size();
            UnivariateForecast[] predictions = new UnivariateForecast[attributes];
            double[][] estimateMatrix = new double[attributes][(observations + parameters.getForecast())];
            double[][] refinedSeriesUnivariate = new double[attributes][observations];
            for (int eachColumn = 0; eachColumn < attributes; eachColumn++) {
                predictions[eachColumn] = new UnivariateForecastHandler().singleSeriesForecast(time, series.get(eachColumn), parameters.getInterval(), true, true, parameters.getMissingDataInfo(), parameters.getForecast(), -1, parameters.getMinimumFrequency(), false, ForecastModel.ENSEMBLE_MODEL, STLModel.COMPETE, new FitOLSRegression(), new ETSParameters(), new ARIMAParameters());
                estimateMatrix[eachColumn] = predictions[eachColumn].getEstimates();
                refinedSeriesUnivariate[eachColumn] = predictions[eachColumn].getRefinedSeries();
                // The AICc values are summed here and averaged over the series before being
                // returned.
                consolidatedAIC += predictions[eachColumn].getPerformanceIndicators().getAICc();
            }
            // Transposed to one row per time step, the shape that forecastVSTimeArray and
            // postProcess expect.
            estimateMatrix = MatrixUtils.createRealMatrix(estimateMatrix).transpose().getData();
            double[][] postprocessedEstimates = null;
            if (parameters.isSuppressNegatives() || parameters.isCount() || parameters.isPercentage() || parameters.reportAsInteger() || parameters.getUpperBound() != null || parameters.getLowerBound() != null) {
                postprocessedEstimates = postProcess(MatrixUtils.createRealMatrix(estimateMatrix).getData(), parameters);
                // Forecast timestamps continue from the first series' last timestamp; rows are
                // read from index sizeOfRefinedSeries onward.
                forecastVsTime = forecastVSTimeArray(postprocessedEstimates, predictions[0].getLastTimestamp(), parameters.getInterval(), parameters.getForecast(), sizeOfRefinedSeries);
            } else {
                forecastVsTime = forecastVSTimeArray(estimateMatrix, predictions[0].getLastTimestamp(), parameters.getInterval(), parameters.getForecast(), sizeOfRefinedSeries);
            }
            for (int eachColumn = 0; eachColumn < attributes; eachColumn++) {
                // Each prediction receives only its own forecast slice: column eachColumn, rows
                // sizeOfRefinedSeries onward, for the horizon length.
                predictions[eachColumn].setForecast(parameters, MatrixUtils.createRealMatrix(postprocessedEstimates == null ? estimateMatrix : postprocessedEstimates).getColumnVector(eachColumn).getSubVector(sizeOfRefinedSeries, parameters.getForecast()).toArray());
            }
            consolidatedAIC = DecimalFormatUtils.fourDecimalFormat(consolidatedAIC / attributes);
            return new MultivariateForecast(forecastVsTime, estimateMatrix, postprocessedEstimates, refinedSeriesUnivariate, predictions).setConsolidatedAIC(consolidatedAIC).setForecastPoints(parameters.getForecast()).setTrainSplit(refinedSeriesUnivariate[0].length).setLastTimeStamp(lastTimestamp).setInterval(parameters.getInterval()).setOptimalLag(0).setMaxLag(0).setMultivariate(false);
        }

        // VAR path: each variable's fitted equation is applied recursively to the residual series.
        pastPredictions = new double[attributes][];
        residuals = new double[attributes][];
        forecastVsTime = new ArrayList<>();
        individualForecast = null;
        // Time-by-variable matrix of residuals that grows by one forecast row per step, so later
        // steps use earlier forecasts as lagged inputs.
        double[][] forecastMatrix = MatrixUtils.createRealMatrix(stlResidual).transpose().getData();
        double[][] finalPrediction;
        // The original row count marks where history ends and forecasts begin when the rows are
        // split later.
        int forecastMatrixLength = forecastMatrix.length;
        double[][] eachVariableData = null;

        // The layout is lag-major: the coefficient for variable v at lag index l sits in column l
        // * attributes + v. For example, with 3 variables, lag index 1 of variable 2 is column 5.
        double[][] coefficientMatrix = new double[attributes][attributes * globalMaxLag];
        multivariateVariableRelationHashMap = parameters.getmultivariateVariableRelationHashMap();
        for (int eachForecast = 0; eachForecast < parameters.getForecast(); eachForecast++) {
            individualForecast = new double[attributes];
            int forecastLength = forecastMatrix.length;
            for (int eachVariable = 0; eachVariable < attributes; eachVariable++) {
                int eachMaxOfLag = varLags[eachVariable].getMaxOfLags();
                int eachSumOfLag = varLags[eachVariable].getSumOfLags();
                int[] selectedVariables = multivariateVariableRelationHashMap.get(eachVariable);
                // The last eachMaxOfLag rows plus an all-zero placeholder row give
                // independentMatrix exactly one record, placed at the placeholder. With 100 rows
                // and a maximum lag of 3, rows 97 to 100 are taken, and the record uses rows 99,
                // 98 and 97.
                if (selectedVariables == null || selectedVariables.length == 0) {
                    eachVariableData = MatrixUtils.createRealMatrix(forecastMatrix).getData();
                    eachVariableData = addRow(eachVariableData, new double[attributes]);
                    eachVariableData = MatrixUtils.createRealMatrix(eachVariableData).getSubMatrix(forecastLength - eachMaxOfLag, (forecastLength), 0, (attributes - 1)).getData();

                }else {
                    eachVariableData = MatrixUtils.createRealMatrix(forecastMatrix).getData();
                    eachVariableData = addRow(eachVariableData, new double[attributes]);
                    // These are the same rows, but only the related columns, in relation order,
                    // matching the column layout used in training.
                    int[] selectedDataRange = IntStream.rangeClosed((forecastLength - eachMaxOfLag), (forecastLength)).toArray();
                    eachVariableData = MatrixUtils.createRealMatrix(eachVariableData).getSubMatrix(selectedDataRange, selectedVariables).getData();

                }
                // Only one record exists, so row 0 is the lagged input for this step.
                double[] independentLaggedSample = independentMatrix(eachVariableData, (varLags[eachVariable].getLags()), eachSumOfLag, eachMaxOfLag, false)[0];
                // The exogenous values for this step are appended after the lag values, in the
                // same order the exogenous columns were added during fitting.
                if (futureExogSeries != null) {
                    double[] independentLaggedExogSample = new double[independentLaggedSample.length + futureExogSeries.length];
                    System.arraycopy(independentLaggedSample, 0, independentLaggedExogSample, 0, independentLaggedSample.length);
                    for (int eachExogIndex = 0; eachExogIndex < futureExogSeries.length; eachExogIndex++) {
                        independentLaggedExogSample[independentLaggedSample.length + eachExogIndex] = futureExogSeries[eachExogIndex][eachForecast];
                    }
                    independentLaggedSample = independentLaggedExogSample;
                }

                double[] coefficients = regressionFits[eachVariable].getCoefficients();
                // The coefficient matrix is filled once, on the first step, walking related
                // variables and their lags in the same order independentMatrix builds columns.
                // Exogenous coefficients follow the lag coefficients and are not stored.
                if (eachForecast == 0) {
                    for (int eachRelated = 0, eachCoefficient = 0; eachRelated < varLags[eachVariable].getLags().length; eachRelated++) {
                        for (int eachLag = 0; eachLag < varLags[eachVariable].getLags()[eachRelated]; eachLag++) {
                            coefficientMatrix[eachVariable][eachLag * attributes + (selectedVariables == null || selectedVariables.length == 0 ? eachRelated : selectedVariables[eachRelated])] = coefficients[eachCoefficient++];
                        }
                    }
                }
                individualForecast[eachVariable] = ComputePredictions.estimateLinear(coefficients, independentLaggedSample, true);
            }
            // The new row immediately becomes the latest lag input for the next step.
            forecastMatrix = addRow(forecastMatrix, individualForecast);
        }
        // Back to one row per variable, matching finalPrediction.
        forecastMatrix = MatrixUtils.createRealMatrix(forecastMatrix).transpose().getData();
        finalPrediction = new double[attributes][sizeOfRefinedSeries + parameters.getForecast()]; //sizeOfRefinedSeries + forecastpoints
        //first globalMaxLag residual values, then the forecasts after the refined series
        for(int index = 0;index<attributes;index++){
            System.arraycopy(stlResidual[index], 0, finalPrediction[index], 0, globalMaxLag);
            System.arraycopy(forecastMatrix[index], forecastMatrixLength, finalPrediction[index], stlResidual[index].length, forecastMatrix[index].length - forecastMatrixLength);
        }
        for (int eachVariable = 0; eachVariable < attributes; eachVariable++) {
            pastPredictions[eachVariable] = regressionFits[eachVariable].getPredictions();
            residuals[eachVariable] = regressionFits[eachVariable].getResiduals();
        }
        // In-sample fitted values overwrite positions from each variable's own maximum lag. For
        // example, with 100 points and a lag of 2, positions 2 to 99 receive the 98 fitted values.
        for (int eachVariable = 0; eachVariable < attributes; eachVariable++) {
            int optiLag = varLags[eachVariable].getMaxOfLags();
            int pairs = sizeOfRefinedSeries - optiLag;
            for (int eachData = 0; eachData < pairs; eachData++) {
                finalPrediction[eachVariable][eachData + optiLag] = pastPredictions[eachVariable][eachData];
            }
        }
        STLDecomposition stl = new STLDecomposition();
        for (int eachSeries = 0; eachSeries < attributes; eachSeries++) {
            // A nonzero first STL frequency marks a variable that went down the STL path; the
            // others are only retrended.
            if (stlFreq[eachSeries][0] != 0) {
                //adding trend and seasonal components back to the predictions
                for (int eachValidFrequency = TOP_N_SEASONAL_PROFILE_FREQUENCIES-1; eachValidFrequency >= 0; eachValidFrequency--) {
                    if (eachSTLValid[eachSeries][eachValidFrequency]) {
                        double[] seasonalForecast = stl.forecastSeasonalComponent(eachSTL[eachSeries][eachValidFrequency].getSeasonal(), parameters.getForecast(), stlFreq[eachSeries][eachValidFrequency]);
                        double[] trendForecast = stl.forecastTrendComponent(refineTimeSeries.getDummyTime(), eachSTL[eachSeries][eachValidFrequency].getTrend(), parameters.getForecast());
                        int totalInstants = finalPrediction[0].length;
                        for (int eachInstant = 0; eachInstant < totalInstants; eachInstant++) {
                            finalPrediction[eachSeries][eachInstant] = trendForecast[eachInstant] + seasonalForecast[eachInstant] + finalPrediction[eachSeries][eachInstant];
                        }
                    }
                }
            } else {
                // Non-seasonal variables get their detected trend added back, and remain unchanged
                // when no trend was found.
                finalPrediction[eachSeries] = trendHandlerObject[eachSeries].isTrendDetected() ? trendHandlerObject[eachSeries].retrendWithoutScaling(finalPrediction[eachSeries]) : finalPrediction[eachSeries];
            }
        }
        // Guard against runaway forecasts. Each variable's forecast tail is fitted against step
        // numbers 1..horizon with linear, exponential and power models, no intercept. If
        // exponential or power is selected, the forecast is rejected.
        if (!parameters.isAllowExponentialVARForecast()) {
            LinkedHashSet<ModelDesign.RegressionModel> regressionModels = new LinkedHashSet<>();
            regressionModels.add(ModelDesign.RegressionModel.LINEAR);
            regressionModels.add(ModelDesign.RegressionModel.EXPONENTIAL);
            regressionModels.add(ModelDesign.RegressionModel.POWER);
            double[] dependentVariableforTrendFit = IntStream.range(1, parameters.getForecast() + 1).mapToDouble(i -> i).toArray();
            for (int eachVariable = 0; eachVariable < attributes; eachVariable++) {
                double[][] indpendentVariableTransposed = MatrixUtils.createRealMatrix(new double[][]{Arrays.copyOfRange(finalPrediction[eachVariable], sizeOfRefinedSeries, sizeOfRefinedSeries + parameters.getForecast())}).transpose().getData();
                OLSRegressionResult result = new FitOLSRegression().setAllowAlternativeModel(false).setNoIntercept(true).setRegressionModels(regressionModels).fit(dependentVariableforTrendFit, indpendentVariableTransposed);
                if (result.getRegressionModel().equals(ModelDesign.RegressionModel.EXPONENTIAL) || (result.getRegressionModel().equals(ModelDesign.RegressionModel.POWER))) {
                    throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID, "Poor data quality, Forecast may go exponential");
                }
            }
        }

        // Constant series are reinserted in the reverse order of their removal, residual sweep
        // first, so each stored index lands in the matrix it was taken from. For example, 4
        // variables with var 1 removed first and reduced index 2 removed second rebuild to 3 rows,
        // then 4.
        if (!detrendedZeroVarianceIndices.isEmpty()) {
            finalPrediction = addZeroVarianceNaiveForecast(detrendedZeroVarianceIndices, detrendedZeroVarianceMean, finalPrediction);
            attributes = finalPrediction.length;
            // The lags array is widened in the same way, with 0 at each reinserted position.
            lags = addElements(lags, detrendedZeroVarianceIndices);
        }
        if (!zeroVarianceIndices.isEmpty()) {
            finalPrediction = addZeroVarianceNaiveForecast(zeroVarianceIndices, zeroVarianceMean, finalPrediction);
            attributes = finalPrediction.length;
            lags = addElements(lags, zeroVarianceIndices);
        }

        // Per-variable indicators: constant series count zero model parameters, while modelled
        // ones use their coefficient count.
        UnivariateForecast[] eachSeriesPI = new UnivariateForecast[attributes];
        int regressionFitIndex = 0;
        TrendHandler trendHandlerStatistics;
        PerformanceIndicators performanceIndicators;
        for (int eachVariable = 0; eachVariable < attributes; eachVariable++) {
            // Trend statistics come from the untouched copy of the refined series, in original
            // variable order.
            trendHandlerStatistics = new TrendHandler(copyOfRefinedSeries[eachVariable], true);
            if (!detrendedZeroVarianceIndices.isEmpty() && detrendedZeroVarianceIndices.contains(eachVariable)) {
                performanceIndicators = new PerformanceIndicators(copyOfRefinedSeries[eachVariable], finalPrediction[eachVariable], 0);
                eachSeriesPI[eachVariable] = new UnivariateForecast(performanceIndicators, null).setZeroVariance(true).setHasTrend(trendHandlerStatistics.isTrendDetected()).setTrendStrength(trendHandlerStatistics.getTrendStrength()).setTrendDirection(trendHandlerStatistics.getTrendDirection());
            } else if (!zeroVarianceIndices.isEmpty() && zeroVarianceIndices.contains(eachVariable)) {
                performanceIndicators = new PerformanceIndicators(copyOfRefinedSeries[eachVariable], finalPrediction[eachVariable], 0);
                eachSeriesPI[eachVariable] = new UnivariateForecast(performanceIndicators, null).setZeroVariance(true).setHasTrend(trendHandlerStatistics.isTrendDetected()).setTrendStrength(trendHandlerStatistics.getTrendStrength()).setTrendDirection(trendHandlerStatistics.getTrendDirection());
            } else {
                // regressionFitIndex advances only for modelled series, so it walks the
                // reduced-index arrays (fits, STL frequency and strength) while eachVariable walks
                // all series.
                performanceIndicators = new PerformanceIndicators(copyOfRefinedSeries[eachVariable], finalPrediction[eachVariable], regressionFits[regressionFitIndex].getCoefficients().length);
                eachSeriesPI[eachVariable] = new UnivariateForecast(performanceIndicators, regressionFits[regressionFitIndex]).setZeroVariance(false).setHasTrend(trendHandlerStatistics.isTrendDetected()).setTrendStrength(trendHandlerStatistics.getTrendStrength()).setTrendDirection(trendHandlerStatistics.getTrendDirection()).setFrequency(stlValidFrequency[regressionFitIndex]).setIsSeasonal(stlStrength[regressionFitIndex] > 0 ? isVariableSeasonal[regressionFitIndex] : false).setSeasonalityStrength(stlStrength[regressionFitIndex]);
                regressionFitIndex++;
            }
        }
        finalPrediction = MatrixUtils.createRealMatrix(finalPrediction).transpose().getData();
        // Parameter count for the VAR AIC: attributes squared times the largest lag. For example,
        // 3 variables with lag 2 give 18.
        int modelParameters = (attributes) * (attributes * maxOfLags);
        VARPerformanceIndicators varPI = new VARPerformanceIndicators(attributes, sizeOfRefinedSeries, residuals, modelParameters, maxOfLags, coefficientMatrix, parameters.getForecast());
        double[][] postprocessedFinalPrediction = null;
        // Post-processing runs on a rebuilt copy, so the returned finalPrediction keeps the
        // unclamped values next to the processed ones.
        if (parameters.isSuppressNegatives() || parameters.isCount() || parameters.isPercentage() || parameters.reportAsInteger() || parameters.getUpperBound() != null || parameters.getLowerBound() != null) {
            postprocessedFinalPrediction = postProcess(MatrixUtils.createRealMatrix(finalPrediction).getData(), parameters);
            forecastVsTime = forecastVSTimeArray(postprocessedFinalPrediction, lastTimestamp, parameters.getInterval(), parameters.getForecast(), sizeOfRefinedSeries);
        } else {
            forecastVsTime = forecastVSTimeArray(finalPrediction, lastTimestamp, parameters.getInterval(), parameters.getForecast(), sizeOfRefinedSeries);
        }
        MultivariateForecast forecastResults = new MultivariateForecast(forecastVsTime, finalPrediction, postprocessedFinalPrediction, copyOfRefinedSeries, eachSeriesPI, lags).setConsolidatedAIC(varPI.getAIC()).setForecastPoints(parameters.getForecast()).setLastTimeStamp(lastTimestamp).setInterval(parameters.getInterval()).setMaxLag(maxLag).setMultivariate(true);
        // The forecast error variance decomposition is computed only on request, from the same VAR
        // performance indicators.
        if (parameters.isCalculateFEVD()) {
            forecastResults.setFevd(varPI.calculateFEVD());
        }
        return forecastResults;
    }

    /**
     * Enumerates lag combinations for the zero-lag variables in odometer order, keeping the other
     * lags fixed. Each combination is fitted and scored by VAR AIC, and the search stops at the
     * first fitted combination whose AIC does not improve. The best fit's varLags and lags are
     * written to the fields. bestIndex starts at 1, so if no combination improves, the first
     * combination's entries are returned.
     */
    private OLSRegressionResult[] getOptimalLagBasedOnAIC(double[][] series, double[][] exogSeries, int maxLag, ForecastParameters params, int[] lags, ArrayList<Integer> zeroLagIndices) {
        int modelParameters = 0;
        int attributes = series.length;
        int bestIndex = 1;
        double lowestAIC = Double.MAX_VALUE;
        // One slot per combination; for example, maxLag 7 with 2 zero-lag variables gives 49.
        double[] consolidatedAIC = new double[(int) Math.pow(maxLag, zeroLagIndices.size())];
        double[][] residual = null;
        OLSRegressionResult[] regressionFits = null;
        Map<Integer, OLSRegressionResult[]> resultsForEachLag = new HashMap<>();
        Map<Integer, VariableLags[]> varLagsForEachLag = new HashMap<>();
        Map<Integer, int[]> allCombolag = new HashMap<>();
        if (zeroLagIndices != null) {
            int zeroLagCount = zeroLagIndices.size();
            if (zeroLagCount != 0) {
                int[][] combinations = optimalLagsPossibleCombinations(zeroLagCount, maxLag); // all lag combinations for the zero-lag variables; the one with the lowest AIC is kept
                for (int i = 1; i <= combinations.length; i++) {
                    // A fresh copy per combination keeps the nonzero lags fixed while only the
                    // zero-lag positions change.
                    int[] eachNonZeroLags = Arrays.copyOf(lags, lags.length);
                    for (int eachLag = 0; eachLag < zeroLagCount; eachLag++) {
                        eachNonZeroLags[zeroLagIndices.get(eachLag)] = combinations[i - 1][eachLag];
                    }
                    int eachSumOfLags = 0;
                    int eachMaxOfLag = 0;
                    for (int eachLag = 0; eachLag < eachNonZeroLags.length; eachLag++) {
                        if (eachNonZeroLags[eachLag] > eachMaxOfLag) {
                            eachMaxOfLag = eachNonZeroLags[eachLag];
                        }
                        eachSumOfLags += eachNonZeroLags[eachLag];
                    }
                    modelParameters = (attributes) * (attributes * eachMaxOfLag);
                    regressionFits = fitRegressionModel(series, exogSeries, eachNonZeroLags, eachSumOfLags, eachMaxOfLag, params);
                    resultsForEachLag.put(i, regressionFits);
                    // The varLags array just built by fitRegressionModel is captured. Each fit
                    // allocates a new array, so the captured one is not overwritten by later fits.
                    varLagsForEachLag.put(i, varLags);
                    allCombolag.put(i, eachNonZeroLags);
                    int maximumLag = -1;
                    for (int eachLag = 0; regressionFits != null && eachLag < attributes; eachLag++) {
                        int maxOfLag = varLags[eachLag].getMaxOfLags();
                        if (maxOfLag > maximumLag)
                            maximumLag = maxOfLag;
                    }
                    residual = new double[attributes][];
                    if (regressionFits != null) {
                        for (int eachAttribute = 0; eachAttribute < attributes; eachAttribute++) {
                            // Residuals are cut to the length left after the largest lag, so every
                            // variable has the same length for the VAR indicators.
                            residual[eachAttribute] = Arrays.copyOf(regressionFits[eachAttribute].getResiduals(), series[0].length - maximumLag);
                            regressionFits[eachAttribute].setResiduals(residual[eachAttribute]);
                        }
                        resultsForEachLag.put(i, regressionFits);
                        VARPerformanceIndicators varPI = new VARPerformanceIndicators(attributes, series[0].length, residual, modelParameters, eachMaxOfLag, null, params.getForecast());
                        consolidatedAIC[i - 1] = varPI.getAIC();
                        // The search is greedy: it ends at the first fitted combination that does
                        // not lower the AIC. Combinations whose fit returned null neither win nor
                        // stop the search.
                        if (lowestAIC > consolidatedAIC[i - 1]) {
                            lowestAIC = consolidatedAIC[i - 1];
                            bestIndex = i;
                        } else {
                            break;
                        }
                    }
                }
            }
        }
        varLags = varLagsForEachLag.get(bestIndex);
        this.lags = allCombolag.get(bestIndex);
        return resultsForEachLag.get(bestIndex);
    }

    /**
     * Lists every length-arraySize vector with entries 1..maxLag, with the last position changing
     * fastest. For arraySize 2 and maxLag 3 this gives [1,1], [1,2], [1,3], [2,1], ... [3,3],
     * which is 9 rows.
     */
    private int[][] optimalLagsPossibleCombinations(int arraySize, int maxLag) {
        int[] array = new int[arraySize];
        Arrays.fill(array, 1);
        int combination = (int) Math.pow(maxLag, arraySize);
        int[][] combo = new int[combination][arraySize];

        for (int eachCombination = 0; eachCombination < combination; eachCombination++) {
            combo[eachCombination] = Arrays.copyOf(array, arraySize);
            int eachElement = arraySize - 1;
            while (eachElement >= 0) {
                array[eachElement]++;
                if (array[eachElement] <= maxLag)
                    break;
                array[eachElement] = 1;
                if (eachElement == 0) {
                    // After the final combination the counter wraps back to all ones, so the loop
                    // never indexes past the array.
                    Arrays.fill(array, 1);
                }
                eachElement--;
            }
        }
        return combo;
    }


    /**
     * Fits one linear no-intercept OLS per variable, regressing its residual from maxOfLags onward
     * on lagged values of its related variables plus any exogenous columns. It writes varLags as
     * it goes. Any ZMLException turns the whole result into null.
     */
    private OLSRegressionResult[] fitRegressionModel(double[][] series, double[][] exogSeries, int[] lags, int sumOfLags, int maxOfLags, ForecastParameters parameters) {
        int attributes = series.length;
        double[][] reducedSeries;
        double[] dependentVariableCopy;
        int finalDimension = series[0].length;
        int pairs = 0;
        int[] eachFeatureRelation;
        HashMap<Integer, int[]> featureRelationHashMap = parameters.getmultivariateVariableRelationHashMap();
        OLSRegressionResult[] regressionFits = new OLSRegressionResult[attributes];
        LinkedHashSet<ModelDesign.RegressionModel> regressionModels = new LinkedHashSet<>();
        regressionModels.add(ModelDesign.RegressionModel.LINEAR);
        // The caller's sum and maximum are kept, because variables with custom relations overwrite
        // the parameters with their own values.
        int sumOfLagsCopy = sumOfLags;
        int maxOfLagsCopy = maxOfLags;
        try {
            int[] newLags;
            int[] selectedColumns = IntStream.range(0, finalDimension).toArray();
            varLags = new VariableLags[attributes];
            for (int eachVariable = 0; eachVariable < attributes; eachVariable++) {
                dependentVariableCopy = null;
                eachFeatureRelation = featureRelationHashMap.get(eachVariable);
                // No relation means the variable is regressed on every variable, with the global
                // lags.
                if (eachFeatureRelation == null || eachFeatureRelation.length == 0) {
                    newLags = lags;
                    reducedSeries = series;
                    sumOfLags = sumOfLagsCopy;
                    maxOfLags = maxOfLagsCopy;
                    dependentVariableCopy = Arrays.copyOfRange(series[eachVariable], maxOfLags, finalDimension);
                    varLags[eachVariable] = new VariableLags().setVariableIndex(eachVariable).setLags(lags).setEachFeatureRelationIndices(eachFeatureRelation).setSumOfLags(sumOfLagsCopy).setMaxOfLags(maxOfLagsCopy);
                } else {
                    // Only the rows of the related variables are taken, in relation order, across
                    // all time columns.
                    reducedSeries = MatrixUtils.createRealMatrix(series).getSubMatrix(eachFeatureRelation,selectedColumns).getData();
                    newLags = new int[eachFeatureRelation.length];
                    sumOfLags = 0;
                    maxOfLags = 0;
                    int dependentVariableIndex = -1;
                    for (int eachIndex = 0; eachIndex < eachFeatureRelation.length; eachIndex++) {
                        if (eachFeatureRelation[eachIndex] == eachVariable) {
                            dependentVariableIndex = eachIndex;
                        }
                    }
                    for (int eachLag = 0; eachLag < eachFeatureRelation.length; eachLag++) {
                        // Lags are looked up by original variable index, then summed and maximised
                        // over the related set only.
                        newLags[eachLag] = lags[eachFeatureRelation[eachLag]];
                        if (newLags[eachLag] > maxOfLags) {
                            maxOfLags = newLags[eachLag];
                        }
                        sumOfLags += newLags[eachLag];
                    }
                    // The target drops its first maxOfLags points, the ones that lack a full lag
                    // history.
                    dependentVariableCopy = Arrays.copyOfRange(series[eachVariable], maxOfLags, finalDimension);
                    varLags[eachVariable] = new VariableLags().setVariableIndex(eachVariable).setLags(newLags).setEachFeatureRelationIndices(eachFeatureRelation).setSumOfLags(sumOfLags).setMaxOfLags(maxOfLags);
                }
                pairs = finalDimension - maxOfLags;
                double[][] independentMatrix = new double[pairs][];
                // independentMatrix expects time in rows and variables in columns.
                double[][] transposedReducedSeries = MatrixUtils.createRealMatrix(reducedSeries).transpose().getData();
                independentMatrix = independentMatrix(transposedReducedSeries, newLags, sumOfLags, maxOfLags, false);
                if (exogSeries != null) {
                    for (int eachExogIndex = 0; eachExogIndex < exogSeries.length; eachExogIndex++) {
                        // Exogenous values are aligned to the target's time steps by dropping the
                        // same leading maxOfLags entries.
                        independentMatrix = appendColumn(independentMatrix, Arrays.copyOfRange(exogSeries[eachExogIndex], maxOfLags, exogSeries[eachExogIndex].length));
                    }
                }
                regressionFits[eachVariable] = new FitOLSRegression().setRegressionModels(regressionModels).setAllowAlternativeModel(false).setNoIntercept(true).fit(dependentVariableCopy, independentMatrix);
            }
        } catch (ZMLException singularMatrixException) {
            if (parameters.isAllowUnivariateModel()) {
                parameters.setMultivariate(false);
            }
            regressionFits = null;
        }
        return regressionFits;
    }

    /**
     * Builds one regression row per time step t from maxOfLags on, with data rows indexed by time
     * and columns by variable. Column 0 contributes its values at t-1 down to t-lags[0], then each
     * other column j contributes lags[j] values the same way. For example, lags [2,1] at t=2 give
     * [x0(1), x0(0), x1(1)]. With isIncludePresentValue the other columns also include time t,
     * adding one column each.
     */
    private static double[][] independentMatrix(double[][] data, int[] lags, int sumOfLags, int maxOfLags, boolean isIncludePresentValue) {
        int population = data.length;
        int columns;
        if (isIncludePresentValue) {
            columns = sumOfLags + lags.length - 1;
        } else {
            columns = sumOfLags;
        }
        int records = population - maxOfLags;
        // lags[0] may be 0, in which case column 0 contributes no regressors.
        int targetLag = lags[0];
        int[] featureLags = new int[lags.length - 1];
        System.arraycopy(lags, 1, featureLags, 0, lags.length - 1);
        double[][] matrix = new double[records][columns];
        double[] record = null;
        for (int eachRecord = maxOfLags; eachRecord < population; eachRecord++) {
            record = new double[columns];
            for (int eachTargetLag = 0; eachTargetLag < targetLag; eachTargetLag++) {
                record[eachTargetLag] = data[eachRecord - eachTargetLag - 1][0];
            }
            int carryLag = targetLag;
            if (isIncludePresentValue) {
                for (int feature = 0; feature < featureLags.length; feature++) {
                    int eachFeatureLag = 0;
                    while (eachFeatureLag <= featureLags[feature]) {
                        record[carryLag] = data[eachRecord - eachFeatureLag][feature + 1];
                        eachFeatureLag++;
                        carryLag++;
                    }
                }
            } else {
                for (int feature = 0; feature < featureLags.length; feature++) {
                    int eachFeatureLag = 0;
                    while (eachFeatureLag < featureLags[feature]) {
                        record[carryLag] = data[eachRecord - eachFeatureLag - 1][feature + 1];
                        eachFeatureLag++;
                        carryLag++;
                    }
                }
            }
            matrix[eachRecord - maxOfLags] = record;
        }
        return matrix;
    }

    /**
     * The base bound reserves one observation per attribute plus one: observations/(attributes+1)
     * - 1. With the limit, when attributes*maxLag*(observations-maxLag) reaches 4096, it takes the
     * smaller root of L^2 - nL + 4096/attributes = 0. For example, n=200 and 2 attributes give a
     * base of 65, and 2*65*135 = 17550 is over the limit. The root (200 - sqrt(31808))/2 is about
     * 10.8, so the result is 10. A non-positive discriminant gives 0.
     */
    public int getMaxLag(int observations, int attributes, boolean isIncludeRealMatrixUpperBound) {
        int realMatrixUpperBound = 4096;
        int maxLag = (observations / (attributes + 1)) - 1;
        if (isIncludeRealMatrixUpperBound) {
            double a, b, c;
            double root2 = 0.0;
            if (((attributes) * (maxLag) * (observations - maxLag)) >= realMatrixUpperBound) {
                a = 1;
                b = -1 * observations;
                c = realMatrixUpperBound / attributes;
                double discriminant = (b * b) - (4 * a * c);
                if (discriminant > 0) {
                    root2 = (-b - Math.sqrt(discriminant)) / (2 * a);
                }
                maxLag = (int) root2;
            }
        }
        return maxLag;
    }

    /**
     * For each series the Fourier transform decides seasonality. A seasonal series takes its
     * fundamental frequency as its lag when that is within maxLag and the threshold. Otherwise it
     * takes the first profile frequency below maxLag that is also within the threshold, or 0 if
     * none qualify; maxLag 1 forces 1. Non-seasonal series get 0.
     */
    public int[] getLag(double[][] series, int maxLag) throws ZMLException
    {
        frequency = new int[series.length];
        int[] freq = new int[series.length];
        for (int eachSeries = 0; eachSeries < series.length; eachSeries++) {
            FourierTransform fft = new FourierTransform(series[eachSeries], false);
            if (fft.isSeasonal()) {
                int eachFrequency = fft.getFundamentalFrequency();
                frequency[eachSeries] = eachFrequency;
                if ((eachFrequency > maxLag) || (eachFrequency > MAXIMUM_SEASONALITY_THRESHOLD)) {
                    if (maxLag > 1) {
                        for(int eachFreq : fft.getSeasonalityProfile()){
                            if((eachFreq < maxLag) && (eachFreq <= MAXIMUM_SEASONALITY_THRESHOLD)){
                                eachFrequency = eachFreq;
                                break;
                            }
                            eachFrequency = 0;
                        }
                    } else if (maxLag == 1) {
                        eachFrequency = 1;
                    } else {
                        eachFrequency = 0;
                    }
                }
                freq[eachSeries] = eachFrequency;
            }
        }
        return freq;
    }

    /**
     * Each series' lag is the autoregressive order suggested by its autocorrelation analysis. An
     * order larger than maxLag becomes 0; for example, maxLag 7 and order 9 give 0.
     */
    public int[] getARLag(double[][] series, int maxLag) throws InputDataException
    {

        int[] lags = new int[series.length];
        for (int eachSeries = 0; eachSeries < series.length; eachSeries++) {
            int optimalOrderForAR;
            AutoCorrelationAnalysis populatePlots = new AutoCorrelationAnalysis();
            populatePlots.populateAutoCorrelationAndCovariancePlots(series[eachSeries]);
            // The order optimisation runs after the autocorrelation plots are populated on the
            // same object, so the two calls keep this order.
            populatePlots.optimizeOrdersForARandMA(series[eachSeries]);
            optimalOrderForAR = populatePlots.getOptimalOrderForAutoRegression();
            lags[eachSeries] = optimalOrderForAR > maxLag ? 0 : optimalOrderForAR;
        }
        return lags;
    }

    /**
     * Returns a new matrix without the listed rows, keeping the others in order. For example, 4
     * rows with [1] removed keep rows 0, 2 and 3. The column count is taken from row 0.
     */
    private double[][] removeRows(double[][] matrix, List<Integer> removableindices)
    {
        int nRows = matrix.length;
        int nCols = matrix[0].length;
        int upperLimit = nRows;
        int[] rowIndices = new int[upperLimit - removableindices.size()];
        int eachRetainedIndex = 0;
        for (int eachIndex = 0; eachIndex < upperLimit; eachIndex++) {
            if (!removableindices.contains(eachIndex)) {
                rowIndices[eachRetainedIndex++] = eachIndex;
            }
        }
        int[] columnIndices = new int[nCols];
        Arrays.setAll(columnIndices, index ->index);

        int nRowIndices = rowIndices.length;
        int nColumnIndices = columnIndices.length;
        double[][] subMatrix = new double[nRowIndices][nColumnIndices];
        for (int eachRow = 0; eachRow < nRowIndices; eachRow++) {
            for (int eachColumn = 0; eachColumn < nColumnIndices; eachColumn++) {
                subMatrix[eachRow][eachColumn] = matrix[rowIndices[eachRow]][columnIndices[eachColumn]];
            }
        }
        return subMatrix;
    }

    /**
     * Tries lag limits 7, 3 and 1 in turn. Each candidate passes when a training split of
     * 4096/(attributes*lag)+lag keeps the design within 4096 elements and fits the series length.
     * If none passes, the incoming maxLag is kept. For example, 3 attributes and 300 points give a
     * split of 202, which passes with 7. With 50 points the value passed in is returned, or 1 if
     * it was 0.
     */
    private int minMaxLag(int maxLag, int attributes, int sizeOfRefinedSeries)
    {
        int minLag = 3;
        int minSeasonalLag = 7;
        int realMatrixUpperBound = 4096;
        int trainSplit = realMatrixUpperBound / (attributes * 7) + 7;
        if (((trainSplit - 7) * (attributes) * 7) <= realMatrixUpperBound && trainSplit < (sizeOfRefinedSeries) && trainSplit > (attributes * 7) && (trainSplit > (sizeOfRefinedSeries * 0.40) || (trainSplit > 100))) {
            maxLag = 7;
        } else if (trainSplit > (sizeOfRefinedSeries) || (trainSplit > (attributes * 7)) || (trainSplit < (attributes * 7))) {
            trainSplit = realMatrixUpperBound / ((attributes * 3)) + 3;
            if (((trainSplit - 3) * (attributes) * 3) <= realMatrixUpperBound && trainSplit < (sizeOfRefinedSeries) && trainSplit > (sizeOfRefinedSeries * 0.40)) {
                maxLag = 3;
            } else if (trainSplit < (sizeOfRefinedSeries * 0.40)) {
                trainSplit = realMatrixUpperBound / (attributes) + 1;
                if (((trainSplit - 1) * (attributes)) <= realMatrixUpperBound && trainSplit < (sizeOfRefinedSeries) && trainSplit > (sizeOfRefinedSeries * 0.40)) {
                    maxLag = 1;
                }
            }
        }
        return (maxLag == 0 ? 1 : maxLag);
    }

    /**
     * Widens the prediction matrix by inserting a constant row, filled with its stored mean, at
     * each listed index. The existing rows fill the remaining positions in order and are shared
     * rather than copied. For example, 2 rows and index [1] give pred0, mean, pred1.
     */
    private double[][] addZeroVarianceNaiveForecast(ArrayList<Integer> zeroVarianceIndices, ArrayList<Double> zeroVarianceMean, double[][] finalPrediction)
    {
        int finalPredictionLength = finalPrediction.length;
        int instants = finalPrediction[0].length;
        double[][] detrendedZeroVariancePredictions = new double[finalPredictionLength + zeroVarianceIndices.size()][instants];
        int index = 0;
        for (int eachSeries : zeroVarianceIndices) {
            Arrays.fill(detrendedZeroVariancePredictions[eachSeries], zeroVarianceMean.get(index));
            index++;
        }
        int finalPredictionIndex = 0;
        for (int eachSeries = 0; eachSeries < detrendedZeroVariancePredictions.length; eachSeries++) {
            if (!zeroVarianceIndices.contains(eachSeries)) {
                detrendedZeroVariancePredictions[eachSeries] = finalPrediction[finalPredictionIndex];
                finalPredictionIndex++;
            }
        }
        return detrendedZeroVariancePredictions;
    }

    /**
     * The returned matrix is new at the outer level only: the existing rows and the appended
     * forecast array are shared by reference.
     */
    private double[][] addRow(double[][] inputMatrix, double[] forecast)
    {
        double[][] matrix = new double[inputMatrix.length + 1][];
        for (int eachInputMatrixRow = 0; eachInputMatrixRow < inputMatrix.length; eachInputMatrixRow++) {
            matrix[eachInputMatrixRow] = inputMatrix[eachInputMatrixRow];
        }
        matrix[inputMatrix.length] = forecast;
        return matrix;
    }

    /**
     * Returns a copy with the column appended as the last column; the column must have at least as
     * many entries as the matrix has rows.
     */
    public double[][] appendColumn(double[][] matrix, double[] column)
    {
        int nColumns = matrix[0].length;
        int nRows = matrix.length;
        double[][] matrixOutput = new double[nRows][(nColumns + 1)];
        for (int eachRow = 0, eachColumn = 0; eachRow < nRows; eachRow++) {
            for (eachColumn = 0; eachColumn < nColumns; eachColumn++)
                matrixOutput[eachRow][eachColumn] = matrix[eachRow][eachColumn];
            matrixOutput[eachRow][nColumns] = column[eachRow];
            for (eachColumn = nColumns; eachColumn < nColumns; eachColumn++)
                matrixOutput[eachRow][(eachColumn + 1)] = matrix[eachRow][eachColumn];
        }
        return matrixOutput;
    }

    /**
     * Inserts a 0 lag at each listed index and shifts the old lags right. For example, [2,3] with
     * [1] becomes [2,0,3].
     */
    private int[] addElements(int[] oldLags, ArrayList<Integer> zeroVarianceIndices)
    {
        int newLagLength = oldLags.length + zeroVarianceIndices.size();
        int[] newLag = new int[newLagLength];
        int index = 0;
        for (int eachLag = 0; eachLag < newLagLength; eachLag++) {
            if (zeroVarianceIndices.contains(eachLag)) {
                newLag[eachLag] = 0;
            } else {
                newLag[eachLag] = oldLags[index];
                index++;
            }
        }
        return newLag;
    }

    /**
     * Drops relations keyed by a removed variable and lowers each remaining key by the number of
     * removed indices below it. For example, {0:[2,0], 2:[0,2]} with [1] removed becomes {0:[1,0],
     * 1:[0,1]}.
     */
    private HashMap<Integer, int[]> variableRelationHashMapIndexChange(HashMap<Integer, int[]> multivariateVariableRelationHashMap, ArrayList<Integer> zeroVarianceIndices)
    {
        HashMap<Integer, int[]> variableRelationHashMapNew = new HashMap<>();
        for (Map.Entry<Integer, int[]> eachVariable : multivariateVariableRelationHashMap.entrySet()) {
            if (zeroVarianceIndices.contains(eachVariable.getKey()))
                continue;
            else {
                Integer eachKey = eachVariable.getKey();
                int[] eachArray = removeElement(eachVariable.getValue(), zeroVarianceIndices);
                for (int eachZeroVarianceIndex : zeroVarianceIndices) {
                    if (eachVariable.getKey() > eachZeroVarianceIndex) {
                        eachKey--;
                    }
                }
                variableRelationHashMapNew.put(eachKey, eachArray);
            }
        }
        return variableRelationHashMapNew;
    }

    /**
     * Drops removed variables from a relation list and lowers each remaining index, the variable's
     * own included, by the number of removed indices below it. Example: [2, 0] with removed [1]
     * becomes [1, 0].
     */
    private int[] removeElement(int[] value, ArrayList<Integer> zeroVarianceIndices)
    {
        int[] newArray = Arrays.stream(value).filter(eachIndex -> !zeroVarianceIndices.contains(eachIndex)).toArray();
        for (int index = 0; index < newArray.length; index++) {
            int oldIndex = newArray[index];
            for (int eachZeroVarianceIndex : zeroVarianceIndices) {
                if (oldIndex > eachZeroVarianceIndex) {
                    newArray[index]--;
                }
            }
        }
        return newArray;
    }

    /**
     * Builds one map per forecast step. The key is the step's timestamp as a string, lastTimestamp
     * + (k+1)*interval, and the value is that row of predictions rounded to four decimals. For
     * example, last 1000 and interval 60 give keys "1060" and "1120". Rows are read from index
     * sizeOfRefinedSeries on.
     */
    private List<HashMap<String, double[]>> forecastVSTimeArray(double[][] predictions, long lastTimestamp, long interval, int forecastpoints, int sizeOfRefinedSeries) throws InputDataException
    {
        List<HashMap<String, double[]>> forecastVsTime = new ArrayList<>();
        HashMap<String, double[]> forecast;
        for (int eachForecast = 0; eachForecast < forecastpoints; eachForecast++) {
            forecast = new HashMap<>();
            forecast.put(String.valueOf(lastTimestamp + ((eachForecast + 1) * interval)), (DecimalFormatUtils.fourDecimalFormat(predictions[sizeOfRefinedSeries + eachForecast])));
            forecastVsTime.add(forecast);
        }
        return forecastVsTime;
    }
    /**
     * Only the first element decides the format: a list of lists is returned as the same object
     * through a cast, and a list of Doubles is wrapped as a single series. Any other element type
     * is rejected, and null or empty input gives null.
     */
    public static ArrayList<ArrayList<Double>> seriesDataToArrayList(ArrayList<?> seriesData) throws InputDataException{
        if ((seriesData != null) && !seriesData.isEmpty()) {
            Object firstElement = seriesData.get(0);
            if (firstElement instanceof ArrayList) {
                return (ArrayList<ArrayList<Double>>) seriesData;
            } else if (firstElement instanceof Double) {
                ArrayList<ArrayList<Double>> result = new ArrayList<ArrayList<Double>>();
                result.add((ArrayList<Double>) seriesData);
                return result;
            }
            throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID, "Unsupported data format for data");
        }
        return null;
    }

    /**
     * Clamps every value in place, in this order: negatives to zero, count (non-negative and
     * rounded), percentage range -100..100, integer rounding, then the bounds. A value below the
     * lower bound is first scaled by 1.25; if still below, it becomes 1.25*bound for a positive
     * bound or 0.75*bound otherwise. For example, bound 10 turns 9 into 11.25 and 4 into 12.5. The
     * upper bound mirrors this with 0.75 and 1.25.
     */
    private double[][] postProcess(double[][] predictions, ForecastParameters parameters) throws ParameterException
    {
        boolean suppressNegatives = parameters.isSuppressNegatives();
        boolean isCount = parameters.isCount();
        boolean isPercentage = parameters.isPercentage();
        boolean reportAsInteger = parameters.reportAsInteger();
        Double upperBound = parameters.getUpperBound();
        Double lowerBound = parameters.getLowerBound();
        // Count and percentage are mutually exclusive, so both together are rejected before any
        // value changes.
        if (isCount && isPercentage) {
            throw new ParameterException(3119, "Metric can either be a count or a percentage, but not both !");
        }
        double eachEstimate = 0.0;
        double[] eachRow;
        for (int eachRowIndex = 0; eachRowIndex < predictions.length; eachRowIndex++) {
            eachRow = predictions[eachRowIndex];
            for (int eachColumnIndex = 0; eachColumnIndex < predictions[eachRowIndex].length; eachColumnIndex++) {
                eachEstimate = eachRow[eachColumnIndex];
                if (suppressNegatives && (eachEstimate < 0)) {
                    eachEstimate = 0;
                }
                if (isCount) {
                    eachEstimate = eachEstimate < 0 ? 0 : Math.round(eachEstimate);
                }
                if (isPercentage) {
                    eachEstimate = eachEstimate > 100 ? 100 : eachEstimate < -100 ? -100 : eachEstimate;
                }
                if (reportAsInteger) {
                    eachEstimate = Math.round(eachEstimate);
                }
                if (lowerBound != null) {
                    if (eachEstimate < lowerBound) {
                        eachEstimate = (1.25) * eachEstimate;
                    }
                    if (eachEstimate < lowerBound) {
                        eachEstimate = lowerBound > 0 ? (1.25) * lowerBound : (0.75) * lowerBound;
                    }
                }
                if (upperBound != null) {
                    if (eachEstimate > upperBound) {
                        eachEstimate = (0.75) * eachEstimate;
                    }
                    if (eachEstimate > upperBound) {
                        eachEstimate = upperBound > 0 ? (0.75) * upperBound : (1.25) * upperBound;
                    }
                }
                eachRow[eachColumnIndex] = eachEstimate;
            }
            predictions[eachRowIndex] = eachRow;
        }
        return predictions;
    }
}
