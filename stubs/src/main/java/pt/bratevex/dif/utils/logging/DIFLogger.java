// Stand-in for the DIF host framework: the logger (warn to stderr; debug only with -Ddif.debug=true).
package pt.bratevex.dif.utils.logging;

public class DIFLogger {

	private static final DIFLogger LOGGER = new DIFLogger();

	public static DIFLogger getLogger() {
		return LOGGER;
	}

	public void debug(Object message) {
		if (Boolean.getBoolean("dif.debug"))
			System.err.println("[DIF debug] " + message);
	}

	public void warn(Object message) {
		System.err.println("[DIF warn] " + message);
	}
}
