/*
 * Immutable holder of one send outcome, built by TincanSender: the status, the response body (null
 * on failure or postponement) and the HTTP code (0 when none was read).
 */
package ispring.playerapp.tincan;

class SendRequestResultImpl implements ITincanSender.SendRequestResult {
    private final ITincanSender.SendRequestResult.SendRequestStatus m_status;
    private final String m_response;
    private final int m_responseCode;

    public SendRequestResultImpl(ITincanSender.SendRequestResult.SendRequestStatus status, String response, int responseCode) {
        m_status = status;
        m_response = response;
        m_responseCode = responseCode;
    }

    @Override
    public ITincanSender.SendRequestResult.SendRequestStatus status() {
        return m_status;
    }

    @Override
    public String response() {
        return m_response;
    }

    @Override
    public int responseCode() {
        return m_responseCode;
    }
}
