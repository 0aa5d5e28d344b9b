/*
 * Base checked exception that stores an integer code beside the message, with or without a cause;
 * subclasses pass their codes through these constructors.
 */
package zml.lib.exception;

/**
 * Base of the library's checked exceptions: a numeric code with a message.
 */
public class ZMLException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;

	public ZMLException(int code, String message) {
		super(message);
		this.code = code;
	}

	public ZMLException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

}
