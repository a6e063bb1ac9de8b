/*
 * Shows the content library as a grid filtered by category and search text, and switches between a
 * view state and an edit state that supply the menu, item-click and up-navigation behaviour. The
 * layout kind is detected by whether the drawer layout exists. On phones a navigation drawer picks
 * the category and item details open in a separate activity; otherwise a details fragment is shown
 * beside the grid. Category, filter, resume and content changes call invalidateContentList, which
 * queries the database on a background thread and hands the iterator to updateContentListData on
 * the UI thread. Deletion goes through a confirmation dialog whose listener reads the pending
 * items from a shared field.
 */
package ispring.playerapp.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rallator.bsplay.R;

import ispring.playerapp.PlayerApp;
import ispring.playerapp.activity.main.ContentItemInfoFragment;
import ispring.playerapp.activity.main.ContentItemInfoFragment_;
import ispring.playerapp.activity.main.ContentItemTile;
import ispring.playerapp.activity.main.ContentListAdapter;
import ispring.playerapp.activity.main.EditContentListState;
import ispring.playerapp.activity.main.IMainActivityState;
import ispring.playerapp.activity.main.ViewContentListState;
import ispring.playerapp.content.ContentCategory;
import ispring.playerapp.content.IContentManager;
import ispring.playerapp.data.ContentItem;
import ispring.playerapp.data.ContentItemDao;
import ispring.playerapp.data.DatabaseHelper;
import ispring.playerapp.dialogs.DialogUtils;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.lang3.StringUtils;

import ormlite.CountableIterator;

import utils.ToastUtils;

@EActivity(R.layout.main)
public class MainActivity extends ActionBarActivity implements ContentItemInfoFragment.IController
{
	/**
	 * Intent extra key for an item the grid should scroll to once a load returns items.
	 */
	public static final String EXTRA_LAST_VIEWED_CONTENT = "lastViewedContent";

	@ViewById(R.id.contentGrid)
	protected AbsListView m_contentView;

	@ViewById(R.id.empty_list)
	protected TextView m_emptyListView;

	/**
	 * Present only in the phone layout; isMobileLayout relies on this view being null elsewhere.
	 */
	@ViewById(R.id.main_drawer_layout)
	protected DrawerLayout m_drawerLayout;

	@ViewById(R.id.left_drawer)
	protected ListView m_drawerList;

	@Bean
	protected ContentListAdapter m_listAdapter;

	@Bean
	protected ViewContentListState m_viewState;

	@Bean
	protected EditContentListState m_editState;

	/**
	 * Consumed once: it is cleared after the first non-empty load scrolls to it, so later reloads
	 * keep the user's position.
	 */
	@Extra(EXTRA_LAST_VIEWED_CONTENT)
	protected ContentItem lastViewedContent;

	/**
	 * Query inputs for invalidateContentList. ALL together with a null or empty filter means the
	 * whole library, which updateContentListData uses to detect an empty library.
	 */
	private ContentCategory m_currentCategory = ContentCategory.ALL;
	private String m_currentFilter = null;
	/**
	 * Holds either m_viewState or m_editState once init has run, and is compared by identity to
	 * branch behaviour.
	 */
	private IMainActivityState m_currentState;

	private ActionBarDrawerToggle m_drawerToggle;
	/**
	 * Items awaiting delete confirmation; while non-null a dialog is pending and new delete
	 * requests are ignored.
	 */
	private Collection<ContentItem> m_deletingContentItems;

	private boolean isMobileLayout()
	{
		return m_drawerLayout != null;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Title and list are rebuilt on every resume, so the grid shows the database contents as
		// they are on return.
		invalidateTitle();
		invalidateContentList();
	}

	@Override
	protected void onStop()
	{
		// Detaches the adapter's iterator while hidden; onResume loads a fresh one.
		if (m_listAdapter != null) {
			m_listAdapter.changeIterator(null);
		}
		super.onStop();
	}

