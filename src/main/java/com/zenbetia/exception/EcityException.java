/*
 * Checked exception that carries only a message, so wrapping code such as AttachmentMng drops the
 * cause.
 */
package com.zenbetia.exception;

public class EcityException extends Exception {
    private static final long serialVersionUID = 1L;

    public EcityException(String message) {
        super(message);
    }
}
