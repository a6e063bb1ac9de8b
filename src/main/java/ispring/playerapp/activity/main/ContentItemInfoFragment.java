/*
 * Shows one content item in a right-side drawer, with its title, creation date, offline checkbox,
 * favorite toggle, thumbnail and a delete action. The hosting activity must implement IController,
 * and the fragment tells it about item changes and deletions and asks it to remove the fragment.
 * User toggles go to the download manager (offline) or the DAO (favorite). Programmatic toggles
 * raise an ignore flag so the change handlers skip them. Enabling offline mode shows a progress
 * dialog fed by m_downloadProgressListener, and onResume shows it again for any item the DAO
 * reports as downloading. Fully closing the drawer asks the controller to remove the fragment.
 */
package ispring.playerapp.activity.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallator.bsplay.R;
import com.squareup.picasso.PicassoTools;

import ispring.playerapp.PlayerApp;
import ispring.playerapp.content.IContentDownloadManager;
import ispring.playerapp.content.IContentManager;
import ispring.playerapp.data.ContentItem;
import ispring.playerapp.data.ContentItemDao;
import ispring.playerapp.data.DatabaseHelper;
import ispring.playerapp.dialogs.DialogUtils;
import ispring.playerapp.dialogs.ProgressDialog;
import ispring.playerapp.tasks.ITasksManager;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import utils.ContentItemUtils;
import utils.NetUtils;
import utils.ToastUtils;
import utils.filesystem.IFileManager;

@EFragment(R.layout.content_item_info)
public class ContentItemInfoFragment extends Fragment {

	/**
	 * Implemented by the hosting activity. onAttach casts the activity to this type, so an
	 * activity that does not implement it fails with a ClassCastException on attach.
	 */
	public static interface IController {

		void onContentItemChanged(ContentItem contentItem, boolean invalidateThumbnail);

		void removeContentItemInfoFragment();

		void onContentItemDeleted(ContentItem contentItem);

	}

	@ViewById(R.id.content_item_info_drawer_layout)
	protected DrawerLayout m_drawerLayout;
	@ViewById(R.id.thumbnail)
	protected ImageView m_thumbnail;
	@ViewById(R.id.title)
	protected TextView m_title;
	@ViewById(R.id.creation_date)
	protected TextView m_creationDate;
	@ViewById(R.id.offline_checkbox_row)
	protected ViewGroup m_offlineCheckboxRow;
	@ViewById(R.id.offline_checkbox)
	protected CompoundButton m_offlineCheckbox;
	@ViewById(R.id.favorite_button)
	protected CompoundButton m_favoriteButton;
	
	private ProgressDialog m_progressDialog;

	private IController m_controller;

	private ContentItemDao m_contentItemDao;
	
	/**
	 * Filled from the fragment arguments on first creation and from the saved state after
	 * recreation, so it is expected to be non-null by onCreate.
	 */
	@InstanceState
	@FragmentArg
	protected ContentItem contentItem;
	
