package com.sylatix.middleware.SAML2.bindings;

/**
 * Provides for definition for the SAML2 AuthMethod
 */
public class AuthMethod {

    /**
     * The SAML2 authentication method
     */
    public static final String SAML2_AUTH = "SAML2";
}
