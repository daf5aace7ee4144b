/*
 * Turns either an option map or a SAML2ValidatorProperties object into a configured
 * SAML2Validator. The map path copies the options, removes each recognized key into a properties
 * object and warns about leftovers. Building then picks real or no-op certificate, signature and
 * validity validators from the enabled flags, constructs the validator and applies the console and
 * debug logging settings. The chosen validators and properties live in instance fields that each
 * build call overwrites.
 */
package com.sylatix.middleware.SAML2.validator;

import com.sylatix.middleware.SAML2.validator.certificate.CertificateValidator;
import com.sylatix.middleware.SAML2.validator.certificate.DefaultCertificateValidator;
import com.sylatix.middleware.SAML2.validator.certificate.FileSystemTrustStoreProvider;
import com.sylatix.middleware.SAML2.validator.certificate.NoOpCertificateValidator;
import com.sylatix.middleware.SAML2.validator.certificate.SimpleTrustStoreProvider;
import com.sylatix.middleware.SAML2.validator.certificate.TrustStoreProvider;
import com.sylatix.middleware.SAML2.validator.saml.DefaultSAML2SignatureValidator;
import com.sylatix.middleware.SAML2.validator.saml.NoOpSAML2SignatureValidator;
import com.sylatix.middleware.SAML2.validator.saml.SAML2SignatureValidator;
import com.sylatix.middleware.SAML2.validator.saml.validity.DefaultSAML2ValidityValidator;
import com.sylatix.middleware.SAML2.validator.saml.validity.NoOpSAML2ValidityValidator;
import com.sylatix.middleware.SAML2.validator.saml.validity.SAML2ValidityValidator;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SAML2ValidatorBuilder {

    private Logger logger= Logger.getLogger(SAML2ValidatorBuilder.class.getName());

    private SAML2ValidatorProperties properties;
    private SAML2SignatureValidator signatureValidator;
    private SAML2ValidityValidator validityValidator;

    /**
     * Returns a fresh builder on every call, so no field state carries over between callers.
     */
    public static SAML2ValidatorBuilder getInstance() {
        return new SAML2ValidatorBuilder();
    }

    private SAML2ValidatorProperties convertMapToProperties(final Map<String,Object> inputOpts){

        // Working on a copy lets each recognized key be removed without touching the caller's map;
        // whatever remains afterwards is reported as unknown.
        final HashMap<String, Object> options = new HashMap<String, Object>(inputOpts);

        // Log the options
        if(logger.isLoggable(Level.FINEST)) {
            logger.finest("Options passed: ");
            for (final Map.Entry<String, Object> entry : options.entrySet()){
                logger.finest(new StringBuilder("  ").append(entry.getKey())
                        .append(" => ").append(entry.getValue()).toString());
            }
        }

        SAML2ValidatorProperties properties = new SAML2ValidatorProperties();

        // Determine what options have been set
        properties.setConsoleLoggerEnabled("true".equalsIgnoreCase(String.valueOf(options.remove("logToConsole"))));
        // String.valueOf turns a missing key into "null", so absent flags read as false; only a
        // value whose text is "true" in any case, such as Boolean.TRUE or "TRUE", enables them.
        properties.setDebugEnabled("true".equalsIgnoreCase(String.valueOf(options.remove("debug"))));

        // String options are copied only when present, otherwise the defaults already set in
        // SAML2ValidatorProperties stay in effect.
        if(options.get("groupAttribute") != null){
            properties.setGroupAttribute(String.valueOf(options.remove("groupAttribute")));
        }

        if(options.get("trustStoreType") != null){
            properties.setTrustStoreType(String.valueOf(options.remove("trustStoreType")));
        }

        if(options.get("validatorType") != null){
            properties.setValidatorType(String.valueOf(options.remove("validatorType")));
        }

        properties.setRevocationCheckingEnabled("true".equalsIgnoreCase(String.valueOf(options.remove("enableRevocationChecking"))));

        /*
         * Check for disableCertificate, disableSignature & disableValidity options.
         *
         * Each option disables only its own validation; all validations
         * are enabled unless explicitly disabled.
         */
        properties.setCertificateValidationEnabled(!"true".equalsIgnoreCase(String.valueOf(options.remove("disableCertificateValidation"))));
        // A missing disable key gives !false, so the validation stays on; only the text "true"
        // switches it off.
        properties.setSignatureValidationEnabled(!"true".equalsIgnoreCase(String.valueOf(options.remove("disableSignatureValidation"))));
        properties.setValidityValidationEnabled(!"true".equalsIgnoreCase(String.valueOf(options.remove("disableValidityValidation"))));

        // Check if path to trust store has been set
        if(options.get("trustStorePath") != null){
            properties.setTrustStorePath(String.valueOf(options.remove("trustStorePath")));
        }

        /*
         * We've removed all options we use.
         * Ensure the options map is now empty, log a warning if not.
         */
        for(final String key : options.keySet()){
            // Any key still in the copy was not consumed above; it is only logged and does not
            // stop the build.
            logger.warning(new StringBuilder("SAML2Validator passed unknown option: ")
                    .append(key)
                    .toString());
        }

        return properties;
    }

    private void buildSAML2SignatureValidator() {
        CertificateValidator certificateValidator;
        // Only this branch builds a trust store provider, so with certificate validation disabled
        // no trust store path or KeyStore is required.
        if(properties.isCertificateValidationEnabled()) {
            final TrustStoreProvider trustStoreProvider = buildTrustStoreProvider(properties);
            certificateValidator = new DefaultCertificateValidator(trustStoreProvider,
                    properties.isRevocationCheckingEnabled(),
                    properties.getValidatorType());
        }
        else {
            certificateValidator = new NoOpCertificateValidator();
        }

        // The certificate validator is used only through the default signature validator; with
        // signature validation off it is built but not passed anywhere.
        if(properties.isSignatureValidationEnabled()) {
            signatureValidator = new DefaultSAML2SignatureValidator(certificateValidator);
        }
        else {
            signatureValidator = new NoOpSAML2SignatureValidator();
        }
    }

    private TrustStoreProvider buildTrustStoreProvider(final SAML2ValidatorProperties properties) {
        TrustStoreProvider provider = null;
        // A file path takes precedence over an in-memory KeyStore, which can only come from
        // SAML2ValidatorProperties.setTrustStore since the option map has no key for it.
        if (properties.getTrustStorePath() != null)
            provider = new FileSystemTrustStoreProvider(properties.getTrustStorePath(), properties.getTrustStoreType());
        else if (properties.getTrustStore() != null)
            provider = new SimpleTrustStoreProvider(properties.getTrustStore());

        // With neither source set there is nothing to check certificates against, so the build
        // fails with an unchecked exception instead of returning null.
        if (provider == null) {
            throw new RuntimeException("Failed to Create Trust Store Provider");
        }

        return provider;
    }

    private void buildSAML2ValidityValidator() {
        if(properties.isValidityValidationEnabled()) {
            validityValidator = new DefaultSAML2ValidityValidator();
        }
        else {
            validityValidator = new NoOpSAML2ValidityValidator();
        }
    }

    /**
     * Both validators must be stored in their fields before the SAML2Validator constructor reads
     * them; argument errors caught in that constructor are recorded rather than thrown, so callers
     * should check isInitialized.
     */
    public SAML2Validator build(final SAML2ValidatorProperties properties) {
        this.properties = properties;
        buildSAML2SignatureValidator();
        buildSAML2ValidityValidator();
        final SAML2Validator saml2Validator = new SAML2Validator(signatureValidator, validityValidator, properties.getGroupAttribute());
        configureLogging(saml2Validator);
        return saml2Validator;
    }

    /**
     * The console handler is added at most once, guarded by a static flag in SAML2Validator, and
     * the debug level goes on its static logger, so both settings reach every validator instance.
     */
    private void configureLogging(final SAML2Validator saml2Validator) {
        if(properties.isConsoleLoggerEnabled()) {
            saml2Validator.enableConsoleHandler();
        }

        if(properties.isDebugEnabled()) {
            saml2Validator.enableDebugLogging();
        }
    }

    /**
     * Stores the converted properties in the field and delegates, and the delegate assigns the
     * same object again.
     */
    public SAML2Validator build(final Map<String,Object> inputOpts) {
        properties = convertMapToProperties(inputOpts);
        return build(properties);
    }
}
