/*
 * Callback that receives a successful response parsed into a JSONObject.
 */
package com.quavera.deltatv.http;

import org.json.JSONObject;

public interface HttpJSONListener extends HttpErrorListener {
	
	void handleSuccessJsonResponse(JSONObject jsonObject);
}
