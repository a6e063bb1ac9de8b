/*
 * A list tile showing one content item's title and thumbnail, with a checkable root used for
 * selection and an info button that forwards the bound item to the list controller.
 */
package ispring.playerapp.activity.main;

import android.content.Context;
import android.net.Uri;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallator.bsplay.R;
import com.squareup.picasso.PicassoTools;

import ispring.playerapp.content.IContentManager;
import ispring.playerapp.data.ContentItem;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

import view.CheckedLinearLayout;

@EViewGroup(R.layout.content_item_tile)
public class ContentItemTile extends FrameLayout {

	@ViewById(R.id.tile_root)
	protected CheckedLinearLayout m_root;
	@ViewById(R.id.thumbnail)
	protected ImageView m_thumbnail;
	@ViewById(R.id.title)
	protected TextView m_title;
	@ViewById(R.id.btn_info)
	protected ImageButton m_btnInfo;

	private final IContentManager m_contentManager;
	private ContentItem m_contentItem;
	private final IContentListController m_listController;

	/**
	 * The content manager resolves thumbnail paths, and the controller receives info-button clicks
	 * for whichever item is currently bound.
	 */
	public ContentItemTile(Context context, IContentManager contentManager, IContentListController listController) {
		super(context);
		m_contentManager = contentManager;
		m_listController = listController;
	}

	/**
	 * Tiles are recycled, so each call replaces the previous item. Passing true evicts Picasso's
	 * cached image for the file URI so a rewritten thumbnail file is read again.
	 */
	public void bind(ContentItem contentItem, boolean invalidateThumbnail) {
		m_contentItem = contentItem;

		m_title.setText(contentItem.getTitle());
		String thumbnailPath = "file://" + m_contentManager.getContentItemThumbnailPath(contentItem);
		if (invalidateThumbnail) {
			PicassoTools.clear(Uri.parse(thumbnailPath));
		}
		PicassoTools.getPicasso(getContext()).load(thumbnailPath).into(m_thumbnail);
	}

	public ContentItem getContentItem() {
		return m_contentItem;
	}

	public void setChecked(boolean checked) {
		m_root.setChecked(checked);
	}

	public void setInfoButtonVisible(boolean visible) {
		// INVISIBLE rather than GONE keeps the button's space, so titles do not shift when the
		// button is toggled.
		m_btnInfo.setVisibility(visible ? VISIBLE : INVISIBLE);
	}

	@Click(R.id.btn_info)
	protected void onInfoButtonClicked() {
		m_listController.showContentItemInfo(m_contentItem);
	}

}
