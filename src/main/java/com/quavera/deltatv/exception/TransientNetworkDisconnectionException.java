/*
 * Checked exception carrying no message or cause of its own.
 */
package com.quavera.deltatv.exception;

public class TransientNetworkDisconnectionException extends Exception {

	public TransientNetworkDisconnectionException() {

	}
}
