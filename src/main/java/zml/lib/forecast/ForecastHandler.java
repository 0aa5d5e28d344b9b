/*
 * Contract for building a forecast result of type F, either from rectangular string data or from
 * timestamped values with optional upper and lower bound lists, all under given
 * ForecastParameters.
 */
package zml.lib.forecast;

import java.util.ArrayList;

import zml.lib.exception.ZMLException;

public interface ForecastHandler<F extends Forecast>
{
  public F forecast(ArrayList<String> rectangularData, ForecastParameters forecastParameters) throws ZMLException;
  
  public <T> F forecast(ArrayList<Long> timestamp, ArrayList<T> values, ForecastParameters forecastParameters) throws ZMLException;
  
  public <T> F forecast(ArrayList<Long> timestamp, ArrayList<T> values, ArrayList<T> upperBound, ArrayList<T> lowerBound, ForecastParameters forecastParameters) throws ZMLException;
}
