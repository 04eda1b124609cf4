/*
 * Runs the HTTP connection classes against a JDK HttpServer on a loopback port. Its /echo handler
 * answers 201 with an X-Echo header built from the method and the X-Game request header. The
 * response body is the request body, or "empty" when none arrived. The execute helper builds each
 * connection through the factory and sets URL, header and body before executing. The tests show
 * that response data can be read once, that GET drops its body, that failures read as 503, and
 * that connections checked only for their code do not hold the host's pooled connections.
 */
package com.eltanix.android.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BFSHTTPConnectionTest {

    private HttpServer m_server;
    private String m_url;

    /** Starts a local server that answers 201 with the method and the request's header and body. */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back when m_url is
        // built.
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        m_server.createContext("/echo", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[1024];
                // Copies the request body until read reports no more bytes.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            exchange.getResponseHeaders().add("X-Echo", exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Game"));
            // Answering "empty" when no body arrived lets the GET test see that its body was never
            // sent.
            byte[] answer = body.size() > 0 ? body.toByteArray() : "empty".getBytes();
            exchange.sendResponseHeaders(201, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        m_server.start();
        m_url = "http://127.0.0.1:" + m_server.getAddress().getPort() + "/echo";
    }

    @After
    public void stopServer() {
        m_server.stop(0);
    }

    private BFSHTTPConnection execute(String method, byte[] body) {
        BFSHTTPConnection connection = BFSHTTPConnectionFactory.newConnection(method);
        connection.setURL(m_url);
        connection.addHeader("X-Game", "ninjump");
        connection.setBody(body);
        connection.execute();
        return connection;
    }

    @Test
    public void postSendsBodyAndHeadersAndReadsResponseOnce() {
        BFSHTTPConnection post = execute("POST", "score=12".getBytes());

        assertEquals(201, post.getResponseCode());
        assertEquals("POST ninjump", post.getResponseHeader("X-Echo"));
        // The JDK server stores header names with the first letter upper and the rest lower, so
        // the name comes back as "X-echo". getResponseHeader("X-Echo") still matched it above.
        assertTrue(Arrays.asList(post.getResponseHeaderNames()).contains("X-echo"));
        assertArrayEquals("score=12".getBytes(), post.getResponseData());

        // The body is read once; then the response is gone.
        assertNull(post.getResponseData());
        assertNull(post.getResponseHeader("X-Echo"));
        // With the response released, the code reads 503, the same value an unreachable server
        // gives.
        assertEquals(503, post.getResponseCode());
    }

    @Test
    public void responsesReadOnlyForTheirCodeDoNotHoldTheHostsConnections() throws Exception {
        // The shared manager keeps two connections a host; a third request waits for one of them.
        assertEquals(201, execute("GET", null).getResponseCode());
        assertEquals(201, execute("GET", null).getResponseCode());
        // The third request runs on its own thread with a 10-second limit. A connection still held
        // by the first two then fails the test by timeout instead of hanging it.
        FutureTask<Integer> third = new FutureTask<>(() -> execute("GET", null).getResponseCode());
        new Thread(third).start();
        assertEquals(201, (int) third.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void getIgnoresBodyAndUnreachableServerAnswers503() {
        // setBody on a GET sends nothing, so the handler answers with its "empty" text.
        BFSHTTPConnection get = execute("GET", "ignored".getBytes());
        assertEquals(201, get.getResponseCode());
        assertEquals("GET ninjump", get.getResponseHeader("X-Echo"));
        assertArrayEquals("empty".getBytes(), get.getResponseData());

        m_server.stop(0);
        // With the server stopped, the connection fails and the code reads 503.
        assertEquals(503, execute("GET", null).getResponseCode());
    }
}
