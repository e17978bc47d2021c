/*
 * Checked TwentyFaceException subtype that carries nothing besides its message.
 */
package com.example.twentyface_sdk_library.exceptions;

public class DatabaseExecutionException extends TwentyFaceException {
    public DatabaseExecutionException (String errorMessage) {
        super(errorMessage);
    }
}
