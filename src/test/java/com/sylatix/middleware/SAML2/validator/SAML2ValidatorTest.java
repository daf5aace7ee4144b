/*
 * Builds validators through SAML2ValidatorBuilder, from option maps or from a properties object,
 * and feeds them assertions made by StandInIdentityProvider. The good assertions are signed and
 * sent either plain or gzipped. The bad ones are changed after signing, signed by a key the trust
 * store lacks, unsigned, expired, not yet valid, empty or not XML. The tests check the fields of a
 * successful result, that each disable option relaxes only its own check, how the trust store and
 * group attribute settings affect building, and that DefaultCertificateValidator refuses a
 * certificate the trust store lacks even when given an empty chain.
 */
package com.sylatix.middleware.SAML2.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sylatix.middleware.SAML2.SAML2Role;
import com.sylatix.middleware.SAML2.validator.certificate.DefaultCertificateValidator;
import com.sylatix.middleware.SAML2.validator.certificate.FileSystemTrustStoreProvider;
import com.sylatix.middleware.SAML2.stubs.StandInIdentityProvider;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SAML2ValidatorTest {
    private static final String ISSUER = "https://idp.example.com";

    /**
     * Every validator built from this map uses the trust store at
     * StandInIdentityProvider.TRUSTSTORE; each name passed in is set to the string "true", so
     * options("disableSignatureValidation") turns that one check off.
     */
    private static Map<String, Object> options(String... disabled) {
        Map<String, Object> options = new HashMap<String, Object>();
        options.put("trustStorePath", StandInIdentityProvider.TRUSTSTORE);
        options.put("trustStoreType", "JKS");
        for (String option : disabled) {
            options.put(option, "true");
        }
        return options;
    }

    /**
     * notBefore and notOnOrAfter are offsets in seconds from now; the subject, the issuer, the
     * groups users and admins, and one email attribute stay fixed.
     */
    private static String xml(String keystore, int notBefore, int notOnOrAfter) throws Exception {
        return StandInIdentityProvider.assertionXml("alice", ISSUER, "Membership", Arrays.asList("users", "admins"),
                Collections.singletonMap("email", "alice@example.com"), notBefore, notOnOrAfter, keystore);
    }

    private static String assertion(String keystore, int notBefore, int notOnOrAfter) throws Exception {
        return StandInIdentityProvider.encode(xml(keystore, notBefore, notOnOrAfter), false);
    }

    private static String signed() throws Exception {
        return assertion(StandInIdentityProvider.KEYSTORE, -60, 300);
    }

    /**
     * Changes a group value after signing, so the certificate is still trusted but the signature
     * no longer matches the content.
     */
    private static String tampered() throws Exception {
        String xml = xml(StandInIdentityProvider.KEYSTORE, -60, 300);
        return StandInIdentityProvider.encode(xml.replace(">admins<", ">root<"), false);
    }

    /**
     * Properly signed, but by a key whose certificate the trust store does not hold.
     */
    private static String untrusted() throws Exception {
        return assertion(StandInIdentityProvider.UNTRUSTED_KEYSTORE, -60, 300);
    }

    /**
     * A null key store leaves the Signature element out.
     */
    private static String unsigned() throws Exception {
        return assertion(null, -60, 300);
    }

    /**
     * The window ran from ten minutes ago to five minutes ago.
     */
    private static String expired() throws Exception {
        return assertion(StandInIdentityProvider.KEYSTORE, -600, -300);
    }

    /**
     * Only SAML2ValidatorException counts as a rejection; any other exception escapes and fails
     * the test.
     */
    private static void assertRejected(SAML2Validator validator, String assertion) {
        try {
            validator.validate(assertion);
            fail("Accepted an assertion that should be rejected");
        } catch (SAML2ValidatorException expected) {
            // expected
        }
    }

    @Test
    public void signedAssertionPlainAndGzipped() throws Exception {
        SAML2Validator validator = SAML2ValidatorBuilder.getInstance().build(options());
        assertTrue(validator.isInitialized());
        String xml = xml(StandInIdentityProvider.KEYSTORE, -60, 300);

        // The same XML is sent plain and gzipped, and validate is given no flag, so it must accept
        // both forms.
        for (boolean gzip : new boolean[] {false, true}) {
            SAML2ValidatorResult result = validator.validate(StandInIdentityProvider.encode(xml, gzip));
            assertEquals("alice", result.getPrincipal().getName());
            assertEquals(ISSUER, result.getIssuer());
            // Groups keep the order they have in the assertion, which is why roles.get(1) is
            // admins.
            assertEquals(Arrays.asList("users", "admins"), result.getGroups());
            List<SAML2Role> roles = result.getRolesAsPrincipals();
            assertEquals("admins", roles.get(1).getName());
            assertEquals(ISSUER, roles.get(1).getIssuer());
            assertEquals("alice@example.com", result.getAttributes().get("email")[0]);
            Date now = new Date();
            assertTrue(result.getNotBefore().before(now) && result.getNotAfter().after(now));
            assertTrue(result.getPrincipal().isValid());
            assertEquals(Arrays.asList("users", "admins"), result.getPrincipal().getRoles());
            // The expected toString output puts each attribute on its own indented name:value
            // line.
            assertTrue(result.getPrincipal().toString().contains("    email:alice@example.com\n"));
        }
    }

    @Test
    public void rejectsBadAssertions() throws Exception {
        SAML2Validator validator = SAML2ValidatorBuilder.getInstance().build(options());
        assertRejected(validator, tampered());
        assertRejected(validator, untrusted());
        assertRejected(validator, unsigned());
        assertRejected(validator, expired());
        // A window from five minutes ahead to ten minutes ahead, so the assertion is not yet
        // valid.
        assertRejected(validator, assertion(StandInIdentityProvider.KEYSTORE, 300, 600));
        assertRejected(validator, "");
        assertRejected(validator, StandInIdentityProvider.encode("not xml", false));
    }

    @Test
    public void eachDisableOptionLetsThroughOnlyItsOwnCase() throws Exception {
        // Each validator turns off one check and is then given two assertions: one that fails only
        // that check and one that fails a check that is still on. Unsigned passes without
        // signature checks but expired still fails; untrusted passes without certificate checks
        // but tampered still fails on its signature; expired passes without validity checks but
        // unsigned is still refused.
        SAML2Validator noSignature = SAML2ValidatorBuilder.getInstance().build(options("disableSignatureValidation"));
        assertEquals("alice", noSignature.validate(unsigned()).getPrincipal().getName());
        assertRejected(noSignature, expired());

        SAML2Validator noCertificate = SAML2ValidatorBuilder.getInstance().build(options("disableCertificateValidation"));
        assertEquals("alice", noCertificate.validate(untrusted()).getPrincipal().getName());
        assertRejected(noCertificate, tampered());

        SAML2Validator noValidity = SAML2ValidatorBuilder.getInstance().build(options("disableValidityValidation"));
        assertEquals("alice", noValidity.validate(expired()).getPrincipal().getName());
        assertRejected(noValidity, unsigned());
    }

    @Test
    public void trustStoreAndGroupAttributeSettings() throws Exception {
        KeyStore trustStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(StandInIdentityProvider.TRUSTSTORE)) {
            trustStore.load(in, null);
        }
        SAML2ValidatorProperties properties = new SAML2ValidatorProperties();
        // The trust store is supplied as an already loaded KeyStore instead of a path; loading it
        // with a null password skips the key store's integrity check.
        properties.setTrustStore(trustStore);
        SAML2Validator validator = SAML2ValidatorBuilder.getInstance().build(properties);
        assertEquals("alice", validator.validate(signed()).getPrincipal().getName());
        assertRejected(validator, untrusted());

        try {
            // With neither a trust store nor a path, building throws instead of returning a
            // validator, unlike the empty group attribute case below.
            SAML2ValidatorBuilder.getInstance().build(new SAML2ValidatorProperties());
            fail("Built a certificate validator without a trust store");
        } catch (RuntimeException expected) {
            // expected
        }

        Map<String, Object> options = options();
        // An empty group attribute does not make build throw: the returned validator reports that
        // it is not initialized and keeps the SAML2ValidatorException as its init exception.
        options.put("groupAttribute", "");
        SAML2Validator noGroups = SAML2ValidatorBuilder.getInstance().build(options);
        assertFalse(noGroups.isInitialized());
        assertTrue(noGroups.getInitException() instanceof SAML2ValidatorException);
    }

    @Test
    public void signerMissingFromTheChainIsStillCheckedAgainstTheTrustStore() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(StandInIdentityProvider.UNTRUSTED_KEYSTORE)) {
            keys.load(in, "changeit".toCharArray());
        }
        // The certificate is taken straight from the untrusted key store, so it was never added to
        // the trust store.
        X509Certificate untrusted = (X509Certificate) keys.getCertificate("idp");
        try {
            // The chain passed is empty, so validation must compare the signer directly against
            // the trust store and throw.
            new DefaultCertificateValidator(new FileSystemTrustStoreProvider(StandInIdentityProvider.TRUSTSTORE, "JKS"),
                    false, "PKIX").validate(untrusted, Collections.<X509Certificate>emptyList());
            fail("Trusted a signing certificate that the trust store does not hold");
        } catch (SAML2ValidatorException expected) {
            // expected
        }
    }
}
