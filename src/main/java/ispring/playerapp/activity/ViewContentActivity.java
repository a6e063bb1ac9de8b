/*
 * Shows one content item in a WebView and connects the page's script to native code. init builds
 * the view URL (the local index directory for offline items when the index file exists, otherwise
 * the item's base URL, plus index path, params and the #insideApp fragment), configures the
 * WebView and loads it. The WebViewClient sends command URLs to CommandUrlHandler, sends links
 * that leave the current page's directory to ViewUrlActivity through openUrl, and answers file:
 * requests outside the item's directory with an empty body. Custom views from the WebChromeClient
 * replace the WebView in a container, coordinated with FullscreenManager and
 * FullscreenScaleOutPainter through shared flags. Tin Can requests run in the background, and
 * their results reach page script on the UI thread.
 */
package ispring.playerapp.activity;

import android.annotation.TargetApi;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.rallator.bsplay.R;

import ispring.playerapp.PlayerApp;
import ispring.playerapp.activity.viewcontent.FullscreenManager;
import ispring.playerapp.activity.viewcontent.FullscreenScaleOutPainter;
import ispring.playerapp.content.IContentManager;
import ispring.playerapp.data.ContentItem;
import ispring.playerapp.js.CommandUrlHandler;
import ispring.playerapp.js.ICommandProcessor;
import ispring.playerapp.tincan.ITincanSender;
import ispring.playerapp.tincan.TincanRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.lang3.StringEscapeUtils;

@EActivity(R.layout.view_content)
public class ViewContentActivity extends ActionBarActivity implements ICommandProcessor {
    public static final String EXTRA_CONTENT = "contentItem";

    @ViewById(R.id.webView) protected WebView m_webView;
    @ViewById(R.id.preloader) protected ProgressBar m_preloader;
    @ViewById(R.id.custom_view_container) protected FrameLayout m_customViewContainer;
    @Bean protected FullscreenScaleOutPainter m_fullscreenScaleOutPainter;
    @Bean protected FullscreenManager m_fullscreenManager;
    @Extra(EXTRA_CONTENT) protected ContentItem contentItem;

    /**
     * True from the first load in init until onDestroy; callJavascript and sendTincanRequest check
     * it so no script is run on a WebView being torn down.
     */
    private boolean m_webViewActive = false;

    /**
     * Callback handed over with the custom view now shown; hideCustomView calls it once and then
     * clears it.
     */
    private WebChromeClient.CustomViewCallback m_customViewCallback;

    private boolean m_customViewShown = false;
    /**
     * Whether the main view was fullscreen when the custom view appeared, and whether orientation
     * changed while it was shown; together they decide in hideCustomView whether fullscreen is
     * turned off.
     */
    private boolean m_mainViewInFullscreen = false;
    private boolean m_orientationChanged = false;

    /**
     * Set by onResume and cleared by onPause, so openUrl starts no activity while this one is
     * paused.
     */
    private boolean m_activityIsRunning = false;
    /**
     * Becomes true on the first onPageFinished and stays true; until then every navigation is
     * allowed in this WebView, and it also limits the offline reload to one.
     */
    private boolean m_pageLoaded = false;

    /**
     * Receives this activity as its ICommandProcessor, whose methods here are openUrl and
     * sendTincanRequest.
     */
    private CommandUrlHandler m_urlHandler = new CommandUrlHandler(this);

