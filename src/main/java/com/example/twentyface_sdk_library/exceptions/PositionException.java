/*
 * QualityException subtype; a handler catching QualityException catches this one too.
 */
package com.example.twentyface_sdk_library.exceptions;

public class PositionException extends QualityException {
    public PositionException(String errorMessage) {
        super(errorMessage);
    }
}
