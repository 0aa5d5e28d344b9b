/*
 * Holds the configuration for one forecasting run as a mutable bean whose setters mostly return
 * this, so calls can be chained. Scalar setters check ranges and throw ParameterException with a
 * numeric code. Array-valued settings hold one entry per column to forecast.
 * preCheckAndPopulateForecastParameters compares those arrays with a column count and fills any
 * unset array with defaults, so it needs to run after the per-column setters; until then, getters
 * for unset arrays return null. Several scalar fields stay null until set, and forecast and
 * minimumFrequency hold -1 until their setters accept a value.
 */
package zml.lib.forecast;

import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import zml.lib.exception.ParameterException;
import zml.lib.forecast.arima.ARIMAParameters;
import zml.lib.forecast.ets.ETSParameters;
import zml.lib.forecast.stl.STLModel;
import zml.lib.regression.ols.FitOLSRegression;

/**
 * Class to specify various parameters for forecasting
 */
public class ForecastParameters
{
  /**
   * constants for various parameters
   */
  public final static ForecastModel DEFAULT_MODEL_COMBO = ForecastModel.BLEND_1;
  
  /**
   * Value held by forecast until setForecast is called; setForecast itself rejects it, because it
   * accepts only values of at least one.
   */
  public final static int DEFAULT_FORECAST_VALUE = -1;
  
  /**
   * Floor enforced by setMinimumFrequency, where smaller values throw code 3131.
   */
  public final static int MIN_FREQUENCY_TO_BE_DETECTED = 7;
  
  /**
   * Floor enforced by setFrequencies: each entry must be at least this, so 0 and 1 are rejected
   * with code 3055.
   */
  public final static int MIN_FREQUENCY_ACCEPTED = 2;
  
  public final static int MIN_LEARNING_SIZE = 7;
  
  public final static int LOW_DATA_DIMENSION = 18;
  
  public final static int REAL_MATRIX_UPPER_BOUND = 4096;
  
  public final static int MIN_SEASONAL_LAG = 7;
  
  public final static int MIN_LAG = 3;
  
  public final static int TRAIN_SPLIT_MINIMUM = 100;
  
  /**
   * Default for window; it satisfies the setWindow rule because 92 is greater than
   * MIN_LEARNING_SIZE.
   */
  public final static int TRAIN_DATA_WINDOW = 92;
  
  public final static double TRAIN_SPLIT_LOWER_BOUND = 0.40D;
  
  public final static double UPPER_BOUND_TOLERANCE = 0.75D;
  
  public final static double LOWER_BOUND_TOLERANCE = 1.25D;

  public final static double ANOMALY_THRESHOLD = 70;
  
  public final static double LEVEL_SHIFT_SEASONALITY_THRESHOLD = 0.525;
  
  public final static double FLUCTUATE_FORECAST_SD_THRESHOLD = 0.6D;
  
  /**
   * Public and initialised empty; the setter swaps a null argument for a new empty map, but
   * assigning this field directly skips that step.
   */
  public HashMap<Integer, int[]> multivariateVariableRelationHashMap = new HashMap<>();
  
  private boolean interdependent = false;

  private boolean isCount = false;

  private boolean isPercentage = false;

  private boolean reportAsInteger = false;

  private boolean suppressNegatives = false;

  private boolean retain = true;

  private boolean trendDifferencing = true;

  private boolean allowUnivariateModel = true;

  private boolean isMultivariate = true;

  private boolean anomalyProfile = false;

  private boolean smoothenAnomalies = true;

  private boolean preChecked = false;

  private boolean allowUnlimitedForecast = false;
  
  private boolean calculateFEVD = false;
  
  private boolean detectLevelShift = false;
  
  private boolean fluctuateForecast = false;
  
  private boolean allowAlternateModel = true;

  private boolean allowExponentialVARForecast = true;

  private boolean missingDataInfo = false;

  /**
   * Holds DEFAULT_FORECAST_VALUE (-1) until setForecast stores a positive count.
   */
  private int forecast = DEFAULT_FORECAST_VALUE;

  private int window = TRAIN_DATA_WINDOW;

  private int trainSplit = 0;

