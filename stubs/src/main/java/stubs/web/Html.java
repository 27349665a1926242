/* Stand-in for the DIF host framework: HTML escaping and hidden fields used by the host's and stand-ins' pages. */
package stubs.web;

public final class Html {

	private Html() {}

	public static String escape(Object value) {
		if (value == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (char c : value.toString().toCharArray())
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		return sb.toString();
	}

	/** A hidden form field; nothing when the value is null. */
	public static String hidden(String name, Object value) {
		return value == null ? "" : "<input type=\"hidden\" name=\"" + escape(name) + "\" value=\"" + escape(value) + "\">";
	}
}
