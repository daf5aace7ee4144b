/*
 * Accepts every signature, including null, without checking anything and only logs a warning on
 * each call, so choosing it turns off signature verification.
 */
package com.sylatix.middleware.SAML2.validator.saml;

import com.sylatix.middleware.SAML2.validator.SAML2ValidatorException;

import java.util.logging.Logger;

import org.opensaml.xmlsec.signature.Signature;

public class NoOpSAML2SignatureValidator implements SAML2SignatureValidator {
    private Logger logger = Logger.getLogger(NoOpSAML2SignatureValidator.class.getName());
    @Override
    public void validate(Signature signature) throws SAML2ValidatorException {
        logger.warning("SAML Signature Validation is Disabled");
    }
}
