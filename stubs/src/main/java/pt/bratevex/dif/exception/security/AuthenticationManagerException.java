// Stand-in for the DIF host framework: a log-in failure.
package pt.bratevex.dif.exception.security;

public class AuthenticationManagerException extends Exception {

	private static final long serialVersionUID = 1L;

	public AuthenticationManagerException(String message) {
		super(message);
	}

	public AuthenticationManagerException(String message, Throwable cause) {
		super(message, cause);
	}
}
