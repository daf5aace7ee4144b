package com.sylatix.middleware.SAML2.validator;

import com.sylatix.middleware.SAML2.Utils;
import com.sylatix.middleware.SAML2.validator.parser.SAML2InputStreamFactory;
import com.sylatix.middleware.SAML2.validator.parser.SAML2Parser;
import com.sylatix.middleware.SAML2.validator.parser.attributes.SAML2AttributeExtractor;
import com.sylatix.middleware.SAML2.validator.parser.roles.SAML2RoleExtractor;
import com.sylatix.middleware.SAML2.validator.saml.SAML2SignatureValidator;
import com.sylatix.middleware.SAML2.validator.saml.validity.SAML2ValidityValidator;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.xml.bind.DatatypeConverter;

import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Conditions;

/**
 * Turns a Base64 SAML2 assertion into a result, checking signature and then time conditions before
 * any data is read.
 */
public class SAML2Validator {

    /**
     * Shared by all instances, so at most one console handler is meant to be added to the class
     * logger.
     */
    private static boolean consoleHandlerAdded = false;
    private static Logger logger = Logger.getLogger(SAML2Validator.class.getName());

    /*
     * Setup various member fields
     */
    private Throwable initException = null;
    private final SAML2SignatureValidator signatureValidator;
    private final SAML2ValidityValidator saml2ValidityValidator;

    private SAML2Parser saml2Parser;
    private SAML2RoleExtractor roleExtractor;
    private SAML2AttributeExtractor attributeExtractor;

    /**
     * Main Constructor. Setup Signature/Validity validator and options surrounding the extraction of user
     * groups and attributes.
     *
     * @param saml2SignatureValidator Interface which validates signature portions of the SAML Assertion
     * @param validityValidator Interface for validating that the assertion does not have a use before or after date window
     * @param groupAttribute Attribute to use when extracting user groups
     */
    public SAML2Validator(final SAML2SignatureValidator saml2SignatureValidator,
            final SAML2ValidityValidator validityValidator,
            final String groupAttribute) {
        // Bad arguments do not throw; the failure is kept in initException and the object is still
        // built, so callers must check isInitialized before use.
        try {
            Utils.assertNotNull(saml2SignatureValidator, "saml2SignatureValidator", getClass());
            Utils.assertNotNull(validityValidator, "validityValidator", getClass());
            Utils.assertNotEmpty(groupAttribute, "groupAttribute", getClass());
        }
        catch (IllegalArgumentException e) {
            initException = new SAML2ValidatorException("Failed to Initialize SAML2 Validator",e);
        }

        signatureValidator = saml2SignatureValidator;
        saml2ValidityValidator = validityValidator;

        saml2Parser = new SAML2Parser();
        roleExtractor = new SAML2RoleExtractor(groupAttribute);
        attributeExtractor = new SAML2AttributeExtractor();

        logger.fine("Initialized SAML2Validator");
    }

    private static synchronized void setConsoleHandlerAdded() {
        consoleHandlerAdded = true;
    }

    /**
     * The flag is checked outside the lock, so two threads can each pass the check and add a
     * handler.
     */
    void enableConsoleHandler() {
        if (! consoleHandlerAdded ) {
            ConsoleHandler handler = new ConsoleHandler();
            handler.setFormatter(new SimpleFormatter());
            handler.setLevel(Level.ALL);
            logger.addHandler(handler);
            setConsoleHandlerAdded();
        }
    }

    /**
     * Raises the shared class logger, so it affects every instance.
     */
    void enableDebugLogging() {
        logger.setLevel(Level.FINEST);
    }

    /**
     * Method which actually validates the Base64-encoded SAML assertion
     * 
     * @param assertion The Base64-encoded SAML assertion
     * @return The result object contains the data parsed  & determined to be valid from the assertion
     */
    public SAML2ValidatorResult validate(final String assertion) throws SAML2ValidatorException {

        // Step 0: Check for Not Null assertions
        if (assertion == null || assertion.length() <= 0) {
            throw new SAML2ValidatorException("No SAML2 assertion found");
        }

        // Step 1: Transform base64 encoded assertion into InputStream then Opensaml Assertion object
        final InputStream is = SAML2InputStreamFactory.getInstance().decodeByteArray(DatatypeConverter.parseBase64Binary(assertion));
        // An unparsable or wrongly encoded string fails here, before any validation runs.
        final Assertion saml2Assertion = saml2Parser.parse(is);

        logger.log(Level.FINE, "Received assertion: {0}", saml2Assertion.toString());

        // Step 2: Validate Assertion  Signature & Certificate
        logger.log(Level.FINE, "Validating assertion signature");
        // The signature is checked before any content is trusted; reordering would let unsigned
        // data reach the result.
        signatureValidator.validate(saml2Assertion.getSignature());

        // Step 3: Validate the assertion's date validity conditions
        logger.log(Level.FINE, "Validating assertion date validity");
        // Conditions is used again when the result is built, so an assertion without conditions
        // fails later even if the validity validator lets it through.
        final Conditions conditions = saml2Assertion.getConditions();
        saml2ValidityValidator.validate(conditions);

        // Step 4: Parse the data from the assertion
        final String subject = saml2Assertion.getSubject().getNameID().getValue();
        final String issuer = saml2Assertion.getIssuer().getValue();
        logger.log(Level.FINER, "Parsed SAML assertion: subject=''{0}'' issuer=''{1}''", new String[] {subject,issuer});

        // Step 5: Parse the list of roles from the assertion
        logger.log(Level.FINE, "Extracting Roles from SAML assertion");
        final List<String> roles = roleExtractor.extract(saml2Assertion);

        // Step 6: Parse the list of attributes from the assertion
        logger.log(Level.FINE, "Extracting Attributes from SAML assertion");
        final Map<String, String[]> attrs = attributeExtractor.extract(saml2Assertion);

        // Step 7: Create result
        return SAML2ValidatorResult.builder()
                .subject(subject)
                .issuer(issuer)
                .validity(conditions.getNotBefore(), conditions.getNotOnOrAfter())
                .roles(roles)
                .attributes(attrs)
                .build();
    } 

    public boolean isInitialized(){
        if(initException == null){
            return true;
        }
        return false;
    }

    public Throwable getInitException(){
        return initException;
    }
}
