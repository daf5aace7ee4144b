/*
 * Checks an assertion's Conditions and signals rejection by throwing SAML2ValidatorException.
 */
package com.sylatix.middleware.SAML2.validator.saml.validity;

import com.sylatix.middleware.SAML2.validator.SAML2ValidatorException;

import org.opensaml.saml.saml2.core.Conditions;

public interface SAML2ValidityValidator {
    void validate(Conditions conditions) throws SAML2ValidatorException;
}
