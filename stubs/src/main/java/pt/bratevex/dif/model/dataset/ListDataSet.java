/* Stand-in for the DIF host framework: an in-memory data set of GenericBeanAttributes rows; query() returns the set itself. */
package pt.bratevex.dif.model.dataset;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.model.sql.GenericBeanAttributes;

public class ListDataSet<T> {

	private final Class<T> beanClass;
	private final String idAttribute;
	private List<T> data = new ArrayList<T>();
	private IDGeneratorSequencial idGenerator;

	public ListDataSet(Class<T> beanClass, String idAttribute) {
		this.beanClass = beanClass;
		this.idAttribute = idAttribute;
	}

	public synchronized void setData(List<T> data) {
		this.data = new ArrayList<T>(data);
	}

	public void setIdGenerator(IDGeneratorSequencial idGenerator) {
		this.idGenerator = idGenerator;
	}

	public ListDataSet<T> query() {
		return this;
	}

	public synchronized List<T> asList() {
		return new ArrayList<T>(data);
	}

	private T find(String id) throws DataSetException {
		for (T bean : data)
			if (String.valueOf(id).equals(((GenericBeanAttributes) bean).getAttributeAsString(idAttribute)))
				return bean;
		throw new DataSetException("No row with " + idAttribute + "=" + id);
	}

	/** Inserts a row with a generated id and the given values. */
	public synchronized T insert(Map<String, String> values) throws DataSetException {
		T bean;
		try {
			bean = beanClass.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new DataSetException(e.toString());
		}
		set(bean, values);
		((GenericBeanAttributes) bean).setAttribute(idAttribute, idGenerator.generateID());
		data.add(bean);
		return bean;
	}

	/** Updates the row named by the id value. */
	public synchronized T update(Map<String, String> values) throws DataSetException {
		T bean = find(values.get(idAttribute));
		set(bean, values);
		return bean;
	}

	public synchronized void delete(Map<String, String> values) throws DataSetException {
		data.remove(find(values.get(idAttribute)));
	}

	private void set(T bean, Map<String, String> values) {
		for (Map.Entry<String, String> e : values.entrySet())
			if (!e.getKey().equals(idAttribute))
				((GenericBeanAttributes) bean).setAttribute(e.getKey(), e.getValue());
	}
}
