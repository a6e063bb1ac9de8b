/*
 * Sets up ViewUrlActivity by copying the content item and url extras into its fields before its
 * onCreate runs. It then sets the web view layout, which binds m_webView and runs initActionBar
 * and initWebView in that order. IntentBuilder_ writes the same two keys that injectExtras_ reads.
 */
package ispring.playerapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.rallator.bsplay.R;

import ispring.playerapp.data.ContentItem;

/**
 * Subclass that injects the content item and url extras, sets the layout and binds the web view.
 */
public final class ViewUrlActivity_ extends ViewUrlActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Extras are injected first, because the superclass onCreate already reads url.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);
    }

    private void init_(Bundle savedInstanceState) {
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Only the layout-id overload is overridden, so views are bound only when a layout is set
        // by resource id.
        onViewChanged_();
    }

    private void onViewChanged_() {
        m_webView = ((WebView) findViewById(R.id.webView));
        // @AfterViews methods run in source order.
        initActionBar();
        // initWebView runs after m_webView has been looked up, so it sees the bound view, or null
        // if the layout has no R.id.webView.
        initWebView();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey(EXTRA_CONTENT_ITEM)) {
                contentItem = extras_.getParcelable(EXTRA_CONTENT_ITEM);
            }
            // Each extra is copied only when its key is present. An absent key leaves its field as
            // it was, so setIntent can update one field without clearing the other.
            if (extras_.containsKey(EXTRA_URL)) {
                url = extras_.getString(EXTRA_URL);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    public static ViewUrlActivity_.IntentBuilder_ intent(Context context) {
        return new ViewUrlActivity_.IntentBuilder_(context);
    }

    public static class IntentBuilder_ extends SupportActivityIntentBuilder<ViewUrlActivity_.IntentBuilder_> {

        public IntentBuilder_(Context context) {
            super(context, ViewUrlActivity_.class);
        }

        public ViewUrlActivity_.IntentBuilder_ contentItem(ContentItem contentItem) {
            return super.extra(EXTRA_CONTENT_ITEM, contentItem);
        }

        public ViewUrlActivity_.IntentBuilder_ url(String url) {
            return super.extra(EXTRA_URL, url);
        }
    }
}
