/*
 * Factory for IHttpConnection objects; NetUtils obtains one through HttpClientHolder for each
 * request.
 */
package utils.net;

import java.io.IOException;
import java.net.URL;

public interface IHttpClient {
    IHttpConnection openConnection(URL url) throws IOException;
}
