package com.fentario.OBSDK;

public class OutbrainException extends Exception {

    public OutbrainException(String message) {
        super(message);
    }

    public OutbrainException(Exception cause) {
        super(cause.getMessage(), cause);
    }
}
