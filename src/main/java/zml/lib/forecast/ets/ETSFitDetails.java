/*
 * Holds the result of one exponential smoothing fit: the four coefficients used, the fitted
 * estimate and the model. It also holds performance indicators, built once in the constructor from
 * the observed series, the estimate and the model's hyperparameter count in ETSParameters. Public
 * getters expose the values. Protected setters let package code or subclasses overwrite single
 * fields, and setETSModel is public and chains.
 */
package zml.lib.forecast.ets;

import zml.lib.exception.ZMLException;
import zml.lib.utils.timeseries.PerformanceIndicators;

public class ETSFitDetails
{
    /**
     * Plain doubles that default to 0, unlike the nullable coefficients in ETSParameters; the
     * constructor overwrites all four.
     */
    private double levelSmoothingCoefficient = 0, trendSmoothingCoefficient = 0, seasonalSmoothingCoefficient = 0, dampeningCoefficient = 0;
    private double [] estimate = null;
    private ETSModel etsModel = null;
    private PerformanceIndicators performanceIndicators = null;

    /**
     * Keeps the estimate array by reference but not the series, and computes performanceIndicators
     * at once, so both arrays must be complete when the object is built; a ZMLException from
     * PerformanceIndicators passes straight out.
     */
    public ETSFitDetails(double [] series,
                         double [] estimate,
                         double levelSmoothingCoefficient,
                         double trendSmoothingCoefficient,
                         double seasonalSmoothingCoefficient,
                         double dampeningCoefficient,
                         ETSModel etsModel) throws ZMLException
    {
        this.levelSmoothingCoefficient = levelSmoothingCoefficient;
        this.trendSmoothingCoefficient = trendSmoothingCoefficient;
        this.seasonalSmoothingCoefficient = seasonalSmoothingCoefficient;
        this.dampeningCoefficient = dampeningCoefficient;
        this.estimate = estimate;
        this.etsModel = etsModel;
        // The parameter count follows the model given here, so HOLTS_ADDITIVE_DAMPED_TREND_ES
        // passes 3 and SIMPLE_ES passes 1.
        this.performanceIndicators = new PerformanceIndicators(series, estimate, ETSParameters.HYPERPARAMETER_COUNTS.get(etsModel));
    }
    
    public double getLevelSmoothingCoefficient()
    {
        return levelSmoothingCoefficient;
    }

    
    protected void setLevelSmoothingCoefficient(double levelSmoothingCoefficient)
    {
        this.levelSmoothingCoefficient = levelSmoothingCoefficient;
    }

    
    public double getTrendSmoothingCoefficient()
    {
        return trendSmoothingCoefficient;
    }

    
    protected void setTrendSmoothingCoefficient(double trendSmoothingCoefficient)
    {
        this.trendSmoothingCoefficient = trendSmoothingCoefficient;
    }

    
    public double getSeasonalSmoothingCoefficient()
    {
        return seasonalSmoothingCoefficient;
    }

    
    protected void setSeasonalSmoothingCoefficient(double seasonalSmoothingCoefficient)
    {
        this.seasonalSmoothingCoefficient = seasonalSmoothingCoefficient;
    }

    
    public double getDampeningCoefficient()
    {
        return dampeningCoefficient;
    }

    
    protected void setDampeningCoefficient(double dampeningCoefficient)
    {
        this.dampeningCoefficient = dampeningCoefficient;
    }

    
    /**
     * Returns the stored array, not a copy, so writes into it alter this object's estimate.
     */
    public double[] getEstimate()
    {
        return estimate;
    }

    
    protected void setEstimate(double[] estimate)
    {
        this.estimate = estimate;
    }

    
    public ETSModel getETSModel()
    {
        return etsModel;
    }

    
    /**
     * Returns this for chaining; performanceIndicators keeps the count taken from the
     * constructor's model and is not rebuilt for the new one.
     */
    public ETSFitDetails setETSModel(ETSModel etsModel)
    {
        this.etsModel = etsModel;
        return this;
    }

    
    public PerformanceIndicators getPerformanceIndicators()
    {
        return performanceIndicators;
    }

    
    /**
     * Nothing here recomputes the indicators when the estimate or model changes; this setter is
     * the only way to replace them.
     */
    protected void setPerformanceIndicators(PerformanceIndicators performanceIndicators)
    {
        this.performanceIndicators = performanceIndicators;
    }
}
