/* Stand-in for the DIF host framework: a grid over a ListDataSet; _rest=insert|update|delete applies the request's fields, then {"total":n,"result":[rows]} (and "error" when the action failed). */
package pt.bratevex.dif.presentation.views.jsp.objects.ajax;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.ListDataSet;
import pt.bratevex.dif.model.sql.GenericBeanAttributes;

public class JSONResponseDataSetGrid<T> implements IJSONResponseGrid {

	private final ListDataSet<T> dataSet;
	private String[] fields = new String[0];
	private String[] restFields = new String[0];
	private boolean insert, update, delete;

	public JSONResponseDataSetGrid(ListDataSet<T> dataSet) {
		this.dataSet = dataSet;
	}

	public void setFields(String fields) {
		this.fields = fields.split(",");
	}

	/** The fourth flag (reading) is always allowed here. */
	public void setHandleRESTActions(boolean insert, boolean update, boolean delete, boolean read, String fields) {
		this.insert = insert;
		this.update = update;
		this.delete = delete;
		this.restFields = fields.split(",");
	}

	@Override
	public Object getResponse(IDIFContext context) {
		String action = (String) context.getRequest().getParameter("_rest");
		String error = null;
		if (action != null)
			try {
				Map<String, String> values = new LinkedHashMap<String, String>();
				for (String field : restFields)
					if (context.getRequest().getParameter(field) != null)
						values.put(field, (String) context.getRequest().getParameter(field));
				if (insert && "insert".equals(action))
					dataSet.insert(values);
				else if (update && "update".equals(action))
					dataSet.update(values);
				else if (delete && "delete".equals(action))
					dataSet.delete(values);
				else
					throw new DataSetException("REST action not handled: " + action);
			} catch (DataSetException e) {
				error = e.getMessage();
			}
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (T bean : dataSet.query().asList()) {
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			for (String field : fields)
				row.put(field, ((GenericBeanAttributes) bean).getAttribute(field));
			rows.add(row);
		}
		Map<String, Object> response = new LinkedHashMap<String, Object>();
		response.put("total", rows.size());
		response.put("result", rows);
		if (error != null)
			response.put("error", error);
		return response;
	}
}
