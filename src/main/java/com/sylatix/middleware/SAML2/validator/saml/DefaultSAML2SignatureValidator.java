/*
 * Verifies a signature against certificates carried in its own KeyInfo, then asks the injected
 * CertificateValidator whether the signing certificate is trusted. validate walks the X509Data
 * blocks in order, buildCertList parses each block's certificates, and validateSignatureSigning
 * tries them until one both verifies the signature and passes the trust check. A missing
 * signature, missing KeyInfo or no such certificate ends in SAML2ValidatorException.
 */
package com.sylatix.middleware.SAML2.validator.saml;

import com.sylatix.middleware.SAML2.validator.SAML2ValidatorException;
import com.sylatix.middleware.SAML2.validator.certificate.CertificateValidator;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.opensaml.security.credential.CredentialSupport;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.keyinfo.KeyInfoSupport;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.X509Data;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.SignatureValidator;

public class DefaultSAML2SignatureValidator implements SAML2SignatureValidator {
    private Logger logger = Logger.getLogger(DefaultSAML2SignatureValidator.class.getName());
    /**
     * Judges trust only for a certificate whose key has already verified the signature, and
     * receives the other certificates from the same X509Data block alongside it.
     */
    private final CertificateValidator certificateValidator;

    public DefaultSAML2SignatureValidator(CertificateValidator certificateValidator) {
        this.certificateValidator = certificateValidator;
    }

    @Override
    public void validate(Signature signature) throws SAML2ValidatorException {
        boolean validated = false;
        if(signature == null) {
            String message = "No Signature was provided in the SAML assertion. Cannot verify signature.";
            logger.warning(message);
            throw new SAML2ValidatorException(message);
        }


        KeyInfo info = signature.getKeyInfo();
        if(info == null) {
            String message = "No KeyInfo was provided in the SAML assertion. Cannot verify signature.";
            logger.warning(message);
            throw new SAML2ValidatorException(message);
        }

        // Stops at the first block that validates; a KeyInfo with no X509Data leaves validated
        // false and so throws below.
        for(X509Data x509Data : info.getX509Datas()) {
            if(validated) {
                break;
            }

            List<X509Certificate> certs = buildCertList(x509Data);
            validated = validateSignatureSigning(signature, certs);
        }

        if(!validated) {
            String message = "Failed to validate the SAML assertion. Consider raising log level to troubleshoot";
            logger.warning(message);
            throw new SAML2ValidatorException(message);
        }
    }

    /**
     * Returns true at the first certificate that verifies the signature and passes the trust
     * check, and returns false for an empty list. Only SignatureException moves on to the next
     * certificate; any other exception from the trust check leaves validate immediately.
     */
    private boolean validateSignatureSigning(Signature signature, List<X509Certificate> certs) throws SAML2ValidatorException {
        boolean validated = false;
        logger.finest("Constructing CertPath from extracted certificates");
        for(X509Certificate cert : certs) {
            String name = "unknown";
            try {
                name = cert.getSubjectDN().getName();
                logger.log(Level.FINER, "Cert name: {0}. Checking if signature in Assertion is from this cert.", name);
                // Verification needs only the certificate's public key, so no private key is
                // supplied.
                BasicX509Credential cred = CredentialSupport.getSimpleCredential(cert, null);

                logger.finer("Performing validation attempt");
                SignatureValidator.validate(signature, cred);
                logger.log(Level.FINEST, "Signature validation succeeded against {0}!", name);

                // Runs only after the signature verifies, so trust is checked for the certificate
                // that actually signed.
                certificateValidator.validate(cert, certs);

                validated = true;
                break;
            } catch(SignatureException e) {
                String message = "The signature presented could not be verified to come from " + name;
                logger.log(Level.INFO, message, e);
                logger.finer(message);
            }
        }
        return validated;
    }

    private List<X509Certificate> buildCertList(X509Data x509Data) {
        List<X509Certificate> certs = new ArrayList<>();
        for(org.opensaml.xmlsec.signature.X509Certificate x509Certificate : x509Data.getX509Certificates()) {
            try {
                logger.finest("Attempting to parse a provided cert");
                // A certificate that can't be parsed is logged and skipped, so the list can be
                // shorter than the block or empty.
                X509Certificate cert = KeyInfoSupport.getCertificate(x509Certificate);
                certs.add(cert);
            } catch (CertificateException e) {
                logger.log(Level.INFO, "Failed to extract certificate information from certificate in KeyInfo", e);
            }
        }
        return certs;
    }
}
