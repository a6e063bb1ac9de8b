/*
 * Wraps an HttpURLConnection obtained from a provider and adds manual redirect following.
 * getResponseStream checks the status, and on 301 or 302 it disconnects and asks the provider for
 * a fresh connection to the Location URL, up to five times. readResponse and NetUtils both read
 * through that loop. Request setup calls act on whichever connection is current.
 */
package utils.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import utils.StreamUtils;

public class DefaultHttpConnection implements IHttpConnection {
    public static final int MAXIMUM_REDIRECTS_COUNT = 5;

    private final IConnectionProvider m_provider;
    private HttpURLConnection m_connection;

    /**
     * The provider creates the connection immediately, so I/O errors from it are thrown by the
     * constructor.
     */
    public DefaultHttpConnection(IConnectionProvider provider, URL url) throws IOException {
        m_provider = provider;
        m_connection = m_provider.createConnection(url);
    }

    @Override
    public void setRequestMethod(String method) throws IOException {
        m_connection.setRequestMethod(method);
    }

    @Override
    public void setRequestHeader(String name, String value) {
        m_connection.setRequestProperty(name, value);
    }

    @Override
    public void writePostData(String postData) throws IOException {
        // Output must be enabled before getOutputStream is called; writeString then closes the
        // stream, which ends the request body.
        m_connection.setDoOutput(true);
        final OutputStream output = m_connection.getOutputStream();
        StreamUtils.writeString(output, postData);
    }

    @Override
    public int getResponseCode() throws IOException {
        return m_connection.getResponseCode();
    }

    @Override
    public String readResponse() throws IOException  {
        return StreamUtils.readString(getResponseStream());
    }

    @Override
    public InputStream getResponseStream() throws IOException {
        int redirectsCount = 0;

        while (redirectsCount < MAXIMUM_REDIRECTS_COUNT) {
            final int status = m_connection.getResponseCode();

            // Only 301 and 302 are followed; every other status, error codes included, goes
            // straight to getInputStream.
            if ((status == HttpURLConnection.HTTP_MOVED_TEMP)
                    || (status == HttpURLConnection.HTTP_MOVED_PERM)) {
                final String newUrlStr = m_connection.getHeaderField("Location");
                final URL url = new URL(newUrlStr);
                m_connection.disconnect();
                m_connection = m_provider.createConnection(url);
            }
            else {
                // For error statuses getInputStream throws instead of returning the error body.
                return m_connection.getInputStream();
            }

            redirectsCount++;
        }

        // At most five responses are inspected; if the fifth is still a redirect, this exception
        // is thrown.
        throw new IOException("Redirects limit exceeded");
    }

    @Override
    public void disconnect() {
        m_connection.disconnect();
    }

    public interface IConnectionProvider {
        HttpURLConnection createConnection(URL url) throws IOException;
    }
}
