/*
 * Accepts any Conditions without checking times, only logging a warning on each call, which turns
 * validity checks off.
 */
package com.sylatix.middleware.SAML2.validator.saml.validity;

import java.util.logging.Logger;

import org.opensaml.saml.saml2.core.Conditions;

public class NoOpSAML2ValidityValidator implements SAML2ValidityValidator {
    private Logger logger = Logger.getLogger(NoOpSAML2ValidityValidator.class.getName());

    @Override
    public void validate(Conditions conditions) {
        logger.warning("SAML2 Validity Validation is Disabled");
    }
}
