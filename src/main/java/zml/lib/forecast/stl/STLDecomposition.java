/*
 * Splits a univariate series into trend, seasonal and remainder parts with loess-based STL and
 * extends each part forward to forecast. components works on raw strings and picks the season
 * length from the FFT of the series, detrended if a trend is found. additiveModel and
 * multiplicativeModel share the instance decomposer built from the constructor frequency. Trend
 * and remainder are extended by a straight-line OLS fit and the seasonal part by repeating its
 * cycle, then the parts are added, in log space and exponentiated for the multiplicative case.
 * bestSTLModel runs both and keeps the lower RMSE.
 */
package zml.lib.forecast.stl;

import com.github.brandtg.stl.StlDecomposition;
import com.github.brandtg.stl.StlResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.DoubleStream;

import zml.lib.exception.InputDataException;
import zml.lib.exception.InvalidOperationException;
import zml.lib.exception.ParameterException;
import zml.lib.exception.ZMLException;
import zml.lib.forecast.ForecastModel;
import zml.lib.forecast.univariate.UnivariateForecast;
import zml.lib.regression.ols.ComputePredictions;
import zml.lib.regression.ols.FitOLSRegression;
import zml.lib.regression.ols.ModelDesign;
import zml.lib.regression.ols.OLSException;
import zml.lib.regression.ols.OLSRegressionResult;
import zml.lib.statistics.BasicStatistics;
import zml.lib.timeseries.spectralanalysis.FrequencyDomainOperations;
import zml.lib.timeseries.trendline.TrendHandler;
import zml.lib.utils.common.DecimalFormatUtils;
import zml.lib.utils.timeseries.PerformanceIndicators;
import zml.lib.utils.timeseries.RefineTimeSeries;
import zml.lib.utils.timeseries.TimeSeriesUtils;

/***************************************************************************************
 
                        *Seasonal and Trend decomposition using Loess*
 
***************************************************************************************/

public class STLDecomposition {

	/**
	 * Stays null after the default constructor. additiveModel and multiplicativeModel then hit a
	 * NullPointerException, which their catch wraps as InvalidOperationException 3034.
	 */
	private StlDecomposition stl = null;
	
	/**
	 * Passed to PerformanceIndicators as the parameter count. forecastTrendComponent sets it to 2
	 * and forecastResidualComponent to 4. Both model methods call the residual one last, so 4 is
	 * in effect when their indicators are built.
	 */
	private int hyperparameters = 0 ;
	
	/*
	 * default constructor  
	 */
	public STLDecomposition() {
		super();
	}

	/*
	 *  paramterized constructor
	 */
	public STLDecomposition(int frequency) {
		super();
		stl = new StlDecomposition(frequency);
	}
	
	
	/***************************************************************************************
	 
									  components
	 
	***************************************************************************************/
	
	/* 
	 * This method is used for STL components such as trend, seasonality and residual 
	 */
	public static HashMap<String,Object> components (List<String>timeSeriesDataList,int minimumFrequency) throws ZMLException {
		// The list must be an ArrayList, since it is cast rather than copied; any other List type
		// throws ClassCastException.
		RefineTimeSeries refine = new RefineTimeSeries((ArrayList<String>)timeSeriesDataList);
		double []dummyTime = refine.getDummyTime();
		double []series = refine.getSeries();
		/* 
		 * De-trend
		 */
		TrendHandler trendHandler = new TrendHandler(refine);
		// Only the frequency search sees the detrended values; the STL step below decomposes the
		// original series against dummyTime.
		FrequencyDomainOperations fDomain = trendHandler.isTrendDetected()
				? new FrequencyDomainOperations(trendHandler.detrend(refine.getSeries()), false)
				: new FrequencyDomainOperations(series, false);
		/*
		 * Find frequency - using FFT
		 */
		int stlFrequency = fDomain.getTopValidFrequency(minimumFrequency); 
		/* STL Decomposition for trend and seasonal using loess 
		 *  Passing frequency and carry out STL Decomposition. 
		 */
		StlDecomposition stl = new StlDecomposition(stlFrequency);
		// A fresh decomposer is built for each call with the detected frequency, so this static
		// method uses no instance state.
		StlResult stlComponents = stl.decompose(dummyTime,series);
		/*
		 * Three components after decomposition
		 */
		HashMap<String,Object> components = new HashMap<>();
		// The map mixes value types: frequency is an Integer, seasonalityStrength is a Double, and
		// series and the three components are double arrays.
		components.put("frequency" ,stlFrequency);
		components.put("timestamps",refine.getTime());
		components.put("series", series);
		components.put("trendComponent", stlComponents.getTrend());
		components.put("seasonalComponent", stlComponents.getSeasonal());
		components.put("residualComponent", stlComponents.getRemainder());
		components.put("seasonalityStrength", ComputeSeasonalityStrength(stlComponents));
		return components;
	} // end of components(time,series)

	
	 /**************************************************************************************
	  
									    bestSTLModel
	  
	 **************************************************************************************/
	
