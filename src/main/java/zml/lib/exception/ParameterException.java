/*
 * Checked library exception for an invalid or conflicting parameter, with a numeric code and a
 * message.
 */
package zml.lib.exception;

/**
 * Thrown when a parameter given to the library is invalid or conflicts with another.
 */
public class ParameterException extends ZMLException {

	private static final long serialVersionUID = 1L;

	public ParameterException(int code, String message) {
		super(code, message);
	}

}
