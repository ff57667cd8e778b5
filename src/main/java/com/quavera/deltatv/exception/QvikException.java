/*
 * Defines a tree of checked exceptions, so a catch on a parent type also handles its subtypes.
 * CommunicationException branches into RequestException and ResponseException; ResponseException
 * branches into ParseException and ErrorStatusException, and FileExeption sits directly beside
 * CommunicationException. Every class offers the four standard Exception constructors, except
 * ErrorStatusException, which also requires an HTTP status code and headers and may take a
 * response body.
 */
package com.quavera.deltatv.exception;

import cz.msebera.android.httpclient.Header;

public class QvikException extends Exception {
	private static final long serialVersionUID = -4788046555617826648L;

	public QvikException() {
		super();
	}

	public QvikException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public QvikException(String detailMessage) {
		super(detailMessage);
	}

	public QvikException(Throwable throwable) {
		super(throwable);
	}
	
	public static class CommunicationException extends QvikException {
		private static final long serialVersionUID = -2949267907902361408L;

		public CommunicationException() {
			super();
		}

		public CommunicationException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public CommunicationException(String detailMessage) {
			super(detailMessage);
		}

		public CommunicationException(Throwable throwable) {
			super(throwable);
		}
	}
	
	public static class RequestException extends CommunicationException {
		private static final long serialVersionUID = 4464170440084431334L;

		public RequestException() {
			super();
		}

		public RequestException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public RequestException(String detailMessage) {
			super(detailMessage);
		}

		public RequestException(Throwable throwable) {
			super(throwable);
		}
	}
	
	public static class FileExeption extends QvikException {
		private static final long serialVersionUID = -8028907113753026046L;

		public FileExeption() {
			super();
		}

		public FileExeption(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public FileExeption(String detailMessage) {
			super(detailMessage);
		}

		public FileExeption(Throwable throwable) {
			super(throwable);
		}
	}
	
	public static class ResponseException extends CommunicationException {
		private static final long serialVersionUID = -8107011237489611709L;
		
		public ResponseException() {
			super();
		}

		public ResponseException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public ResponseException(String detailMessage) {
			super(detailMessage);
		}

		public ResponseException(Throwable throwable) {
			super(throwable);
		}
	}
	
	public static class ParseException extends ResponseException {
		private static final long serialVersionUID = 3115677342226660071L;

		public ParseException() {
			super();
		}

		public ParseException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public ParseException(String detailMessage) {
			super(detailMessage);
		}

		public ParseException(Throwable throwable) {
			super(throwable);
		}
	}
	
	/**
	 * The status, headers and body are public and final, so handlers read them directly; the
	 * headers array is stored as the reference passed in.
	 */
	public static class ErrorStatusException extends ResponseException {
		private static final long serialVersionUID = -586907498019779100L;
		
		public final int status;
		public final Header[] headers;
		public final String body;

		/**
		 * Leaves body null, so a handler must check for null before reading the response text.
		 */
		public ErrorStatusException(String detailMessage, int status, Header[] headers) {
			super(detailMessage);
			this.status = status;
			this.headers = headers;
			this.body = null;
		}
		
		public ErrorStatusException(String detailMessage, int status, Header[] headers, String body) {
			super(detailMessage);
			this.status = status;
			this.headers = headers;
			this.body = body;
		}
		
		/**
		 * Uses integer division to test the hundreds digit: 503 / 100 is 5, so it returns true;
		 * 499 gives 4 and 600 gives 6, and both return false.
		 */
		public boolean is5xxResponse () {
			return status / 100 == 5;
		}
	}
}
