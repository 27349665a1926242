/* Stand-in for the DIF host framework: an option of a choice (key, label). */
package pt.bratevex.dif.presentation.views.jsp.taglibs.objects.beans;

public class Option<T> {

	private final T key;
	private final String label;

	public Option(T key, String label) {
		this.key = key;
		this.label = label;
	}

	public T getKey() {
		return key;
	}

	public String getLabel() {
		return label;
	}
}
