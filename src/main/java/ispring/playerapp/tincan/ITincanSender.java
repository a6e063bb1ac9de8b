/*
 * Contract for sending a TincanRequest either fresh or taken from the stored queue; each call
 * yields a SendRequestResult with a status, a response body and an HTTP code, where a postponed
 * status means the request was kept for a later attempt.
 */
package ispring.playerapp.tincan;

public interface ITincanSender {
    SendRequestResult sendRequest(TincanRequest request);

    SendRequestResult sendPostponedRequest(TincanRequest request);

    public interface SendRequestResult {
        SendRequestStatus status();

        String response();

        int responseCode();

        public static enum SendRequestStatus {
            /**
             * Ошибка при отправке
             */
            REQUEST_FAILED,

            /**
             * Запрос отправлен
             */
            REQUEST_WAS_SENT,

            /**
             * Запрос отложен (сервер недоступен)
             */
            REQUEST_WAS_POSTPONED
        }
    }
}