	public UnivariateForecast bestSTLModel(double time[],double series[], int frequency,int forecastPoints) throws ZMLException
	{		
		double additiveRMSE = 0, multiplicativeRMSE;
		UnivariateForecast additiveResults = null , multiplicativeResults = null;
		// If the additive fit fails, the multiplicative result is returned without any comparison,
		// and a failure there propagates to the caller.
		try {
			additiveResults = additiveModel( time, series, frequency, forecastPoints);
			additiveRMSE = additiveResults.getPerformanceIndicators().getRMSE();
		} catch (InvalidOperationException e) {
			return multiplicativeModel(time, series, frequency, forecastPoints);
		}
        
		multiplicativeResults = multiplicativeModel( time, series,frequency, forecastPoints);
			multiplicativeRMSE = multiplicativeResults.getPerformanceIndicators().getRMSE();
        

		// Ties go to the multiplicative model because the test is strict. E.g. RMSEs of 3.2 and
		// 3.2 return the multiplicative forecast, while 3.1 and 3.2 return the additive one.
		return (additiveRMSE < multiplicativeRMSE ? additiveResults : multiplicativeResults);
	}
	
	/***************************************************************************************
	 
									  additiveModel
	 
	***************************************************************************************/
	
	public UnivariateForecast additiveModel(double[] time,double series[], int frequency,int forecastPoints) throws InvalidOperationException {

		try {
		       
			// The frequency argument drives seasonal repetition and the returned forecast, while
			// the decomposition itself uses the frequency given to the constructor.
			StlResult stlDecomposition = stl.decompose(time,series);
			
			// The summing loop reads all three component arrays at every index up to time.length +
			// forecastPoints - 1.
			double[] forecastedTrendComponent = forecastTrendComponent(time,stlDecomposition.getTrend(),
					forecastPoints);
			
			double[] forecastedSeasonalComponent = forecastSeasonalComponent(stlDecomposition.getSeasonal(), 
					forecastPoints, frequency);
			
			double[] forecastedResidualComponent = forecastResidualComponent(time,
					stlDecomposition.getRemainder(), forecastPoints);
			
			 // get instants	
			  int instants = time.length;
			 // add learning instants and forecast points	
			  int totalInstants = (instants + forecastPoints);			 
			 // add       
			  double[] additiveModelEstimate = new double[totalInstants];
			  // Fitted values and forecasts come from one loop: indexes below time.length cover
			  // the learning span and the rest are the forecast, each sum passed through
			  // twoDecimalFormat.
			  for(int eachInstant = 0;eachInstant < totalInstants;eachInstant++) {
				  additiveModelEstimate[eachInstant] = DecimalFormatUtils.twoDecimalFormat(forecastedTrendComponent[eachInstant]
		  		          + forecastedSeasonalComponent[eachInstant] + forecastedResidualComponent[eachInstant]);
			  }
			  
			  return new UnivariateForecast(frequency, ForecastModel.STL_MODELS,new PerformanceIndicators(series,additiveModelEstimate,hyperparameters),additiveModelEstimate).setSTLForecastFitDetails(
					  new STLForecastFitDetails(forecastedTrendComponent,forecastedSeasonalComponent,forecastedResidualComponent,STLModel.ADDITIVE,ComputeSeasonalityStrength(stlDecomposition)));

			} catch (Exception e) {
				// Any exception, including OLS and decomposition failures, is rethrown with its
				// cause as code 3034, which bestSTLModel catches to fall back.
				throw new InvalidOperationException(3034,"Could not decompose using STL !",e);
			}

	} //end of method additiveModel
	
