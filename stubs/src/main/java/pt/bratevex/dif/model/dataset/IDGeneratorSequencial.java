/* Stand-in for the DIF host framework: sequential ids for a data set. */
package pt.bratevex.dif.model.dataset;

public class IDGeneratorSequencial {

	private long next;

	public IDGeneratorSequencial(Long first) {
		next = first;
	}

	public synchronized Long generateID() {
		return next++;
	}
}