  private int column = 0;
  
  private int columnsToForecast = 0;

  /**
   * Stays -1 until setMinimumFrequency stores a value of at least MIN_FREQUENCY_TO_BE_DETECTED.
   */
  private int minimumFrequency = -1;

  private double stdevCutOff = 1;

  /**
   * Null means not set; the setters for optimalLag and maxLag store only positive values.
   */
  private Integer optimalLag = null;

  private Integer maxLag = null;

  private Double upperBound = null;

  private Double lowerBound = null;

  /**
   * Boxed so that null can mean unset; setInterval takes a primitive long and stores it only when
   * it is at least 1.
   */
  private Long interval = null;

  /**
   * The per-column arrays from here through regressionParameters are null until they are set or
   * filled by preCheckAndPopulateForecastParameters, which gives each one a length equal to the
   * column count.
   */
  private boolean[] validateFrequencies = null;

  private int[] frequencies = null;

  private ForecastModel forecastModels[] = null;

  private STLModel[] stlModels = null;
  
  private ETSParameters[] etsParameters = null;
  
  private ARIMAParameters[] arimaParameters = null;
  
  private FitOLSRegression[] regressionParameters = null;

  private List<String> anomalyReplacedQueryPoints = null;

  private String holidays = null;

  private String businessHours = null;

  private ZoneId zoneId = null;
  
  /**
   * Public, unvalidated and null by default; the setter stores any Double, including null.
   */
  public Double dataSplitRatio = null;
  
  public Double getDataSplitRatio()
  {
    return dataSplitRatio;
  }
  
  public ForecastParameters setDataSplitRatio(Double dataSplitRatio)  
  {
    this.dataSplitRatio  = dataSplitRatio;
    return this;
  }
    
  public ForecastOperationType getOperationType()
  {
    return operationType;
  }
  
  public ForecastParameters setOperationType(ForecastOperationType operationType)
  {
    this.operationType = operationType;
    return this;
  }

