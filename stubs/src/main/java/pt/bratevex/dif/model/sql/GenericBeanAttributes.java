/* Stand-in for the DIF host framework: a bean made of named attributes. */
package pt.bratevex.dif.model.sql;

import java.util.LinkedHashMap;
import java.util.Map;

public class GenericBeanAttributes {

	private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public String getAttributeAsString(String name) {
		Object value = attributes.get(name);
		return value == null ? null : value.toString();
	}
}
