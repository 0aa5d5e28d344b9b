package zml.lib.forecast.arima;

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

import zml.lib.exception.ZMLException;
import zml.lib.utils.timeseries.PerformanceIndicators;

/**
 * <h1>Innovations Algorithm</h1>
 * <p>
 * Class to estimate optimal Moving Average coefficients
 * (Finding Maximum Likelihood Estimates) with Standard Errors and
 * Innovations/Residuals for the given stationary time-series
 * </p>
 * 
 *
 */
public class InnovationsAlgorithm {

	protected static final double SIMPLEX_RELATIVE_THRESHOLD = 1e-3;
	protected static final double SIMPLEX_ABSOLUTE_THRESHOLD = 1e-3;
	protected static final int MAX_ALLOWED_NUMBER_OF_ITERATION = 1000;
	protected static final int MAX_ALLOWED_NUMBER_OF_EVALUATION = 1000;

	private double[] coefficientsMA = null;
	private double[] stdErrorsMA = null;
	private double[] innovations = null;

	// AR Coefficients that are estimated previously
	private double[] coefficientsAR = null;
	// Minimum values to be considered for optimization
	private double[] minValues = null;
	// Maximum values to be considered for optimization
	private double[] maxValues = null;

	/**
	 * Estimate Maximum Likelihood Estimator for MA Coefficients by observing the
	 * Auto-Covariance Function
	 * 
	 * @param signal
	 *            Input data signal
	 * @param acvf
	 *            Auto-Covariance Function of the input signal
	 * @param orderForMovingAverage
	 *            Order to find Maximum likelihood estimate i.e. the MA order to
	 *            fit
	 * @param maxLag
	 *            Number of lags used by the innovations recursion
	 * @param forecastPoints
	 *            Number of data points to forecast or predict
	 * @param coefficientsAR
	 *            The auto-regressive parameters that are computed
	 *            previously
	 * @throws ZMLException
	 *             in case of any exceptions
	 **/
	protected void estimateMAProcess(double[] signal, double[] acvf, int orderForMovingAverage, int maxLag,
			int forecastPoints, double[] coefficientsAR) throws ZMLException {
		// Innovations recursion. Row n of coeffMatrix holds the theta weights for step n, and
		// covarianceIntermediate[n] holds the one-step error variance v(n). Lags up to maxLag-1
		// are read and row maxLag-1 is used later, so acvf needs at least maxLag entries and
		// maxLag must be at least 1.
		double[][] coeffMatrix = new double[maxLag][maxLag];
		double[] covarianceIntermediate = new double[maxLag + 1];
		double[] thetaComponent1 = null, thetaComponent2 = null, covarianceComponent = null;
		// v(0) starts the recursion. At the first lag, v(1) is written again with acvf[0], because
		// row 0 is still all zero.
		covarianceIntermediate[0] = covarianceIntermediate[1] = acvf[0];
		double sum = 0.0;

		for (int eachLag = 0; eachLag < maxLag; eachLag++) {
			// Instant -1 only resets the running sum. Each real instant fills row eachLag from its
			// far end, using the theta values already placed.
			for (int eachInstant = -1; eachInstant < eachLag; eachInstant++) {
				if (eachInstant == -1) {
					sum = 0.0;
				} else {
					thetaComponent1 = Arrays.copyOfRange(coeffMatrix[eachInstant], 0, eachInstant + 1);
					thetaComponent2 = Arrays.copyOfRange(coeffMatrix[eachLag], eachLag - eachInstant, eachLag + 1);
					covarianceComponent = Arrays.copyOfRange(covarianceIntermediate, 0, eachInstant + 1);
					sum = evaluateSum(thetaComponent1, thetaComponent2, covarianceComponent);
					// A zero earlier variance gives NaN here; NaN coefficients are zeroed below.
					coeffMatrix[eachLag][eachLag - eachInstant - 1] = (acvf[kappa(eachLag, eachInstant)] - sum)
							/ covarianceIntermediate[eachInstant + 1];
				}
			}
			thetaComponent1 = Arrays.copyOfRange(coeffMatrix[eachLag], 0, eachLag + 1);
			covarianceComponent = Arrays.copyOfRange(covarianceIntermediate, 0, eachLag + 1);
			sum = evaluateSum(thetaComponent1, covarianceComponent);
			// v(n+1) is gamma(0) minus the theta-squared weighted sum of the earlier variances.
			covarianceIntermediate[eachLag + 1] = acvf[0] - sum;
		}

		// NaN coefficients are replaced with zero
		coefficientsMA = Arrays.copyOfRange(coeffMatrix[maxLag - 1], 0, orderForMovingAverage);

		for (int eachCoefficient = 0; eachCoefficient < orderForMovingAverage; eachCoefficient++) {
			if (Double.isNaN(coefficientsMA[eachCoefficient])) {
				coefficientsMA[eachCoefficient] = 0.0;
			}
		}

		int sampleSize = signal.length;
		int totalDimension = sampleSize + forecastPoints;
		int eachPrediction = 1;
		int previousIndex = 0;
		double thetaWeightedSum = 0.0;
		// Index 0 and every slot from sampleSize onward keep the value 0 here, so the forecast
		// part of innovations stays zero. Signal must hold at least maxLag points.
		double[] predictions = new double[totalDimension];
		double[] thetaTillMaxLag = coeffMatrix[maxLag - 1];

		innovations = new double[totalDimension];

		// Warm-up: fewer than maxLag past residuals exist, so all of them are weighted.
		// thetaTillMaxLag[k] pairs with the residual at index k.
		for (; eachPrediction < maxLag; eachPrediction++) {
			for (int eachTheta = 0; eachTheta < eachPrediction; eachTheta++) {
				thetaWeightedSum += thetaTillMaxLag[eachTheta] * (signal[eachTheta] - predictions[eachTheta]);
			}
			predictions[eachPrediction] = thetaWeightedSum;
			innovations[eachPrediction] = signal[eachPrediction] - thetaWeightedSum;
			thetaWeightedSum = 0.0;
		}

		// From here on, thetaTillMaxLag[k] weights the residual k+1 steps back.
		for (; eachPrediction < sampleSize; eachPrediction++) {
			for (int eachTheta = 0; eachTheta < maxLag; eachTheta++) {
				previousIndex = eachPrediction - eachTheta - 1;
				thetaWeightedSum += thetaTillMaxLag[eachTheta] * (signal[previousIndex] - predictions[previousIndex]);
			}
			predictions[eachPrediction] = thetaWeightedSum;
			innovations[eachPrediction] = signal[eachPrediction] - thetaWeightedSum;
			thetaWeightedSum = 0.0;
		}

		// Knowledge of previous AR parameters must be given in order to compute
		// optimal residuals
		this.coefficientsAR = coefficientsAR;
		// The cost function reads coefficientsAR, innovations and these bounds on every
		// evaluation, so they must be set before optimizing. Each MA coefficient is bounded to [0,
		// 1].
		minValues = new double[orderForMovingAverage];
		maxValues = new double[orderForMovingAverage];
		Arrays.fill(maxValues, 1.0);
		optimizeMACoefficients(signal);
		stdErrorsMA = new double[orderForMovingAverage];
		// se(j) = sqrt((1 + sum of squares of coefficients before j) / n). With n=100 and
		// theta0=0.5: se0=0.1, se1=sqrt(1.25/100)≈0.112. orderForMovingAverage must be at least 1.
		stdErrorsMA[0] = Math.sqrt(1.0 / sampleSize);

		for (int eachTheta = 1; eachTheta < orderForMovingAverage; eachTheta++) {
			sum = 1.0;
			for (int eachCoefficeint = 0; eachCoefficeint < eachTheta; eachCoefficeint++) {
				sum += (coefficientsMA[eachCoefficeint] * coefficientsMA[eachCoefficeint]);
			}
			stdErrorsMA[eachTheta] = Math.sqrt(sum / sampleSize);
		}

		// NaN coefficients and standard errors are replaced with zero

		for (int eachCoefficient = 0; eachCoefficient < orderForMovingAverage; eachCoefficient++) {
			// Optimized coefficients can be NaN again, so the check is repeated.
			if (Double.isNaN(coefficientsMA[eachCoefficient])) {
				coefficientsMA[eachCoefficient] = 0.0;
			}
			if (Double.isNaN(stdErrorsMA[eachCoefficient])) {
				stdErrorsMA[eachCoefficient] = 0.0;
			}
		}
	}

