/*
 * Builds a ContentListAdapter with its context and content manager set up, and runs
 * collectContentItems as a task on AndroidAnnotations' BackgroundExecutor instead of on the
 * caller's thread.
 */
package ispring.playerapp.activity.main;

import android.content.Context;

import ispring.playerapp.data.ContentItem;

import org.androidannotations.api.BackgroundExecutor;

import ormlite.CountableIterator;

public final class ContentListAdapter_ extends ContentListAdapter {

	private Context context_;

	private ContentListAdapter_(Context context) {
		context_ = context;
		init_();
	}

	public static ContentListAdapter_ getInstance_(Context context) {
		return new ContentListAdapter_(context);
	}

	private void init_() {
		m_context = context_;
		initContentManager();
	}

	/**
	 * Swaps in a new context and fetches the content manager again.
	 */
	public void rebind(Context context) {
		context_ = context;
		init_();
	}

	@Override
	public void collectContentItems(final CountableIterator<ContentItem> iterator,
			final SelectAllItemsCallback callback) {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
			public void execute() {
				try {
					ContentListAdapter_.super.collectContentItems(iterator, callback);
				} catch (Throwable e) {
					// Any throwable from the walk or the callback posting goes to the default
					// uncaught-exception handler, so it is not lost inside the executor.
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

}
