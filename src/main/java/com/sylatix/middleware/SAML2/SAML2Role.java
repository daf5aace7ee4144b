package com.sylatix.middleware.SAML2;

import java.security.Principal;

/**
 * Principal for a single role, tagged with the issuer of the assertion it came from so roles from
 * different issuers can be told apart.
 */
public class SAML2Role implements Principal {
    private String name = null;
    private String issuer = null;

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }

    public SAML2Role(String name, String issuer) {
        this.name = name;
        this.issuer = issuer;
    }

    /**
     * The issuer of this role - essentially the SAML assertion issuer
     *
     * @return The issuer that this role came from
     */
    public String getIssuer() {
        return issuer;
    }
}
