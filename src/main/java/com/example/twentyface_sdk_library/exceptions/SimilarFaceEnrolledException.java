/*
 * Checked TwentyFaceException subtype; its constructor only passes the message up.
 */
package com.example.twentyface_sdk_library.exceptions;

public class SimilarFaceEnrolledException extends TwentyFaceException {
	public SimilarFaceEnrolledException (String errorMessage) {
		super(errorMessage);
	}
}
