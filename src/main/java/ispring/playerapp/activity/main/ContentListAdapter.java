/*
 * Supplies ContentItemTiles from an iterator-backed adapter and tracks a multi-item selection.
 * Selection lives in a synchronized set keyed by item equality and is copied onto the list's
 * visible child tiles; off-screen tiles pick it up in getView. Thumbnail invalidation is one-shot:
 * invalidateThumbnail records an item, and the next getView for it clears the cached image. init
 * must be called with the activity and list before the selection, info or visibility methods,
 * since they use both.
 */
package ispring.playerapp.activity.main;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import ispring.playerapp.PlayerApp;
import ispring.playerapp.activity.MainActivity;
import ispring.playerapp.content.IContentManager;
import ispring.playerapp.data.ContentItem;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import ormlite.CountableIterator;
import ormlite.IteratorAdapter;

@EBean
public class ContentListAdapter extends IteratorAdapter<ContentItem> implements IContentListController {

	@RootContext
	protected Context m_context;

	private MainActivity m_activity;
	private AdapterView<ListAdapter> m_list;
	private IContentManager m_contentManager;

	/**
	 * Synchronized because collectContentItems adds to it on a background thread while UI-thread
	 * code reads and changes it.
	 */
	private final Set<ContentItem> m_selectedContentItems = Collections.synchronizedSet(new HashSet<ContentItem>());

	private final Set<ContentItem> m_itemsWithOutdatedThumbnail = new HashSet<ContentItem>();

	private boolean m_infoButtonEnabled = true;

	@AfterInject
	protected void initContentManager() {
		m_contentManager = PlayerApp.getAppContext().getContentManager();
	}

	public void init(MainActivity activity, AdapterView<ListAdapter> list) {
		m_activity = activity;
		m_list = list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContentItemTile view;
		if (convertView == null) {
			// A null convertView means no recycled tile exists, so a new one is built. Otherwise
			// the recycled tile is rebound below.
			view = ContentItemTile_.build(m_context, m_contentManager, this);
		} else {
			view = (ContentItemTile) convertView;
		}
		ContentItem contentItem = getItem(position);
		// remove returns true only while the item is pending. After invalidateThumbnail(x), the
		// first getView for x clears the cache and later ones do not.
		view.bind(contentItem, m_itemsWithOutdatedThumbnail.remove(contentItem));
		view.setInfoButtonVisible(m_infoButtonEnabled);
		boolean selected = m_selectedContentItems.contains(contentItem);
		view.setChecked(selected);
		return view;
	}

	public void invalidateThumbnail(ContentItem contentItem) {
		m_itemsWithOutdatedThumbnail.add(contentItem);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent);
	}

	@Override
	protected long getItemId(ContentItem item) {
		return item.getId();
	}

	private void updateTileSelection(ContentItem contentItem, boolean selected) {
		// Only visible rows exist as child views. The first tile whose item equals the argument is
		// updated, and off-screen rows get their state in getView.
		for (int i = 0; i < m_list.getChildCount(); i++) {
			ContentItemTile tile = (ContentItemTile) m_list.getChildAt(i);
			if (tile.getContentItem().equals(contentItem)) {
				tile.setChecked(selected);
				break;
			}
		}
	}

	private void updateAllTilesSelection(boolean selected) {
		for (int i = 0; i < m_list.getChildCount(); i++) {
			ContentItemTile tile = (ContentItemTile) m_list.getChildAt(i);
			tile.setChecked(selected);
		}
	}

	public void onContentItemsDeleted(Collection<ContentItem> deletedContentItems) {
		m_selectedContentItems.removeAll(deletedContentItems);
	}

	@Override
	public int toggleContentItemSelection(ContentItem contentItem) {
		boolean selected = false;
		// add returns false if the item was already selected, which turns this into a toggle. With
		// two items selected, toggling a third returns 3.
		if (m_selectedContentItems.add(contentItem)) {
			selected = true;
		} else {
			m_selectedContentItems.remove(contentItem);
		}
		updateTileSelection(contentItem, selected);
		return m_selectedContentItems.size();
	}

	@Override
	public void selectAllContentItems(SelectAllItemsCallback callback) {
		CountableIterator<ContentItem> iterator = getIterator();
		// A null iterator means no data is loaded; then nothing is collected and the callback is
		// never called. Visible tiles are checked right away, before the background walk ends.
		if (iterator != null) {
			collectContentItems(iterator, callback);
		}
		updateAllTilesSelection(true);
	}

	/**
	 * Walks the whole iterator, holding the adapter's lock so that getItem does not move the shared
	 * cursor meanwhile. A SQLException ends the walk, and the items gathered so far stay selected.
	 * The callback still runs on the UI thread.
	 */
	@Background
	protected synchronized void collectContentItems(CountableIterator<ContentItem> iterator, SelectAllItemsCallback callback) {
		try {
			ContentItem contentItem = iterator.first();
			while (contentItem != null) {
				m_selectedContentItems.add(contentItem);
				contentItem = iterator.nextThrow();
			}
		} catch (SQLException e) {
			// ignore
		}
		m_activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				callback.onItemsSelected();
			}

		});
	}

	@Override
	public void deselectAllContentItems() {
		// Skips touching the tiles when nothing is selected.
		if (m_selectedContentItems.size() > 0) {
			m_selectedContentItems.clear();
			updateAllTilesSelection(false);
		}
	}

	@Override
	public Collection<ContentItem> getSelectedContentItems() {
		// Returns the live synchronized set itself, so the caller sees later selection changes.
		return m_selectedContentItems;
	}

	@Override
	public void showContentItemInfo(ContentItem contentItem) {
		m_activity.showContentItemInfo(contentItem);
	}

	@Override
	public void setContentInfoButtonVisible(boolean visible) {
		// Stored so tiles bound later in getView get the same visibility as those updated here.
		m_infoButtonEnabled = visible;
		for (int i = 0; i < m_list.getChildCount(); i++) {
			ContentItemTile tile = (ContentItemTile) m_list.getChildAt(i);
			tile.setInfoButtonVisible(visible);
		}
	}

}
