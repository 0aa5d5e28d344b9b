/*
 * Chooses whether a run builds an anomaly profile, a forecast, or both.
 */
package zml.lib.forecast;

public enum ForecastOperationType
{
  ANOMALY_PROFILE, FORECAST, ANOMALY_PROFILE_AND_FORECAST; 
}
