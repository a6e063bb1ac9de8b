/*
 * Displays one URL opened from content in its own WebView screen, titled with the content item and
 * subtitled with the URL shortened to the part after the item's base URL or local directory.
 * onCreate hands URLs whose scheme is not http, https or file to IntentUtils.openUrl and finishes;
 * otherwise the @AfterViews methods set up the action bar and load the URL with default clients.
 * Menu actions open the URL through IntentUtils or copy it to the clipboard.
 */
package ispring.playerapp.activity;

import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rallator.bsplay.R;

import ispring.playerapp.PlayerApp;
import ispring.playerapp.content.IContentManager;
import ispring.playerapp.data.ContentItem;

import java.net.URI;
import java.net.URISyntaxException;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

import utils.ClipboardUtils;
import utils.IntentUtils;

@EActivity(R.layout.webview_layout)
public class ViewUrlActivity extends ActionBarActivity {
    public static final String EXTRA_CONTENT_ITEM = "contentItem";
    public static final String EXTRA_URL = "url";

    @Extra(EXTRA_CONTENT_ITEM)
    protected ContentItem contentItem;

    @Extra(EXTRA_URL)
    protected String url;

    @ViewById(R.id.webView) protected WebView m_webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Try to detect unknown URL scheme
        try {
            // A URL with no scheme, or one that fails to parse, stays here; mailto:x or tel:123
            // goes to IntentUtils.openUrl and the activity finishes.
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            if (scheme != null
                    && !scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")
                    && !scheme.equalsIgnoreCase("file")) {
                IntentUtils.openUrl(this, url);
                finish();
            }
        } catch (URISyntaxException e) {
            // It's not URL, so fall back to default behaviour
        }
    }

    @AfterViews
    protected void initActionBar() {
        IContentManager contentManager = PlayerApp.getAppContext().getContentManager();
        String baseUrl = contentItem.getBaseUrl();
        String fileUrl = "file://" + contentManager.getContentItemExternalDir(contentItem).getAbsolutePath() + "/";

        // Trying to transform full URL to one relative to base
        String subtitle = url;
        if (url.startsWith(baseUrl)) {
            subtitle = url.substring(baseUrl.length());
        } else if (contentItem.isOffline() && url.startsWith(fileUrl)) {
            subtitle = url.substring(fileUrl.length());
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(contentItem.getTitle());
        actionBar.setSubtitle(subtitle);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.view_url_actions, menu);
        if (url.startsWith("file://"))
            menu.findItem(R.id.action_open_in_browser).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_open_in_browser:
                IntentUtils.openUrl(this, url);
                break;
            case R.id.action_copy_link:
                ClipboardUtils.setClipboardText(this, url, "link");
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @AfterViews
    protected void initWebView() {
        WebSettings webSettings = m_webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Pinch zoom is on, while on Honeycomb and later the on-screen zoom buttons are hidden.
        webSettings.setBuiltInZoomControls(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            webSettings.setDisplayZoomControls(false);

        // Default clients keep link navigation inside this WebView instead of passing it to
        // another app.
        m_webView.setWebChromeClient(new WebChromeClient());
        m_webView.setWebViewClient(new WebViewClient());

        m_webView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        // The page is blanked before the WebView is destroyed.
        m_webView.loadUrl("about:blank");
        m_webView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        m_webView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        m_webView.onResume();
    }
}
