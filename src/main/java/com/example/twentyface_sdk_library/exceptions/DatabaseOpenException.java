/*
 * Checked TwentyFaceException subtype; the constructor only hands the message up.
 */
package com.example.twentyface_sdk_library.exceptions;

public class DatabaseOpenException extends TwentyFaceException {
    public DatabaseOpenException(String errorMessage) {
        super(errorMessage);
    }
}
