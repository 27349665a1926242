/* Stand-in for the DIF host framework: HTML escaping used by the host's pages. */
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
}
