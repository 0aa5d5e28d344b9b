/*
 * Base type for forecast results; each subclass must supply its own toString.
 */
package zml.lib.forecast;

public abstract class Forecast
{
  
  public abstract String toString();
  
}