	/***************************************************************************************
	 
									  multiplicativeModel
	 
	***************************************************************************************/
	
	public UnivariateForecast multiplicativeModel(double[] time,double series[], int frequency,int forecastPoints) throws InvalidOperationException {

		try {
		    // Log transformation of series
			double []logSeries = TimeSeriesUtils.findLog(series) ;       
			// Decomposing the logged series turns multiplicative seasonal effects into additive
			// ones.
			StlResult stlDecomposition = stl.decompose(time,logSeries);
			double[] forecastedTrendComponent = forecastTrendComponent(time,stlDecomposition.getTrend(),
					forecastPoints);
			double[] forecastedSeasonalComponent = forecastSeasonalComponent(stlDecomposition.getSeasonal(), 
					forecastPoints, frequency);
			double[] forecastedResidualComponent = forecastResidualComponent(time,
					stlDecomposition.getRemainder(), forecastPoints);
			 // get instants	
			  int instants = time.length;
			 // add learning instants and forecast points	
			  int totalInstants = (instants + forecastPoints);			 
			 // add       
			  double[] multiplicativeModelEstimate = new double[instants + forecastPoints];
			  for(int eachInstant = 0;eachInstant < totalInstants;eachInstant++) {
				  // Summing in log space and then exponentiating multiplies the components. E.g.
				  // trend 2.0, season 0.1 and remainder 0 give exp(2.1), about 8.17.
				  multiplicativeModelEstimate[eachInstant] = DecimalFormatUtils.twoDecimalFormat(
						  Math.exp(forecastedTrendComponent[eachInstant]+ forecastedSeasonalComponent[eachInstant] + forecastedResidualComponent[eachInstant]));
			  }
			  // The log series is attached to the fit details, whereas in the additive case it
			  // stays null.
			  return new UnivariateForecast(frequency, ForecastModel.STL_MODELS,new PerformanceIndicators(series,multiplicativeModelEstimate,hyperparameters),multiplicativeModelEstimate).setSTLForecastFitDetails(
					  new STLForecastFitDetails(forecastedTrendComponent,forecastedSeasonalComponent,forecastedResidualComponent,STLModel.MULTIPLICATIVE,ComputeSeasonalityStrength(stlDecomposition)).setLogTransformedSeries(logSeries));

			} catch (Exception e) {
				throw new InvalidOperationException(3034,"Could not decompose using STL !",e);
			}

	} //end of method multiplicativeModel

	/***************************************************************************************
	 
							     forecastTrendComponent
	 
	***************************************************************************************/
	
	public double[] forecastTrendComponent(double time[],double[] trendComponent,int forecastPoints) throws ParameterException, InputDataException, OLSException {
		
		// degrees of freedom        trend = 0 + 1 * time  (i.e Linear Model with one independent variable)
		this.hyperparameters = 2; 
		
		// Get Instants of the time series
		int instants = time.length;
		
		// Time Series Length
		int totalDimension = instants + forecastPoints;
		// The single regressor is the supplied time values, one row per instant.
		double[][]independentVariables = new double[instants][1];
		for (int eachInstant = 0 ; eachInstant < instants ; eachInstant++)
			independentVariables[eachInstant][0] = time[eachInstant];
		
		FitOLSRegression fitOLS = new FitOLSRegression().setRegressionModels(new LinkedHashSet<>(ModelDesign.LINEAR_MODEL));
		OLSRegressionResult regressionFit = fitOLS.fit(trendComponent, independentVariables);
		
		// Predictions are made at the 1-based positions 1 to instants+forecastPoints, not at the
		// time values. E.g. 10 instants and 3 forecast points ask for 1 to 13, which matches the
		// fitted span when time holds 1 to 10.
		double[] predictFor = new double[totalDimension];
		for (int eachForecastPoint = 0; eachForecastPoint < totalDimension; eachForecastPoint++)
			predictFor[eachForecastPoint] = eachForecastPoint + 1;
		
		return new ComputePredictions().predict(predictFor, regressionFit);
	}
	
