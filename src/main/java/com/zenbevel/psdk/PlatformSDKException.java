/*
 * Checked exception that keeps its message and ErrorType in public fields.
 */
package com.zenbevel.psdk;

public class PlatformSDKException extends Exception {
    public String message;
    public ErrorType type;

    public PlatformSDKException(String message, ErrorType type) {
        this.message = message;
        this.type = type;
    }
}
