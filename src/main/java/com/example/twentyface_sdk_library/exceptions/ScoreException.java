/*
 * QualityException subtype; its constructor only forwards the message to the parent.
 */
package com.example.twentyface_sdk_library.exceptions;

public class ScoreException extends QualityException {
    public ScoreException(String errorMessage) {
        super(errorMessage);
    }
}
