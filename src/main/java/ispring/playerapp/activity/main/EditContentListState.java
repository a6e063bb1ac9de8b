/*
 * Puts the main screen into multi-select editing. activate turns the action bar into a
 * list-navigation spinner and turns on the Up button. The spinner's title shows the selected
 * count, and its entries select or deselect all items. Clicking an item toggles its selection
 * through the list controller and pushes the new count into the spinner adapter. The delete menu
 * item hands the selected items to the activity, and the count is read back after a deletion or a
 * select-all. init must run before activate, and activate before any click, because activate
 * creates the adapter those handlers use.
 */
package ispring.playerapp.activity.main;

import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.rallator.bsplay.R;

import ispring.playerapp.activity.MainActivity;
import ispring.playerapp.data.ContentItem;

import java.util.Collection;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

@EBean
public class EditContentListState implements IMainActivityState {
    private MainActivity m_activity = null;
    private IContentListController m_listController;
    /**
     * Created anew on each activate and null until then, so onContentItemClicked and the select
     * handlers rely on activate having run.
     */
    private SelectActionsAdapter m_selectActionsAdapter;

    public void init(MainActivity activity,
                     IContentListController listController) {
        m_activity = activity;
        m_listController = listController;
    }

    @Override
    public void activate(int defaultNavigationMode) {
        assert (m_activity != null);
        initActionBar();
        m_activity.supportInvalidateOptionsMenu();
        m_listController.setContentInfoButtonVisible(false);
    }

    @Override
    public void deactivate() {
        // Clears the selection before leaving so the view state starts with nothing selected. The
        // navigation mode is left as it is, for the next state's activate to set.
        m_listController.deselectAllContentItems();
        m_activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        m_listController.setContentInfoButtonVisible(true);
    }

    protected void initActionBar() {
        CharSequence[] selectActions = m_activity.getResources().getTextArray(R.array.select_actions);
        m_selectActionsAdapter = new SelectActionsAdapter(m_activity, selectActions);

        final ActionBar actionBar = m_activity.getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setListNavigationCallbacks(m_selectActionsAdapter, new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int i, long l) {
                // Entry 0 is NOP, the title entry. Picking any other entry runs that action and
                // then reselects entry 0, so the closed spinner keeps showing the count. If that
                // reselection re-enters this listener, the NOP check makes it do nothing. An index
                // past the last constant throws, so select_actions must not have more entries than
                // SelectAction.
                SelectAction action = SelectAction.fromInt(i);
                if (action != SelectAction.NOP) {
                    handleSelectAction(action);
                    actionBar.setSelectedNavigationItem(0);
                }

                return true;
            }
        });

        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void initMenu(Menu menu) {
        MenuInflater menuInflater = m_activity.getMenuInflater();
        menuInflater.inflate(R.menu.main_activity_edit_actions, menu);
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        boolean handled = false;

        if (item.getItemId() == R.id.action_delete) {
            deleteSelectedContentItems();
            handled = true;
        }

        return handled;
    }

    @Override
    public boolean onNavigationUp() {
        m_activity.switchToViewState();
        return true;
    }

    @Override
    public void onConfigurationChanged() {

    }

    @Override
    public void onContentItemClicked(ContentItem contentItem) {
        // Toggle returns the new total. For example, clicking a third item gives 3, which the
        // adapter then formats into its title.
        int selectedItemsCount = m_listController.toggleContentItemSelection(contentItem);
        m_selectActionsAdapter.setSelectedItemCount(selectedItemsCount);
    }

    /**
     * Constants follow the order of the select_actions entries, and fromInt maps a spinner
     * position to a constant by its ordinal.
     */
    private enum SelectAction {
        NOP,

        SELECT_ALL,
        DESELECT_ALL;

        public static SelectAction fromInt(int itemIdx) {
            return SelectAction.values()[itemIdx];
        }
    }

    private void handleSelectAction(SelectAction action) {
        switch (action) {
            case SELECT_ALL:
                // Select-all reports completion through the callback, so the count is read back
                // from the controller instead of being computed here.
                m_listController.selectAllContentItems(new IContentListController.SelectAllItemsCallback() {
                    @Override
                    public void onItemsSelected() {
                        invalidateSelectedItemCount();
                    }
                });
                break;
            case DESELECT_ALL:
                m_listController.deselectAllContentItems();
                // After deselect-all the count is known to be 0, so the controller is not queried.
                m_selectActionsAdapter.setSelectedItemCount(0);
                break;
        }
    }

    private void deleteSelectedContentItems() {
        Collection<ContentItem> selectedContentItems
                = m_listController.getSelectedContentItems();
        // The activity removes the items, and the count is refreshed afterwards through
        // onContentItemsDeleted.
        m_activity.deleteContentItems(selectedContentItems);
    }

    @Override
    public void onContentItemsDeleted(Collection<ContentItem> deletedContentItems) {
        invalidateSelectedItemCount();
    }

    /**
     * Marked for the UI thread because callers such as the select-all callback may reach it from
     * elsewhere, and the adapter update redraws views.
     */
    @UiThread
    public void invalidateSelectedItemCount() {
        Collection<ContentItem> selectedContentItems
                = m_listController.getSelectedContentItems();
        m_selectActionsAdapter.setSelectedItemCount(selectedContentItems.size());
    }
}
