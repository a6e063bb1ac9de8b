package ispring.playerapp.activity.main;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallator.bsplay.R;

import ispring.playerapp.content.IContentManager;

import view.CheckedLinearLayout;

/**
 * Subclass that inflates the tile layout into itself once, binds its views and the info button click.
 */
public final class ContentItemTile_ extends ContentItemTile {

	private boolean alreadyInflated_ = false;

	public ContentItemTile_(Context context, IContentManager contentManager, IContentListController listController) {
		super(context, contentManager, listController);
	}

	/**
	 * Tiles are made in code, so build calls onFinishInflate itself to inflate the layout.
	 */
	public static ContentItemTile build(Context context, IContentManager contentManager,
			IContentListController listController) {
		ContentItemTile_ instance = new ContentItemTile_(context, contentManager, listController);
		instance.onFinishInflate();
		return instance;
	}

	/**
	 * Only the first call inflates; later calls only reach the superclass.
	 */
	@Override
	public void onFinishInflate() {
		if (!alreadyInflated_) {
			alreadyInflated_ = true;
			inflate(getContext(), R.layout.content_item_tile, this);
			onViewChanged_();
		}
		super.onFinishInflate();
	}

	/**
	 * Binds the views directly: View.findViewById is final in the SDK compiled against, so this
	 * class cannot implement HasViews.
	 */
	private void onViewChanged_() {
		m_root = (CheckedLinearLayout) findViewById(R.id.tile_root);
		m_thumbnail = (ImageView) findViewById(R.id.thumbnail);
		m_title = (TextView) findViewById(R.id.title);
		m_btnInfo = (ImageButton) findViewById(R.id.btn_info);
		if (m_btnInfo != null) {
			m_btnInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ContentItemTile_.this.onInfoButtonClicked();
				}
			});
		}
	}

}
