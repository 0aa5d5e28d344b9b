/*
 * Tunes the smoothing and dampening coefficients of an ETS model by minimising the mean squared
 * error between the data and the ETS forecast computed from it. optimize builds a bounded cost
 * function and a starting point from the per-parameter defaults, runs a Nelder-Mead simplex, maps
 * the best point back into range and writes it into the shared ETSParameters. Every cost
 * evaluation writes its trial values into that same ETSParameters object before forecasting. The
 * object therefore holds the optimum only after the final assignment step. If the simplex exceeds
 * its iteration or evaluation budget, each listed parameter is reset to a default instead.
 */
package zml.lib.forecast.ets;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.commons.math3.exception.TooManyEvaluationsException;
import org.apache.commons.math3.exception.TooManyIterationsException;
import org.apache.commons.math3.optim.InitialGuess;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.MaxIter;
import org.apache.commons.math3.optim.OptimizationData;
import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.nonlinear.scalar.MultivariateFunctionMappingAdapter;
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunction;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.NelderMeadSimplex;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.SimplexOptimizer;

import zml.lib.exception.ParameterException;
import zml.lib.exception.ZMLException;
import zml.lib.utils.timeseries.PerformanceIndicators;

public class ParameterOptimizer
{
    /**
     * Every optimised coefficient is confined to [0.01, 0.99], except a dampening coefficient,
     * whose range is overridden in minValues and maxValues.
     */
    protected static final double MIN_VALUE_FOR_OPTIMIZED_PARAMETERS = 0.01d;
    protected static final double MAX_VALUE_FOR_OPTIMIZED_PARAMETERS = 0.99d;

    /**
     * Convergence thresholds handed to SimplexOptimizer; it stops once successive cost values
     * agree within either the relative or the absolute amount.
     */
    protected static final double SIMPLEX_RELATIVE_THRESHOLD = 1.0e-3;
    protected static final double SIMPLEX_ABSOLUTE_THRESHOLD = 1.0e-3;
    /**
     * Exceeding either budget makes the optimizer throw, which the public entry point catches by
     * resetting the parameters to defaults.
     */
    protected static final int MAX_ALLOWED_NUMBER_OF_ITERATION = 1000;
    protected static final int MAX_ALLOWED_NUMBER_OF_EVALUATION = 1000;


    /**
     * Ordered list of parameters to tune; position i in every point array, bound array and initial
     * guess refers to element i here.
     */
    private ArrayList<ETSModelParameter> toBeOptimized = null;
    /**
     * Shared, mutable parameter set; both the cost function and the final assignment write into
     * it.
     */
    private ETSParameters etsParameters = null;


    protected ParameterOptimizer(ArrayList<ETSModelParameter> toBeOptimised, ETSParameters etsParameters)
    {
        this.toBeOptimized = toBeOptimised;
        this.etsParameters = etsParameters;
    }


    /**
     * Only the two budget exceptions are caught; a ParameterException raised while writing the
     * result or the defaults propagates to the caller.
     */
    protected void optimize(double[] dataPoints) throws ParameterException
    {
        // A null or empty list leaves etsParameters unchanged.
        if (toBeOptimized == null || toBeOptimized.isEmpty())
        {
            return;
        }

        // assignCoefficients must come last: each cost evaluation overwrote etsParameters with a
        // trial point, which need not be the best one, so the optimum has to be written back
        // explicitly.
        try
        {
            // Local Cost Function
            MultivariateFunctionMappingAdapter costFunc = this.getCostFunction(dataPoints);

            // FrameInitialGuess
            double[] initialGuess = this.frameInitialGuess();

            // optimize the parameters using simplex
            double[] optimizedValues = this.optimize(initialGuess, costFunc);

            // Assign Values
            this.assignCoefficients(optimizedValues);
        }
        catch (TooManyEvaluationsException | TooManyIterationsException e)
        {
            // On budget exhaustion every listed parameter is reset; the dampening coefficient gets
            // the non-dampening default here, not the dampening default used to build the initial
            // guess.
            for (ETSModelParameter eachModelParameter : this.toBeOptimized)
            {
                this.setModelParameterToDefault(eachModelParameter);
            }
        }
    }

