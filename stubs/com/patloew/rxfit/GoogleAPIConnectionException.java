// Stand-in for RxFit's GoogleAPIConnectionException: Google Fit could not be connected (access withdrawn).
package com.patloew.rxfit;

public class GoogleAPIConnectionException extends RuntimeException {
	public GoogleAPIConnectionException(String message) { super(message); }
}
