/*
 * Sends Tin Can requests through the shared HTTP client and decides, from how far each attempt
 * got, whether the request was sent, failed or should be postponed into storage. sendRequest
 * handles new requests: it prunes outdated stored entries first, then stores the request only when
 * the result is postponed. sendPostponedRequest handles requests taken from storage and deletes
 * them unless they are postponed again, so a failed stored request is dropped rather than retried.
 */
package ispring.playerapp.tincan;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

import utils.net.HttpClientHolder;
import utils.net.IHttpClient;
import utils.net.IHttpConnection;

public class TincanSender implements ITincanSender {
    private final ITincanStorage m_storage;

    public TincanSender(ITincanStorage storage) {
        m_storage = storage;
    }

    @Override
    public SendRequestResult sendRequest(TincanRequest request) {
        m_storage.removeOutdatedRequests(request);
        final SendRequestResult result = sendRequestImpl(request);
        if (result.status() == SendRequestResult.SendRequestStatus.REQUEST_WAS_POSTPONED) {
            m_storage.storeRequest(request);
        }
        return result;
    }

    @Override
    public SendRequestResult sendPostponedRequest(TincanRequest request) {
        final SendRequestResult result = sendRequestImpl(request);
        if (result.status() != SendRequestResult.SendRequestStatus.REQUEST_WAS_POSTPONED) {
            m_storage.deleteRequest(request);
        }
        return result;
    }

    private SendRequestResult sendRequestImpl(TincanRequest request) {
        final IHttpClient client = HttpClientHolder.getHttpClient();
        final boolean isGet = "GET".equals(request.method);
        boolean requestIsSent = false;
        int responseCode = 0;
        IHttpConnection connection = null;
        try {
            connection = client.openConnection(new URL(request.url));
            connection.setRequestMethod(request.method);
            for (Map.Entry<String, String> entry : request.headers.entrySet()) {
                connection.setRequestHeader(entry.getKey(), entry.getValue());
            }
            if (request.postData != null) {
                connection.writePostData(request.postData);
            }
            // This is reached only after the headers and body went out, so any IOException from
            // here on counts as a failure, not a postponement.
            requestIsSent = true;
            responseCode = connection.getResponseCode();
            String response = "";
            // для GET-запроса ответ 404 считается отправленным запросом с пустым телом
            if (responseCode != 404 || !isGet) {
                response = connection.readResponse();
            }
            return new SendRequestResultImpl(SendRequestResult.SendRequestStatus.REQUEST_WAS_SENT, response, responseCode);
        } catch (IOException e) {
            // TODO: анализировать код ошибки
            if (requestIsSent || isGet) {
                // A non-GET request that broke before its body was sent is postponed with code 0;
                // a GET request, or anything already sent, is reported failed and carries the
                // response code if it was read.
                return new SendRequestResultImpl(SendRequestResult.SendRequestStatus.REQUEST_FAILED, null, responseCode);
            } else {
                return new SendRequestResultImpl(SendRequestResult.SendRequestStatus.REQUEST_WAS_POSTPONED, null, 0);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