  /**
   * Defaults to FORECAST; valueOf resolves the constant by its exact name, so the literal must
   * match an enum constant or initialisation throws.
   */
  public ForecastOperationType operationType = ForecastOperationType.valueOf("FORECAST");

  
  /**
   * Checks each per-column array against columnsToForecast and fills every null one with a default
   * array of that length; a non-null array of another length throws. The argument is not written
   * to the columnsToForecast field. Example with 3 columns and nothing set: validateFrequencies
   * becomes {true,true,true}, frequencies {-1,-1,-1}, forecastModels three BLEND_1 and stlModels
   * three COMPETE.
   */
  public void preCheckAndPopulateForecastParameters(int columnsToForecast) throws ParameterException
  {
    // With anomaly profiling on, a length mismatch in validateFrequencies, frequencies or
    // forecastModels throws 3120 first, before the per-array checks below could report 3121, 3123
    // or 3124.
    if(anomalyProfile && ((this.validateFrequencies != null && this.validateFrequencies.length != columnsToForecast) || (this.frequencies != null && this.frequencies.length != columnsToForecast) || (this.forecastModels != null && this.forecastModels.length != columnsToForecast)))
    {
      throw new ParameterException(3120, "Populate configurations should be true, since there is a mismatch in dimensions between parameters and columns to forecast ! (or) specify parameters with respect to columns to forecast");
    }
    if (this.validateFrequencies == null)
    {
      // The default grants frequency validation for every column.
      this.validateFrequencies = new boolean[columnsToForecast];
      Arrays.fill(this.validateFrequencies, true);
    }
    else
    {
      if (this.validateFrequencies.length != columnsToForecast)
      {
        throw new ParameterException(3121, "Dimension mismatch - Frequency validation permissions and columns to be forecasted ! ");
      }
      // Validation permissions without frequencies are rejected. This check runs before
      // frequencies would be defaulted below, so a caller who supplies validateFrequencies must
      // also set frequencies.
      if (this.frequencies == null)
      {
        throw new ParameterException(3122, "Specify frequencies to grant validation permissions ! ");
      }
    }
    if (this.frequencies == null)
    {
      this.frequencies = new int[columnsToForecast];
      // -1 marks each column as having no frequency given; setFrequencies would refuse such
      // values, but here the array is assigned directly.
      Arrays.fill(this.frequencies, -1);
    }
    else if (this.frequencies.length != columnsToForecast)
    {
      throw new ParameterException(3123, "Dimension mismatch - Frequencies and columns to be forecasted ! ");
    }
    if (this.forecastModels == null)
    {
      this.forecastModels = new ForecastModel[columnsToForecast];
      Arrays.fill(this.forecastModels, DEFAULT_MODEL_COMBO);
    }
    else if (this.forecastModels.length != columnsToForecast) { throw new ParameterException(3124, "Dimension mismatch - Forecast models and columns to be forecasted ! "); }
    if (this.stlModels == null)
    {
      this.stlModels = new STLModel[columnsToForecast];
      Arrays.fill(this.stlModels, STLModel.COMPETE);
    }
    else if (this.stlModels.length != columnsToForecast)
    {
      throw new ParameterException(3125, "Dimension mismatch - STL models and columns to be forecasted ! ");
    }
    if (this.etsParameters == null)
    {
      this.etsParameters = new ETSParameters[columnsToForecast];
      // Arrays.fill puts one shared ETSParameters instance in every slot, so changing the fields
      // of one entry changes it for every column.
      Arrays.fill(this.etsParameters, new ETSParameters());
    }
    else if (this.etsParameters.length != columnsToForecast)
    {
      throw new ParameterException(3126, "Dimension mismatch - ETS parameters and columns to be forecasted ! ");
    }
    if (this.arimaParameters == null)
    {
      this.arimaParameters = new ARIMAParameters[columnsToForecast];
      // As above, every column refers to a single ARIMAParameters object.
      Arrays.fill(this.arimaParameters, new ARIMAParameters());
    }
    else if (this.arimaParameters.length != columnsToForecast)
    {
      throw new ParameterException(3127, "Dimension mismatch - ARIMA parameters and columns to be forecasted ! ");
    }
    if (this.regressionParameters == null)
    {
      this.regressionParameters = new FitOLSRegression[columnsToForecast];
      // Every slot likewise refers to one FitOLSRegression instance.
      Arrays.fill(this.regressionParameters, new FitOLSRegression());
    }
    else if (this.regressionParameters.length != columnsToForecast) { throw new ParameterException(3128, "Dimension mismatch - Regression parameters and columns to be forecasted ! "); }
  }
  
  public boolean isInterdependent()
  {
    return interdependent;
  }

  public ForecastParameters setInterdependent(boolean interdependent)
  {
    this.interdependent = interdependent;
    return this;
  }

  public ForecastParameters setAsCount(boolean isCount)
  {
    this.isCount = isCount;
    return this;
  }

  public boolean isCount()
  {
    return isCount;
  }

  public ForecastParameters setAsPercentage(boolean isPercentage)
  {
    this.isPercentage = isPercentage;
    return this;
  }

  public boolean isPercentage()
  {
    return isPercentage;
  }
  
  public ForecastParameters setReportAsInteger(boolean reportAsInteger)
  {
    this.reportAsInteger = reportAsInteger;
    return this;
  }
  
  public boolean reportAsInteger()
  {
    return reportAsInteger;
  }

  public ForecastParameters setSuppressNegatives(boolean suppressNegatives)
  {
    this.suppressNegatives = suppressNegatives;
    return this;
  }

  public boolean isSuppressNegatives()
  {
    return suppressNegatives;
  }

  public boolean isRetain()
  {
    return retain;
  }

  public ForecastParameters setRetain(boolean retain)
  {
    this.retain = retain;
    return this;
  }

  public boolean isTrendDifferencing()
  {
    return this.trendDifferencing;
  }

  public ForecastParameters setTrendDifferencing(boolean trendDifferencing)
  {
    this.trendDifferencing = trendDifferencing;
    return this;
  }

  public boolean isAllowUnivariateModel()
  {
    return allowUnivariateModel;
  }
  
  public ForecastParameters setAllowUnivariateModel(boolean allowUnivariateModel)
  {
    this.allowUnivariateModel = allowUnivariateModel;
    return this;
  }

