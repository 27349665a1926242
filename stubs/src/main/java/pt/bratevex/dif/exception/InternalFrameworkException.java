// Stand-in for the DIF host framework: an internal host failure.
package pt.bratevex.dif.exception;

public class InternalFrameworkException extends Exception {

	private static final long serialVersionUID = 1L;

	public InternalFrameworkException(String message) {
		super(message);
	}

	public InternalFrameworkException(String message, Throwable cause) {
		super(message, cause);
	}
}
