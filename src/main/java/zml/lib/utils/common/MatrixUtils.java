/*
 * Static helpers on double[][] matrices; getColumn copies one column, row by row, into a new
 * array.
 */
package zml.lib.utils.common;

/**
 * Helpers on plain double matrices.
 */
public class MatrixUtils {

	private MatrixUtils() {
	}

	public static double[] getColumn(double[][] matrix, int column) {
		double[] values = new double[matrix.length];
		for (int eachRow = 0; eachRow < matrix.length; eachRow++) {
			// Rows may differ in length, but any row shorter than column + 1 throws an index
			// error.
			values[eachRow] = matrix[eachRow][column];
		}
		return values;
	}

}
