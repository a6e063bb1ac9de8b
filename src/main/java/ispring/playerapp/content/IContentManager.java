/*
 * Declares what the player needs for content items: reading a content item's metadata from a URL,
 * finding each item's internal and external directories, files and thumbnail, and deleting
 * downloaded files or whole items. Deleting whole items reports completion through the nested
 * listener.
 */
package ispring.playerapp.content;

import ispring.playerapp.data.ContentItem;

import java.io.File;
import java.util.Collection;

public interface IContentManager
{
    ContentItemMeta downloadContentItemMeta(String url);

    File getContentItemExternalDir(ContentItem contentItem);

    File getContentItemInternalDir(ContentItem contentItem);

    File getContentItemInternalFile(ContentItem contentItem, String fileName);

    File getContentItemExternalFile(ContentItem contentItem, String fileName);

    String getContentItemExternalFilePath(ContentItem contentItem, String fileName);

    String getContentItemThumbnailPath(ContentItem contentItem);

    File getContentItemThumbnailFile(ContentItem contentItem);

    void deleteContentItemDownloadedFiles(ContentItem contentItem);

    void deleteContentItems(Collection<ContentItem> items, IContentDeleteListener listener);

    void deleteContentItem(ContentItem item, IContentDeleteListener listener);

    /**
     * Callback passed to both delete methods; onContentDeleted takes no arguments, so it reports
     * only that deletion finished.
     */
    public interface IContentDeleteListener
    {
        void onContentDeleted();
    }
}
