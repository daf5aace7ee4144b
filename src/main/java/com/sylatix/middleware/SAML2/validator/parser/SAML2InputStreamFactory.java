package com.sylatix.middleware.SAML2.validator.parser;

import com.sylatix.middleware.SAML2.validator.SAML2ValidatorException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

/**
 * A factory to handle any necessary transforms on a byte array before
 * the resulting data is processed further
 */
public class SAML2InputStreamFactory {

	private static Logger logger = Logger.getLogger(SAML2InputStreamFactory.class.getName());

	public static SAML2InputStreamFactory getInstance() {
		return new SAML2InputStreamFactory();
	}

	public InputStream decodeByteArray(byte[] assertionBytes) throws SAML2ValidatorException {

		// An array size of <= 0 indicates there was a problem converting the
		// to its byte representaiton

		if (assertionBytes.length <= 0) {
			String message = "The input data was present but could not be base64 decoded";
			logger.info(message);
			throw new SAML2ValidatorException(message);
		}

		InputStream is = new ByteArrayInputStream(assertionBytes);

		// Detect GZIP compressed data by its little-endian magic number

		int head = assertionBytes.length < 2 ? 0 : (assertionBytes[0] & 0xff) | ((assertionBytes[1] << 8) & 0xff00);
		if (GZIPInputStream.GZIP_MAGIC == head) {
			try {
				is = new GZIPInputStream(is);
			} catch (IOException e) {
				String message = "Failed to handle GZIP stream. Login cannot continue";
				logger.warning(message);
				throw new SAML2ValidatorException(message, e);
			}
		}

		return is;
	}
}
