/*
 * Callback that receives the raw successful HttpResponse, or an error.
 */
package com.quavera.deltatv.http;

import cz.msebera.android.httpclient.HttpResponse;

public interface HttpResponseListener extends HttpErrorListener {
	
	void handleSuccessResponse(HttpResponse res);
}
