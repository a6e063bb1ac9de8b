/*
 * Operations the main-screen states call on the content list: showing or hiding the info button,
 * selecting, deselecting and toggling items, reading the selection, and showing an item's details.
 */
package ispring.playerapp.activity.main;

import ispring.playerapp.data.ContentItem;

import java.util.Collection;

public interface IContentListController {
    /**
     * Select-all reports that it has finished through this callback instead of a return value.
     */
    interface SelectAllItemsCallback {
        void onItemsSelected();
    }

    void setContentInfoButtonVisible(boolean visible);

    void selectAllContentItems(SelectAllItemsCallback callback);
    void deselectAllContentItems();

    int toggleContentItemSelection(ContentItem contentItem);
    Collection<ContentItem> getSelectedContentItems();

    void showContentItemInfo(ContentItem contentItem);
}
