/*
 * Checked TwentyFaceException subtype whose only state is its message.
 */
package com.example.twentyface_sdk_library.exceptions;

public class ImageReadException extends TwentyFaceException {
    public ImageReadException(String errorMessage) {
        super(errorMessage);
    }
}
