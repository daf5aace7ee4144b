package com.sylatix.middleware.SAML2.validator.certificate;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A trust store provider that loads the truststore from the specified file
 * at the indicated path
 */
public class FileSystemTrustStoreProvider implements TrustStoreProvider {

	private static Logger logger = Logger.getLogger(FileSystemTrustStoreProvider.class.getName());

	private final String filePath;
	private final String type;
	private final KeyStore trustStore;

	/**
	 * Constructor initializing the trust store from the specified location
	 * @param filePath The file system path for the truststore
	 * @param type The trustore type (e.g. JKS, PKCS12, etc.)
	 */
	public FileSystemTrustStoreProvider(String filePath, String type)
	{
		this.filePath = filePath;
		this.type     = type;
		this.trustStore = loadTrustStore();
	}

	/**
	 * Loads the trust store from the file system path
	 * @return The loaded trust store
	 */
	private KeyStore loadTrustStore()
	{
		assert(filePath != null);

		logger.fine("Initializing trust store");

		KeyStore truststore = null;

		// The stream is opened before the key store type is resolved, so a bad path fails before a
		// bad type.
		try (FileInputStream is = new FileInputStream(filePath))
		{
			logger.log(Level.FINE, "Loading trustStore ({0})", filePath);

			truststore = KeyStore.getInstance(type);
			// A null password loads the entries without an integrity check, which is enough to
			// read trusted certificates.
			truststore.load(is, null);
		}
		catch (KeyStoreException | IOException | NoSuchAlgorithmException  | CertificateException e)
		{
			logger.log(Level.SEVERE, "Failed to load the trust store", e);
			// Load failures end construction unchecked, so a provider never exists without a
			// loaded trust store.
			throw new RuntimeException(e);
		}

		return truststore;
	}

	@Override
	public KeyStore getTrustStore()
	{
		return trustStore;
	}
}
