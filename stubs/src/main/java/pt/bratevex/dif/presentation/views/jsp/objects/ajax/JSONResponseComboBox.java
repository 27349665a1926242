/* Stand-in for the DIF host framework: a combo box answer, {"result":[{"key":..,"value":..}]} sorted by key. */
package pt.bratevex.dif.presentation.views.jsp.objects.ajax;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.presentation.views.jsp.interfaces.IJSONResponseComboBox;

public class JSONResponseComboBox implements IJSONResponseComboBox {

	private Map<String, String> records = new TreeMap<String, String>();

	public void setRecords(Map<String, String> records) {
		this.records = new TreeMap<String, String>(records);
	}

	@Override
	public Object getResponse(IDIFContext context) {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		for (Map.Entry<String, String> e : records.entrySet()) {
			Map<String, String> record = new LinkedHashMap<String, String>();
			record.put("key", e.getKey());
			record.put("value", e.getValue());
			result.add(record);
		}
		Map<String, Object> response = new LinkedHashMap<String, Object>();
		response.put("result", result);
		return response;
	}
}