  public boolean isMultivariate()
  {
    return isMultivariate;
  }
  
  public ForecastParameters setMultivariate(boolean isMultivariate)
  {
    this.isMultivariate = isMultivariate;
    return this;
  }

  public boolean isAnomalyProfile()
  {
    return anomalyProfile;
  }
  
  public ForecastParameters setAnomalyProfile(boolean anomalyProfile)
  {
    this.anomalyProfile = anomalyProfile;
    return this;
  }

  public boolean isSmoothenAnomalies()
  {
    return smoothenAnomalies;
  }

  public ForecastParameters setSmoothenAnomalies(boolean smoothenAnomalies)
  {
    this.smoothenAnomalies = smoothenAnomalies;
    return this;
  }

  public boolean isPreChecked()
  {
    return preChecked;
  }

  /**
   * Returns void, unlike most setters here, so it cannot be chained.
   */
  public void setPreChecked(boolean preChecked)
  {
    this.preChecked = preChecked;
  }

  public boolean isUnlimitedForecastAllowed()
  {
    return allowUnlimitedForecast;
  }
  
  public ForecastParameters setAllowUnlimitedForecast(boolean allowUnlimitedForecast)
  {
    this.allowUnlimitedForecast = allowUnlimitedForecast;
    return this;
  }
  
  public int getForecast()
  {
    return forecast;
  }

  /**
   * Accepts only positive counts; 0 or a negative value throws 3047 and leaves the previous value
   * in place.
   */
  public ForecastParameters setForecast(int forecast) throws ParameterException
  {
    if (forecast <= 0) { throw new ParameterException(3047, "Forecast points cannot be less than or equal to zero !"); }
    this.forecast = forecast;
    return this;
  }

  public int getWindow()
  {
    return window;
  }

  public ForecastParameters setWindow(int window) throws ParameterException
  {
    // The check is <=, so MIN_LEARNING_SIZE itself (7) is rejected and 8 is the smallest window
    // accepted.
    if (window <= ForecastParameters.MIN_LEARNING_SIZE) { throw new ParameterException(3048, "Window cannot be less than or equal to minimum learning size (" + MIN_LEARNING_SIZE + " points) !"); }
    this.window = window;
    return this;
  }
  
  public int getTrainSplit()
  {
    return trainSplit;
  }
  
  /**
   * Stores the value without any range check and returns void, so it cannot be chained.
   */
  public void setTrainSplit(int trainSplit)
  {
    this.trainSplit = trainSplit;
  }

  public int getColumn()
  {
    return column;
  }
  
  public ForecastParameters setColumn(int column)
  {
    this.column = column;
    return this;
  }

  public double getStdevCutOff()
  {
    return stdevCutOff;
  }

  public ForecastParameters setStdevCutOff(double stdevCutOff) throws ParameterException
  {
    // Zero is allowed; only a negative cut-off throws 3050.
    if (stdevCutOff < 0.0D) { throw new ParameterException(3050, "StaticPercentageCutOff cannot be less than 0.0 !"); }
    this.stdevCutOff = stdevCutOff;
    return this;
  }

  public Integer getOptimalLag()
  {
    return optimalLag;
  }

  public ForecastParameters setOptimalLag(Integer optimalLag) throws ParameterException
  {
    // Unboxing a null argument throws NullPointerException before the range check; 0 or a negative
    // value throws 3051.
    if (optimalLag.intValue() > 0)
    {
      this.optimalLag = optimalLag;
    }
    else
    {
      throw new ParameterException(3051, "Value of OptimalLag should be greater than 0 !");
    }
    return this;
  }

  public Integer getmaxLag()
  {
    return maxLag;
  }

  public ForecastParameters setMaxLag(Integer maxLag) throws ParameterException
  {
    // Same rule as setOptimalLag: null fails on unboxing, and non-positive values throw 3052.
    if (maxLag.intValue() > 0)
    {
      this.maxLag = maxLag;
    }
    else { throw new ParameterException(3052, "Value of MaxLag should be greater than 0 !"); }
    return this;
  }

  public Double getUpperBound()
  {
    return upperBound;
  }

