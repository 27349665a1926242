// Stand-in for the DIF host framework: builds a JSON answer.
package pt.bratevex.dif.controller.http;

import java.util.Map;

import net.sf.json.JSONObject;

public class JSONResponseBuilder {

	public static String buildJSONResponse(Map<String, Object> values) {
		return JSONObject.fromObject(values).toString();
	}
}