	/**
	 * When a limit is hit, the assignment never happens and coefficientsMA keeps the innovations
	 * estimates.
	 */
	private void optimizeMACoefficients(double[] dataPoints) throws ZMLException {
		try {
			coefficientsMA = optimize(coefficientsMA, getCostFunction(dataPoints));
		} catch (TooManyEvaluationsException | TooManyIterationsException e) {
			// Optimization limits reached; initial estimates are kept
		}
	}

	/**
	 * Nelder-Mead runs in the adapter's unbounded space, and the result is mapped back into
	 * [minValues, maxValues]. It stops on the 1e-3 value thresholds, or throws after 1000
	 * iterations or evaluations.
	 */
	protected double[] optimize(double[] initialGuess, MultivariateFunctionMappingAdapter costFunction)
			throws TooManyEvaluationsException, TooManyIterationsException {

		SimplexOptimizer optimizer = new SimplexOptimizer(SIMPLEX_RELATIVE_THRESHOLD, SIMPLEX_ABSOLUTE_THRESHOLD);

		PointValuePair unBoundedResult = optimizer.optimize(
				new OptimizationData[] { GoalType.MAXIMIZE, new MaxIter(MAX_ALLOWED_NUMBER_OF_ITERATION),
						new MaxEval(MAX_ALLOWED_NUMBER_OF_EVALUATION), new InitialGuess(initialGuess),
						new ObjectiveFunction(costFunction),
						new NelderMeadSimplex(initialGuess.length) });

		return costFunction.unboundedToBounded(unBoundedResult.getPoint());
	}

