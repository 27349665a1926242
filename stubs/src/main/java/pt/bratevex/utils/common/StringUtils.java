// Stand-in for the DIF host framework: string helpers (commons-lang's, plus nvl).
package pt.bratevex.utils.common;

public class StringUtils extends org.apache.commons.lang.StringUtils {

	public static String nvl(String value, String whenNull) {
		return value == null ? whenNull : value;
	}
}