  /**
   * Nothing ties upperBound to lowerBound, and either one may be null.
   */
  public ForecastParameters setUpperBound(Double upperBound)
  {
    this.upperBound = upperBound;
    return this;
  }

  public Double getLowerBound()
  {
    return lowerBound;
  }

  public ForecastParameters setLowerBound(Double lowerBound)
  {
    this.lowerBound = lowerBound;
    return this;
  }
  
  /**
   * Returns null until setInterval has stored a value.
   */
  public Long getInterval()
  {
    return interval;  
  }
  
  public ForecastParameters setInterval(long interval) throws ParameterException
  {
    // Rejects 0 and negatives with 3053, so 1 is the smallest interval stored.
    if (interval < 1)
    {
      throw new ParameterException(3053, "Interval cannot be less than or equal to zero !");
    }
    this.interval = interval;
    return this;
  }
  
  public boolean[] getValidateFrequencies()
  {
    return validateFrequencies;
  }
  
  public ForecastParameters setValidateFrequencies(boolean[] validateFrequencies)
  {
    // Keeps the caller's array itself; its length is checked only later, by
    // preCheckAndPopulateForecastParameters.
    this.validateFrequencies = validateFrequencies;
    return this;
  }

  public int[] getFrequencies()
  {
    return frequencies;
  }

  public ForecastParameters setFrequencies(int[] frequencies) throws ParameterException
  {
    // A null array throws NullPointerException here, while an empty array passes. The negative
    // check comes first, so -1 reports 3054 while 0 and 1 report 3055; nothing is stored unless
    // every entry passes.
    for (int eachFrequency : frequencies)
    {
      if (eachFrequency < 0) { throw new ParameterException(3054, "Invalid frequency - given is negative !"); }
      if (eachFrequency < ForecastParameters.MIN_FREQUENCY_ACCEPTED) { throw new ParameterException(3055, "frequency must be atleast " + MIN_FREQUENCY_ACCEPTED + " !"); }
    }
    // The caller's array itself is kept, so later edits to it change these parameters.
    this.frequencies = frequencies;
    return this;
  }
  
  public ForecastParameters setInternalFrequencies(int[] frequencies) throws ParameterException
  {
    // Stores without the range checks of setFrequencies, so it can hold values such as -1 that
    // setFrequencies refuses.
    this.frequencies = frequencies;
    return this;
  }
  
  
  public ForecastParameters setForecastModels(ForecastModel[] forecastModels)
  {
    // No length check here; preCheckAndPopulateForecastParameters compares the length with the
    // column count and throws 3124 on a mismatch.
    this.forecastModels = forecastModels;
    return this;
  }

  public ForecastModel[] getForecastModels()
  {
    return forecastModels;
  }
  
  public HashMap<Integer, int[]> getmultivariateVariableRelationHashMap()
  {
    return multivariateVariableRelationHashMap;
  }
  
  public ForecastParameters setmultivariateVariableRelationHashMap(HashMap<Integer, int[]> multivariateVariableRelationHashMap)
  {
    // A null argument is replaced with a new empty map, so this setter never stores null.
    if (multivariateVariableRelationHashMap == null)
    {
      multivariateVariableRelationHashMap = new HashMap<Integer, int[]>();
    }
    this.multivariateVariableRelationHashMap = multivariateVariableRelationHashMap;
    return this;
  }

  public STLModel[] getSTLModels()
  {
    return stlModels;
  }

  public ForecastParameters setSTLModels(STLModel[] stlModels)
  {
    // The length is checked only in preCheckAndPopulateForecastParameters, where a mismatch throws
    // 3125.
    this.stlModels = stlModels;
    return this;
  }

  public ETSParameters[] getETSParameters()
  {
    return etsParameters;
  }
  
  public ForecastParameters setETSParameters(ETSParameters[] etsParameters)
  {
    // The length is checked only in preCheckAndPopulateForecastParameters, where a mismatch throws
    // 3126.
    this.etsParameters = etsParameters;
    return this;
  }
  
  public ARIMAParameters[] getARIMAParameters()
  {
    return arimaParameters;
  }
  