    /**
     * Minimises with one simplex dimension per parameter; the optimizer searches the adapter's
     * unbounded space, so the best point is converted with unboundedToBounded to land inside the
     * min/max arrays. For example, tuning two smoothing coefficients yields a two-element array
     * with each value in [0.01, 0.99].
     */
    protected double[] optimize(double[] initialGuess, MultivariateFunctionMappingAdapter costFunction) throws TooManyEvaluationsException, TooManyIterationsException
    {
        final SimplexOptimizer optimizer = new SimplexOptimizer(SIMPLEX_RELATIVE_THRESHOLD, SIMPLEX_ABSOLUTE_THRESHOLD);
        final PointValuePair unBoundedResult = optimizer.optimize(new OptimizationData[]
                {
                        GoalType.MINIMIZE,
                        new MaxIter(MAX_ALLOWED_NUMBER_OF_ITERATION),
                        new MaxEval(MAX_ALLOWED_NUMBER_OF_EVALUATION),
                        new InitialGuess(initialGuess),
                        new ObjectiveFunction(costFunction),
                        new NelderMeadSimplex(initialGuess.length)
                });

        return costFunction.unboundedToBounded(unBoundedResult.getPoint());
    }



    /**
     * Wraps an MSE objective in a MultivariateFunctionMappingAdapter, so the unconstrained simplex
     * can search freely while the inner function only receives values within minValues and
     * maxValues.
     */
    protected MultivariateFunctionMappingAdapter getCostFunction(final double[] dataPoints)
    {
        MultivariateFunction multivariateFunction = new MultivariateFunction()
        {
            @Override
            public double value(double[] point)
            {
                try
                {
                    // Writes the trial point into etsParameters, index for index with
                    // toBeOptimized, so the forecast below uses exactly these values.
                    for (int eachPoint = 0; eachPoint < point.length; eachPoint++)
                    {
                        setModelParameter(toBeOptimized.get(eachPoint), point[eachPoint]);
                    }
                    // A fresh ExponentialSmoothing is created per evaluation; the cost is the MSE
                    // between the data and the ETS forecast produced from the current parameters.
                    return PerformanceIndicators.computeMSE(dataPoints,
                            new ExponentialSmoothing()
                            .forecastByETS(dataPoints, etsParameters, 0));
                }
                catch (ZMLException zmlException)
                {
                    // A failing forecast or rejected parameter scores positive infinity, so the
                    // simplex treats that point as the worst and moves away from it instead of
                    // aborting.
                    return Double.POSITIVE_INFINITY;
                }
            }
        };

        return new MultivariateFunctionMappingAdapter(
                multivariateFunction,
                this.minValues(),
                this.maxValues());
    }

    /**
     * Copies the bounded optimum into etsParameters in list order; point must not have more
     * entries than toBeOptimized.
     */
    private void assignCoefficients(double[] point) throws ParameterException
    {
        for (int eachPoint = 0; eachPoint < point.length; eachPoint++)
        {
            this.setModelParameter(this.toBeOptimized.get(eachPoint), point[eachPoint]);
        }
    }

    /**
     * Starting point for the simplex: each parameter's default, in list order.
     */
    private double[] frameInitialGuess()
    {
        final int toBeOptimizedCount = this.toBeOptimized.size();
        double[] initialGuess = new double[toBeOptimizedCount];

        for (int eachIndex = 0; eachIndex < toBeOptimizedCount; eachIndex++)
        {
            initialGuess[eachIndex] = this.getDefaults(toBeOptimized.get(eachIndex));
        }
        return initialGuess;
    }

