/*
 * Checked TwentyFaceException subtype; its constructor just forwards the message string.
 */
package com.example.twentyface_sdk_library.exceptions;

public class DatabaseEntryNotFoundException extends TwentyFaceException {
	public DatabaseEntryNotFoundException (String errorMessage) {
		super(errorMessage);
	}
}