  public ForecastParameters setARIMAParameters(ARIMAParameters[] arimaParameters)
  {
    // The length is checked only in preCheckAndPopulateForecastParameters, where a mismatch throws
    // 3127.
    this.arimaParameters = arimaParameters;
    return this;
  }

  public FitOLSRegression[] getRegressionParameters()
  {
    return regressionParameters;
  }
  
  public ForecastParameters setRegressionParameters(FitOLSRegression[] regressionParameters)
  {
    // The length is checked only in preCheckAndPopulateForecastParameters, where a mismatch throws
    // 3128.
    this.regressionParameters = regressionParameters;
    return this;
  }

  public List<String> getanomalyReplacedQueryPoints()
  {
    return anomalyReplacedQueryPoints;
  }
  
  public ForecastParameters setanomalyReplacedQueryPoints(List<String> anomalyReplacedQueryPoints)
  {
    this.anomalyReplacedQueryPoints = anomalyReplacedQueryPoints;
    return this;
  }

  public String getHolidays()
  {
    return holidays;
  }
  
  public ForecastParameters setHolidays(String holidays)
  {
    this.holidays = holidays;
    return this;
  }

  public String getBusinessHours()
  {
    return businessHours;
  }
  
  public ForecastParameters setBusinessHours(String businessHours)
  {
    this.businessHours = businessHours;
    return this;
  }

  public ZoneId getZoneId()
  {
    return zoneId;
  }
  
  public ForecastParameters setZoneId(ZoneId zoneId)
  {
    this.zoneId = zoneId;
    return this;
  }
  
  public boolean isCalculateFEVD()
  {
    return calculateFEVD;
  }
  
  public ForecastParameters setCalculateFEVD(boolean calculateFEVD)
  {
    this.calculateFEVD = calculateFEVD;
    return this;
  }
  
  public boolean isDetectLevelShift()
  {
    return detectLevelShift;
  }
  
  public ForecastParameters setDetectLevelShift(boolean detectLevelShift)
  {
    this.detectLevelShift = detectLevelShift;
    return this;
  }
  
  public boolean isFluctuateForecast()
  {
    return fluctuateForecast;
  }
  
  public ForecastParameters setFluctuateForecast(boolean fluctuateForecast)
  {
    this.fluctuateForecast = fluctuateForecast;
    return this;
  }
  
  public boolean isAllowAlternateModel()
  {
    return allowAlternateModel;
  }
  
  public ForecastParameters setAllowAlternateModel(boolean allowAlternateModel)
  {
    this.allowAlternateModel = allowAlternateModel;
    return this;
  }

  public boolean isAllowExponentialVARForecast()
  {
    return this.allowExponentialVARForecast;
  }

  public ForecastParameters setAllowExponentialVARForecast(boolean allowExponentialVARForecast)
  {
    this.allowExponentialVARForecast = allowExponentialVARForecast;
    return this;
  }
  
  public int getMinimumFrequency()
  {
    return minimumFrequency;
  }
  
  public ForecastParameters setMinimumFrequency(int minimumFrequency) throws ParameterException
  {
    // Values below MIN_FREQUENCY_TO_BE_DETECTED (7) throw 3131, so 7 is the smallest value
    // accepted.
    if (minimumFrequency < MIN_FREQUENCY_TO_BE_DETECTED)
    {
      throw new ParameterException(3131, "Minimum frequency cannot be less than " + MIN_FREQUENCY_TO_BE_DETECTED + " !");
    }
    this.minimumFrequency = minimumFrequency;
    return this;
  }
  
  public boolean getMissingDataInfo()
  {
    return this.missingDataInfo;
  }

  public ForecastParameters setMissingDataInfo(boolean missingDataInfo)
  {
    this.missingDataInfo = missingDataInfo;
    return this;
  }
  
  public int getColumnsToForecast()
  {
    return this.columnsToForecast;
  }
  
  public ForecastParameters setColumnsToForecast(int columnsToForecast)
  {
    // Stored without validation, and independent of the count passed to
    // preCheckAndPopulateForecastParameters.
    this.columnsToForecast = columnsToForecast;
    return this;
  }
}
