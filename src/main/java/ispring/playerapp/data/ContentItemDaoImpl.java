/*
 * Implements the ContentItem queries on ORMLite's BaseDaoImpl. The single-item lookups run an
 * equality query and keep only the first row. The three getContentList overloads all pass to the
 * two-argument version, which builds a WHERE clause from the category and the search text and
 * returns an iterator together with its row count.
 */
package ispring.playerapp.data;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import ispring.playerapp.content.ContentCategory;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import ormlite.CountableIterator;
import ormlite.CountableIteratorImpl;
import ormlite.QueryBuilderHelper;

public class ContentItemDaoImpl extends BaseDaoImpl<ContentItem, Integer> implements ContentItemDao
{
    public ContentItemDaoImpl(ConnectionSource connectionSource) throws SQLException
    {
        super(connectionSource, ContentItem.class);
        // Turns on ORMLite's object cache, so queries that hit the same id return the same
        // in-memory instance.
        setObjectCache(true);
    }

    public ContentItem getContentItemWithUrl(String baseUrl) throws SQLException
    {
        // Passing the URL as a SelectArg binds it as a parameter instead of writing it into the
        // SQL text.
        SelectArg baseUrlArg = new SelectArg(baseUrl);
        List<ContentItem> list = queryForEq(ContentItem.COLUMN_BASE_URL, baseUrlArg);
        return getFirstContentItem(list);
    }

    public ContentItem getDownloadingContentItem() throws SQLException
    {
        // Exact match on state 16, so items with other state bits added are skipped.
        List<ContentItem> list = queryForEq(ContentItem.COLUMN_STATE, ContentItemState.DOWNLOADING_FILES);
        return getFirstContentItem(list);
    }

    private ContentItem getFirstContentItem(List<ContentItem> list)
    {
        // Returns null for a null or empty list; when rows share the value, the first one returned
        // by the query wins.
        return (list != null) && (list.size() > 0) ? list.get(0) : null;
    }

    @Override
    public CountableIterator<ContentItem> getContentList(CharSequence search) throws SQLException
    {
        return getContentList(ContentCategory.ALL, search);
    }

    @Override
    public CountableIterator<ContentItem> getContentList(ContentCategory category) throws SQLException
    {
        return getContentList(category, null);
    }

    @Override
    public CountableIterator<ContentItem> getContentList(ContentCategory category, CharSequence search) throws SQLException
    {
        QueryBuilder<ContentItem, Integer> queryBuilder = queryBuilder();
        Where<ContentItem, Integer> where = queryBuilder.where();
        boolean whereUsed = false;

        switch (category)
        {
            case OFFLINE:
                where.eq(ContentItem.COLUMN_OFFLINE, true);
                whereUsed = true;
                break;
            case FAVORITES:
                where.eq(ContentItem.COLUMN_FAVORITE, true);
                whereUsed = true;
                break;
            case ALL:
            default:
                break;
        }

        if (StringUtils.isNotEmpty(search))
        {
            // An "and" is needed only when the category already added a condition. For example,
            // FAVORITES with search "abc" gives favorite = true AND a title match.
            if (whereUsed) where.and();
            QueryBuilderHelper.addLike(where, ContentItem.COLUMN_TITLE, search);
            whereUsed = true;
        }

        if (!whereUsed)
        {
            // With no conditions, the empty where is removed so the query returns every row.
            queryBuilder.setWhere(null);
        }

        // countOf runs a separate COUNT query built from the same builder, so the count matches
        // the iterator's filter.
        return new CountableIteratorImpl<>(queryBuilder.iterator(), (int)queryBuilder.countOf());
    }
}
