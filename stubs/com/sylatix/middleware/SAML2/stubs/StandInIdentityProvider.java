/*
 * STAND-IN for the SAML identity provider, which is a sign-in service and is not rebuilt here.
 * It only issues assertions so that the validator, the authenticator and the tests have something
 * real to work on: OpenSAML builds and signs each assertion, with the key material in stubs/keys.
 */
package com.sylatix.middleware.SAML2.stubs;

import com.sylatix.middleware.SAML2.Utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import javax.xml.namespace.QName;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.joda.time.DateTime;
import org.opensaml.core.xml.XMLObjectBuilderFactory;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.saml.common.SAMLVersion;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.AttributeValue;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.keyinfo.impl.X509KeyInfoGeneratorFactory;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.opensaml.xmlsec.signature.support.Signer;
import org.w3c.dom.Element;

/**
 * Stand-in identity provider: builds, signs and encodes SAML2 assertions.
 * <p/>
 * Run with name=value arguments: subject, issuer, groups (comma separated), groupAttribute,
 * keystore (a PKCS12 file, password "changeit", or "none" for an unsigned assertion), notBefore
 * and notOnOrAfter (offsets in seconds from now) and gzip=true. Any other name becomes an
 * attribute. It prints the Base64 assertion.
 */
public class StandInIdentityProvider {
    public static final String KEYSTORE = "stubs/keys/idp.p12";
    public static final String UNTRUSTED_KEYSTORE = "stubs/keys/untrusted.p12";
    public static final String TRUSTSTORE = "stubs/keys/truststore.jks";
    private static final String PASSWORD = "changeit";

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new LinkedHashMap<String, String>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            opts.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        String subject = value(opts.remove("subject"), "alice");
        String issuer = value(opts.remove("issuer"), "https://idp.example.com");
        List<String> groups = Arrays.asList(value(opts.remove("groups"), "users").split(","));
        String groupAttribute = value(opts.remove("groupAttribute"), "Membership");
        String keystore = value(opts.remove("keystore"), KEYSTORE);
        int notBefore = Integer.parseInt(value(opts.remove("notBefore"), "-60"));
        int notOnOrAfter = Integer.parseInt(value(opts.remove("notOnOrAfter"), "300"));
        boolean gzip = "true".equals(opts.remove("gzip"));
        String xml = assertionXml(subject, issuer, groupAttribute, groups, opts, notBefore, notOnOrAfter,
                "none".equals(keystore) ? null : keystore);
        System.out.println(encode(xml, gzip));
    }

    private static String value(String given, String otherwise) {
        return given != null ? given : otherwise;
    }

    /**
     * Build an assertion and return its XML.
     *
     * @param keystore The PKCS12 key store whose key signs it, or null to leave it unsigned
     */
    public static String assertionXml(String subject, String issuer, String groupAttribute,
                                      List<String> groups, Map<String, String> attributes,
                                      int notBefore, int notOnOrAfter, String keystore) throws Exception {
        Utils.initializeOpenSAML();
        DateTime now = new DateTime();

        Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
        assertion.setID("_" + UUID.randomUUID());
        assertion.setVersion(SAMLVersion.VERSION_20);
        assertion.setIssueInstant(now);

        Issuer issuerElement = build(Issuer.DEFAULT_ELEMENT_NAME);
        issuerElement.setValue(issuer);
        assertion.setIssuer(issuerElement);

        NameID nameID = build(NameID.DEFAULT_ELEMENT_NAME);
        nameID.setValue(subject);
        Subject subjectElement = build(Subject.DEFAULT_ELEMENT_NAME);
        subjectElement.setNameID(nameID);
        assertion.setSubject(subjectElement);

        Conditions conditions = build(Conditions.DEFAULT_ELEMENT_NAME);
        conditions.setNotBefore(now.plusSeconds(notBefore));
        conditions.setNotOnOrAfter(now.plusSeconds(notOnOrAfter));
        assertion.setConditions(conditions);

        AttributeStatement statement = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
        statement.getAttributes().add(attribute(groupAttribute, groups));
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            statement.getAttributes().add(attribute(entry.getKey(), Collections.singletonList(entry.getValue())));
        }
        assertion.getAttributeStatements().add(statement);

        Signature signature = null;
        if (keystore != null) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                keyStore.load(in, PASSWORD.toCharArray());
            }
            BasicX509Credential credential = new BasicX509Credential(
                    (X509Certificate) keyStore.getCertificate("idp"),
                    (PrivateKey) keyStore.getKey("idp", PASSWORD.toCharArray()));
            signature = build(Signature.DEFAULT_ELEMENT_NAME);
            signature.setSigningCredential(credential);
            signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
            signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
            X509KeyInfoGeneratorFactory keyInfo = new X509KeyInfoGeneratorFactory();
            keyInfo.setEmitEntityCertificate(true);
            signature.setKeyInfo(keyInfo.newInstance().generate(credential));
            assertion.setSignature(signature);
        }

        Element element = XMLObjectProviderRegistrySupport.getMarshallerFactory()
                .getMarshaller(assertion).marshall(assertion);
        if (signature != null) {
            Signer.signObject(signature);
        }
        return SerializeSupport.nodeToString(element);
    }

    private static Attribute attribute(String name, List<String> values) {
        Attribute attribute = build(Attribute.DEFAULT_ELEMENT_NAME);
        attribute.setName(name);
        for (String value : values) {
            XSString xsString = (XSString) XMLObjectProviderRegistrySupport.getBuilderFactory()
                    .getBuilder(XSString.TYPE_NAME)
                    .buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
            xsString.setValue(value);
            attribute.getAttributeValues().add(xsString);
        }
        return attribute;
    }

    @SuppressWarnings("unchecked")
    private static <T> T build(QName name) {
        XMLObjectBuilderFactory factory = XMLObjectProviderRegistrySupport.getBuilderFactory();
        return (T) factory.getBuilder(name).buildObject(name);
    }

    /**
     * Base64 of the XML, GZIP'ed first when asked.
     */
    public static String encode(String xml, boolean gzip) throws Exception {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        if (gzip) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
                zip.write(bytes);
            }
            bytes = out.toByteArray();
        }
        return Base64.getEncoder().encodeToString(bytes);
    }
}
