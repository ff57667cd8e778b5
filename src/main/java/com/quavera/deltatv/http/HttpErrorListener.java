/*
 * Base callback for request failures, reported as a QvikException.
 */
package com.quavera.deltatv.http;

import com.quavera.deltatv.exception.QvikException;

public interface HttpErrorListener {
	
	void handleErrorResponse(QvikException failure);
}