	protected MultivariateFunctionMappingAdapter getCostFunction(double[] dataPoints) throws ZMLException {

		MultivariateFunction multivariateFunction = new MultivariateFunction() {
			@Override
			public double value(double[] point) {

				try {
					// Each evaluation rebuilds ARMA fitted values with the candidate MA
					// coefficients and scores their log likelihood against the data.
					return PerformanceIndicators.computeLogLikelihood(dataPoints, ARIMA.arma(dataPoints, innovations,
							coefficientsAR, point, 0));

				} catch (ZMLException zmlException) {
					// The search maximizes, so a failed evaluation scores worst.
					return Double.NEGATIVE_INFINITY;
				}
			}
		};

		// The adapter maps the unbounded search space onto the box [minValues, maxValues]; both
		// arrays must match the point length.
		return new MultivariateFunctionMappingAdapter(multivariateFunction, minValues, maxValues);
	}

	/**
	 * Gamma Weight function to compute component-wise multiplication of
	 * Auto-Covariance matrix used for finding optimal weight function to estimate
	 * model parameters
	 * 
	 * @param instant1
	 *            Time Instant 1
	 * @param instant2
	 *            Time Instant 2
	 * @return Gamma Weight function
	 */
	private int kappa(int instant1, int instant2) {
		// Used as a lag into acvf. In the recursion it always lies between 1 and maxLag-1.
		return Math.abs(instant1 - instant2);
	}

	/**
	 * Component-wise sum multiplication of {@code thetaComponenet1}
	 * {@code thetaComponenet2} , {@code covarianceComponent} recursively
	 * decomposed for finding Moving Average Parameters
	 * 
	 * @param thetaComponent1
	 *            First componenet of theta matrix
	 * @param thetaComponent2
	 *            Second componenet of theta matrix
	 * @param covarianceComponent
	 *            Component from X(t+1) row of the covariance matrix
	 * @return Multiplication Component-wise sum
	 */
	private double evaluateSum(double[] thetaComponent1, double[] thetaComponent2, double[] covarianceComponent) {
		// Theta is read in reverse against covariance read forward. For length 2: t1[1]*t2[1]*c[0]
		// + t1[0]*t2[0]*c[1]. All three arrays must have the same length.
		int dimension = thetaComponent1.length;
		double sum = 0.0;

		for (int eachComponent = 0; eachComponent < dimension; eachComponent++) {

			sum += thetaComponent1[dimension - eachComponent - 1] * thetaComponent2[dimension - eachComponent - 1]
					* covarianceComponent[eachComponent];
		}

		return sum;
	}

	/**
	 * Component-wise sum multiplication of {@code thetaComponent} and
	 * {@code covarianceComponent} recursively decomposed for finding Moving Average
	 * Parameters
	 * 
	 * @param thetaComponent
	 *            Component from i'th row of the theta matrix
	 * @param covarianceComponent
	 *            Component from X(t+1) row of the covariance matrix
	 * @return Multiplication Component-wise sum
	 */
	private double evaluateSum(double[] thetaComponent, double[] covarianceComponent) {
		// Same pairing with theta squared. For length 2: th[1]^2*c[0] + th[0]^2*c[1].
		int dimension = thetaComponent.length;
		double sum = 0.0;
		double thetaValue = 0.0;

		for (int eachComponent = 0; eachComponent < dimension; eachComponent++) {
			thetaValue = thetaComponent[dimension - eachComponent - 1];
			sum += thetaValue * thetaValue * covarianceComponent[eachComponent];
		}

		return sum;
	}

	/**
	 * These return the held arrays, not copies, and are null until estimateMAProcess runs.
	 */
	protected double[] getCoefficientsMA() {
		return coefficientsMA;
	}

	protected double[] getStdErrorsMA() {
		return stdErrorsMA;
	}

	protected double[] getInnovations() {
		return innovations;
	}
}
