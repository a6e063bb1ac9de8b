/*
 * Runs the tincan request queries with ORMLite builders. A delete removes every row that matches
 * both the URL and the method. "Oldest" means the row with the smallest generated id.
 */
package ispring.playerapp.data;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class TincanRequestModelDaoImpl extends BaseDaoImpl<TincanRequestModel, Integer> implements TincanRequestModelDao
{
    public TincanRequestModelDaoImpl(ConnectionSource connectionSource) throws SQLException
    {
        super(connectionSource, TincanRequestModel.class);
    }

    @Override
    public void deleteRequests(String url, String method) throws SQLException
    {
        DeleteBuilder<TincanRequestModel, Integer> deleteBuilder = deleteBuilder();
        // Deletes every row where both columns match, not just one, so duplicate saved requests
        // are removed together.
        deleteBuilder.where().eq(TincanRequestModel.COLUMN_URL, url).and().eq(TincanRequestModel.COLUMN_METHOD, method);
        deleteBuilder.delete();
    }

    @Override
    public TincanRequestModel getOldestRequest() throws SQLException
    {
        // Sorting by ascending generated id puts the earliest inserted row first, and limit 1
        // fetches only that row; queryForFirst gives null when the table is empty.
        QueryBuilder<TincanRequestModel, Integer> queryBuilder = queryBuilder().orderBy(TincanRequestModel.COLUMN_ID, true).limit(1L);
        return queryForFirst(queryBuilder.prepare());
    }
}
