// Stand-in for the DIF host framework: the request of a controller context.
package pt.bratevex.dif.controller.interfaces;

import java.util.Map;

public interface IDIFRequest {

	Object getParameter(String name);

	/** The live parameter map: changes to it are seen by the controller (e.g. redirectToUrl). */
	Map<String, Object> getParameters();

	void addParameter(String name, Object value);

	Object getAttribute(String name);

	String getStage();

	String getParameterRawValue(String name);
}
