/* Stand-in for the DIF host framework: the context and request built by the /page controller from the HTTP request. */
package stubs.web;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import pt.bratevex.dif.controller.http.HTTPControllerConfiguration;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.interfaces.IDIFRequest;
import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.controller.interfaces.IDIFTrustedParameters;
import pt.bratevex.dif.ioc.DIFIoCRegistry;

public class DIFContextImpl implements IDIFContext {

	private final Request request;
	private IDIFSession session;
	private final List<Map<String, String>> resultMessages = new ArrayList<Map<String, String>>();

	public DIFContextImpl(HttpServletRequest httpRequest, IDIFSession session) {
		this.request = new Request(httpRequest);
		this.session = session;
	}

	@Override
	public IDIFRequest getRequest() {
		return request;
	}

	@Override
	public IDIFSession getSession() {
		return session;
	}

	@Override
	public void setSession(IDIFSession session) {
		this.session = session;
	}

	@Override
	public void addResultMessage(String type, String title, String text) {
		addResultMessage(type, title, text, false, false);
	}

	@Override
	public void addResultMessage(String type, String title, String text, boolean popup, boolean toEscape) {
		Map<String, String> message = new LinkedHashMap<String, String>();
		message.put("type", type);
		message.put("title", title);
		message.put("text", text);
		resultMessages.add(message);
	}

	/** Each message is a map with type, title and text. */
	public List<Map<String, String>> getResultMessages() {
		return resultMessages;
	}

	/** Values of parameters not named by any IDIFTrustedParameters have &lt; and &gt; turned into entities; raw values stay available. */
	static class Request implements IDIFRequest {

		private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();
		private final Map<String, String> raw = new HashMap<String, String>();
		private final Map<String, Object> attributes = new HashMap<String, Object>();

		Request(HttpServletRequest httpRequest) {
			Set<String> trusted = new HashSet<String>();
			for (IDIFTrustedParameters t : DIFIoCRegistry.getRegistry().getImplementations(IDIFTrustedParameters.class))
				trusted.addAll(t.getTrustedParameters());
			for (Map.Entry<String, String[]> e : httpRequest.getParameterMap().entrySet()) {
				String value = e.getValue()[0];
				raw.put(e.getKey(), value);
				parameters.put(e.getKey(), trusted.contains(e.getKey()) ? value : value.replace("<", "&lt;").replace(">", "&gt;"));
			}
			attributes.put("originalRequest", httpRequest);
		}

		@Override
		public Object getParameter(String name) {
			return parameters.get(name);
		}

		@Override
		public Map<String, Object> getParameters() {
			return parameters;
		}

		@Override
		public void addParameter(String name, Object value) {
			parameters.put(name, value);
		}

		@Override
		public Object getAttribute(String name) {
			return attributes.get(name);
		}

		/** The stage parameter, else the home stage. */
		@Override
		public String getStage() {
			Object stage = parameters.get("stage");
			return stage != null ? stage.toString() : HTTPControllerConfiguration.getInstance().getHomeStageID();
		}

		@Override
		public String getParameterRawValue(String name) {
			return raw.get(name);
		}
	}
}
