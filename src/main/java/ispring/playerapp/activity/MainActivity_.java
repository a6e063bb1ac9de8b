/*
 * Sets up MainActivity in two stages. Before its onCreate, this class reads the last viewed item
 * from the intent and creates the list adapter and the view and edit states. After it, this class
 * sets the main layout, which binds the grid, empty text and drawer views and then runs init.
 * invalidateContentList and deleteContentItemsImpl are moved to BackgroundExecutor threads.
 * updateContentListData is posted to the main thread, so the superclass version runs on the UI
 * thread whichever thread calls it.
 */
package ispring.playerapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.rallator.bsplay.R;

import ispring.playerapp.activity.main.ContentListAdapter_;
import ispring.playerapp.activity.main.EditContentListState_;
import ispring.playerapp.activity.main.ViewContentListState_;
import ispring.playerapp.data.ContentItem;

import java.util.Collection;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ormlite.CountableIterator;

/**
 * Subclass that makes the beans, reads the extra, sets the main layout, binds its views and runs init.
 */
public final class MainActivity_ extends MainActivity implements HasViews, OnViewChangedListener {

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	/**
	 * The handler is bound to the main looper, so posted runnables run on the UI thread no matter
	 * which thread posts them.
	 */
	private Handler handler_ = new Handler(Looper.getMainLooper());

	@Override
	public void onCreate(Bundle savedInstanceState) {
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		// The notifier is restored before setContentView runs. The override still calls the
		// onViewChangedNotifier_ field directly, and init_ registered this activity on that field,
		// so the binding still happens.
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
		// The views are bound and init runs from here, through the setContentView override.
		setContentView(R.layout.main);
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		injectExtras_();
		// The beans are made here, before super.onCreate, so the superclass onCreate can already
		// use them; the views are not yet bound at that point.
		m_listAdapter = ContentListAdapter_.getInstance_(this);
		m_viewState = ViewContentListState_.getInstance_(this);
		m_editState = EditContentListState_.getInstance_(this);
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
		// Views missing from the current layout variant stay null (the large layout has no drawer).
		m_contentView = (AbsListView) hasViews.findViewById(R.id.contentGrid);
		m_emptyListView = (TextView) hasViews.findViewById(R.id.empty_list);
		m_drawerLayout = (DrawerLayout) hasViews.findViewById(R.id.main_drawer_layout);
		m_drawerList = (ListView) hasViews.findViewById(R.id.left_drawer);
		if (m_contentView != null) {
			m_contentView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The handler gets the adapter's item at the clicked position.
					contentGridItemClicked((ContentItem) parent.getItemAtPosition(position));
				}
			});
		}
		// init runs after all four view fields are assigned, whether or not each view was found.
		init();
	}

	private void injectExtras_() {
		Bundle extras_ = getIntent().getExtras();
		if (extras_ != null) {
			if (extras_.containsKey(EXTRA_LAST_VIEWED_CONTENT)) {
				lastViewedContent = extras_.getParcelable(EXTRA_LAST_VIEWED_CONTENT);
			}
		}
	}

	/**
	 * A replaced intent is read again, so a caller of setIntent (for example from onNewIntent)
	 * gets its extra injected.
	 */
	@Override
	public void setIntent(Intent newIntent) {
		super.setIntent(newIntent);
		injectExtras_();
	}

	@Override
	protected void invalidateContentList() {
		// Empty id and serial with zero delay: the task is not queued behind other tasks and
		// cannot be cancelled by id.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
			@Override
			public void execute() {
				try {
					MainActivity_.super.invalidateContentList();
				} catch (Throwable e) {
					// A failure thrown on the executor thread is handed to that thread's default
					// uncaught exception handler, so it is not lost with the task.
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	@Override
	protected void deleteContentItemsImpl(final Collection<ContentItem> contentItems) {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
			@Override
			public void execute() {
				try {
					// contentItems is read later on the executor thread, so the caller should not
					// change the collection after this call returns.
					MainActivity_.super.deleteContentItemsImpl(contentItems);
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	@Override
	protected void updateContentListData(final CountableIterator<ContentItem> iterator) {
		// The iterator is used only when the posted runnable runs, after this method has returned,
		// so it must stay usable until then.
		handler_.post(new Runnable() {
			@Override
			public void run() {
				MainActivity_.super.updateContentListData(iterator);
			}
		});
	}

	public static IntentBuilder_ intent(Context context) {
		return new IntentBuilder_(context);
	}

	public static class IntentBuilder_ extends SupportActivityIntentBuilder<IntentBuilder_> {

		public IntentBuilder_(Context context) {
			super(context, MainActivity_.class);
		}

		public IntentBuilder_ lastViewedContent(ContentItem lastViewedContent) {
			// The item is stored under EXTRA_LAST_VIEWED_CONTENT, which is the key injectExtras_
			// reads into lastViewedContent.
			return super.extra(EXTRA_LAST_VIEWED_CONTENT, lastViewedContent);
		}
	}

}
