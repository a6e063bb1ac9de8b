/*
 * Holds the one process-wide IHttpClient that NetUtils requests use, defaulting to
 * DefaultHttpClient.
 */
package utils.net;

public class HttpClientHolder {
    private static IHttpClient httpClient = new DefaultHttpClient();

    /**
     * Replaces the client for all later requests; the field is not synchronized, so it should be
     * set before requests start on other threads.
     */
    public static void setHttpClient(IHttpClient httpClient) {
        HttpClientHolder.httpClient = httpClient;
    }

    public static IHttpClient getHttpClient() {
        return httpClient;
    }
}
