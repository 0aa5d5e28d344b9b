/*
 * Scores a fitted vector autoregression from its residuals and lag coefficient blocks. getAIC adds
 * a parameter penalty to getLikelihood, which is a log determinant of the scaled residual
 * cross-product. calculateFEVD chains the static helpers: calculateMACoefficients builds
 * moving-average matrices, which are orthogonalised by the Cholesky factor of the residual
 * covariance and accumulated. calculateMSE then supplies the matching error covariances, and
 * reshapeArray regroups the resulting shares by variable.
 */
package zml.lib.forecast.multivariate;

import org.apache.commons.math3.linear.CholeskyDecomposition;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.stat.correlation.Covariance;

import zml.lib.utils.common.DecimalFormatUtils;

public class VARPerformanceIndicators {

	/**
	 * Rows are variables and columns are observations: the likelihood forms residuals times its
	 * transpose, and the FEVD transposes it before passing it to Covariance.
	 */
	double[][] residuals = null;
	double[][] coefficientMatrix = null;
	
	int modelParameters = 0 ;
	int lag = 0 ; 
	int variables = 0 ;
	int observationMinusLag = 0;
	int forecastPoints = 0;
	double aic = 0;
	
	
	VARPerformanceIndicators(int col, int row, double[][] residuals, int modelParameters,  int lag,  double[][] coefficientMatrix,   int forecastPoints) {
		super();
		this.residuals = residuals;
		this.modelParameters = modelParameters;
		this.lag = lag;
		variables = col;
		observationMinusLag = row-lag;
		this.coefficientMatrix = coefficientMatrix;
		this.forecastPoints = forecastPoints;
	}
	
	/**
	 * Returns twice the log determinant of the cross-product divided by observationMinusLag. When
	 * that count is zero the division is skipped, and a zero determinant gives negative infinity.
	 */
	protected double getLikelihood() {
		// Residuals multiplied by their transpose
		double[][] sse =  MatrixUtils.createRealMatrix(residuals).multiply(MatrixUtils.createRealMatrix(residuals).transpose()).getData();
		// Each element divided by observation - lag
		if(observationMinusLag != 0)
			for(int eachRow = 0 ; eachRow < sse.length ; eachRow++)
				for(int eachColumn = 0 ; eachColumn < sse[0].length ; eachColumn++ )
					sse[eachRow][eachColumn] = sse[eachRow][eachColumn]/ observationMinusLag; 
		double determinant = 0 ;
		// calculate determinant of matrix
		LUDecomposition luDecomposition = new LUDecomposition(MatrixUtils.createRealMatrix(sse));
			determinant = luDecomposition.getDeterminant();
		// Twice the natural log of determinant 
		return 2*Math.log(determinant);
	}
	
	public  double getAIC() {
		// E.g. lag 2 and 3 variables give 2*9+3 = 21 free parameters, and with observationMinusLag
		// 100 the penalty is 2.0/100*21 = 0.42. The aic field keeps the unrounded score.
		double freeParameters = lag * Math.pow(variables,2) + variables;
		// aic = likelihood + 2 / (observations - lag) * free parameters
        aic = getLikelihood() + 2.0/observationMinusLag*freeParameters;
        return DecimalFormatUtils.fourDecimalFormat(aic); 
	}
	
	
	public RealMatrix[] calculateFEVD() {
		RealMatrix resid = MatrixUtils.createRealMatrix(residuals);
		
		Covariance covariance = new Covariance(resid.transpose());
		
		RealMatrix sigUreal = covariance.getCovarianceMatrix();
		
		// commons-math throws here unless the residual covariance is symmetric positive definite.
		CholeskyDecomposition decomposition = new CholeskyDecomposition(sigUreal);

		RealMatrix lowerTriangularMatrix  = decomposition.getL();
		RealMatrix[] maCoefficients = calculateMACoefficients(coefficientMatrix,forecastPoints);
		
		// Right multiply with cholesky decomposition once
		RealMatrix[] orthogonalIRF = new RealMatrix[maCoefficients.length];
		for(int i = 0 ; i < maCoefficients.length ; i++) {
			orthogonalIRF[i] = maCoefficients[i].multiply(lowerTriangularMatrix);
		}
		int numRows = orthogonalIRF[0].getRowDimension();
		int numColumn = orthogonalIRF[0].getColumnDimension();
		
		RealMatrix[] irfs = new RealMatrix[forecastPoints];
		RealMatrix squaredMatrix = null;
		// irfs[h] accumulates the elementwise squares of the orthogonal responses over horizons
		// 0..h, so entry (j,k) is shock k's part of variable j's h-step error variance.
		for(int i = 0 ; i < forecastPoints ; i++ ) {
			squaredMatrix = orthogonalIRF[i].copy();
			// Square each element
			for (int row = 0; row < numRows; row++) {
				for (int col = 0; col < numColumn; col++) {
					double squaredValue = squaredMatrix.getEntry(row, col) * squaredMatrix.getEntry(row,col);
					squaredMatrix.setEntry(row, col, squaredValue);
				}
			}

			// cumulative sum on matrix
			if (i > 0)
				irfs[i] = irfs[i - 1].add(squaredMatrix);
			else
				irfs[i] = squaredMatrix;
		}
		// Row j of irfs[h] sums to entry (j,j) of mse[h], since phi*L*(phi*L)' equals
		// phi*Sigma*phi'. So each variable's shares below sum to one.
		RealMatrix[] mse = calculateMSE(maCoefficients, forecastPoints,sigUreal); 
		
		// Ignore off-diagonal elements
		int periods = mse.length;
		double[][] mseDiagonal =  new double[periods][variables];
		for(int i = 0 ; i < periods ; i++ ) {
			for(int j = 0 ; j < variables ; j++) {
				mseDiagonal[i][j] = mse[i].getEntry(j, j);
			}
		}
		
		RealMatrix meanSquaredError = MatrixUtils.createRealMatrix(mseDiagonal);
		
		// forecastPoints must be at least one, or this read of irfs[0] fails.
		int numVariables =  irfs[0].getRowDimension(); 
		int numCols = irfs[0].getColumnDimension();
		RealMatrix[] fevd = new RealMatrix[periods];
		
		for (int i = 0; i < periods; i++) { 
			RealMatrix irfsTransposed = irfs[i].transpose();
			double[] mseRow = meanSquaredError.getRow(i);
				
			double[][] fevdData = new double[numVariables][numCols];
		
			for (int j = 0; j < numCols; j++) {
				double[] irfsCurrentCol = irfsTransposed.getColumn(j);
				for (int k = 0; k < numVariables; k++) {
					// irfsCurrentCol is row j of irfs[i], so variable j's row is divided by its
					// own error variance. E.g. squared sums 3 and 1 with variance 4 give shares
					// 0.75 and 0.25.
					fevdData[k][j] = irfsCurrentCol[k] / mseRow[j];
				}
			}
		
			fevd[i] = MatrixUtils.createRealMatrix(fevdData).transpose();
		}
		
		// Reshape array
		return reshapeArray(fevd);
	}
	
