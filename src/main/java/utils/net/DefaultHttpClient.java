/*
 * openConnection wraps the URL in a DefaultHttpConnection and passes this client as its provider.
 * createConnection opens the underlying connection and casts it to HttpURLConnection, so a URL
 * that is not HTTP fails with ClassCastException.
 */
package utils.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class DefaultHttpClient implements IHttpClient, DefaultHttpConnection.IConnectionProvider {
    @Override
    public IHttpConnection openConnection(URL url) throws IOException {
        return new DefaultHttpConnection(this, url);
    }

    @Override
    public HttpURLConnection createConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }
}
