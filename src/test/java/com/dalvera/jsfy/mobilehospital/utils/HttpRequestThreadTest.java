/*
 * Tests HttpRequestThread against a JDK HttpServer on a free loopback port. The server records
 * each request body and answers from a queue of status and body pairs. request() runs one thread,
 * joins it, then idles the main looper so callbacks delivered through it have run before succeeded
 * and failed are read. The tests cover how post data is wrapped, the single retry after a 408, and
 * failure on bodies the thread rejects.
 */
package com.dalvera.jsfy.mobilehospital.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestThreadTest {

    private HttpServer server;
    /** What the server answers, one status and body a request. */
    private final Deque<Object[]> answers = new ArrayDeque<>();
    /**
     * Request bodies in arrival order, kept across every request within one test.
     */
    private final List<String> received = new ArrayList<>();
    private JSONObject succeeded;
    /**
     * Set by the failure callback. request() resets it, and succeeded too, before each run.
     */
    private boolean failed;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body is recorded before answering, so a retried request shows up twice.
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Takes the next queued answer, so each request a test causes needs one answer queued
            // for it.
            Object[] answer = answers.poll();
            byte[] body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders((Integer) answer[0], body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void request(JSONObject post) throws InterruptedException {
        succeeded = null;
        failed = false;
        HttpRequestThread thread = new HttpRequestThread("http://127.0.0.1:" + server.getAddress().getPort() + "/",
                new HttpRequestThread.HttpRequestCallback() {
                    @Override
                    public void callbackSucceed(JSONObject json) {
                        succeeded = json;
                    }

                    @Override
                    public void callbackFailed() {
                        failed = true;
                    }
                }, post, RuntimeEnvironment.getApplication());
        thread.start();
        // join waits for the whole exchange, including any retry, before the looper is idled.
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void postDataArrivesWrappedAndAnswerReachesCallback() throws Exception {
        answers.add(new Object[]{200, "{\"content\":\"ok\"}"});
        request(new JSONObject("{\"currentVersion\":\"1.0.0\",\"apkType\":\"1\"}"));
        // The posted JSON must arrive nested under a content key, not at the top level.
        JSONObject posted = new JSONObject(received.get(0));
        assertEquals("1.0.0", posted.getJSONObject("content").getString("currentVersion"));
        assertEquals("ok", succeeded.getString("content"));
    }

    @Test
    public void requestTimeoutIsRetriedOnce() throws Exception {
        // One 408 and then 200: the single retry gets the 200, so the callback succeeds.
        answers.add(new Object[]{408, ""});
        answers.add(new Object[]{200, "{\"content\":\"ok\"}"});
        request(null);
        assertEquals("ok", succeeded.getString("content"));

        // Two 408s use up the single retry, so the request fails and the queued 200 is never sent.
        // received then holds 2 + 2 = 4 bodies.
        answers.add(new Object[]{408, ""});
        answers.add(new Object[]{408, ""});
        answers.add(new Object[]{200, "{\"content\":\"ok\"}"});
        request(null);
        assertTrue(failed);
        assertEquals(4, received.size());
    }

    @Test
    public void cacheControlOrNonJsonBodyFails() throws Exception {
        // A JSON body carrying a Cache-Control key counts as failure, and so does a body that is
        // not JSON.
        answers.add(new Object[]{200, "{\"Cache-Control\":\"no-cache\"}"});
        request(null);
        assertNull(succeeded);
        assertTrue(failed);

        answers.add(new Object[]{200, "<html>portal</html>"});
        request(null);
        assertNull(succeeded);
        assertTrue(failed);
    }
}