    /**
     * Any parameter other than trend, seasonal or dampening falls through to the level default.
     */
    private double getDefaults(ETSModelParameter modelParameter)
    {
        return switch (modelParameter)
        {
            case TREND_SMOOTHING_COEFFICIENT -> ETSParameters.TREND_SMOOTHING_COEFFICIENT_DEFAULT;
            case SEASONAL_SMOOTHING_COEFFICIENT -> ETSParameters.SEASONAL_SMOOTHING_COEFFICIENT_DEFAULT;
            case DAMPENING_COEFFICIENT -> ETSParameters.DAMPENING_COEFFICIENT_DEFAULT;
            default -> ETSParameters.LEVEL_SMOOTHING_COEFFICIENT_DEFAULT;
        };
    }

    /**
     * Uses the same fallthrough as getDefaults: anything other than trend, seasonal or dampening
     * is written as the level coefficient.
     */
    private void setModelParameter(ETSModelParameter modelParameter, double value) throws ParameterException
    {
        switch (modelParameter)
        {
            case TREND_SMOOTHING_COEFFICIENT -> this.etsParameters.setTrendSmoothingCoefficient(value);
            case SEASONAL_SMOOTHING_COEFFICIENT -> this.etsParameters.setSeasonalSmoothingCoefficient(value);
            case DAMPENING_COEFFICIENT -> this.etsParameters.setDampeningCoefficient(value);
            default -> this.etsParameters.setLevelSmoothingCoefficient(value);
        }
    }

    private void setModelParameterToDefault(ETSModelParameter modelParameter) throws ParameterException
    {
        switch (modelParameter)
        {
            case TREND_SMOOTHING_COEFFICIENT -> this.etsParameters.setTrendSmoothingCoefficient(ETSParameters.TREND_SMOOTHING_COEFFICIENT_DEFAULT);
            case SEASONAL_SMOOTHING_COEFFICIENT -> this.etsParameters.setSeasonalSmoothingCoefficient(ETSParameters.SEASONAL_SMOOTHING_COEFFICIENT_DEFAULT);
            case DAMPENING_COEFFICIENT -> this.etsParameters.setDampeningCoefficient(ETSParameters.NON_DAMPENING_COEFFICIENT_DEFAULT);
            default -> this.etsParameters.setLevelSmoothingCoefficient(ETSParameters.LEVEL_SMOOTHING_COEFFICIENT_DEFAULT);
        }
    }

    /**
     * Lower bounds are 0.01 for each slot except the dampening slot, which is raised to 0.88.
     * indexOf finds only the first occurrence, so a duplicated dampening entry keeps 0.01 in its
     * later slot.
     */
    private double[] minValues()
    {
        double[] minValues = new double[this.toBeOptimized.size()];

        Arrays.fill(minValues, MIN_VALUE_FOR_OPTIMIZED_PARAMETERS);

        if (this.toBeOptimized.contains(ETSModelParameter.DAMPENING_COEFFICIENT))
        {
            minValues[toBeOptimized.indexOf(ETSModelParameter.DAMPENING_COEFFICIENT)] = 0.88d;
        }

        return minValues;
    }

    /**
     * Upper bounds are 0.99 except in the dampening slot, which may reach 1.0. For example,
     * [TREND_SMOOTHING_COEFFICIENT, DAMPENING_COEFFICIENT] gives the ranges [0.01, 0.99] and
     * [0.88, 1.0].
     */
    private double[] maxValues()
    {
        double[] maxValues = new double[this.toBeOptimized.size()];

        Arrays.fill(maxValues, MAX_VALUE_FOR_OPTIMIZED_PARAMETERS);

        if (this.toBeOptimized.contains(ETSModelParameter.DAMPENING_COEFFICIENT))
        {
            maxValues[toBeOptimized.indexOf(ETSModelParameter.DAMPENING_COEFFICIENT)] = 1.0d;
        }

        return maxValues;

    }
}
