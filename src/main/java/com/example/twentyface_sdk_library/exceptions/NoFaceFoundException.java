/*
 * Checked TwentyFaceException subtype that only stores the message it is given.
 */
package com.example.twentyface_sdk_library.exceptions;

public class NoFaceFoundException extends TwentyFaceException {
	  public NoFaceFoundException (String errorMessage) {
		        super(errorMessage);
      }
}
