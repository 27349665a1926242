// Stand-in for the DIF host framework: a redirect the controller answers (a GET or an auto-posted form).
package pt.bratevex.dif.controller.objects;

import java.util.LinkedHashMap;

public class DIFRedirect {

	private final RedirectAction action;

	private final String url;

	private final LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();

	public DIFRedirect(RedirectAction action, String url) {
		this.action = action;
		this.url = url;
	}

	public void addParameter(String name, String value) {
		parameters.put(name, value);
	}

	public RedirectAction getAction() {
		return action;
	}

	public String getUrl() {
		return url;
	}

	public LinkedHashMap<String, String> getParameters() {
		return parameters;
	}
}
