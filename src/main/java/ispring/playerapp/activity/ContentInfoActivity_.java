/*
 * Sets up ContentInfoActivity before its own onCreate runs: contentItem is read first from the
 * launching intent's extras and then from any saved state, and initActionBar runs whenever a
 * content view is set. A notifier field collects this activity as its listener during onCreate,
 * and each setContentView overload tells it once the views exist. Two keys link save, restore,
 * injection and IntentBuilder_: the state key and the extra key.
 */
package ispring.playerapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import ispring.playerapp.data.ContentItem;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that sets contentItem from the intent and saved state before onCreate, and calls initActionBar once the content view is set.
 */
public final class ContentInfoActivity_ extends ContentInfoActivity implements HasViews, OnViewChangedListener {

	/**
	 * The same key is used for writing in onSaveInstanceState and for reading in
	 * restoreSavedInstanceState_, so changing only one of them loses the item on recreation.
	 */
	private static final String CONTENT_ITEM_STATE = "contentItem";

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// replaceNotifier makes onViewChangedNotifier_ the current notifier, so the registration
		// in init_ lands on it; the previous notifier is put back when onCreate ends.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		// ContentInfoActivity.onCreate reads contentItem and calls setContentView(View) itself,
		// which runs initActionBar through the override below.
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		injectExtras_();
		// Saved state is read after the extra, so it wins on recreation.
		restoreSavedInstanceState_(savedInstanceState);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	@Override
	public void setContentView(View view, LayoutParams params) {
		super.setContentView(view, params);
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		initActionBar();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle_) {
		super.onSaveInstanceState(bundle_);
		// The key is written even when contentItem is null, so a restored bundle gives back
		// whatever item was current at save time, null included.
		bundle_.putParcelable(CONTENT_ITEM_STATE, contentItem);
	}

	private void restoreSavedInstanceState_(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			return;
		}
		contentItem = savedInstanceState.getParcelable(CONTENT_ITEM_STATE);
	}

	private void injectExtras_() {
		Bundle extras_ = getIntent().getExtras();
		if (extras_ != null) {
			// If the key is absent, contentItem keeps its earlier value, so a later setIntent with
			// an intent that lacks the extra leaves the old item in place.
			if (extras_.containsKey(EXTRA_CONTENT)) {
				contentItem = extras_.getParcelable(EXTRA_CONTENT);
			}
		}
	}

	@Override
	public void setIntent(Intent newIntent) {
		super.setIntent(newIntent);
		injectExtras_();
	}

	public static IntentBuilder_ intent(Context context) {
		return new IntentBuilder_(context);
	}

	public static class IntentBuilder_ extends SupportActivityIntentBuilder<IntentBuilder_> {

		public IntentBuilder_(Context context) {
			super(context, ContentInfoActivity_.class);
		}

		public IntentBuilder_ contentItem(ContentItem contentItem) {
			// The item is stored under EXTRA_CONTENT, which is the key injectExtras_ reads back
			// into contentItem.
			return super.extra(EXTRA_CONTENT, contentItem);
		}
	}

}
