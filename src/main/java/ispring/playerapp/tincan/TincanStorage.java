/*
 * Persists postponed TincanRequests through TincanRequestModelDao and links each request to its
 * row via the model id. Every database error is swallowed, so callers get no signal: a failed
 * store leaves the id at 0, and a failed lookup returns null, as does an empty queue.
 */
package ispring.playerapp.tincan;

import ispring.playerapp.data.DatabaseHelper;
import ispring.playerapp.data.TincanRequestModel;
import ispring.playerapp.data.TincanRequestModelDao;

import java.sql.SQLException;

public class TincanStorage implements ITincanStorage {
    private final TincanRequestModelDao m_dao;

    public TincanStorage(DatabaseHelper helper) {
        m_dao = helper.getTincanRequestDaoQuietly();
    }

    @Override
    public void storeRequest(TincanRequest request) {
        final TincanRequestModel model = new TincanRequestModel(request);
        try {
            m_dao.create(model);
            // The id is read after create so that the generated row id, when set on the model,
            // stays with the request for a later deleteRequest.
            request.setModelId(model.getId());
        } catch (SQLException e) {
            // TODO: конкретизировать исключения
        }
    }

    @Override
    public void deleteRequest(TincanRequest request) {
        final int modelId = request.getModelId();
        // Requests that were never stored keep id 0 and are skipped; resetting the id to 0 after
        // deletion makes a repeated call a no-op.
        if (modelId > 0) {
            try {
                m_dao.deleteById(modelId);
                request.setModelId(0);
            } catch (SQLException e) {
                // TODO: конкретизировать исключения
            }
        }
    }

    @Override
    public void removeOutdatedRequests(TincanRequest request) {
        // Only PUT requests prune earlier entries, which are matched by their URL and method.
        if ("PUT".equals(request.method)) {
            try {
                m_dao.deleteRequests(request.url, request.method);
            } catch (SQLException e) {
                // TODO: конкретизировать исключения
            }
        }
    }

    @Override
    public TincanRequest getNextStoredRequest() {
        try {
            final TincanRequestModel model = m_dao.getOldestRequest();
            if (model != null) {
                return model.getRequest();
            }
        } catch (SQLException e) {
            // TODO: конкретизировать исключения
        }
        return null;
    }
}
