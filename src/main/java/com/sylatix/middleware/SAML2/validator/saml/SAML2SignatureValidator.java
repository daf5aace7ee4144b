package com.sylatix.middleware.SAML2.validator.saml;

import com.sylatix.middleware.SAML2.validator.SAML2ValidatorException;

import org.opensaml.xmlsec.signature.Signature;

/**
 * This class is responsible for verifying a signature is correct and that the signer was trusted.
 * Implementations of this class should use CertificateValidator to verify the signers certificate is trusted.
 */
public interface SAML2SignatureValidator {
    /**
     * Validates that the signature is signed with a trusted certificate and matches the SAML assertion's content.
     * @param signature is used to reconstitute a cert path to verify the assertion against
     * @throws SAML2ValidatorException if the assertion can't be verified as trusted
     */
    void validate(Signature signature) throws SAML2ValidatorException;
}
