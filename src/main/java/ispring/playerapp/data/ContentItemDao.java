/*
 * Adds the content-specific queries to ORMLite's generic DAO for ContentItem rows keyed by integer
 * id: looking up by base URL, finding the item whose files are downloading, and listing items
 * filtered by category and/or title search.
 */
package ispring.playerapp.data;

import com.j256.ormlite.dao.Dao;

import ispring.playerapp.content.ContentCategory;

import java.sql.SQLException;

import ormlite.CountableIterator;

public interface ContentItemDao extends Dao<ContentItem, Integer>
{
    ContentItem getContentItemWithUrl(String baseUrl) throws SQLException;

    ContentItem getDownloadingContentItem() throws SQLException;

    CountableIterator<ContentItem> getContentList(CharSequence search) throws SQLException;

    CountableIterator<ContentItem> getContentList(ContentCategory category) throws SQLException;

    CountableIterator<ContentItem> getContentList(ContentCategory category, CharSequence search) throws SQLException;
}
