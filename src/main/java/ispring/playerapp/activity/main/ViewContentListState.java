/*
 * Normal browsing mode of the main screen. activate sets the action bar to tabs, a dropdown list
 * or standard navigation as requested, then refreshes title visibility and the options menu. Tabs
 * and list entries map by position to content categories, and they switch the activity's category
 * only when it actually changes. The menu offers search, which filters the list as the query
 * changes, and an edit item that moves the activity to the edit state. Clicking an item opens it
 * and, for items not stored offline, fetches a thumbnail and reports success back to the activity.
 */
package ispring.playerapp.activity.main;

import android.support.v4.app.FragmentTransaction;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import com.rallator.bsplay.R;

import ispring.playerapp.activity.MainActivity;
import ispring.playerapp.content.ContentCategory;
import ispring.playerapp.data.ContentItem;
import ispring.playerapp.tasks.ITasksManager;

import java.util.Collection;

import org.androidannotations.annotations.EBean;
import org.apache.commons.lang3.StringUtils;

import utils.ContentItemUtils;

@EBean
public class ViewContentListState implements IMainActivityState {
    private MainActivity m_activity;

    public void init(MainActivity activity) {
        m_activity = activity;
    }

    @Override
    public void activate(int defaultNavigationMode) {
        assert(m_activity != null);
        initActionBar(defaultNavigationMode);
        m_activity.invalidateTitleVisibility();
        m_activity.supportInvalidateOptionsMenu();
    }

    @Override
    public void deactivate() {

    }

    private void initActionBar(int defaultNavigationMode) {
        // Any other mode value leaves the action bar untouched.
        if (defaultNavigationMode == ActionBar.NAVIGATION_MODE_TABS) {
            initTabsMode();
        } else if (defaultNavigationMode == ActionBar.NAVIGATION_MODE_LIST)  {
            initListMode();
        } else if (defaultNavigationMode == ActionBar.NAVIGATION_MODE_STANDARD) {
            initStandardMode();
        }
    }

    private void initListMode()  {
        ActionBar actionBar = m_activity.getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        // Dropdown positions follow the order of the content_categories array, and that order must
        // match ContentCategory.fromInt and toInt.
        ArrayAdapter<String> categories = new ArrayAdapter<String>(m_activity,
                R.layout.actionbar_list_title, m_activity.getResources().getStringArray(R.array.content_categories));
        actionBar.setListNavigationCallbacks(categories, new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int i, long l) {
                ContentCategory category = ContentCategory.fromInt(i);
                // The guard keeps a selection of the already-current category, such as the one
                // made by setSelectedNavigationItem below, from reloading the list.
                if (m_activity.getCurrentCategory() != category) {
                    m_activity.setContentListCategory(category);
                }
                return true;
            }
        });
        // Selecting the current category after the callbacks are attached puts the dropdown on it.
        // For example, a category index of 2 shows the third entry.
        actionBar.setSelectedNavigationItem(ContentCategory.toInt(m_activity.getCurrentCategory()));
    }

    private void initStandardMode() {
        ActionBar actionBar = m_activity.getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    private void initTabsMode() {
        ActionBar actionBar = m_activity.getSupportActionBar();

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Tabs are built only once. On later activations the existing tabs and their listener are
        // kept, and only the navigation mode is set again.
        if (actionBar.getTabCount() == 0) {
            ActionBar.TabListener tabListener = new ActionBar.TabListener() {
                public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                    final ContentCategory currentCategory = m_activity.getCurrentCategory();
                    // Each tab's tag holds its category, set when the tab is built below.
                    final ContentCategory category = (ContentCategory) tab.getTag();
                    if (currentCategory != category) {
                        m_activity.setContentListCategory(category);
                    }
                }

                public void onTabUnselected(ActionBar.Tab tab,
                                            FragmentTransaction ft) {
                }

                public void onTabReselected(ActionBar.Tab tab,
                                            FragmentTransaction ft) {
                }
            };

            ContentCategory currentCategory = m_activity.getCurrentCategory();
            CharSequence[] categories = m_activity.getResources().getTextArray(R.array.content_categories);
            for (int categoryIdx = 0; categoryIdx < categories.length; ++categoryIdx) {
                ContentCategory category = ContentCategory.fromInt(categoryIdx);
                CharSequence categoryTitle = categories[categoryIdx];

                ActionBar.Tab categoryTab = actionBar.newTab();
                categoryTab.setText(categoryTitle);
                categoryTab.setTag(category);
                categoryTab.setTabListener(tabListener);

                // Adding the current category's tab as selected fires onTabSelected, which the
                // equality check above turns into a no-op.
                final boolean tabSelected = (category == currentCategory);
                actionBar.addTab(categoryTab, tabSelected);
            }
        }
    }

    @Override
    public void initMenu(Menu menu) {
        int menuResource = R.menu.main_activity_view_actions_with_edit;

        MenuInflater menuInflater = m_activity.getMenuInflater();
        menuInflater.inflate(menuResource, menu);

        final SupportMenuItem searchItem = (SupportMenuItem) menu.findItem(R.id.action_search);
        final SearchView searchView =
                (SearchView) MenuItemCompat.getActionView(searchItem);
        // A filter left from an earlier menu build is restored by expanding search and filling in
        // its text without submitting it. The query and expand listeners are attached only after
        // this, so restoring neither filters the list again nor calls prepareSearch.
        final String currentFilter = m_activity.getCurrentFilter();
        if (StringUtils.isNotEmpty(currentFilter)) {
            MenuItemCompat.expandActionView(searchItem);
            searchView.setQuery(currentFilter, false);
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Both submitting and every text change filter the list, so it follows each
                // keystroke.
                m_activity.filterContentList(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                m_activity.filterContentList(newText);
                return true;
            }
        });

        searchItem.setSupportOnActionExpandListener(new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                m_activity.prepareSearch();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Clearing the text passes an empty query to onQueryTextChange, which resets the
                // list filter when search closes.
                searchView.setQuery("", false);
                return true;
            }
        });
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        boolean handled = false;

        if (item.getItemId() == R.id.action_edit) {
            m_activity.switchToEditState();
            handled = true;
        }

        return handled;
    }

    @Override
    public boolean onNavigationUp() {
        // Returns false, so Up is reported as not handled in this mode.
        return false;
    }

    @Override
    public void onConfigurationChanged() {
        // Rebuilds the menu, which runs initMenu again and restores the search state.
        m_activity.supportInvalidateOptionsMenu();
    }

    @Override
    public void onContentItemClicked(final ContentItem contentItem) {
        // showContentItem reports whether the item could be shown. A thumbnail is fetched only for
        // shown items that are not stored offline.
        boolean contentIsAvailable = ContentItemUtils.showContentItem(m_activity, contentItem);
        if (contentIsAvailable && !contentItem.isOffline()) {
            ContentItemUtils.downloadContentItemThumbnail(contentItem,
                    new ITasksManager.IThumbnailTaskListener() {
                        public void onComplete(boolean success) {
                            // On success the item is passed back to the activity as changed; on
                            // failure only its guid is logged.
                            if (success) {
                                m_activity.onContentItemChanged(contentItem, true);
                            } else {
                                Log.e("ismplayer", "failed thumbnail downloading for item " + contentItem.getGuid());
                            }
                        }
                    });
        }
    }

    @Override
    public void onContentItemsDeleted(Collection<ContentItem> deletedContentItems) {

    }
}
