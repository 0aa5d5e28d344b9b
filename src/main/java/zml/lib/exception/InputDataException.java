/*
 * Checked exception for bad input data, carrying one of three kinds as an enum.
 */
package zml.lib.exception;

/**
 * Thrown when the input data is invalid, insufficient or incompatible.
 */
public class InputDataException extends ZMLException {

	private static final long serialVersionUID = 1L;

	public enum InputDataExceptions {
		INPUT_DATA_INVALID, INPUT_DATA_INSUFFICIENT, INPUT_DATA_INCOMPATIBLE
	}

	private final InputDataExceptions errorCode;

	public InputDataException(InputDataExceptions errorCode, String message) {
		// The numeric code is the constant's ordinal, so reordering the enum changes the codes.
		super(errorCode.ordinal(), message);
		this.errorCode = errorCode;
	}

	public InputDataExceptions getErrorCode() {
		return errorCode;
	}

}
