/*
 * Checked library exception for an operation that failed, keeping a numeric code, a message and
 * the underlying cause.
 */
package zml.lib.exception;

/**
 * Thrown when an operation could not be carried out on the given data.
 */
public class InvalidOperationException extends ZMLException {

	private static final long serialVersionUID = 1L;

	public InvalidOperationException(int code, String message, Exception cause) {
		super(code, message, cause);
	}

}