	@Override
	public void onBackPressed()
	{
		// In edit state Back only leaves selection mode instead of closing the activity.
		if (m_currentState == m_editState) {
			switchToViewState();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Both the state and the toggle can be null here; the toggle only exists in the phone
		// layout.
		if (m_currentState != null) {
			m_currentState.onConfigurationChanged();
		}
		if (m_drawerToggle != null) {
			m_drawerToggle.onConfigurationChanged(newConfig);
		}

		invalidateTitleVisibility();
	}

	public void invalidateTitleVisibility()
	{
		Configuration config = getResources().getConfiguration();
		// Only the view state's title visibility is managed: wide layouts in landscape hide the
		// title, all other cases show it.
		if (m_currentState != m_editState) {
			if (!isMobileLayout() && config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				getSupportActionBar().setDisplayShowTitleEnabled(false);
			} else {
				getSupportActionBar().setDisplayShowTitleEnabled(true);
			}
		}
	}

	@AfterViews
	protected void init()
	{
		// The adapter must be initialised before the edit state receives it, and both states need
		// init before switchToViewState activates one. The drawer is built last, so this first
		// switch sees a null toggle and skips its toggle steps, which initDrawer performs itself.
		initContentList();
		m_viewState.init(this);
		m_editState.init(this, m_listAdapter);
		switchToViewState();

		initDrawer();
	}

	protected void initDrawer()
	{
		if (isMobileLayout()) {
			// Row positions map to categories through ContentCategory.fromInt, and invalidateTitle
			// indexes the same array with ContentCategory.toInt, so both rely on this array's
			// order.
			m_drawerList.setAdapter(new ArrayAdapter(this,
					R.layout.drawer_list_item,
					getResources().getStringArray(R.array.content_categories)));
			m_drawerLayout.setScrimColor(getResources().getColor(R.color.navigation_drawer_overlay));
			m_drawerList.setItemChecked(0, true);
			m_drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					ContentCategory category = ContentCategory.fromInt(position);
					// The list reloads only when the category really changes; the drawer closes
					// either way.
					if (getCurrentCategory() != category) {
						setContentListCategory(category);
					}
					m_drawerLayout.closeDrawers();
				}
			});

