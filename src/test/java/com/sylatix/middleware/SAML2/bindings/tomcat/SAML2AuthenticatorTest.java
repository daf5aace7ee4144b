/*
 * Starts an embedded Tomcat on a system-chosen loopback port with one context at /app, served from
 * src/test/resources/webapp, and sends it HTTP requests carrying assertions from
 * StandInIdentityProvider in the Authorization header. Setup runs once for the class, and the
 * server is stopped and destroyed after all tests. The first two tests check status codes and the
 * page body, which echoes the principal and whether it holds the admins role. The last test does
 * not use the server: it writes, compiles and describes a small authenticator in a temporary
 * folder, then reads what a newly built CustomAuthenticatorsContextConfig loaded from it.
 */
package com.sylatix.middleware.SAML2.bindings.tomcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sylatix.middleware.SAML2.stubs.StandInIdentityProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.tools.ToolProvider;

import org.apache.catalina.Authenticator;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Constants;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The authenticator and realms joined as Tomcat joins them: the shipped authenticators folder,
 * CustomAuthenticatorsContextConfig as the web application's config, a SAML2Realm on the engine
 * and another on the context, which is the one Tomcat authorizes against.
 */
public class SAML2AuthenticatorTest {
    private static Tomcat tomcat;
    /**
     * The port the connector actually bound, read after start() because setPort(0) leaves the
     * choice to the system; get() builds every URL from it.
     */
    private static int port;

    /**
     * The test web application's one page
     */
    public static class PageServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            // Runs only after the authenticator has let the request through, so a principal is
            // expected here; the rolesComeFromTheContextRealmCache test reads the admins flag back
            // from this text.
            response.getWriter().print(request.getUserPrincipal().getName() + " admins=" + request.isUserInRole("admins"));
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // Set before the config object is built below, because the last test shows the config has
        // its authenticators loaded as soon as it is constructed.
        System.setProperty(CustomAuthenticatorsContextConfig.SYSTEM_PROPERTY, new File("tomcat/authenticators").getAbsolutePath());
        tomcat = new Tomcat();
        // Each run gets a fresh temporary base directory for Tomcat's work files.
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        tomcat.setPort(0);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        // A realm on the engine as well as one on the context, so the tests run with both in
        // place.
        tomcat.getEngine().setRealm(new SAML2Realm());

        StandardContext context = new StandardContext();
        context.setPath("/app");
        context.setDocBase(new File("src/test/resources/webapp").getAbsolutePath());
        ((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
        context.setRealm(new SAML2Realm());
        CustomAuthenticatorsContextConfig config = new CustomAuthenticatorsContextConfig();
        // Merges no global default web.xml, so only the application's own descriptor configures
        // the context.
        config.setDefaultWebXml(Constants.NoDefaultWebXml);
        // As a lifecycle listener, the config runs when the context starts during tomcat.start().
        context.addLifecycleListener(config);
        tomcat.getHost().addChild(context);
        tomcat.start();
        port = tomcat.getConnector().getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    /**
     * Signed with the trusted key, valid from 60 seconds ago to 300 seconds ahead, carries the
     * groups under the Membership attribute and has no other attributes; it is encoded as plain
     * Base64 without gzip.
     */
    private static String assertion(String subject, String... groups) throws Exception {
        return StandInIdentityProvider.encode(StandInIdentityProvider.assertionXml(subject, "https://idp.example.com",
                "Membership", Arrays.asList(groups), Collections.<String, String>emptyMap(), -60, 300,
                StandInIdentityProvider.KEYSTORE), false);
    }

    private static HttpURLConnection get(String path, String assertion) throws IOException {
        // Only opens the connection; the request is sent when a test first reads the response code
        // or the body.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/app" + path).openConnection();
        if (assertion != null) {
            // The scheme, one space and the Base64 assertion, the form Utils.extractAssertion
            // splits on.
            connection.setRequestProperty("Authorization", "SAML2 " + assertion);
        }
        return connection;
    }

    private static String body(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token.
            return scanner.useDelimiter("\\A").next();
        }
    }

    @Test
    public void missingOrInvalidAssertionGets401() throws Exception {
        assertEquals(401, get("/", null).getResponseCode());
        // A header with the right scheme whose payload decodes to text that is not XML is refused
        // the same way as no header at all.
        assertEquals(401, get("/", StandInIdentityProvider.encode("not xml", false)).getResponseCode());
    }

    @Test
    public void rolesComeFromTheContextRealmCache() throws Exception {
        // bob has only the users group: the page reports admins=false, and the 403 on /admin/
        // shows he is authenticated but not authorized there.
        String bob = assertion("bob", "users");
        HttpURLConnection user = get("/", bob);
        assertEquals(200, user.getResponseCode());
        assertEquals("bob admins=false", body(user));
        assertEquals(403, get("/admin/", bob).getResponseCode());

        HttpURLConnection admin = get("/admin/", assertion("alice", "admins"));
        assertEquals(200, admin.getResponseCode());
        // alice, whose group is admins, reaches /admin/, and the page sees the admins role for
        // her.
        assertTrue(body(admin).startsWith("alice admins=true"));
    }

    @Test
    public void classDirectoryWithoutTrailingSlashLoadsTheAuthenticator() throws Exception {
        File dir = Files.createTempDirectory("authenticators").toFile();
        File source = new File(dir, "DirectoryAuthenticator.java");
        Files.write(source.toPath(), ("public class DirectoryAuthenticator"
                + " extends org.apache.catalina.authenticator.BasicAuthenticator {}").getBytes("UTF-8"));
        File classes = new File(dir, "classes");
        classes.mkdir();
        // Compiles against the test's own class path so that BasicAuthenticator resolves; run
        // returns 0 on success.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", System.getProperty("java.class.path"), "-d", classes.getPath(), source.getPath()));
        // classDirectory comes from getAbsolutePath(), which has no trailing slash, the case this
        // test is named for; the test then looks the authenticator up under DIR, the file name
        // without .properties.
        Files.write(new File(dir, "DIR.properties").toPath(),
                ("className=DirectoryAuthenticator\nclassDirectory=" + classes.getAbsolutePath()).getBytes("UTF-8"));

        System.setProperty(CustomAuthenticatorsContextConfig.SYSTEM_PROPERTY, dir.getPath());
        // An anonymous subclass declared in the config's package exposes customAuthenticators,
        // which is already filled from the folder named by the system property by the time the
        // constructor returns.
        Map<String, Authenticator> loaded = new CustomAuthenticatorsContextConfig() {
            Map<String, Authenticator> loaded() {
                return customAuthenticators;
            }
        }.loaded();
        assertEquals("DirectoryAuthenticator", loaded.get("DIR").getClass().getName());
    }
}
