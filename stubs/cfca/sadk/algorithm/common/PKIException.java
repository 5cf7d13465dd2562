/*
 * Stand-in for the outside crypto library's checked exception.
 */
package cfca.sadk.algorithm.common;

public class PKIException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String errorCode;

	public PKIException(String errorCode, String message) {
		this(errorCode, message, null);
	}

	public PKIException(String errorCode, String message, Throwable cause) {
		super(errorCode + ": " + message, cause);
		this.errorCode = errorCode;
	}

	/**
	 * @return <String> the error code the exception was made with
	 */
	public String getErrorCode() {
		return errorCode;
	}
}
