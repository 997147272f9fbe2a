/*
 * Helpers the tests share for two needs: waiting for work the app runs on worker threads or posts
 * to the main looper, and serving web pages from a local HTTP server. waitFor drives the
 * Robolectric main looper itself while polling, so callbacks posted back to the main thread run
 * during the wait. Pages keeps per-path bodies, statuses and hit counts in concurrent maps,
 * because the server's handler thread reads and updates them while the test thread writes them.
 */
package com.developer.utsav.magnetdownloader3;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.io.Closeable;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: waiting for work on other threads, and websites served from 127.0.0.1.
 */
public final class TestSupport {

    /**
     * Robolectric makes a new MyApplication for every test, and its onCreate installs the default
     * EventBus, which EventBus allows once per process. This plugin (META-INF/services) forgets the
     * previous test's bus before each application is made.
     */
    public static final class FreshEventBus implements TestEnvironmentLifecyclePlugin {
        @Override
        public void onSetupApplicationState() {
            try {
                // Sets the private static default instance to null by reflection, so the next
                // installation of the default bus succeeds. If the field cannot be found or set,
                // the run fails with an AssertionError instead of going on with the old bus.
                Field defaultInstance = EventBus.class.getDeclaredField("defaultInstance");
                defaultInstance.setAccessible(true);
                defaultInstance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the main looper until the condition holds; fails after 10 seconds.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is tested after each idle and before the deadline check, so a condition
        // that turns true on the last pass still succeeds. Between tries the thread sleeps 20 ms
        // so worker threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
            Thread.sleep(20);
        }
    }

    /**
     * An HTTP server on 127.0.0.1 that answers each path with the page put under it (status 200),
     * or with a status alone; other paths get 404. Requests are counted by path.
     */
    public static final class Pages implements Closeable {
        private final HttpServer server;
        private final Map<String, String> bodies = new ConcurrentHashMap<>();
        private final Map<String, Integer> statuses = new ConcurrentHashMap<>();
        public final Map<String, Integer> hits = new ConcurrentHashMap<>();

        public Pages() throws Exception {
            // Port 0 lets the system choose a free port, and url reads the bound port back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                // Every request is counted, including requests for paths with no page, which get a
                // 404.
                hits.merge(path, 1, Integer::sum);
                String body = bodies.getOrDefault(path, "");
                // An explicit status wins; otherwise the answer is 200 if a page was put and 404
                // if not. For example, status("/x", 500) with no page answers 500 with no body,
                // and page("/y", "") answers 200 with no body.
                int status = statuses.getOrDefault(path, bodies.containsKey(path) ? 200 : 404);
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                // For HttpServer a length of -1 means no body, while 0 would mean a chunked body
                // of unknown length, so empty bodies must use -1.
                exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
                if (bytes.length > 0) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(bytes);
                    }
                }
                // Closing the exchange ends it even when no body stream was opened.
                exchange.close();
            });
            server.start();
        }

        public Pages page(String path, String html) {
            bodies.put(path, html);
            return this;
        }

        public Pages status(String path, int status) {
            statuses.put(path, status);
            return this;
        }

        public String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }
}
