/* Stand-in for the DIF host framework: the parameter errors of a stage request. */
package pt.bratevex.dif.dem.objects.parameters.errors;

import java.util.LinkedHashMap;
import java.util.Map;

public class ParameterErrors {

	private final Map<String, String> errors = new LinkedHashMap<String, String>();

	public void addParameterError(String parameter, String message) {
		errors.put(parameter, message);
	}

	public boolean hasErrors() {
		return !errors.isEmpty();
	}

	public Map<String, String> getErrors() {
		return errors;
	}
}