    @AfterViews
    protected void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(contentItem.getTitle());
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.view_content_actions, menu);
        // Captured here so setFullscreenMenuItemVisibility can change it later.
        m_fullscreenMenuItem = menu.findItem(R.id.action_fullscreen);
        return super.onCreateOptionsMenu(menu);
    }

    private MenuItem m_fullscreenMenuItem;

    /**
     * Relies on onCreateOptionsMenu having run, since the item is only captured there.
     */
    public void setFullscreenMenuItemVisibility(boolean isVisible) {
        m_fullscreenMenuItem.setVisible(isVisible);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_fullscreen:
                m_fullscreenManager.toggleFullscreenOn(true);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // While a custom view is up, the rotation is only recorded, and hideCustomView turns
        // fullscreen off and marks the painter outdated once the custom view closes; otherwise
        // both happen now.
        if (m_customViewShown) {
            m_orientationChanged = true;
        } else {
            m_fullscreenManager.toggleFullscreenOff();
            m_fullscreenScaleOutPainter.markAsOutdated();
        }

        // The soft keyboard is hidden on every configuration change.
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(m_webView.getWindowToken(), 0);
    }

    @Override
    protected void onDestroy() {
        // The custom view is closed first so its callback is notified before the WebView is
        // destroyed.
        if (m_customViewShown)
            hideCustomView();

        // Cleared before destroy so a background Tin Can result arriving later skips the
        // JavaScript callback.
        m_webViewActive = false;
        m_webView.loadUrl("about:blank");
        m_webView.clearCache(true);
        m_webView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        m_webView.onPause();
        // hideCustomView does nothing when no custom view is shown, so it is called
        // unconditionally.
        hideCustomView();
        super.onPause();
        // Cleared after super.onPause so openUrl ignores requests from page script while paused.
        m_activityIsRunning = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        m_webView.onResume();
        m_activityIsRunning = true;
    }

    @Override
    public void onBackPressed() {
        // If a view is being displayed fullscreen, return to non-fullscreen view
        if (m_customViewShown) {
            hideCustomView();
        } else {
            super.onBackPressed();
        }
    }

    @AfterViews
    protected void init() {
        // Computed once; onPageStarted and onLoadResource compare against this exact string to
        // drive the preloader.
        String url = getContentItemViewUrl(contentItem);

        initWebView(url);

        m_webView.loadUrl(url);
        m_webViewActive =  true;

        // The fullscreen helpers are set up after the WebView exists because the manager becomes
        // its touch listener.
        m_fullscreenScaleOutPainter.init(this);
        m_fullscreenManager.init(this, m_fullscreenScaleOutPainter);
        m_webView.setOnTouchListener(m_fullscreenManager);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void initWebView(final String contentUrl) {
        WebSettings webSettings = m_webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setSupportZoom(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of WebView contents is turned on only for debuggable builds on
            // KitKat and later, where the API exists.
            if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        String userAgent = webSettings.getUserAgentString();
        // The token is appended to the default user agent string rather than replacing it.
        webSettings.setUserAgentString(userAgent + " bsgmobile");
        webSettings.setAllowFileAccessFromFileURLs(true);


        m_webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                showCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                hideCustomView();
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d("ismplayer", consoleMessage.messageLevel().toString()
                        + ": " + consoleMessage.message()
                        + "(" + consoleMessage.sourceId()
                        + ":" + consoleMessage.lineNumber() + ")"
                );
                // Returning false leaves default console handling in place after logging.
                return false;
            }
        });

        m_webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Command URLs are consumed first, then URLs outside the current directory go to
                // ViewUrlActivity; returning false lets the WebView load everything else itself.
                if (m_urlHandler.isCommandUrl(url)) {
                    m_urlHandler.handleCommandUrl(url);
                    return true;
                } else if (!allowOpenUrlInThisWindow(url)) {
                    openUrl(url);
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Shows the preloader only when the main content URL starts loading, not for later
                // navigations.
                if (!m_preloader.isShown()) {
                    if (url.equals(contentUrl))
                        m_preloader.setVisibility(View.VISIBLE);
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Any file: URL, with the scheme matched case-insensitively, that lies outside the
                // item's external directory gets an empty text/plain response instead of the file;
                // other URLs load normally.
                if (url != null && url.regionMatches(true, 0, "file:", 0, 5) && !isInsideContentDir(url)) {
                    return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
                }
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                // The first resource other than the main page hides the preloader, which can be
                // before onPageFinished.
                if (m_preloader.isShown()) {
                    if (!url.equals(contentUrl))
                        m_preloader.setVisibility(View.GONE);
                }
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (m_preloader.isShown())
                    m_preloader.setVisibility(View.GONE);

                // Only the first finish counts as a fresh load; later finishes keep m_pageLoaded
                // true.
                boolean pageHasJustLoaded = !m_pageLoaded;
                m_pageLoaded = true;

                // Before KitKat, offline content is reloaded once right after its first load.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT &&
                        pageHasJustLoaded && contentItem.isOffline()) {
                    // The reload fires onPageFinished again, but pageHasJustLoaded is then false,
                    // so it happens once.
                    m_webView.reload();
                }

                super.onPageFinished(view, url);
            }
        });
    }

    private String getContentItemBaseUrl(ContentItem contentItem) {
        String baseUrl = contentItem.getBaseUrl();
        if (contentItem.isOffline()) {
            IContentManager contentManager = PlayerApp.getAppContext().getContentManager();
            File indexFile = contentManager.getContentItemExternalFile(contentItem, contentItem.getIndexSrc());
            if (indexFile.exists())
                baseUrl = "file://" + indexFile.getParentFile().getAbsolutePath() + "/";
        }
        return baseUrl;
    }

    private boolean isInsideContentDir(String url) {
        // Canonical paths resolve .. and symbolic links, so base/../x no longer starts with base;
        // the added separator keeps a sibling like base2 from matching, and an IO failure or a URL
        // with no path counts as outside.
        String path = Uri.parse(url).getPath();
        if (path == null)
            return false;
        try {
            IContentManager contentManager = PlayerApp.getAppContext().getContentManager();
            String baseDir = contentManager.getContentItemExternalDir(contentItem).getCanonicalPath();
            String filePath = new File(path).getCanonicalPath();
            return filePath.equals(baseDir) || filePath.startsWith(baseDir + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private String getContentItemViewUrl(ContentItem contentItem) {
        String url = getContentItemBaseUrl(contentItem);
        url += contentItem.getIndexSrc();
        url += contentItem.getParams();
        url += "#insideApp";
        return url;
    }

    private void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // Remembers whether the page was already fullscreen and resets the orientation flag before
        // forcing fullscreen, so hideCustomView can restore the earlier state.
        m_mainViewInFullscreen = m_fullscreenManager.isFullscreen();
        m_orientationChanged = false;
        m_fullscreenManager.toggleFullscreenOn(false);

        // The WebView is hidden and the supplied view shown in the container in its place.
        m_webView.setVisibility(View.GONE);

        m_customViewContainer.addView(view);
        m_customViewContainer.setVisibility(View.VISIBLE);
        m_customViewCallback = callback;
        m_customViewShown = true;
    }

    private void hideCustomView() {
        if (m_customViewShown) {
            // Cleared first, so a repeated call from onPause, onBackPressed, onDestroy or the
            // chrome client does nothing.
            m_customViewShown = false;

            // Hide the custom view.
            m_customViewContainer.removeAllViews();
            m_customViewContainer.setVisibility(View.GONE);

            // The WebView is told the view is gone before it is shown again.
            m_customViewCallback.onCustomViewHidden();
            m_customViewCallback = null;

            m_webView.setVisibility(View.VISIBLE);

            // Fullscreen is turned off unless it was on before the custom view opened and
            // orientation stayed the same; after a rotation the painter is also marked outdated,
            // as onConfigurationChanged does otherwise.
            if (!m_mainViewInFullscreen || m_orientationChanged) {
                m_fullscreenManager.toggleFullscreenOff();
                if (m_orientationChanged)
                    m_fullscreenScaleOutPainter.markAsOutdated();
            }
        }
    }

    private boolean allowOpenUrlInThisWindow(String url) {
        boolean allow = true;
        if (m_pageLoaded) {
            String currentUrl = m_webView.getUrl();
            String baseUrl = currentUrl.substring(0, currentUrl.lastIndexOf("/") + 1);
            if (!url.startsWith(baseUrl) || url.substring(baseUrl.length()).contains("/"))
                allow = false;
        }
        return allow;
    }

    /**
     * Dropped silently once the WebView is inactive; KitKat and later use evaluateJavascript with
     * no result callback, older versions load a javascript: URL.
     */
    private void callJavascript(String jsCode) {
        if (!m_webViewActive)
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            m_webView.evaluateJavascript("javascript: " + jsCode, null);
        }
        else {
            m_webView.loadUrl("javascript: " + jsCode);
        }
    }


    @Override
    public void openUrl(String url) {
        // Ignored while paused, so page script cannot open the URL viewer from the background.
        if (m_activityIsRunning)
            ViewUrlActivity_.intent(this).contentItem(contentItem).url(url).start();
    }

    /**
     * Runs off the UI thread through the generated subclass; a sent request yields its response
     * body, a postponed one an empty string, and any other status leaves null, which the callback
     * reports as false.
     */
    @Override
    @Background
    public void sendTincanRequest(String requestId, TincanRequest request) {
        ITincanSender tincanSender = PlayerApp.getAppContext().getTincanSender();
        ITincanSender.SendRequestResult result = tincanSender.sendRequest(request);

        // Skipped when the activity has been destroyed meanwhile.
        if (m_webViewActive) {
            String response = null;
            switch (result.status()) {
                case REQUEST_WAS_SENT:
                    response = result.response();
                    break;
                case REQUEST_WAS_POSTPONED:
                    response = "";
                    break;
            }
            sendTincanResponse(requestId, response);
        }
    }

    /**
     * Posted to the UI thread because the WebView is only touched there.
     */
    @UiThread
    protected void sendTincanResponse(String requestId, String response) {
        // The response is escaped for a single-quoted JavaScript string: id r1 and response
        // {"a":1} produce onRequestComplete('r1', true, '{\"a\":1}'), while null produces ('r1',
        // false, '').
        String completeCallback = String.format("Tincan.MobileHttpTransport.onRequestComplete('%s', %s, '%s')",
                requestId, response == null ? "false" : "true",
                response == null ? "" : StringEscapeUtils.escapeEcmaScript(response));
        callJavascript(completeCallback);
    }
}
