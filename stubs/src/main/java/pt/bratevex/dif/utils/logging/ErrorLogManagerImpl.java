// Stand-in for the DIF host framework: the error log, printed to stderr.
package pt.bratevex.dif.utils.logging;

public class ErrorLogManagerImpl implements IErrorLogManager {

	@Override
	public void logError(String module, String action, Exception exception) {
		System.err.println("[DIF error] " + module + " - " + action + ": " + exception);
		if (exception != null)
			exception.printStackTrace();
	}
}
