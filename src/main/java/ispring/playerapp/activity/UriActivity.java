/*
 * Handles links with the custom scheme. It rewrites them to http, splits the last path segment off
 * as parameters and downloads the item's metadata on a background thread. It then reuses, replaces
 * or creates a matching database record and opens it in the viewer with its parent activities
 * stacked behind it. If the metadata or the record cannot be obtained, it shows an error and opens
 * the main screen; the activity finishes in both outcomes.
 */
package ispring.playerapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;

import com.rallator.bsplay.R;

import ispring.playerapp.PlayerApp;
import ispring.playerapp.content.ContentItemMeta;
import ispring.playerapp.content.IContentManager;
import ispring.playerapp.data.ContentItem;
import ispring.playerapp.data.ContentItemDao;
import ispring.playerapp.data.DatabaseHelper;

import java.sql.SQLException;
import java.util.Date;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OrmLiteDao;

import utils.ContentItemUtils;
import utils.ToastUtils;

@EActivity
public class UriActivity extends Activity
{
	public static final String URI_SCHEMA = "bsgmobile://";

	@OrmLiteDao(helper = DatabaseHelper.class, model = ContentItem.class)
	protected ContentItemDao m_contentItemDao;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Uri dataUri = getIntent().getData();
		if (dataUri == null) {
			throw new RuntimeException("data uri can't be null");
		}

		String uri = dataUri.toString();
		if (!uri.startsWith(URI_SCHEMA)) {
			throw new RuntimeException("data uri must contain 'ismobile' scheme");
		}

		uri = "http://" + uri.substring(URI_SCHEMA.length());

		String params = "";
		if (!uri.endsWith("/")) {
			// the last part of the url holds the params
			int paramsStart = uri.lastIndexOf("/") + 1;

			params = uri.substring(paramsStart);
			uri = uri.substring(0, paramsStart);
		}

		loadContentItemMeta(uri, params);
	}

	@Background
	protected void loadContentItemMeta(String baseUrl, String params)
	{
		IContentManager contentManager = PlayerApp.getAppContext().getContentManager();

		// A null result means the metadata could not be loaded, and the failure path runs.
		ContentItemMeta meta = contentManager.downloadContentItemMeta(baseUrl);
		if (meta != null) {
			ContentItem contentItem = prepareContentItem(meta, baseUrl, params);
			if (contentItem != null) {
				showContentItem(contentItem);
				return;
			}
		}

		onMetaLoadFailed();
	}

	private ContentItem prepareContentItem(ContentItemMeta meta, String baseUrl, String params)
	{
		ContentItem contentItem;

		try {
			// Records are matched by base URL. With the same guid the record is reused with
			// refreshed params; with a different guid the old record is deleted and a new one
			// created. A lookup SQLException also falls through to creation.
			contentItem = m_contentItemDao.getContentItemWithUrl(baseUrl);
			if (contentItem != null) {
				if (contentItem.getGuid().equals(meta.getId())) {
					updateContentItemParams(contentItem, params);
					return contentItem;
				} else {
					PlayerApp.getAppContext().getContentManager().deleteContentItem(contentItem, null);
				}
			}
		} catch (SQLException e) {
			// that's fine, just create new item
		}

		contentItem = createContentItem(meta, baseUrl, params);
		// The thumbnail download starts only after a successful insert; a failed insert returns
		// null, which the caller treats as a load failure.
		if (insertContentItemToDb(contentItem)) {
			ContentItemUtils.downloadContentItemThumbnail(contentItem, null);
			return contentItem;
		}

		return null;
	}

	private boolean insertContentItemToDb(ContentItem contentItem)
	{
		try {
			m_contentItemDao.create(contentItem);
			return true;
		} catch (SQLException e) {
			return false;
		}
	}

	private void updateContentItemParams(ContentItem contentItem, String params)
	{
		String currentParams = contentItem.getParams();
		// The database is written only when the params actually differ, and an update failure is
		// ignored.
		if (!params.equals(currentParams)) {
			contentItem.setParams(params);
			try {
				m_contentItemDao.update(contentItem);
			} catch (SQLException e) {
				// can't update, whatever, wont depend on that
			}
		}
	}

	private ContentItem createContentItem(ContentItemMeta meta, String baseUrl, String params)
	{
		ContentItem contentItem = new ContentItem();
		contentItem.setGuid(meta.getId());
		contentItem.setBaseUrl(baseUrl);
		contentItem.setParams(params);
		contentItem.setIndexSrc(meta.getIndexSrc());
		contentItem.setThumbnailSrc(meta.getThumbnailSrc());
		contentItem.setTitle(meta.getTitle());
		contentItem.setDescription(meta.getDescription());
		contentItem.setOfflineEnabled(meta.isOfflineEnabled());
		contentItem.setCreationDate(new Date());
		// The new record starts flagged as downloading its thumbnail, since prepareContentItem
		// starts that download right after insert.
		contentItem.setDownloadingThumbnail(true);
		return contentItem;
	}

	private void showContentItem(ContentItem contentItem)
	{
		Intent viewContentIntent = ViewContentActivity_.intent(this)
				.contentItem(contentItem)
				.flags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
				.get();
		// The parent stack is built so that Back from the viewer leads to its parent activity
		// rather than out of the app.
		TaskStackBuilder
				.create(this)
				.addNextIntentWithParentStack(viewContentIntent)
				.startActivities();
		finish();
	}

	private void onMetaLoadFailed()
	{
		ToastUtils.show(this, R.string.err_loading_metainfo);
		MainActivity_.intent(this).start();
		finish();
	}
}
