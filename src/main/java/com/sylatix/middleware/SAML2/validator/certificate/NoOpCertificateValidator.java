package com.sylatix.middleware.SAML2.validator.certificate;

import com.sylatix.middleware.SAML2.validator.SAML2ValidatorException;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.logging.Logger;

/**
 * A validator strategy that performs no operations which effectively disables
 * certificate validation.  This validator should only be used in trusted
 * environments or deliberately abnormal configurations and great care should
 * be taken to ensure it is used securely.
 */
public class NoOpCertificateValidator implements CertificateValidator {
	private static Logger logger = Logger.getLogger(NoOpCertificateValidator.class.getName());

	@Override
	public void validate(X509Certificate signingCertificate, List<X509Certificate> cerChain)
			throws SAML2ValidatorException {
		// Every call accepts any certificate and chain, including null, and only logs a warning so
		// the disabled state shows up in the logs.
		logger.warning("Certificate Validation is Disabled");
	}
}
