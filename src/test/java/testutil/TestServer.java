/*
 * Starts an HttpServer on loopback when constructed and sends every path to handle(), which
 * records each request's method, path, headers and UTF-8 body in the requests list. It then
 * answers with the bytes that put() stored for that exact path, or with 404. Content is looked up
 * on each request, so tests can put() or putCourse() at any time before the client asks. hold()
 * pauses the answer for one path until release() or 20 seconds pass. stop() releases first, so a
 * held handler is not left waiting.
 */
package testutil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A local HTTP server on 127.0.0.1 (port 0) for tests: serves the bodies put under paths (404
 * otherwise) and records every request it gets; it can hold back the answer for one path.
 */
public class TestServer implements HttpHandler {

    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, List<String>> headers;
        public final String body;

        Request(String method, String path, Map<String, List<String>> headers, String body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    /**
     * The server's handler thread writes this list while the test thread reads it, so it is
     * copy-on-write.
     */
    public final List<Request> requests = new CopyOnWriteArrayList<Request>();
    /**
     * Keys are matched against the URI path without the query string, because handle() uses
     * getPath().
     */
    private final Map<String, byte[]> m_files = new ConcurrentHashMap<String, byte[]>();
    private final HttpServer m_server;
    private volatile String m_heldPath;
    private volatile CountDownLatch m_released = new CountDownLatch(1);
    /** Counts down when the held path is asked for. */
    public volatile CountDownLatch heldRequest = new CountDownLatch(1);

    public TestServer() throws IOException {
        this(0);
    }

    public TestServer(int port) throws IOException {
        // Port 0 lets the system choose a free port; hostPort() reads the port actually bound.
        // Backlog 0 means the system default.
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        m_server.createContext("/", this);
        m_server.start();
    }

    /** host:port, as a bsgmobile:// link names it. */
    public String hostPort() {
        return "127.0.0.1:" + m_server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://" + hostPort() + path;
    }

    public TestServer put(String path, byte[] body) {
        m_files.put(path, body);
        return this;
    }

    public TestServer put(String path, String body) {
        return put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    /** A course folder: metainfo.xml listing index.html and thumb.png, and those two files. */
    public TestServer putCourse(String dir, String guid, String title, boolean offline, byte[] thumbnail) {
        byte[] index = ("<html><body>" + title + "</body></html>").getBytes(StandardCharsets.UTF_8);
        put(dir + "index.html", index);
        put(dir + "thumb.png", thumbnail);
        // totalSize is the byte count of the two files. For example, title "T" makes index
        // "<html><body>T</body></html>" of 27 bytes, and a 100-byte thumbnail gives 127.
        return put(dir + "metainfo.xml", "<presentation guid='" + guid + "' version='1' availableOffline='"
                + (offline ? 1 : 0) + "'><info><title>" + title + "</title><description>d</description></info>"
                + "<files totalSize='" + (index.length + thumbnail.length) + "' index='i' thumbnail='t'>"
                + "<file id='i'>index.html</file><file id='t'>thumb.png</file></files></presentation>");
    }

    /** Answers a request for path only after the next release() (or 20 s). */
    public void hold(String path) {
        // The latches are replaced before the path is set, so a request for the new path never
        // uses the latches of an earlier hold.
        m_released = new CountDownLatch(1);
        heldRequest = new CountDownLatch(1);
        m_heldPath = path;
    }

    public void release() {
        m_released.countDown();
    }

    public void stop() {
        release();
        m_server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals(m_heldPath)) {
            heldRequest.countDown();
            try {
                // The await result is ignored, so after 20 seconds without release() the request
                // is answered normally.
                m_released.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The whole request body is read before any response is sent.
        for (int n; (n = in.read(buffer)) > 0; ) {
            received.write(buffer, 0, n);
        }
        requests.add(new Request(exchange.getRequestMethod(), path, exchange.getRequestHeaders(),
                new String(received.toByteArray(), StandardCharsets.UTF_8)));
        byte[] body = m_files.get(path);
        // A length of -1 means no response body, which covers both 404 and an empty stored file.
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        if (body != null) {
            out.write(body);
        }
        out.close();
    }
}
