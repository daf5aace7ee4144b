/*
 * Checked exception for a failed assertion check or validator setup, optionally wrapping the
 * underlying cause.
 */
package com.sylatix.middleware.SAML2.validator;

public class SAML2ValidatorException extends Exception {

    private static final long serialVersionUID = 1690291453120812617L;

    public SAML2ValidatorException(String message) {
        super( message);
    }

    public SAML2ValidatorException(String message, Throwable ex) {
        super( message, ex);
    }
    
}
