/*
 * Holds an STL fit's per-instant trend, season and remainder arrays, along with the model kind,
 * the seasonality strength and an optional log series. Arrays are kept by reference, and the
 * second constructor builds a constant fit in place of a decomposition.
 */
package zml.lib.forecast.stl;

import java.util.Arrays;

public class STLForecastFitDetails {

	private double seasonalityStrength = 0;
	private double []trend = null;
	private double []season = null;
	private double []residual = null;
	private double []logTransformedSeries = null;
	private STLModel stlModel = STLModel.COMPETE;
	
	public STLForecastFitDetails(double[] trend, double[] season, double[] residual, STLModel stlModel,
			double seasonalityStrength) {
		super();
		this.trend = trend;
		this.season = season;
		this.residual = residual;
		this.stlModel = stlModel;
		this.seasonalityStrength = seasonalityStrength;
	}
	
	/**
	 * Trend and season stay all zeros. For MULTIPLICATIVE, the remainder is the log-series array
	 * itself, filled with log(mean), or 0 when mean is 0. Any other model, COMPETE included,
	 * becomes ADDITIVE with the remainder filled with mean. A null model throws
	 * NullPointerException.
	 */
	public STLForecastFitDetails(double mean,int dimension,STLModel stlModel) {
		trend = new double [dimension];
		season = new double [dimension];
		residual = new double [dimension];
		if(stlModel.equals(STLModel.MULTIPLICATIVE)) {
			logTransformedSeries = new double[dimension];
			Arrays.fill(logTransformedSeries,(mean == 0) ? 0 :Math.log(mean));
			this.residual = logTransformedSeries;
			this.stlModel = stlModel;
		} 
		else {
			Arrays.fill(residual,mean);
			this.stlModel = STLModel.ADDITIVE;
			this.seasonalityStrength = 0;
		}
	}

	public STLForecastFitDetails setLogTransformedSeries(double []logTransformedSeries) {
		this.logTransformedSeries = logTransformedSeries;
		return this;
	}
	
	public double[] getLogTransformedSeries() {
		return logTransformedSeries;
	}

	public double[] getTrend() {
		return trend;
	}

	public double[] getSeason() {
		return season;
	}

	public double[] getResidual() {
		return residual;
	}

	public STLModel getSTLModel() {
		return stlModel;
	}

	public double getSeasonalityStrength() {
		return seasonalityStrength;
	}
	
}
