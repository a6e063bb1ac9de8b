/*
 * Sets up ContentItemInfoFragment in stages. Before the superclass onCreate, contentItem is read
 * from the fragment arguments and then from saved state. The info layout is inflated unless the
 * superclass supplies a view. Once the view is created, the fields are bound, click and
 * checked-change listeners are attached, and init runs. Some overrides move work to
 * BackgroundExecutor threads, others post it to the main thread, and onDestroyView clears every
 * view field.
 */
package ispring.playerapp.activity.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallator.bsplay.R;

import ispring.playerapp.data.ContentItem;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that sets contentItem from the arguments and saved state, inflates the layout, binds views and listeners, then runs init.
 */
public final class ContentItemInfoFragment_ extends ContentItemInfoFragment implements HasViews, OnViewChangedListener {

	/**
	 * This key is public so FragmentBuilder_ and injectFragmentArguments_ share one key for the
	 * argument bundle.
	 */
	public static final String CONTENT_ITEM_ARG = "contentItem";

	private static final String CONTENT_ITEM_STATE = "contentItem";

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	/**
	 * This is the root returned by onCreateView, and findViewById searches only below it. It is
	 * null before onCreateView and after onDestroyView.
	 */
	private View contentView_;

	private Handler handler_ = new Handler(Looper.getMainLooper());

	public static FragmentBuilder_ builder() {
		return new FragmentBuilder_();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		// ContentItemInfoFragment.onCreate already reads contentItem.
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		injectFragmentArguments_();
		// Saved state is read after the argument, so an item set through bind survives recreation.
		restoreSavedInstanceState_(savedInstanceState);
	}

