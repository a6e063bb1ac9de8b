/*
 * Adds two queries to the generic DAO for saved tincan requests: bulk delete by URL and method,
 * and fetching the oldest request.
 */
package ispring.playerapp.data;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public interface TincanRequestModelDao extends Dao<TincanRequestModel, Integer>
{
    void deleteRequests(String url, String method) throws SQLException;

    TincanRequestModel getOldestRequest() throws SQLException;
}
