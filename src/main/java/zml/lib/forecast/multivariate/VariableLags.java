/*
 * Mutable holder of three int values and two int arrays for a variable's lags. The fields are
 * public as well as exposed through getters, and each setter returns this so calls can be chained.
 * The array setters keep the caller's array, not a copy.
 */
package zml.lib.forecast.multivariate;

public class VariableLags {

	public int variableIndex ;
	public int sumOfLags ;
	public int maxOfLags ;
	public int lags[];
	public int eachFeatureRelationIndices[];
	
	public int getVariableIndex() {
		return variableIndex;
	}
	public VariableLags setVariableIndex(int variableIndex) {
		this.variableIndex = variableIndex;
		return this;
	}
	public int getSumOfLags() {
		return sumOfLags;
	}
	public VariableLags setSumOfLags(int sumOfLags) {
		this.sumOfLags = sumOfLags;
		return this;
	}
	public int getMaxOfLags() {
		return maxOfLags;
	}
	public VariableLags setMaxOfLags(int maxOfLags) {
		this.maxOfLags = maxOfLags;
		return this;
	}
	public int[] getLags() {
		return lags;
	}
	public VariableLags setLags(int[] lags) {
		this.lags = lags;
		return this;
	}
	public int[] getEachFeatureRelationIndices() {
		return eachFeatureRelationIndices;
	}
	public VariableLags setEachFeatureRelationIndices(int[] eachFeatureRelationIndices) {
		this.eachFeatureRelationIndices = eachFeatureRelationIndices;
		return this;
	}

	
	
}
