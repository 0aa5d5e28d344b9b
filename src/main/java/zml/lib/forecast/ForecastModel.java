package zml.lib.forecast;

/**
 * Class to encapsulate the possible models for forecasting as options
 */
public enum ForecastModel
{
  ARIMA_MODELS,
  REGRESSION_MODELS,
  FREQUENCY_DOMAIN_MODEL,
  STL_MODELS,
  ETS_MODELS,
  ENSEMBLE_MODEL,
  /**
   * BLEND_1 is the per-column default when no models are given.
   */
  BLEND_1,
  BLEND_2,
  LEVEL_SHIFT_FORECAST_MODEL;
}
