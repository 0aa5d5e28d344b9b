/*
 * Checked exception that fit throws, with code 500, when every model attempt returned no fit.
 */
package zml.lib.regression.ols;

import zml.lib.exception.ZMLException;

/**
 * Thrown when no regression model could be fitted, e.g. for a singular design.
 */
public class OLSException extends ZMLException {

	private static final long serialVersionUID = 1L;

	public OLSException(int code, String message) {
		super(code, message);
	}

}
