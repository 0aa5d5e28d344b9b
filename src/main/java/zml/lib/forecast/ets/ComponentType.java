/*
 * Trend or season component kinds; setSeasonType in ETSParameters rejects BROWN as a season.
 */
package zml.lib.forecast.ets;

public enum ComponentType
{
    NONE, ADDITIVE, MULTIPLICATIVE, BROWN
}
