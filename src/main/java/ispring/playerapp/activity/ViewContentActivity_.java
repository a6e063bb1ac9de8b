/*
 * Wires the content viewer's dependencies before the superclass sees them: onCreate fetches the
 * two fullscreen beans and reads contentItem from the intent extras, runs the superclass onCreate,
 * then sets the layout. The setContentView override binds the web view, preloader and custom view
 * container and calls initActionBar and init. Tincan requests run on BackgroundExecutor, responses
 * are posted to the main looper, and IntentBuilder_ starts this subclass with an item under
 * EXTRA_CONTENT.
 */
package ispring.playerapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.rallator.bsplay.R;

import ispring.playerapp.activity.viewcontent.FullscreenManager_;
import ispring.playerapp.activity.viewcontent.FullscreenScaleOutPainter_;
import ispring.playerapp.data.ContentItem;
import ispring.playerapp.tincan.TincanRequest;

import org.androidannotations.api.BackgroundExecutor;

/**
 * Subclass that injects beans and the content extra, sets the layout, binds views and runs the
 * background and UI-thread methods.
 */
public final class ViewContentActivity_ extends ViewContentActivity {

    /**
     * Bound to the main looper, so sendTincanResponse reaches the superclass on the UI thread
     * whichever thread calls it.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Beans and extras are in place before the superclass onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // The layout is set only after the superclass onCreate returns, so view binding and init
        // run after it.
        setContentView(R.layout.view_content);
    }

    private void init_(Bundle savedInstanceState) {
        m_fullscreenScaleOutPainter = FullscreenScaleOutPainter_.getInstance_(this);
        m_fullscreenManager = FullscreenManager_.getInstance_(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Binding follows every setContentView(int) call, so a second call rebinds the fields and
        // reruns initActionBar and init.
        onViewChanged_();
    }

    private void onViewChanged_() {
        m_webView = ((WebView) findViewById(R.id.webView));
        m_preloader = ((ProgressBar) findViewById(R.id.preloader));
        m_customViewContainer = ((FrameLayout) findViewById(R.id.custom_view_container));
        // @AfterViews methods run in source order.
        initActionBar();
        init();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // An intent without extras or without the key leaves contentItem as it was: null on a
        // first create.
        if (extras_ != null) {
            if (extras_.containsKey(EXTRA_CONTENT)) {
                contentItem = extras_.getParcelable(EXTRA_CONTENT);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // A replacing intent is read again: one carrying EXTRA_CONTENT swaps contentItem, one
        // without it keeps the old item.
        injectExtras_();
    }

    public static ViewContentActivity_.IntentBuilder_ intent(Context context) {
        return new ViewContentActivity_.IntentBuilder_(context);
    }

    @Override
    public void sendTincanRequest(final String requestId, final TincanRequest request) {
        // The superclass request runs off the caller's thread; any throwable goes to the default
        // uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    ViewContentActivity_.super.sendTincanRequest(requestId, request);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void sendTincanResponse(final String requestId, final String response) {
        // Always queued on the main thread (ENQUEUE, the @UiThread default in this version), even
        // when already on it.
        handler_.post(new Runnable() {
            @Override
            public void run() {
                ViewContentActivity_.super.sendTincanResponse(requestId, response);
            }
        });
    }

    public static class IntentBuilder_ extends SupportActivityIntentBuilder<ViewContentActivity_.IntentBuilder_> {

        public IntentBuilder_(Context context) {
            super(context, ViewContentActivity_.class);
        }

        public ViewContentActivity_.IntentBuilder_ contentItem(ContentItem contentItem) {
            // Same key that injectExtras_ reads back with getParcelable.
            return super.extra(EXTRA_CONTENT, contentItem);
        }
    }
}
