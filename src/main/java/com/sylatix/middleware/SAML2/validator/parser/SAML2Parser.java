/*
 * Parses SAML XML from a stream into a DOM document, then turns the document's root element into
 * an OpenSAML Assertion. The constructor initializes OpenSAML and fetches the shared unmarshaller
 * factory, so an instance must be constructed before parse is called. Each thread keeps its own
 * DocumentBuilder, because one builder cannot be used by several threads at once. Parse failures
 * are rethrown as SAML2ValidatorException.
 */
package com.sylatix.middleware.SAML2.validator.parser;

import com.sylatix.middleware.SAML2.Utils;
import com.sylatix.middleware.SAML2.validator.SAML2ValidatorException;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.opensaml.core.config.InitializationException;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.Unmarshaller;
import org.opensaml.core.xml.io.UnmarshallerFactory;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.saml.saml2.core.Assertion;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A parser to read in SAML 2 assertions and convert them to their
 * OpenSAML object representations
 */
public class SAML2Parser {

	private static Logger logger = Logger.getLogger(SAML2Parser.class.getName());

	private UnmarshallerFactory unmarshallerFactory;
	/**
	 * On a thread's first get, initialValue builds a builder for that thread; if building fails,
	 * null is stored and parse reports the failure.
	 */
	private final static ThreadLocal<DocumentBuilder> documentBuilderThreadLocal = new ThreadLocal<DocumentBuilder>() {
		@Override
		protected DocumentBuilder initialValue() {
			try {
				return createDocumentBuilder();
			} catch (ParserConfigurationException e) {
				SAML2Parser.logger.log(Level.SEVERE, "Failed to initialize a document builder", e);
				return null;
			}
		}
	};

	private static DocumentBuilder createDocumentBuilder() throws ParserConfigurationException {
		logger.finer("Obtaining DocumentBuilder");

		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// SAML elements are namespaced, and OpenSAML picks an unmarshaller by the element's
		// qualified name, so namespace awareness is required.
		documentBuilderFactory.setNamespaceAware(true);
		// Reject DTDs so untrusted input cannot pull in external entities
		documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		// Entity references are left unexpanded, which adds to the DTD rejection above.
		documentBuilderFactory.setExpandEntityReferences(false);

		return documentBuilderFactory.newDocumentBuilder();
	}

    /**
     * Creates a new SAML2Parser
     */
    public SAML2Parser() {
        try {
			logger.fine("Initializing OpenSAML library");
			Utils.initializeOpenSAML();
			// The constructing thread gets its builder now; other threads get theirs lazily
			// through initialValue.
			documentBuilderThreadLocal.set(createDocumentBuilder());

			logger.finer("Obtaining UnmarshallerFactory");
			unmarshallerFactory = XMLObjectProviderRegistrySupport.getUnmarshallerFactory();

		} catch (InitializationException e) {
			logger.log(Level.SEVERE, "Failed to initialize the OpenSAML library", e);
			throw new IllegalStateException("Failed to initialize the OpenSAML library", e);
		} catch (ParserConfigurationException e) {
			logger.log(Level.SEVERE, "Failed to initialize a document builder", e);
		}
	}

    /**
	 * Parses an XML document from the provided input stream
	 *
	 * @throws SAML2ValidatorException if an exception occurs during parsing
	 */
	public Assertion parse(InputStream inputStream) throws SAML2ValidatorException {
		try {
			DocumentBuilder documentBuilder = documentBuilderThreadLocal.get();
			if (documentBuilder == null) {
				throw new SAML2ValidatorException("Failed to parse XML document from provided input.  " +
						"Could not initialize document builder for thread " + Thread.currentThread().getName());
			}

			Document document = documentBuilder.parse(inputStream);

			// getLevel returns only a level set directly on this logger, not an inherited one, so
			// the full document is logged only when this logger is explicitly set to FINEST.
			if (logger.getLevel() == Level.FINEST) {
				logger.finest("Parsed document:\n" + Utils.getDocumentAsString(document));
			}

			Element element = document.getDocumentElement();
			// The unmarshaller is chosen from the root element's name and namespace.
			Unmarshaller unmarshaller = unmarshallerFactory.getUnmarshaller(element);

			Assertion assertion = ((Assertion) unmarshaller.unmarshall(element));

			logger.log(Level.FINE, "Recieved assertion: {0}", assertion.toString());

			return assertion;

		} catch (SAXException | IOException | UnmarshallingException e) {
			String message = "Failed to parse XML document from provided input. Login cannot continue";
			logger.warning(message);
			throw new SAML2ValidatorException(message, e);
		}
	}
}
