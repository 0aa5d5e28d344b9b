/*
 * Package-private names for the four smoothing and dampening coefficients.
 */
package zml.lib.forecast.ets;

enum ETSModelParameter
{
    LEVEL_SMOOTHING_COEFFICIENT, TREND_SMOOTHING_COEFFICIENT,
    SEASONAL_SMOOTHING_COEFFICIENT, DAMPENING_COEFFICIENT;
}
