/*
 * Checked exception that every other exception here extends, directly or indirectly.
 */
package com.example.twentyface_sdk_library.exceptions;

public class TwentyFaceException extends Exception {
    public TwentyFaceException(String errorMessage) {
        super(errorMessage);
    }
}
