/*
 * Unchecked exception type for licensing failures; its four constructors pass a message, a cause,
 * both or neither straight to RuntimeException, so callers need not declare it.
 */
package com.galrilor.license;

/**
 * Generic license exception base class
 */
public class LicenseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LicenseException() {
    }

    public LicenseException(final String pDetailMessage, final Throwable pThrowable) {
        super(pDetailMessage, pThrowable);
    }

    public LicenseException(final String pDetailMessage) {
        super(pDetailMessage);
    }

    public LicenseException(final Throwable pThrowable) {
        super(pThrowable);
    }

}
