/*
 * Checked TwentyFaceException subtype whose constructor only forwards its message.
 */
package com.example.twentyface_sdk_library.exceptions;

public class VideoStreamException extends TwentyFaceException {
    public VideoStreamException(String errorMessage) {
        super(errorMessage);
    }
}
