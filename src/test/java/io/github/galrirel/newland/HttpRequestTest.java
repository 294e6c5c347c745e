/*
 * Tests NlActivity.httpRequest, which sends a request with a method, URL, header lines and an
 * optional body file, writes the response body to a file, and returns the status code. A local
 * server on the loopback address records what it received in seen and answers every path with a
 * fixed status and body. The tests cover a PUT with headers and a body, an error status whose body
 * is still saved, and a connection that is refused and returns -1.
 */
package io.github.galrirel.newland;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    private final NlActivity activity = Robolectric.buildActivity(NlActivity.class).setup().get();
    private final File requestFile = new File(activity.getCacheDir(), "request");
    private final File responseFile = new File(activity.getCacheDir(), "response");
    private HttpServer server;
    /** What the server got: method, headers X-One and X-Two, body. */
    private String seen;

    /** A server on 127.0.0.1 that answers every request with this status and body. */
    private String serve(int status, String body) throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 takes the server's default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // getFirst returns null for a header that was not sent, and the concatenation shows it
            // as "null".
            seen = ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("X-One") + " "
                    + ex.getRequestHeaders().getFirst("X-Two") + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            // A fixed length equal to the body's byte count is declared before the body is
            // written.
            ex.sendResponseHeaders(status, b.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(b); }
        });
        server.start();
        // The context "/" matches every path, so the /x suffix is only there to give the URL a
        // path.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/x";
    }

    @After
    public void stop() {
        // stop(0) closes the server at once instead of waiting for exchanges to finish.
        if (server != null) server.stop(0);
    }

    private String response() throws Exception {
        return new String(Files.readAllBytes(responseFile.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void sendsMethodHeadersAndBodyAndWritesTheResponse() throws Exception {
        String url = serve(201, "made");
        Files.write(requestFile.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        // Header lines are split at newlines and each line at its first colon: a line with an
        // empty name is skipped, and "X-Two:two:2" sends the value "two:2".
        int code = activity.httpRequest("PUT", url, "X-One: 1\n: skipped\nX-Two:two:2",
                requestFile.getPath(), responseFile.getPath());
        assertEquals(201, code);
        assertEquals("PUT 1 two:2 hello", seen);
        assertEquals("made", response());
    }

    @Test
    public void anErrorStatusWritesTheErrorBody() throws Exception {
        String url = serve(404, "missing");
        assertEquals(404, activity.httpRequest("GET", url, "", "", responseFile.getPath()));
        // An empty header string and an empty request path send neither header and no body, giving
        // "GET null null ".
        assertEquals("GET null null ", seen);
        assertEquals("missing", response());
    }

    @Test
    public void nothingListeningGivesMinusOne() throws Exception {
        int port;
        // The socket is closed right after it takes a free port, so nothing should be listening
        // there when the request is made.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        assertEquals(-1, activity.httpRequest("GET", "http://127.0.0.1:" + port + "/", "", "",
                responseFile.getPath()));
    }
}