	/**
	 * This lets the fragment act as HasViews so onViewChanged can look up views; when there is no
	 * root view, every lookup returns null.
	 */
	@Override
	public View findViewById(int id) {
		if (contentView_ == null) {
			return null;
		}
		return contentView_.findViewById(id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView_ = super.onCreateView(inflater, container, savedInstanceState);
		// A view from the superclass takes precedence. Otherwise the layout is inflated with
		// attachToRoot set to false, which leaves attaching the view to the fragment manager.
		if (contentView_ == null) {
			contentView_ = inflater.inflate(R.layout.content_item_info, container, false);
		}
		return contentView_;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Binding waits until after super.onViewCreated, so contentView_ is already set when the
		// listener registered in init_ runs onViewChanged.
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing the fields drops the references to the destroyed views; they stay null until
		// the next onViewCreated binds them again.
		contentView_ = null;
		m_drawerLayout = null;
		m_thumbnail = null;
		m_title = null;
		m_creationDate = null;
		m_offlineCheckboxRow = null;
		m_offlineCheckbox = null;
		m_favoriteButton = null;
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// Views missing from the current layout variant stay null (the phone layout has no drawer).
		m_drawerLayout = (DrawerLayout) hasViews.findViewById(R.id.content_item_info_drawer_layout);
		m_thumbnail = (ImageView) hasViews.findViewById(R.id.thumbnail);
		m_title = (TextView) hasViews.findViewById(R.id.title);
		m_creationDate = (TextView) hasViews.findViewById(R.id.creation_date);
		m_offlineCheckboxRow = (ViewGroup) hasViews.findViewById(R.id.offline_checkbox_row);
		m_offlineCheckbox = (CompoundButton) hasViews.findViewById(R.id.offline_checkbox);
		m_favoriteButton = (CompoundButton) hasViews.findViewById(R.id.favorite_button);
		{
			// Each listener is attached only when its view exists in the current layout.
			View view = hasViews.findViewById(R.id.thumbnail);
			if (view != null) {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ContentItemInfoFragment_.this.onThumbnailClicked();
					}
				});
			}
		}
		{
			View view = hasViews.findViewById(R.id.delete_button);
			if (view != null) {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ContentItemInfoFragment_.this.onDeleteButtonClicked();
					}
				});
			}
		}
		{
			CompoundButton view = (CompoundButton) hasViews.findViewById(R.id.offline_checkbox);
			if (view != null) {
				// The listener ignores isChecked and fires on every change of the checked state,
				// including setChecked called from code, so onOfflineStateChanged has to read the
				// state itself.
				view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						ContentItemInfoFragment_.this.onOfflineStateChanged();
					}
				});
			}
		}
		{
			CompoundButton view = (CompoundButton) hasViews.findViewById(R.id.favorite_button);
			if (view != null) {
				view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						ContentItemInfoFragment_.this.onFavoriteCheckChanged();
					}
				});
			}
		}
		// init runs last, after every field is bound and every listener is attached.
		init();
	}

	private void injectFragmentArguments_() {
		Bundle args_ = getArguments();
		if (args_ != null) {
			if (args_.containsKey(CONTENT_ITEM_ARG)) {
				contentItem = args_.getParcelable(CONTENT_ITEM_ARG);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle_) {
		super.onSaveInstanceState(bundle_);
		// The key is written even for a null item, so a restored bundle always overrides the
		// argument with whatever item was current at save time.
		bundle_.putParcelable(CONTENT_ITEM_STATE, contentItem);
	}

	private void restoreSavedInstanceState_(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			return;
		}
		contentItem = savedInstanceState.getParcelable(CONTENT_ITEM_STATE);
	}

	@Override
	protected void showProgressForDownloadingContent() {
		// Empty id and serial with zero delay: the task is not queued behind other tasks and
		// cannot be cancelled by id.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
			@Override
			public void execute() {
				try {
					ContentItemInfoFragment_.super.showProgressForDownloadingContent();
				} catch (Throwable e) {
					// A failure on the executor thread goes to the default uncaught exception
					// handler, so it is not lost with the task.
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	@Override
	protected void setContentItemFavorite(final ContentItem contentItem, final boolean favorite) {
		// contentItem and favorite are captured and used later on the executor thread. The
		// parameter shadows the field, so the superclass receives the passed item, not the field.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
			@Override
			public void execute() {
				try {
					ContentItemInfoFragment_.super.setContentItemFavorite(contentItem, favorite);
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	@Override
	protected void showProgressForDownloadingContent(final ContentItem contentItem) {
		// This overload posts to the main thread, while the no-argument overload runs on
		// BackgroundExecutor; they share a name but not a thread.
		handler_.post(new Runnable() {
			@Override
			public void run() {
				ContentItemInfoFragment_.super.showProgressForDownloadingContent(contentItem);
			}
		});
	}

	@Override
	protected void updateFavoriteCheck(final boolean checked) {
		// The call is posted to the main looper, so it may be made from any thread; the superclass
		// method then runs on the UI thread.
		handler_.post(new Runnable() {
			@Override
			public void run() {
				ContentItemInfoFragment_.super.updateFavoriteCheck(checked);
			}
		});
	}

	@Override
	protected void updateOfflineState(final boolean isOffline) {
		handler_.post(new Runnable() {
			@Override
			public void run() {
				ContentItemInfoFragment_.super.updateOfflineState(isOffline);
			}
		});
	}

	@Override
	protected void openDrawer() {
		// Always queued, even on the main thread.
		handler_.post(new Runnable() {
			@Override
			public void run() {
				ContentItemInfoFragment_.super.openDrawer();
			}
		});
	}

	public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, ContentItemInfoFragment> {

		@Override
		public ContentItemInfoFragment_ build() {
			ContentItemInfoFragment_ fragment_ = new ContentItemInfoFragment_();
			// The arguments are set before the fragment is returned, so they are in place when
			// onCreate calls injectFragmentArguments_.
			fragment_.setArguments(args);
			return fragment_;
		}

		public FragmentBuilder_ contentItem(ContentItem contentItem) {
			// The item is written under CONTENT_ITEM_ARG. A null item is stored too, so the key is
			// present and the field is injected as null.
			args.putParcelable(CONTENT_ITEM_ARG, contentItem);
			return this;
		}
	}

}
