/*
 * Shared by the Robolectric tests to start the app, wait on its background work and serve it
 * content. Waiting idles the main looper between short sleeps, so work that background threads
 * post to it gets run, and conditions are often checked against the log ShadowLog captured.
 * forgetContentDownloader has to run before launch whenever a test needs a fresh
 * ContentDownloader, since its static instance carries over between tests.
 */
package com.zenbevel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zenbevel.EndlessAlphabet.EndlessAlphabetActivity;
import com.zenbevel.psdk.ContentDownloader;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Launches the app as its host does, and waits for what its background threads do. */
public class TestApp {
    /**
     * ContentDownloaderTest serves on this port and the app's downloads reach that server, so the
     * bundle URL the app reads uses it.
     */
    public static final int CONTENT_SERVER_PORT = 8765;

    /** The singleton outlives a test: empty its list, so its thread idles, and let the app make a new one. */
    public static void forgetContentDownloader() throws Exception {
        if (ContentDownloader.getInstance() == null)
            return;
        Field content = ContentDownloader.class.getDeclaredField("allDownloadableContent");
        content.setAccessible(true);
        ((List<?>) content.get(ContentDownloader.getInstance())).clear();
        Field instance = ContentDownloader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public static ActivityController<EndlessAlphabetActivity> launch() {
        // setup runs create, start, postCreate, resume and visible in turn, so the activity's
        // onCreate and onResume have both run when it returns.
        return Robolectric.buildActivity(EndlessAlphabetActivity.class).setup();
    }

    /** Idles the main looper until the condition holds, for 20 seconds at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A last idle runs work posted during the final sleep; the assert then fails with "timed
        // out" if the 20 seconds ran out first.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    public static long countLogLines(String text) {
        // Counts matching log entries, not occurrences, over all tags and levels; entries without
        // a message are skipped.
        return ShadowLog.getLogs().stream().filter(l -> l.msg != null && l.msg.contains(text)).count();
    }

    public static void waitForLog(String text) throws InterruptedException {
        waitFor(() -> countLogLines(text) > 0);
    }

    /** A loopback HTTP server; the handler answers every path. */
    public static HttpServer serve(int port, HttpHandler handler) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    public static void answer(HttpExchange exchange, int status, byte[] body) throws java.io.IOException {
        // Headers, with the length, must go out before the body; for an empty array the length 0
        // makes the server use chunked encoding.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static byte[] placeholderBundle() throws java.io.IOException {
        return Files.readAllBytes(Paths.get("stubs/content/monster_bundles.zip"));
    }
}
