/*
 * Callback that receives a downloaded temporary file path, or an error.
 */
package com.quavera.deltatv.http;

public interface HttpDownloadListener extends HttpErrorListener {

	void handleFileReady(String tempFilePath);
}
