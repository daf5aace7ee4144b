package com.sylatix.middleware.SAML2.validator.certificate;

import com.sylatix.middleware.SAML2.validator.SAML2ValidatorException;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A default implementation of a CertificateValidator
 */
public class DefaultCertificateValidator
	implements CertificateValidator
{
	/**
	 * Passed to CertPathValidator.getInstance on every validate call, so an unknown type only
	 * fails at validation time, as a SAML2ValidatorException.
	 */
	private final String validatorType;
	private final CertificateFactory certificateFactory;
	/**
	 * Built once from the trust store at construction; the trust anchors are fixed after that and
	 * every validate call shares them.
	 */
	private PKIXParameters pkixParameters;

	private Logger logger = Logger.getLogger(DefaultCertificateValidator.class.getName());

	/**
	 * Initializes the validator with the trust store supplied by the
	 * <code>trustStoreProvider</code> and the specified
	 * <code>revocationCheckingEnabled</code>
	 *
	 * @param trustStoreProvider The provider of the trust store
	 * @param revocationCheckingEnabled <code>true</code> to enable certificate
	 *                                  revocation checking or <code>false</code> to
	 *                                  disable it
	 * @param validatorType The type of validator to use
	 */
	public DefaultCertificateValidator(TrustStoreProvider trustStoreProvider, boolean revocationCheckingEnabled, String validatorType)
	{
		try
		{
			// Any failure building the PKIX parameters, including a trust store with no trusted
			// certificate entries, is rethrown as a RuntimeException, so the validator cannot
			// exist without trust anchors.
			this.pkixParameters = configurePkixParameters(trustStoreProvider.getTrustStore(), revocationCheckingEnabled);
			this.validatorType = validatorType;
			this.certificateFactory = CertificateFactory.getInstance("X.509");
		}
		catch (CertificateException e)
		{
			logger.log(Level.SEVERE, "A CertificateException was thrown attempting to load the trust store", e);
			throw new RuntimeException(e);
		}
	}

	/*
	 * Configures the PKIX parameters based on the loaded trust store
	 */
	private PKIXParameters configurePkixParameters(KeyStore trustStore,
			boolean enableRevocationChecking)
	{
		// With revocation enabled and no checker added, the PKIX validator needs revocation data
		// for each certificate in the path, or validation fails.
		logger.finest("Establishing PKIX parameters based on loaded trust store");
		PKIXParameters pkixParams = null;
		try
		{
			pkixParams = new PKIXParameters(trustStore);
			pkixParams.setRevocationEnabled(enableRevocationChecking);
		}
		catch (KeyStoreException | InvalidAlgorithmParameterException e)
		{
			logger.log(Level.SEVERE, "A CertificateException was thrown attempting to load the trust store", e);
			throw new RuntimeException(e);
		}

		return pkixParams;
	}

	/**
	 * Verifies the provided X.509 certificate is valid.  Verification includes a
	 * validity period check and an attempt to locate a path to a trusted CA.
	 *
	 * @param signingCertificate The certificate to verify
	 * @param cerChain The ordered chain of certificates to used in building a certificate
	 *                 path
	 * @throws SAML2ValidatorException if the validation fails for any reason
	 */
	@Override
	public void validate(X509Certificate signingCertificate, List<X509Certificate>
			cerChain) throws SAML2ValidatorException {
		// Validity is checked before the path, so an expired or not yet valid signing certificate
		// fails without building a path.
		try
		{
			logger.finer("Verifying that the certificate is still valid...");
			signingCertificate.checkValidity();
			logger.finest("Certificate validity verified!");
			logger.finer("Verifying the certificate chains to a trust anchor");
			CertPathValidator certValidator = CertPathValidator.getInstance(validatorType);
			// The certificates in cerChain form the path, headed by the signing certificate when the
			// list lacks it, so the signer is always checked to chain to a trust anchor.
			List<X509Certificate> path = new ArrayList<X509Certificate>(cerChain);
			if (!path.contains(signingCertificate)) {
				path.add(0, signingCertificate);
			}
			certValidator.validate(certificateFactory.generateCertPath(path), pkixParameters);
		}
		catch (CertificateException e)
		{
			String message = "Failed to obtain or verify the certificate from the " +
				"provided KeyInfo in the SAML assertion";
			logger.log(Level.SEVERE, message, e);
			throw new SAML2ValidatorException(message, e);
		}
		catch (NoSuchAlgorithmException e)
		{
			String message = "Unable to obtain a CertPathValidator of type " + validatorType;
			logger.log(Level.SEVERE, message, e);
			throw new SAML2ValidatorException(message, e);
		}
		catch (CertPathValidatorException e)
		{
			// The subject and issuer are logged so a missing or untrusted CA can be identified
			// from the log alone.
			String message = "CertPathValidatorException: Failed to verify that the certificate " +
				signingCertificate.getSubjectDN().getName() + " is trusted. It is signed by " +
				signingCertificate.getIssuerDN().getName();
			logger.log(Level.SEVERE, message, e);
			throw new SAML2ValidatorException(message, e);
		}
		catch (InvalidAlgorithmParameterException e)
		{
			String message = "InvalidAlgorithmParameterException while trying to valiadate the certificate " +
				signingCertificate.getSubjectDN().getName();
			logger.log(Level.SEVERE, message, e);
			throw new SAML2ValidatorException(message, e);
		}
	}
}