	/**
	 * Raised only around setChecked calls made by code, so the checked-change handlers can tell
	 * those apart from user taps.
	 */
	private boolean m_ignoreOfflineStateChange = false;
	private boolean m_ignoreFavoriteCheckChange = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DatabaseHelper dbHelper = PlayerApp.getAppContext().getDbHelper();
		try {
			m_contentItemDao = dbHelper.getContentItemDao();
			// Seeds the ORMLite object cache with this item, so DAO reads for the same id can hand
			// back this instance rather than a second copy.
			m_contentItemDao.getObjectCache().put(ContentItem.class, contentItem.getId(), contentItem);
		} catch (SQLException e) {
			ToastUtils.show(getActivity(), R.string.err_db);
		}
	}
	
	public ContentItem getContentItem() {
		return contentItem;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		m_controller = (IController) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Callbacks check m_controller for null, so late download, delete or drawer events after
		// detach do nothing.
		m_controller = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The dialog is dismissed on pause; onResume queries for a downloading item and shows
		// progress again if one is found.
		if (m_progressDialog != null) {
			m_progressDialog.dismiss();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		showProgressForDownloadingContent();
	}

	@AfterViews
	protected void init() {
		invalidateView();
		// Some layouts have no drawer; then the fragment shows its content without scrim, drawer
		// listener or auto-removal.
		if (m_drawerLayout != null) {
			m_drawerLayout.setScrimColor(getResources().getColor(R.color.overlay));
			m_drawerLayout.setDrawerListener(m_drawerListener);
			openDrawer();
		}
	}

	/**
	 * Points the existing fragment at another item and refreshes every view. The DAO object cache
	 * is not reseeded here.
	 */
	public void bind(ContentItem contentItem) {
		this.contentItem = contentItem;
		invalidateView();
		if (m_drawerLayout != null) {
			openDrawer();
		}
	}

	protected void invalidateView() {
		m_title.setText(contentItem.getTitle());

		Date creationDate = contentItem.getCreationDate();
		// Pattern gives an abbreviated month, an unpadded day, a four-digit year and 24-hour time,
		// using the default locale and time zone.
		String formattedCreationDate = new SimpleDateFormat("MMM d yyyy, HH:mm").format(creationDate);
		m_creationDate.setText(formattedCreationDate);

		// Items that cannot go offline hide the offline checkbox row; the others show it.
		if (!contentItem.isOfflineEnabled()) {
			m_offlineCheckboxRow.setVisibility(View.GONE);
		} else {
			m_offlineCheckboxRow.setVisibility(View.VISIBLE);
			updateOfflineState(contentItem.isOffline());
		}

		updateFavoriteCheck(contentItem.isFavorite());
		loadThumbnail(false);
	}

	private void loadThumbnail(boolean reload) {
		IContentManager contentManager = PlayerApp.getAppContext().getContentManager();
		String thumbnailPath = "file://" + contentManager.getContentItemThumbnailPath(contentItem);
		if (reload) {
			// Without this eviction, a thumbnail re-downloaded to the same path would keep showing
			// the old cached bitmap.
			PicassoTools.clear(Uri.parse(thumbnailPath));
		}
		PicassoTools.getPicasso(getActivity()).load(thumbnailPath).into(m_thumbnail);
	}

	@CheckedChange(R.id.offline_checkbox)
	protected void onOfflineStateChanged() {
		if (!m_ignoreOfflineStateChange && m_controller != null) {
			boolean offline = m_offlineCheckbox.isChecked();
			boolean offlineUpdated = updateContentItemOfflineMode(contentItem, offline);
			// The request was refused (no network, unwritable storage, or the manager said no), so
			// the checkbox is set back without firing this handler again.
			if (!offlineUpdated) {
				updateOfflineState(!offline);
			}
		}
	}

	/**
	 * Returns whether the download manager accepted the request. Only enabling checks the network
	 * and then writable external storage first. Disabling goes straight to the manager.
	 */
	private boolean updateContentItemOfflineMode(ContentItem contentItem, boolean offline) {
		boolean offlineModeUpdated;
		if (offline && !NetUtils.ensureNetworkIsAvailable(getActivity())) {
			offlineModeUpdated = false;
		} else {
			IFileManager fileManager = PlayerApp.getAppContext().getFileManager();
			if (offline && !fileManager.isExternalDirWritable()) {
				ToastUtils.show(getActivity(), R.string.err_external_storage_not_writable);
				offlineModeUpdated = false;
			} else {
				IContentDownloadManager downloadManager = PlayerApp.getAppContext().getContentDownloadManager();
				if (offline) {
					offlineModeUpdated = downloadManager.enableContentItemOfflineMode(contentItem,
							m_downloadProgressListener);
				} else {
					offlineModeUpdated = downloadManager.disableContentItemOfflineMode(contentItem,
							m_disableOfflineModeListener);
				}
				// Progress is shown only for a real new download: enabling, the item not yet
				// offline, and the manager having accepted.
				if (offline && !contentItem.isOffline() && offlineModeUpdated) {
					showContentItemDownloadProgress(contentItem);
				}
			}
		}
		return offlineModeUpdated;
	}

	/**
	 * The dialog is created once and reused. The cancel listener is set again on each call so that
	 * cancelling targets the item passed in.
	 */
	private void showContentItemDownloadProgress(final ContentItem contentItem) {
		if (m_progressDialog == null) {
			m_progressDialog = new ProgressDialog(getActivity());
			m_progressDialog.setTitle(getString(R.string.downloading));
			m_progressDialog.setIndeterminate(false);
			// With max 100, values from onDownloadProgress are shown on a 0 to 100 scale.
			m_progressDialog.setMax(100);
		}
		m_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelContentItemDownload(contentItem);
			}
		});
		m_progressDialog.setProgress(0);
		m_progressDialog.show();
	}

	/**
	 * Cancelling means asking the manager to disable offline mode. The checkbox is cleared only if
	 * that request was accepted.
	 */
	private void cancelContentItemDownload(ContentItem contentItem) {
		boolean downloadCancelled = updateContentItemOfflineMode(contentItem, false);
		if (downloadCancelled) {
			updateOfflineState(false);
		}
	}

	/**
	 * Queries the DAO off the UI thread, then hands the result to the UI-thread overload. The
	 * local item may differ from the one this fragment displays.
	 */
	@Background
	protected void showProgressForDownloadingContent() {
		ContentItem contentItem = null;
		boolean downloadingFlag = false;
		try {
			contentItem = m_contentItemDao.getDownloadingContentItem();
			downloadingFlag = contentItem != null;
		} catch (SQLException e) {
			ToastUtils.show(getActivity(), R.string.err_db);
		}
		if (downloadingFlag) {
			showProgressForDownloadingContent(contentItem);
		}
	}

	@UiThread
	protected void showProgressForDownloadingContent(ContentItem contentItem) {
		// Asks again to enable offline mode for the downloading item. This attaches
		// m_downloadProgressListener to it and, if the item is not yet offline and the request is
		// accepted, shows the progress dialog.
		updateContentItemOfflineMode(contentItem, true);
	}

	@Click(R.id.delete_button)
	protected void onDeleteButtonClicked() {
		if (m_controller != null) {
			deleteContentItem(contentItem);
		}
	}

	private void deleteContentItem(ContentItem contentItem) {
		String confirmTitle = getString(R.string.confirm_delete_single_content_title);
		String confirmDesc = String.format(getString(R.string.confirm_delete_single_content_desc),
				contentItem.getTitle());
		// The deletion itself happens only when the user confirms, in
		// m_confirmDeleteListener.onOk.
		DialogUtils.confirm(getActivity(), confirmTitle, confirmDesc, m_confirmDeleteListener);
	}

	@CheckedChange(R.id.favorite_button)
	protected void onFavoriteCheckChanged() {
		if (!m_ignoreFavoriteCheckChange && m_controller != null) {
			boolean favorite = m_favoriteButton.isChecked();
			setContentItemFavorite(contentItem, favorite);
		}
	}

	/**
	 * Runs off the UI thread and does nothing if the value already matches. The controller is
	 * notified on this background thread even when the DB update threw.
	 */
	@Background
	protected void setContentItemFavorite(ContentItem contentItem, boolean favorite) {
		if (contentItem.isFavorite() != favorite) {
			contentItem.setFavorite(favorite);
			try {
				m_contentItemDao.update(contentItem);
			} catch (SQLException e) {
				ToastUtils.show(getActivity(), R.string.err_db);
			}
			m_controller.onContentItemChanged(contentItem, false);
		}
	}

	@UiThread
	protected void updateFavoriteCheck(boolean checked) {
		// The flag is held only for the synchronous setChecked call, which fires
		// onFavoriteCheckChanged while it is raised.
		m_ignoreFavoriteCheckChange = true;
		m_favoriteButton.setChecked(checked);
		m_ignoreFavoriteCheckChange = false;
	}

	@UiThread
	protected void updateOfflineState(boolean isOffline) {
		m_ignoreOfflineStateChange = true;
		m_offlineCheckbox.setChecked(isOffline);
		m_ignoreOfflineStateChange = false;
	}

	/**
	 * Remembers the last slide offset. When the drawer settles idle at offset 0, meaning fully
	 * closed, it asks the controller to remove this fragment.
	 */
	private final DrawerLayout.DrawerListener m_drawerListener = new DrawerLayout.SimpleDrawerListener() {

		private float m_drawerOffset = 0;

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
			m_drawerOffset = slideOffset;
		}

		@Override
		public void onDrawerStateChanged(int newState) {
			if (newState == DrawerLayout.STATE_IDLE && m_drawerOffset == 0) {
				if (m_controller != null) {
					m_controller.removeContentItemInfoFragment();
				}
			}
		}
	};

	@Click(R.id.thumbnail)
	protected void onThumbnailClicked() {
		boolean contentIsAvailable = ContentItemUtils.showContentItem(getActivity(), contentItem);
		// Thumbnail refresh is started only if the content could be shown and is not stored
		// offline.
		if (contentIsAvailable && !contentItem.isOffline()) {
			ContentItemUtils.downloadContentItemThumbnail(contentItem, m_thumbnailTaskListener);
		}
	}

	private final IContentDownloadManager.IEnableOfflineModeListener m_downloadProgressListener = new IContentDownloadManager.IEnableOfflineModeListener() {

		@Override
		public void onDownloadProgress(int progress) {
			// Relies on m_progressDialog having been created by showContentItemDownloadProgress
			// before downloads report progress.
			m_progressDialog.setProgress(progress);
		}

		@Override
		public void onDownloadFailed() {
			ToastUtils.show(getActivity(), R.string.err_downloading_content);
			m_progressDialog.dismiss();
			// On failure the checkbox is cleared through the ignore flag, so no disable request is
			// sent.
			updateOfflineState(false);
		}

		@Override
		public void onDownloadComplete() {
			m_progressDialog.dismiss();
			ContentItemUtils.downloadContentItemThumbnail(contentItem, m_thumbnailTaskListener);
		}

	};

	/**
	 * On success it reloads the image with its cache evicted and tells the controller. It passes
	 * false for invalidateThumbnail even though the file changed. On failure it only logs the
	 * item's GUID.
	 */
	private final ITasksManager.IThumbnailTaskListener m_thumbnailTaskListener = new ITasksManager.IThumbnailTaskListener() {

		@Override
		public void onComplete(boolean success) {
			if (success && m_controller != null) {
				loadThumbnail(true);
				m_controller.onContentItemChanged(contentItem, false);
			} else if (!success) {
				Log.e("ismplayer", "failed thumbnail downloading for item " + contentItem.getGuid());
			}
		}
	};

	private final IContentDownloadManager.IDisableOfflineModeListener m_disableOfflineModeListener = new IContentDownloadManager.IDisableOfflineModeListener() {

		@Override
		public void onOfflineDisabled() {
			if (m_controller != null) {
				m_controller.onContentItemChanged(contentItem, false);
			}
		}

	};

	private final DialogUtils.IConfirmListener m_confirmDeleteListener = new DialogUtils.IConfirmListener() {

		@Override
		public void onOk() {
			IContentManager contentManager = PlayerApp.getAppContext().getContentManager();
			// The single item is wrapped in a one-element list because the content manager deletes
			// collections.
			Collection<ContentItem> contentItems = Arrays.asList(contentItem);
			contentManager.deleteContentItems(contentItems, new IContentManager.IContentDeleteListener() {

				@Override
				public void onContentDeleted() {
					if (m_controller != null) {
						m_controller.onContentItemDeleted(contentItem);
						m_controller.removeContentItemInfoFragment();
					}
				}

			});
		}

		@Override
		public void onCancel() {
			// do nothing
		}

	};

	/**
	 * ENQUEUE always posts to the UI thread, even from the UI thread. So when called from init,
	 * the drawer opens after the current setup work returns.
	 */
	@UiThread(propagation = UiThread.Propagation.ENQUEUE)
	protected void openDrawer() {
		m_drawerLayout.openDrawer(Gravity.RIGHT);
	}

	/**
	 * Requires the drawer layout to be present. Once the drawer reaches idle at offset 0,
	 * m_drawerListener asks the controller to remove the fragment.
	 */
	public void closeDrawer() {
		m_drawerLayout.closeDrawer(Gravity.RIGHT);
	}

}
