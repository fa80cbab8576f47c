/*
 * Read-only view of an error body's code and message. code stays 0 and message stays null when the
 * body lacks them.
 */
package com.sysavio.mfvppackaging.model;

/**
 * The JSON body of an error answer from the packaging service.
 */
public class MFVPErrorResponse {

    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
