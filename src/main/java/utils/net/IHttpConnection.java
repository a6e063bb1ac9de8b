/*
 * HTTP request and response operations used by NetUtils and implemented by DefaultHttpConnection.
 */
package utils.net;

import java.io.IOException;
import java.io.InputStream;

public interface IHttpConnection {
    void setRequestMethod(String method) throws IOException;
    void setRequestHeader(String name, String value);
    void writePostData(String postData) throws IOException;
    int getResponseCode() throws IOException;
    /**
     * In DefaultHttpConnection this reads the whole body through getResponseStream, so redirects
     * are followed first.
     */
    String readResponse() throws IOException;
    InputStream getResponseStream() throws IOException;
    void disconnect();
}
