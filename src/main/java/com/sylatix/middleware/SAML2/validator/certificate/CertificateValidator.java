package com.sylatix.middleware.SAML2.validator.certificate;

import com.sylatix.middleware.SAML2.validator.SAML2ValidatorException;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Implementations of this interface provide a strategy for verifying a SAML 2
 * certificate.
 */
public interface CertificateValidator {
	/**
	 * Verifies the provided X.509 certificate is valid.
	 *
	 * @param signingCertificate The certificate to verify
	 * @param cerChain The ordered chain of certificates to used in building a certificate
	 *                 path
	 * @throws SAML2ValidatorException if the validation fails for any reason
	 */
	void validate(X509Certificate signingCertificate, List<X509Certificate> cerChain)
			throws SAML2ValidatorException;
}
