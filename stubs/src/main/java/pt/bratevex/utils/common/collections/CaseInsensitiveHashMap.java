// Stand-in for the DIF host framework: a map whose String keys match ignoring case.
package pt.bratevex.utils.common.collections;

import java.util.TreeMap;

public class CaseInsensitiveHashMap<T> extends TreeMap<String, T> {

	private static final long serialVersionUID = 1L;

	public CaseInsensitiveHashMap() {
		super(String.CASE_INSENSITIVE_ORDER);
	}
}
