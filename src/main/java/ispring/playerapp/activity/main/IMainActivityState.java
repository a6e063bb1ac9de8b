/*
 * Contract for the main screen's modes. Each mode sets up the action bar and menu on activate,
 * undoes its changes on deactivate, and handles clicks, menu items, Up and deletions.
 */
package ispring.playerapp.activity.main;

import android.view.Menu;
import android.view.MenuItem;

import ispring.playerapp.data.ContentItem;

import java.util.Collection;

public interface IMainActivityState {
    void activate(int defaultNavigationMode);
    void deactivate();

    boolean onNavigationUp();

    void initMenu(Menu menu);
    boolean onMenuItemSelected(MenuItem item);

    void onConfigurationChanged();

    void onContentItemClicked(ContentItem contentItem);

    void onContentItemsDeleted(Collection<ContentItem> deletedContentItems);
}
