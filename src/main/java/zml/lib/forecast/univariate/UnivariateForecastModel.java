/*
 * Serializable holder for a list of strings. The constructor and setData copy the given list into
 * a new ArrayList, and null stays null; getData returns the stored list itself.
 */
package zml.lib.forecast.univariate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UnivariateForecastModel implements Serializable {

	private static final long serialVersionUID = 1L;
	private ArrayList<String> data = null;
	
	protected UnivariateForecastModel(List<String> data) {
		
		this.data = (data == null) ? null : new ArrayList<>(data);
	}
	
	protected ArrayList<String> getData() {
		return data;
	}
	
	protected UnivariateForecastModel setData(List<String> data) {
		this.data = (data == null) ? null : new ArrayList<>(data);
		return this;
	}
}
