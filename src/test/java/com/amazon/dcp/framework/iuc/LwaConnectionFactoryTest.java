/*
 * Runs JSON web calls with authentication_type set to OAuth through the default system property
 * and checks what reaches a local server. callOverOAuth builds a GetItem call for account-1
 * against http or https. The https test creates a throwaway self-signed certificate, serves with
 * it, and points HttpsURLConnection's default socket factory at a trust store holding only that
 * certificate. The other tests cover a token failure with no signed-in account and the refusal of
 * plain http.
 */
package com.amazon.dcp.framework.iuc;

import com.amazon.dcp.framework.webrpc.ExecutionResult;
import com.amazon.dcp.framework.webrpc.JsonCallExecutor;
import com.amazon.dcp.framework.webrpc.WebCallTestSupport;
import com.amazon.dcp.framework.webrpc.WebCallTestSupport.Call;
import com.amazon.dcp.framework.webrpc.WebCallTestSupport.Item;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Job 19: the OAuth path of a web call, chosen by the authentication_type setting, goes through
 * LwaConnectionFactory.
 */
@RunWith(RobolectricTestRunner.class)
public class LwaConnectionFactoryTest {
    /**
     * Created inside each test because the server kind differs: an HttpsServer for the https test
     * and an HttpServer otherwise.
     */
    private WebCallTestSupport mSupport;

    @After
    public void tearDown() {
        // Cleared so the OAuth default does not reach other tests.
        System.clearProperty("webrpc.authentication_type.default");
        mSupport.tearDown();
    }

    private ExecutionResult<Item> callOverOAuth(final String scheme) throws Exception {
        // The default key applies to every call name that has no per-call setting.
        System.setProperty("webrpc.authentication_type.default", "OAuth");
        return WebCallTestSupport.inject(JsonCallExecutor.Factory.class).create(
                new Call<Item>("GetItem", "GET", Item.class, mSupport.server.baseUri(scheme)), "/items/1",
                "account-1", null, null).execute();
    }

    @Test
    public void httpsCarriesBearerToken() throws Exception {
        // A self-signed certificate for 127.0.0.1, made by the JDK's keytool.
        final File keyStoreFile = File.createTempFile("lwa", ".p12");
        // Only the unique name is wanted; the file is deleted so that keytool creates the keystore
        // at that path.
        keyStoreFile.delete();
        final Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(),
                "-storepass", "password", "-keypass", "password").redirectErrorStream(true).start();
        // A non-zero exit fails the test before the keystore is read.
        assertEquals(0, keytool.waitFor());
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, "password".toCharArray());
        }
        // The keystore is now loaded in memory, so the file is no longer needed.
        keyStoreFile.delete();
        final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "password".toCharArray());
        final SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keys.getKeyManagers(), null, null);
        final KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("server", keyStore.getCertificate("server"));
        final TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        final SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trust.getTrustManagers(), null);

        // Port 0 lets the system pick a free port, which baseUri then reports.
        final HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        mSupport = new WebCallTestSupport(server);
        WebCallTestSupport.signIn("account-1", "token-1");
        mSupport.server.reply(200, "{\"name\":\"secure\"}");
        final SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The call's https connection takes this default factory. The old factory is restored in
        // finally so other tests keep the normal trust store.
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());
        try {
            assertEquals("secure", callOverOAuth("https").getResponse().getName());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        }
        // OAuth sends the token as a Bearer header and leaves out the X-ADP-Account header that
        // account calls otherwise carry.
        assertEquals("Bearer token-1", mSupport.server.requests.get(0).headers.getFirst("Authorization"));
        assertNull(mSupport.server.requests.get(0).headers.getFirst("X-ADP-Account"));
    }

    @Test
    public void tokenFailureGivesFailedConnectionWithItsStatus() throws Exception {
        mSupport = new WebCallTestSupport(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));

        // No account is signed in: the token fails with 401, and nothing is sent.
        final ExecutionResult<Item> result = callOverOAuth("http");

        assertFalse(result.isSucceeded());
        // The token failure's status is reported as the response code even though no request went
        // out.
        assertEquals(401, result.getResponseCode());
        // endsWith, because the reason may be preceded by a prefix.
        assertTrue(result.getErrorMessage().endsWith("No account is signed in"));
        assertTrue(mSupport.server.requests.isEmpty());
    }

    @Test
    public void plainHttpIsRefused() throws Exception {
        mSupport = new WebCallTestSupport(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        WebCallTestSupport.signIn("account-1", "token-1");
        try {
            callOverOAuth("http");
            fail();
        } catch (IllegalStateException e) {
            // The call is refused with IllegalStateException before anything reaches the server,
            // even with a signed-in account.
            assertTrue(mSupport.server.requests.isEmpty());
        }
    }
}
