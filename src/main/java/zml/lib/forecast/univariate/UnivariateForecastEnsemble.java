/*
 * Groups several UnivariateForecast results with an optional anomaly profile. toMap and toString
 * number the forecasts from 1 in list order and nest each forecast's own toMap or toString output
 * under that key. The anomaly profile is added only when one is set.
 */
package zml.lib.forecast.univariate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zml.lib.exception.ZMLException;
import zml.lib.forecast.Forecast;

public class UnivariateForecastEnsemble extends Forecast {
	
	private List<UnivariateForecast> univariateForecast = null;
	private HashMap<String, HashMap<String, HashMap<String, Map<String, Double>>>> anomalyProfile = null;
	private ZMLException exception; 

	public List<UnivariateForecast> getUnivariateForecast() {
		return univariateForecast;
	}
	
	public UnivariateForecastEnsemble setUnivariateForecast(List<UnivariateForecast> univariateForecast) {
		this.univariateForecast = univariateForecast;
		return this;
	}
	
	public HashMap<String, HashMap<String, HashMap<String, Map<String, Double>>>> getAnomalyProfile() {
		return anomalyProfile;
	}
	
	protected UnivariateForecastEnsemble setAnomalyProfile(HashMap<String, HashMap<String, HashMap<String, Map<String, Double>>>> anomalyProfile) {
		this.anomalyProfile = anomalyProfile;
		return this;
	}
	
	public ZMLException getException() {
		return exception;
	}
	
	protected UnivariateForecastEnsemble setException(ZMLException exception) {
		this.exception = exception;
		return this;
	}

	public HashMap<String, Object> toMap() {
		HashMap<String, Object> resultMap = new HashMap<String, Object>();
		
		// Keys are "1", "2", and so on, for list positions 0, 1, and so on. setUnivariateForecast
		// must have been called first, since the list is read without a null check.
		for(int eachForecast = 0; eachForecast < univariateForecast.size(); eachForecast++) {
			resultMap.put(String.valueOf(eachForecast+1), univariateForecast.get(eachForecast).toMap());
		}

		// anomaly profile
		if(this.anomalyProfile != null)
			resultMap.put("anomalyProfile", this.anomalyProfile);
		
		return resultMap;
	}
	
	@Override
	public String toString() {
		HashMap<String, Object> resultMap = new HashMap<String, Object>();
		
		for(int eachForecast = 0; eachForecast < univariateForecast.size(); eachForecast++) {
			// Uses each forecast's toString, so arrays appear as their contents rather than as
			// array identities.
			resultMap.put(String.valueOf(eachForecast+1), univariateForecast.get(eachForecast).toString());
		}

		// anomaly profile
		if(this.anomalyProfile != null)
			resultMap.put("anomalyProfile", this.anomalyProfile.toString());
		
		return resultMap.toString();
	}
}
