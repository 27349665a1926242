// Stand-in for the DIF host framework: the error log.
package pt.bratevex.dif.utils.logging;

public interface IErrorLogManager {

	void logError(String module, String action, Exception exception);
}