	/**
	 * phi_0 = I, and phi_i sums phi_{i-j} times A_j for j up to min(i, p). A_j is the j-th square
	 * column block, and p is the column count divided by the row count. E.g. lag 2 gives phi_2 =
	 * phi_1*A_1 + A_2.
	 */
	public static RealMatrix[] calculateMACoefficients(double[][] coefficientMatrix, int forecastPoints) {
		int attributes = coefficientMatrix.length;
		RealMatrix[] phis = new RealMatrix[forecastPoints + 1];
		phis[0] = MatrixUtils.createRealIdentityMatrix(attributes);
		
		for(int i = 1 ; i <= forecastPoints ; i++ ) {
			phis[i] = MatrixUtils.createRealMatrix(attributes, attributes);
			for(int j =1 ; j <= i ; j++ ) {
				if(j <= coefficientMatrix[0].length / attributes) {
					RealMatrix dotProduct = phis[i-j].multiply(MatrixUtils.createRealMatrix(coefficientMatrix).getSubMatrix(0, attributes - 1,(j-1)*attributes,j*attributes-1));
					phis[i] =phis[i].add(dotProduct);
				}
			}
		}
		
		return phis;
	}
	
	/**
	 * Returns running sums of phi_h*Sigma*phi_h' for h from 0 to forecastPoints-1. Because phi_0
	 * is the identity, the first entry is Sigma itself.
	 */
	public static RealMatrix[] calculateMSE(RealMatrix[] maCoefficients,int forecastPoints,RealMatrix residualCovariance ) {
		int k = residualCovariance.getRowDimension();
		RealMatrix[] forcCovs = new RealMatrix[forecastPoints];
		// Calculate forecast covariance for all forecast periods
		RealMatrix prior = MatrixUtils.createRealMatrix(k, k).scalarMultiply(0.0);
		for (int h = 0; h < forecastPoints; h++) {
			// Covariance = phi * sigma_u * phi'
			RealMatrix phi = maCoefficients[h];
			RealMatrix forecastCovariance = phi.multiply(residualCovariance).multiply(phi.transpose());
			forcCovs[h] = prior = prior.add(forecastCovariance);
		}    
		return forcCovs;
	}
	
	
	/**
	 * Output i stacks row i of every input, so three 2x2 horizon matrices become two 3x2 matrices
	 * whose row h holds one variable's shares at horizon h. The inputs must be square for the rows
	 * to fit.
	 */
	public static RealMatrix[] reshapeArray(final RealMatrix[] inputArray) {
		
		final int numRows = inputArray[0].getRowDimension();
		final int numCols = inputArray.length;
		final RealMatrix[] reshapedArray = new RealMatrix[numRows];
	
		for (int i = 0; i < numRows; i++) {
			final RealMatrix rowMatrices = MatrixUtils.createRealMatrix(numCols, numRows);
			for (int j = 0; j < numCols; j++) {
				rowMatrices.setRowMatrix(j, inputArray[j].getRowMatrix(i));
			}
			reshapedArray[i] = rowMatrices;
		}
	
		return reshapedArray;
	}
}
