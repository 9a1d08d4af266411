/*
 * Checks connectivity tracking, the geo-IP lookup and the signed REST client under Robolectric,
 * against real sockets on the loopback address. The REST tests run a small HTTPS server built on a
 * raw server socket with a key pair generated per run. It answers /rest/init with the shared
 * secret, then verifies each request's checksum the way the client computes it and returns status,
 * session cookie and response checksum headers. The restAnswer field steers which status the
 * server sends, letting one test walk the client through each failure. Servers and sockets are
 * recorded so tearDown can stop them after each test.
 */
package com.zenbevel.psdk.infrastructure.network;

import static com.zenbevel.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zenbevel.psdk.ErrorType;
import com.zenbevel.psdk.PlatformSDKException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * Handed to the client in the /rest/init answer and mixed into every request and response
     * checksum.
     */
    private static final String SECRET = "api-secret";
    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * Written by the test thread and read by the server thread, hence volatile.
     */
    private volatile String restAnswer = "SUCCESS";

    private final List<ServerSocket> sockets = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        servers.forEach(server -> server.stop(0));
        for (ServerSocket socket : sockets)
            socket.close();
    }

    private static String checksum(String data) throws Exception {
        // Base64 of a SHA-1 digest over the UTF-8 bytes. The server uses it both to check the
        // client's signature and to sign its own answers.
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(data.getBytes("UTF-8")));
    }

    /** A server socket for loopback HTTPS, with a key made for this run, which the client is told to trust. */
    private static ServerSocket httpsSocket(int port) throws Exception {
        File keys = File.createTempFile("keys", ".p12");
        // The empty temp file is removed so keytool creates a new keystore at that path instead of
        // trying to read an empty one.
        keys.delete();
        // The running JDK's keytool makes a self-signed RSA key, and the SAN entry for localhost
        // lets the hostname check pass when the client connects to "localhost".
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-keystore", keys.getPath(), "-storepass", "password").start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(keys), "password".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, "password".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore serves as the trust store, so clients using this context trust the
        // self-signed certificate.
        trustManagers.init(store);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        // Sets the JVM-wide default for every later HttpsURLConnection, which is how the client
        // under test comes to trust this server.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        // Backlog of 50, bound to loopback only.
        return ssl.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /**
     * Index 0 holds the header lines, each ending in CRLF, and index 1 the body, whose length the
     * server adds as Content-Length.
     */
    interface Answerer {
        /** The header lines and the body of the answer to one request. */
        String[] answer(String path, Map<String, String> headers, String body) throws Exception;
    }

    /** Answers requests one at a time, with header names kept as written, which the JDK's own server would lower-case. */
    private void serveRaw(ServerSocket socket, Answerer answerer) {
        sockets.add(socket);
        Thread server = new Thread(() -> {
            // Loops until tearDown closes the socket. Then accept throws and the catch below ends
            // the pass.
            while (!socket.isClosed()) {
                try (Socket client = socket.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                    // The request target is the second token of the request line, for example
                    // "/rest/init" in "POST /rest/init HTTP/1.1".
                    String path = in.readLine().split(" ")[1];
                    Map<String, String> headers = new HashMap<>();
                    // Header lines end at the first blank line. Names are lower-cased here so the
                    // answerer can look them up however the client wrote them.
                    for (String line = in.readLine(); !line.isEmpty(); line = in.readLine())
                        headers.put(line.substring(0, line.indexOf(':')).toLowerCase(), line.substring(line.indexOf(':') + 1).trim());
                    // Without a Content-Length the body is taken as empty.
                    char[] body = new char[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
                    // One read may return fewer characters than asked, so it repeats until the
                    // body is full.
                    for (int read = 0; read < body.length; )
                        read += in.read(body, read, body.length - read);
                    String[] answer = answerer.answer(path, headers, new String(body));
                    // Connection: close tells the client the answer is complete once this socket
                    // closes after one request.
                    client.getOutputStream().write(("HTTP/1.1 200 OK\r\nConnection: close\r\n" + answer[0] + "Content-Length: "
                            + answer[1].length() + "\r\n\r\n" + answer[1]).getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    // the socket was closed, or the request was cut off
                }
            }
        });
        // A daemon thread does not keep the JVM running after the tests.
        server.setDaemon(true);
        server.start();
    }

    /** The REST server, on HTTPS alone: /rest/init, and signed requests, checked as the client signs them. */
    private void serveRest() throws Exception {
        // Port 443 because the client is given only the host name and reaches the default HTTPS
        // port.
        serveRaw(httpsSocket(443), (path, headers, body) -> {
            if (path.equals("/rest/init"))
                return new String[] {"Cda-Auth-Status: " + restAnswer + "\r\n",
                        "{\"serverTimestamp\":" + System.currentTimeMillis() + ",\"apiKeySecret\":\"" + SECRET + "\"}"};
            // The first signed request on a new client carries no session cookie, so its checksum
            // is built with an empty one. Other paths expect "session-1", the cookie this server
            // hands out.
            String cookie = path.equals("/first") ? "" : "session-1";
            boolean signed = checksum(body + cookie + headers.get("cda-request-timestamp") + SECRET).equals(headers.get("cda-request-checksum"));
            // BAD_CHECKSUM reports success but signs the answer without the secret, so only the
            // client's own check can catch it.
            boolean badChecksum = restAnswer.equals("BAD_CHECKSUM");
            String answerBody = "{\"letters\":26}";
            // An unverified signature gives FAILURE_INVALID_SESSION whatever restAnswer holds.
            // Otherwise restAnswer is the status, except for BAD_CHECKSUM.
            return new String[] {"Cda-Auth-Status: " + (!signed ? "FAILURE_INVALID_SESSION" : badChecksum ? "SUCCESS" : restAnswer)
                    + "\r\nCda-Session-Cookie: session-1\r\nCda-Response-Checksum: "
                    + checksum(answerBody + "session-1" + (badChecksum ? "" : SECRET)) + "\r\n", answerBody};
        });
    }

    /**
     * Null means the request succeeded. Otherwise the result is the error type carried by the
     * thrown exception.
     */
    private static ErrorType failureOf(SecureRESTInterface rest, String uri) {
        try {
            rest.sendGeneralRESTRequest(Map.of("letter", "A"), uri, null, 5000);
            return null;
        } catch (PlatformSDKException e) {
            return e.type;
        }
    }

    @Test
    public void connectivityBroadcastsReachTheListeners() {
        launch();
        List<String> changes = new ArrayList<>();
        // Each listener call records the move as "from -> to".
        NetworkConnectivityDetector.getInstance().registerNetworkConnectivityChangeListener((from, to) -> changes.add(from + " -> " + to));
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The broadcast is delivered on the main looper, so idling it runs the receiver before the
        // assertion.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // CELLULAR_NETWORK is the state the detector held before this first broadcast.
        assertEquals(List.of("CELLULAR_NETWORK -> WIFI"), changes);
        assertEquals(NetworkConnectivity.WIFI, NetworkConnectivityDetector.getInstance().getBestAvailableConnectivity());

        // the network drops, then Wi-Fi comes back
        NetworkInfo wifi = connectivity.getActiveNetworkInfo();
        // No active network is reported as NONE.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("CELLULAR_NETWORK -> WIFI", "WIFI -> NONE", "NONE -> WIFI"), changes);
    }

    @Test
    public void geoIPStatisticsAreReadOnResumeAndDroppedOnAFailure() throws Exception {
        // Served in order, one per request: a success with location and mobile flag, then a
        // failure with a message.
        List<String> answers = new ArrayList<>(List.of(
                "{\"status\":\"success\",\"query\":\"127.0.0.1\",\"country\":\"Iceland\",\"countryCode\":\"IS\",\"city\":\"Reykjavik\","
                        + "\"lat\":64.1,\"lon\":-21.9,\"isp\":\"Loop\",\"mobile\":true}",
                "{\"status\":\"fail\",\"message\":\"private range\"}"));
        // Each request removes the head of the list, so the first lookup gets the success and the
        // next gets the failure.
        servers.add(serve(80, exchange -> answer(exchange, 200, answers.remove(0).getBytes())));
        launch();
        NetworkConnectivityDetector detector = NetworkConnectivityDetector.getInstance();
        // The lookup runs after launch without blocking the test, so the test polls until
        // statistics appear.
        waitFor(() -> detector.getGeoIPStatistics() != null);
        GeoIPStatistics statistics = detector.getGeoIPStatistics();
        assertEquals("Reykjavik", statistics.city);
        // Latitude is kept as the text of the JSON number.
        assertEquals("64.1", statistics.latitude);
        assertTrue(statistics.isCellular);
        // The answer has no proxy field, which reads as false.
        assertFalse(statistics.isBehindProxy);

        // Resuming starts a new lookup. Its failure clears the statistics to null and logs the
        // server's message.
        detector.appWasResumed();
        waitFor(() -> detector.getGeoIPStatistics() == null);
        assertEquals(1, countLogLines("The request to ip-api.com failed. Message was: private range"));
    }

    @Test
    public void aSessionIsEstablishedAndSignedRequestsAreAnswered() throws Exception {
        serveRest();
        launch();
        // A fresh client has no session until its first request.
        SecureRESTInterface rest = new SecureRESTInterface("game", "localhost");
        assertFalse(rest.isAuthenticated());
        // JSON numbers come back as Double, hence 26.0. The server only accepts this call if it
        // was signed with the secret from /rest/init and an empty cookie.
        assertEquals(Map.of("letters", 26.0), rest.sendGeneralRESTRequest(Map.of("letter", "A"), "/first", null, 5000));
        assertTrue(rest.isAuthenticated());
        // This call is signed with "session-1", the cookie from the previous answer.
        assertEquals(Map.of("letters", 26.0), rest.sendGeneralRESTRequest(Map.of("letter", "B"), "/second", null, 5000));
        rest.clearAuthenticationCredentials();
        assertFalse(rest.isAuthenticated());
    }

    @Test
    public void badAnswersAreRejectedWithTheirErrorType() throws Exception {
        serveRest();
        launch();
        // The request never gets a session, so the /rest/init status alone decides these two
        // cases. A known failure maps to its error type and an unknown status to
        // SDK_INTERNAL_ERROR.
        restAnswer = "FAILURE_ACCESS_DENIED";
        assertEquals(ErrorType.ACCESS_DENIED, failureOf(new SecureRESTInterface("game", "localhost"), "/first"));
        restAnswer = "NO_SUCH_STATUS";
        assertEquals(ErrorType.SDK_INTERNAL_ERROR, failureOf(new SecureRESTInterface("game", "localhost"), "/first"));

        restAnswer = "SUCCESS";
        SecureRESTInterface rest = new SecureRESTInterface("game", "localhost");
        // The session is set up while the server still answers SUCCESS, so the statuses set below
        // apply to the signed request itself.
        rest.establishUnauthenticatedSession(5000);
        restAnswer = "BAD_CHECKSUM";
        // A response checksum that does not match is an internal error and leaves the client
        // unauthenticated.
        assertEquals(ErrorType.SDK_INTERNAL_ERROR, failureOf(rest, "/first"));
        assertFalse(rest.isAuthenticated());
        restAnswer = "FAILURE_SERVER_ERROR";
        assertEquals(ErrorType.SERVER_UNAVAILABLE, failureOf(rest, "/first"));

        // With no active network the client reports NETWORK_CONNECTION_UNAVAILABLE even though the
        // server is still listening.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(ErrorType.NETWORK_CONNECTION_UNAVAILABLE, failureOf(rest, "/first"));
    }
}
