package zml.lib.forecast.stl;

/*************************************************
 * 
 *   STLModel is an enumeration of Seasonal Trend
 *   LOESS Models.
 *   
*************************************************/

public enum STLModel {
	/* Model Types */
	ADDITIVE,        
	MULTIPLICATIVE,  
	/**
	 * The constant-mean STLForecastFitDetails constructor records COMPETE as ADDITIVE.
	 */
	COMPETE
}
