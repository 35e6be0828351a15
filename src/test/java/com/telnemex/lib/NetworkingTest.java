/*
 * Checks org.df.javasdk.Networking.connect against a JDK HttpServer started fresh for each test on
 * a free loopback port. The server echoes the method, URI, X-Token header and body it received, so
 * each assertion compares the exact request the client built: where params go for GET and POST,
 * how values are encoded and whether headers are sent. The second test covers failures: an error
 * status, a port with nothing listening and a URL that cannot be opened. Each is checked through
 * the returned HttpClientResponse and through the form that takes success and failure callbacks.
 */
package com.telnemex.lib;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.df.javasdk.HttpClientResponse;
import org.df.javasdk.Networking;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The carried org.df.javasdk.Networking against a local server that echoes the request
 * ("METHOD uri X-Token body"), answering 404 for /missing and 200 otherwise.
 */
public class NetworkingTest {

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A missing header becomes the literal "null" in the echo, which is why calls without
            // headers expect "null".
            byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("X-Token") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), UTF_8)).getBytes(UTF_8);
            // Only the path decides the status, so a query string on /missing still gets 404.
            exchange.sendResponseHeaders("/missing".equals(exchange.getRequestURI().getPath()) ? 404 : 200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        // Built from the port actually bound, since it differs on each run.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Stopping with no delay frees the server before the next test starts its own.
        server.stop(0);
    }

    @Test
    public void getAndPostSendParamsAndHeadersAndReturnTheBody() {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("page", "2");
        params.put("size", "10");
        Map<String, String> headers = Collections.singletonMap("X-Token", "abc");

        // The method is given in lower case yet sent as GET; params are appended to the existing
        // query with "&".
        HttpClientResponse get = Networking.connect("get", base + "/topic/getList?order=hot", params, headers);
        assertTrue(get.isSuccess);
        // The trailing space is the empty body of a GET.
        assertEquals("GET /topic/getList?order=hot&page=2&size=10 abc ", new String(get.bytes, UTF_8));

        HttpClientResponse post = Networking.connect("POST", base + "/topic/post", params, headers);
        assertTrue(post.isSuccess);
        // For POST the params move into the form body and the URL keeps only its path.
        assertEquals("POST /topic/post abc page=2&size=10", new String(post.bytes, UTF_8));

        // callback form: success gets the connection and the bytes, and its result is connect's
        Object result = Networking.connect("POST", base + "/user/login",
                (connection, data) -> connection.getURL().getPath() + " -> " + new String(data, UTF_8),
                (connection, data) -> "failure", params, headers);
        // connect returns whatever the success callback returns.
        assertEquals("/user/login -> POST /user/login abc page=2&size=10", result);

        // values with form characters and Chinese arrive as they were
        Map<String, String> text = Collections.singletonMap("text", "a b&c=d 猫");
        // Encoding as the echo shows: space becomes "+", "&" becomes %26, "=" becomes %3D, and the
        // Chinese character becomes its UTF-8 bytes percent-escaped.
        assertEquals("POST /topic/add null text=a+b%26c%3Dd+%E7%8C%AB",
                new String(Networking.connect("POST", base + "/topic/add", text).bytes, UTF_8));
        assertEquals("GET /topic/getList?text=a+b%26c%3Dd+%E7%8C%AB null ",
                new String(Networking.connect("GET", base + "/topic/getList", text).bytes, UTF_8));
    }

    @Test
    public void errorStatusUnreachablePortAndBadUrlLandInFailure() throws Exception {
        HttpClientResponse missing = Networking.connect("GET", base + "/missing");
        assertFalse(missing.isSuccess);
        // An error status sets isSuccess to false but keeps the connection and the body, and error
        // stays null because no exception occurred.
        assertEquals(404, missing.connection.getResponseCode());
        assertEquals("GET /missing null ", new String(missing.bytes, UTF_8));
        assertNull(missing.error);
        // the callback form runs failure, without the error body
        assertEquals("failure /missing null", Networking.connect("GET", base + "/missing",
                (connection, data) -> "success",
                (connection, data) -> "failure " + connection.getURL().getPath() + " " + data));

        int port;
        // Binding port 0 and closing the socket at once yields a port with nothing listening on
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String closed = "http://127.0.0.1:" + port + "/topic/getList";
        HttpClientResponse down = Networking.connect("GET", closed);
        assertFalse(down.isSuccess);
        // A refused connection shows up as an IOException in error, with no bytes.
        assertTrue(down.error instanceof IOException);
        assertNull(down.bytes);
        // The failure callback still gets the connection, so its URL and port can be read.
        assertEquals("failure " + port, Networking.connect("GET", closed,
                (connection, data) -> "success",
                (connection, data) -> "failure " + connection.getURL().getPort()));

        // a URL that can't be opened runs failure, without a connection
        assertEquals("failure null", Networking.connect("GET", "nothttp://topic/getList",
                (connection, data) -> "success",
                (connection, data) -> "failure " + connection));
    }
}