	/***************************************************************************************
	 
							 forecastSeasonalComponent
	 
	***************************************************************************************/
	
	public double[] forecastSeasonalComponent(double[] seasonalComponent, int forecastPoints, int frequency) {
		
		int learningSize = seasonalComponent.length; 
			  double[] forecast =  new double[learningSize + forecastPoints];
			  System.arraycopy(seasonalComponent, 0, forecast, 0 , learningSize);
			  // Each new slot copies forecast[(learningSize + i) % frequency], a first-cycle value
			  // with the same phase. E.g. 10 points with frequency 4 fill index 10 from 2, 11 from
			  // 3 and 12 from 0. A frequency of zero throws ArithmeticException. A frequency
			  // larger than the learning length can point at the slot being filled, which still
			  // holds 0.
			  for(int eachForecastPoint = 0; eachForecastPoint < forecastPoints; eachForecastPoint++)
				  forecast[learningSize + eachForecastPoint]= forecast[(learningSize + eachForecastPoint)%frequency];
			  
			// Every value, including the copied learning part, is passed through twoDecimalFormat.
			return DoubleStream.of(forecast).map(value -> (DecimalFormatUtils.twoDecimalFormat(value))).toArray();
		}
	
	/***************************************************************************************
	 
							forecastResidualComponent
	 
	***************************************************************************************/
	
	public double[] forecastResidualComponent(double time[],double residualComponent[],int forecastPoints) throws ParameterException, InputDataException, OLSException{

		// degrees of freedom        residual = 0 + 1 * time  (i.e Linear Model with one independent variable)
				this.hyperparameters = 4; 
				
				// Get Instants of the time series
				int instants = time.length;
				
				// Time Series Length
				int totalDimension = instants + forecastPoints;
				double[][]independentVariables = new double[instants][1];
				for (int eachInstant = 0 ; eachInstant < instants ; eachInstant++)
					independentVariables[eachInstant][0] = time[eachInstant];
				
				// Same straight-line fit as forecastTrendComponent, applied to the remainder and
				// again predicted at positions 1 to instants+forecastPoints.
				FitOLSRegression fitOLS = new FitOLSRegression().setRegressionModels(new LinkedHashSet<>(ModelDesign.LINEAR_MODEL));
				OLSRegressionResult regressionFit = fitOLS.fit(residualComponent, independentVariables);
				
				double[] predictFor = new double[totalDimension];
				for (int eachForecastPoint = 0; eachForecastPoint < totalDimension; eachForecastPoint++)
					predictFor[eachForecastPoint] = eachForecastPoint + 1;
				
				return new ComputePredictions().predict(predictFor, regressionFit);
				
	}
	

	/***************************************************************************************
	 
									 ComputeSeasonalityStrength
	 
	***************************************************************************************/
	
	public static double ComputeSeasonalityStrength(StlResult stlResult) throws InputDataException {
		//Remainder component
		double[] residual = stlResult.getRemainder(); 
		//Seasonal component
		double[] seasonal = stlResult.getSeasonal(); 
		// Length
		int length = residual.length;
		// Strength is 1 - Var(remainder) / Var(season + remainder); e.g. variances 2 and 8 give
		// 0.75.
		double []residualPlusSeasonal = new double[length];
		for (int eachInstant = 0 ; eachInstant < length; eachInstant++)
			residualPlusSeasonal[eachInstant] = residual[eachInstant] + seasonal[eachInstant];
		//Compute Seasonal Strength
		double seasonalityStrength = 1.0 - (new BasicStatistics(residual).getVariance() / new BasicStatistics(residualPlusSeasonal).getVariance());
		// Negative results are clamped to 0, so variances 9 and 6 give -0.5 and return 0. A NaN
		// ratio also fails the test and returns 0.
		return (seasonalityStrength > 0) ? seasonalityStrength : 0;
	}
}
