/* Stand-in for the DIF host framework: a data set error. */
package pt.bratevex.dif.model.dataset;

public class DataSetException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataSetException(String message) {
		super(message);
	}
}
