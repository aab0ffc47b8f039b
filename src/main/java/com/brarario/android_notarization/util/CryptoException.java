/*
 * Checked exception that wraps encoding or cipher failures and keeps the original as its cause.
 */
package com.brarario.android_notarization.util;

public class CryptoException extends Exception {
    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }

    public CryptoException(Throwable cause) {
        super(cause);
    }
}
