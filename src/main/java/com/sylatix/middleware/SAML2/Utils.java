package com.sylatix.middleware.SAML2;

import com.sylatix.middleware.SAML2.bindings.AuthMethod;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.opensaml.core.config.InitializationException;
import org.opensaml.core.config.InitializationService;
import org.w3c.dom.Document;

/**
 * Static helpers shared by the validator and the bindings.
 */
public class Utils {
    /**
     * Written only inside the synchronized initializeOpenSAML, so a check and its update cannot
     * run in two threads at once.
     */
    private static boolean openSAMLInitialized = false;

    /**
     * Take the Base64 assertion out of an HTTP header value of the form "SAML2 &lt;assertion&gt;"
     *
     * @param headerValue The header value (may be null)
     * @return The assertion after the SAML2 scheme, or null if the value is null, names another
     *         scheme or carries nothing after the scheme
     */
    public static String extractAssertion(String headerValue) {
        if (headerValue == null) {
            return null;
        }
        // The header is trimmed, then split only at the first run of whitespace, so any later
        // whitespace stays inside the assertion. Example: " SAML2  abc def" gives "SAML2" and "abc
        // def". A value without whitespace gives one part, so the method returns null.
        String[] parts = headerValue.trim().split("\\s+", 2);
        // The scheme is compared ignoring case.
        if (parts.length < 2 || !AuthMethod.SAML2_AUTH.equalsIgnoreCase(parts[0])) {
            return null;
        }
        return parts[1];
    }

    /**
     * Check that an argument is present
     *
     * @param value The argument
     * @param name  The argument's name, for the message
     * @param owner The class that takes the argument, for the message
     * @throws IllegalArgumentException if value is null
     */
    public static void assertNotNull(Object value, String name, Class<?> owner) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null in " + owner.getName());
        }
    }

    /**
     * Check that a String argument is present and not empty
     *
     * @param value The argument
     * @param name  The argument's name, for the message
     * @param owner The class that takes the argument, for the message
     * @throws IllegalArgumentException if value is null or empty
     */
    public static void assertNotEmpty(String value, String name, Class<?> owner) {
        // The null check runs first so isEmpty cannot throw a NullPointerException. A string of
        // only spaces still passes.
        assertNotNull(value, name, owner);
        if (value.isEmpty()) {
            throw new IllegalArgumentException(name + " must not be empty in " + owner.getName());
        }
    }

    /**
     * Initialize the OpenSAML library once for this JVM, however many parsers are built
     *
     * @throws InitializationException if OpenSAML fails to initialize
     */
    public static synchronized void initializeOpenSAML() throws InitializationException {
        if (!openSAMLInitialized) {
            InitializationService.initialize();
            // The flag is set only after initialize returns. If initialization throws, the flag
            // stays false and the next call tries again.
            openSAMLInitialized = true;
        }
    }

    /**
     * Serialize a DOM document to a String, for logging
     *
     * @param document The document
     * @return The document's XML
     */
    public static String getDocumentAsString(Document document) {
        return SerializeSupport.nodeToString(document);
    }
}