			m_drawerToggle = new ActionBarDrawerToggle(
					this,
					m_drawerLayout,
					R.drawable.ic_drawer,
					R.string.drawer_open,
					R.string.drawer_close
			)
			{
				@Override
				public void onDrawerOpened(View drawerView)
				{
					super.onDrawerOpened(drawerView);
					// While the drawer is open the title shows the application label; closing it
					// restores the category title.
					int id = getApplicationInfo().labelRes;
					getSupportActionBar().setTitle(getString(id));
				}

				@Override
				public void onDrawerClosed(View drawerView)
				{
					super.onDrawerClosed(drawerView);
					invalidateTitle();
				}
			};
			m_drawerLayout.setDrawerListener(m_drawerToggle);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		if (m_drawerToggle != null) {
			// Matches the drawer indicator to the drawer's open or closed state once creation has
			// finished.
			m_drawerToggle.syncState();
		}
	}

	// state manager

	private void setCurrentState(IMainActivityState state)
	{
		// Switching to the already active state does nothing. Otherwise the old state is
		// deactivated before the new one activates, with standard navigation on phones and tab
		// navigation on wider layouts.
		if (m_currentState != state) {
			if (m_currentState != null) {
				m_currentState.deactivate();
			}

			m_currentState = state;
			m_currentState.activate(isMobileLayout()
					? ActionBar.NAVIGATION_MODE_STANDARD
					: ActionBar.NAVIGATION_MODE_TABS);
		}
	}

	public void switchToViewState()
	{
		setCurrentState(m_viewState);

		// Restores the drawer indicator and home button that switchToEditState disabled.
		if (m_drawerToggle != null) {
			m_drawerToggle.setDrawerIndicatorEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}
	}

	public void switchToEditState()
	{
		if (m_drawerToggle != null) {
			// The indicator is disabled before the edit state activates.
			m_drawerToggle.setDrawerIndicatorEnabled(false);
		}

		setCurrentState(m_editState);
	}

	public void prepareSearch()
	{
		if (isMobileLayout()) {
			m_drawerLayout.closeDrawers();
		}
	}

	// content area

	protected void initContentList()
	{
		// The adapter is initialised with the grid before being attached to it.
		m_listAdapter.init(this, m_contentView);
		m_contentView.setAdapter(m_listAdapter);
		m_contentView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// A long press enters edit state and toggles the pressed tile's selection; the
				// cast assumes every grid view is a ContentItemTile. Returning true consumes the
				// event.
				switchToEditState();
				m_listAdapter.toggleContentItemSelection(((ContentItemTile) view).getContentItem());
				m_editState.invalidateSelectedItemCount();
				return true;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Requires a current state, so init must have run before the menu is built.
		m_currentState.initMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu)
	{
		// Opening a menu closes both the drawer and the details panel.
		if (isMobileLayout()) {
			m_drawerLayout.closeDrawers();
		}
		closeContentItemInfo();
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The drawer toggle sees the item first, but only in view state, so in edit state the home
		// button reaches the state instead; unhandled items fall through to the default handling.
		return (m_drawerToggle != null
				&& m_currentState == m_viewState
				&& m_drawerToggle.onOptionsItemSelected(item))
				|| m_currentState.onMenuItemSelected(item)
				|| super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onSupportNavigateUp()
	{
		// A state returns true when it has handled up navigation, which skips the default
		// behaviour.
		return !m_currentState.onNavigationUp()
				&& super.onSupportNavigateUp();
	}

	public void filterContentList(String constraint)
	{
		// A null or empty constraint means no text filter.
		m_currentFilter = constraint;
		invalidateContentList();
	}

	public void setContentListCategory(ContentCategory category)
	{
		// A category change also closes the details panel and leaves edit state before the title
		// and list refresh.
		closeContentItemInfo();
		switchToViewState();
		m_currentCategory = category;
		invalidateTitle();
		invalidateContentList();
	}

	public String getCurrentFilter()
	{
		return m_currentFilter;
	}

	public ContentCategory getCurrentCategory()
	{
		return m_currentCategory;
	}

	private void invalidateTitle()
	{
		// Wider layouts always show the application label; phones show the current category's name
		// from the drawer's array.
		if (!isMobileLayout()) {
			int id = getApplicationInfo().labelRes;
			getSupportActionBar().setTitle(getString(id));
		} else {
			int index = ContentCategory.toInt(m_currentCategory);
			String title = getResources().getStringArray(R.array.content_categories)[index];
			getSupportActionBar().setTitle(title);
		}
	}

	@Background
	protected void invalidateContentList()
	{
		// Runs on a background thread and passes the query result to updateContentListData, which
		// the framework posts to the UI thread. On SQLException only an error toast is shown and
		// the adapter keeps its current data.
		DatabaseHelper dbHelper = PlayerApp.getAppContext().getDbHelper();
		try {
			ContentItemDao dao = dbHelper.getContentItemDao();
			CountableIterator<ContentItem> iterator = dao.getContentList(m_currentCategory, m_currentFilter);
			updateContentListData(iterator);
		} catch (SQLException e) {
			ToastUtils.show(this, R.string.err_db);
		}
	}

	@UiThread
	protected void updateContentListData(CountableIterator<ContentItem> iterator)
	{
		m_listAdapter.changeIterator(iterator);

		boolean listIsEmpty = iterator.getCount() == 0;
		if (listIsEmpty) {
			// An empty result with no category and no filter means an empty library, which
			// replaces this activity with the welcome screen. For example, ALL with filter "abc"
			// and no hits only shows the empty-list text.
			boolean emptyLibrary = m_currentCategory == ContentCategory.ALL && StringUtils.isEmpty(m_currentFilter);
			if (emptyLibrary) {
				showWelcomeScreen();
			} else {
				m_emptyListView.setVisibility(View.VISIBLE);
			}
		} else {
			m_emptyListView.setVisibility(View.GONE);
			if (lastViewedContent != null) {
				scrollToContentItem(lastViewedContent);
				lastViewedContent = null;
			}
		}
	}

	private void showWelcomeScreen()
	{
		WelcomeActivity_.intent(this).start();
		finish();
	}

	private void scrollToContentItem(ContentItem contentItem)
	{
		// Linear search by equals; the first match is selected, and no match leaves the position
		// unchanged.
		for (int i = 0; i < m_listAdapter.getCount(); i++) {
			if (m_listAdapter.getItem(i).equals(contentItem)) {
				m_contentView.setSelection(i);
				break;
			}
		}
	}

	// actions

	@ItemClick
	protected void contentGridItemClicked(ContentItem contentItem)
	{
		// The current state decides what a tap does, so the same tap acts differently in view and
		// edit states.
		m_currentState.onContentItemClicked(contentItem);
	}

	// content info

	private ContentItemInfoFragment getCurrentContentItemInfoFragment()
	{
		return (ContentItemInfoFragment) getSupportFragmentManager().findFragmentById(R.id.content_info);
	}

	public void showContentItemInfo(ContentItem contentItem)
	{
		// Phones refresh the item's thumbnail before opening the details activity. Wider layouts
		// rebind an existing fragment or add a new one on the back stack, which
		// removeContentItemInfoFragment later pops.
		if (isMobileLayout()) {
			m_listAdapter.invalidateThumbnail(contentItem);
			ContentInfoActivity_.intent(this).contentItem(contentItem).start();
		} else {
			ContentItemInfoFragment fragment = getCurrentContentItemInfoFragment();
			if (fragment != null) {
				fragment.bind(contentItem);
			} else {
				fragment = ContentItemInfoFragment_.builder().contentItem(contentItem).build();
				getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.content_info, fragment)
						.addToBackStack(null)
						.commit();
			}
		}
	}

	private void closeContentItemInfo()
	{
		ContentItemInfoFragment fragment = getCurrentContentItemInfoFragment();
		if (fragment != null) {
			fragment.closeDrawer();
		}
	}

	@Override
	public void removeContentItemInfoFragment()
	{
		// Pops the transaction that showContentItemInfo pushed.
		getSupportFragmentManager().popBackStack();
	}

	@Override
	public void onContentItemDeleted(ContentItem contentItem)
	{
		invalidateContentList();
		// The single item is wrapped in a one-element collection so the adapter and state receive
		// the same form as a bulk delete.
		Collection<ContentItem> contentItems = Arrays.asList(contentItem);
		m_listAdapter.onContentItemsDeleted(contentItems);
		m_currentState.onContentItemsDeleted(contentItems);
	}

	@Override
	public void onContentItemChanged(ContentItem contentItem, boolean invalidateThumbnail)
	{
		// The thumbnail is refreshed only when the caller asks; the list always reloads.
		if (invalidateThumbnail) {
			m_listAdapter.invalidateThumbnail(contentItem);
		}
		invalidateContentList();
	}

	// delete dialog

	private final DialogUtils.IConfirmListener m_confirmDeleteListener = new DialogUtils.IConfirmListener()
	{
		@Override
		public void onOk()
		{
			// Deletes only if items are still pending, then clears the field so a new request can
			// be confirmed; cancelling just clears it.
			if (m_deletingContentItems != null) {
				deleteContentItemsImpl(m_deletingContentItems);
				m_deletingContentItems = null;
			}
		}

		@Override
		public void onCancel()
		{
			m_deletingContentItems = null;
		}
	};

	/**
	 * An empty collection does nothing. The collection is kept by reference until the dialog
	 * answers.
	 */
	public void deleteContentItems(Collection<ContentItem> contentItems)
	{
		// ask for confirmation unless another deletion is already waiting for it
		if (m_deletingContentItems == null && contentItems.size() > 0) {
			m_deletingContentItems = contentItems;
			DialogUtils.confirm(this,
					R.string.confirm_delete_multiple_content_title,
					R.string.confirm_delete_multiple_content_desc,
					m_confirmDeleteListener);
		}
	}

	@Background
	protected void deleteContentItemsImpl(final Collection<ContentItem> contentItems)
	{
		// The delete starts from a background thread. The listener then reloads the list and
		// notifies the adapter and state with the same collection that was passed in.
		IContentManager contentManager = PlayerApp.getAppContext().getContentManager();
		contentManager.deleteContentItems(contentItems,
				new IContentManager.IContentDeleteListener()
				{
					@Override
					public void onContentDeleted()
					{
						invalidateContentList();
						m_listAdapter.onContentItemsDeleted(contentItems);
						m_currentState.onContentItemsDeleted(contentItems);
					}
				}
		);
	}
}
