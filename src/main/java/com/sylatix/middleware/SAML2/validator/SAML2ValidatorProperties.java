/*
 * Holds the settings SAML2ValidatorBuilder reads to choose and configure validators. Without any
 * setter calls, certificate, signature and validity validation are on, while revocation checking
 * and both logging options are off. Groups come from the "Membership" attribute, and the trust
 * store and path validator types use the JDK defaults of KeyStore and CertPathValidator.
 */
package com.sylatix.middleware.SAML2.validator;

import java.security.KeyStore;
import java.security.cert.CertPathValidator;

public class SAML2ValidatorProperties {
    private boolean consoleLoggerEnabled = false;
    private boolean debugEnabled = false;
    /**
     * Passed to the role extractor as the assertion attribute whose values become the role list.
     */
    private String groupAttribute = "Membership";
    private String trustStoreType = KeyStore.getDefaultType();
    /**
     * When set, the builder loads the trust store from this path using trustStoreType and ignores
     * trustStore.
     */
    private String trustStorePath;
    /**
     * Used only when trustStorePath is null; if both are null while certificate validation is
     * enabled, the builder throws.
     */
    private KeyStore trustStore;
    /**
     * Algorithm name handed to the default certificate validator together with the revocation
     * flag.
     */
    private String validatorType = CertPathValidator.getDefaultType();
    private boolean revocationCheckingEnabled = false;
    /**
     * Consulted only when building the certificate validator; turning it off means no trust store
     * is needed.
     */
    private boolean certificateValidationEnabled = true;
    private boolean signatureValidationEnabled = true;
    private boolean validityValidationEnabled = true;

    public boolean isConsoleLoggerEnabled() {
        return consoleLoggerEnabled;
    }

    public void setConsoleLoggerEnabled(boolean consoleLoggerEnabled) {
        this.consoleLoggerEnabled = consoleLoggerEnabled;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    public String getGroupAttribute() {
        return groupAttribute;
    }

    public void setGroupAttribute(String groupAttribute) {
        this.groupAttribute = groupAttribute;
    }

    public String getTrustStoreType() {
        return trustStoreType;
    }

    public void setTrustStoreType(String trustStoreType) {
        this.trustStoreType = trustStoreType;
    }

    public String getTrustStorePath() {
        return trustStorePath;
    }

    public void setTrustStorePath(String trustStorePath) {
        this.trustStorePath = trustStorePath;
    }

    public KeyStore getTrustStore() {
        return trustStore;
    }

    public void setTrustStore(KeyStore trustStore) {
        this.trustStore = trustStore;
    }

    public String getValidatorType() {
        return validatorType;
    }

    public void setValidatorType(String validatorType) {
        this.validatorType = validatorType;
    }

    public boolean isRevocationCheckingEnabled() {
        return revocationCheckingEnabled;
    }

    public void setRevocationCheckingEnabled(boolean revocationCheckingEnabled) {
        this.revocationCheckingEnabled = revocationCheckingEnabled;
    }

    public boolean isCertificateValidationEnabled() {
        return certificateValidationEnabled;
    }

    public void setCertificateValidationEnabled(boolean certificateValidationEnabled) {
        this.certificateValidationEnabled = certificateValidationEnabled;
    }

    public boolean isSignatureValidationEnabled() {
        return signatureValidationEnabled;
    }

    public void setSignatureValidationEnabled(boolean signatureValidationEnabled) {
        this.signatureValidationEnabled = signatureValidationEnabled;
    }

    public boolean isValidityValidationEnabled() {
        return validityValidationEnabled;
    }

    public void setValidityValidationEnabled(boolean validityValidationEnabled) {
        this.validityValidationEnabled = validityValidationEnabled;
    }
}
