package com.sylatix.middleware.SAML2.validator.certificate;

import java.security.KeyStore;

/**
 * We may need to configure our service to get access to a key store that
 * contains certificates that we trust to verify signed messages.  This
 * interface exposes a method to get a key store.  It could be implement
 * any number of ways and concrete implementations will be provided to
 * more easily that common scenarios including loading from the working
 * system.
 *
 */
public interface TrustStoreProvider {
	/**
	 * Implementations of this interface will provide a generic path
	 * to retrieving some sort of key store.
	 *
	 * @return The key store containing certificates
	 */
	KeyStore getTrustStore();
}
