package com.sylatix.middleware.SAML2.validator.certificate;

import java.security.KeyStore;

/**
 * The simplest path to a trust object is to load it yourself and pass it as
 * a key store object
 */
public class SimpleTrustStoreProvider implements TrustStoreProvider {

	private final KeyStore trustStore;

	public SimpleTrustStoreProvider(KeyStore trustStore) {
		// Stored as given; a null store only fails later, when a validator builds its PKIX
		// parameters.
		this.trustStore = trustStore;
	}

	@Override
	public KeyStore getTrustStore() {
		return trustStore;
	}
}
