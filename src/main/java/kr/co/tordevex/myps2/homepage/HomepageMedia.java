/*
 * Activity that shows a media URL passed in the intent inside a WebView. onCreate builds the URL,
 * turning a bare YouTube id into a watch or embed link, and configures the WebView. It attaches
 * MyWebViewClient for progress, SSL prompts and renderer loss, and MyFullscreenableChromeClient
 * for progress, full-screen video and microphone grants tied to that URL. Back presses go first to
 * the chrome client's full-screen exit, then to WebView history, then to BackPressCloseHandler.
 * closeFrameLayout tears the WebView down on destroy or renderer loss, after which m_webViewMedia
 * is null and the back handler only closes.
 */
package kr.co.tordevex.myps2.homepage;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import kr.co.tordevex.myps2.BackPressCloseHandler;
import kr.co.tordevex.myps2.ParentActivity;
import kr.co.tordevex.myps2.R;
import kr.co.tordevex.myps2.utilsmy.Utils;

public class HomepageMedia extends ParentActivity implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout m_swipeRefreshLayout = null;
    private ProgressBar m_progressBar;
    private WebView m_webViewMedia = null;
    /**
     * Set when the URL is built as a YouTube embed link. In that case loads and reloads carry a
     * Referer header, and a centre tap is simulated after each page finishes.
     */
    private boolean m_isYoutube_embed = false;

    private BackPressCloseHandler m_backPressCloseHandler = null;


    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);


        Window window = getWindow();
        // Each configuration change hides the system bars again.
        Utils.hideSystemBars(window, WindowInsetsCompat.Type.systemBars());

        Button btnClose = findViewById(R.id.btn_close);
        if (btnClose != null) {
            // The close button shows only in portrait and any other orientation hides it, while
            // onCreate hides it only for landscape.
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                btnClose.setVisibility(View.VISIBLE);
            } else {
                btnClose.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // The WebView is destroyed after the base teardown; if renderer loss already removed it,
        // closeFrameLayout finds no WebView child and does nothing.
        closeFrameLayout();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homepage_media);


        // Set WindowInsets listener
        Utils.setOnApplyWindowInsetsListener(findViewById(R.id.rl_root), false);


        // Set OnBackPressedCallback
        m_backPressCloseHandler = new BackPressCloseHandler(this, R.string.backbutton_homepage);
        final OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                // Handle the back button event
                if (m_webViewMedia != null) {
                    // The cast expects the chrome client set in onCreate; with no client the press
                    // falls through to history and close handling.
                    FullscreenableChromeClient fullscreenableChromeClient = (FullscreenableChromeClient) m_webViewMedia.getWebChromeClient();
                    // Order: leaving full-screen video consumes the press; otherwise the WebView
                    // steps back in its history; only at the first page does the close handler
                    // run.
                    if (fullscreenableChromeClient == null || !fullscreenableChromeClient.onBackPressed()) {
                        if (m_webViewMedia.canGoBack()) {
                            m_webViewMedia.goBack();
                        } else {
                            if (m_backPressCloseHandler != null) {
                                m_backPressCloseHandler.onBackPressed();
                            }
                        }
                    }
                } else if (m_backPressCloseHandler != null) {
                    // the WebView was destroyed (its renderer went away): back only closes
                    m_backPressCloseHandler.onBackPressed();
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);


        // Get intent parameters
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        String media_url = Utils.getBundleString(bundle, "media_url");
        int youtube = Utils.getBundleInt(bundle, "youtube");

        if (youtube > 0 && !Utils.isWebHost(media_url)) {
            if (youtube == 2) {
                media_url = String.format("https://www.youtube.com/watch?v=%s", media_url);
            } else {
                m_isYoutube_embed = true;
                media_url = String.format("https://www.youtube.com/embed/%s", media_url);
            }
        }

        // Checked after the rewrite, which always yields a non-empty link when it applies, so only
        // an empty value left unchanged finishes the activity.
        if (TextUtils.isEmpty(media_url)) {
            finish();
            return;
        }


        // 'close' button
        Button btnClose = findViewById(R.id.btn_close);
        if (btnClose != null) {
            btnClose.setOnClickListener( (v) -> finish() );

            Configuration config = getResources().getConfiguration();
            if (Configuration.ORIENTATION_LANDSCAPE == config.orientation) {
                btnClose.setVisibility(View.GONE);
            } else {
                btnClose.setVisibility(View.VISIBLE);
            }
        }


        // Set progress bar
        m_progressBar = findViewById(R.id.pb_loading);
        if (m_progressBar != null) {
            m_progressBar.setProgress(0);
        }


        // Set swipe refresh layout
        m_swipeRefreshLayout = findViewById(R.id.swiperefresh_media);
        if (m_swipeRefreshLayout != null) {
            m_swipeRefreshLayout.setOnRefreshListener(this);
        }


        // Set WebView
        m_webViewMedia = findViewById(R.id.webview_media);
        if (m_webViewMedia != null) {
            // Set WebSettings
            WebSettings webSettings = m_webViewMedia.getSettings();
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportMultipleWindows(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setDatabaseEnabled(true);
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setAllowUniversalAccessFromFileURLs(true);
            webSettings.setGeolocationEnabled(true);
            // Media may start playing without a user tap.
            webSettings.setMediaPlaybackRequiresUserGesture(false);
            // Every load goes to the network rather than the cache.
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

            m_webViewMedia.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            // Set WebView client
            m_webViewMedia.setWebViewClient(new MyWebViewClient(this));

            // Set WebChrome client
            MyFullscreenableChromeClient webChromeClient = new MyFullscreenableChromeClient(this);
            // The chrome client compares microphone origins with this URL, so it is the final,
            // rewritten one and is set before loading starts.
            webChromeClient.mPageUrl = media_url;
            m_webViewMedia.setWebChromeClient(webChromeClient);

            // load url
            if (m_isYoutube_embed) {
                Map<String, String> extraHeaders = new HashMap<>();
                String referer = String.format("https://%s", getPackageName());
                extraHeaders.put("Referer", referer);
                m_webViewMedia.loadUrl(media_url, extraHeaders);
            } else {
                m_webViewMedia.loadUrl(media_url);
            }
        } else {
            // Without the WebView in the layout there is nothing to show, so the activity closes.
            finish();
        }
    }


    @Override
    public void rxHandleMessage(Message message) {

    }


    protected static class MyWebViewClient extends WebViewClient {
        /**
         * Weak so the client does not keep a finished activity reachable; each callback checks
         * get() for null before touching it.
         */
        protected WeakReference<HomepageMedia> m_activityRef;


        public MyWebViewClient(HomepageMedia activity) {
            m_activityRef = new WeakReference<>(activity);
        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            HomepageMedia activity = m_activityRef.get();
            if (activity != null && activity.m_progressBar != null) {
                // The bar is shown at each page start and hidden in onPageFinished, while
                // onProgressChanged fills it in between.
                activity.m_progressBar.setVisibility(View.VISIBLE);
            }
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            HomepageMedia activity = m_activityRef.get();
            if (activity != null) {
                if (activity.m_progressBar != null) {
                    activity.m_progressBar.setVisibility(View.GONE);
                }

                if (activity.m_isYoutube_embed) {
                    // For embed pages, a tap is simulated at the view's centre each time a page
                    // finishes loading.
                    activity.setTouchView(view);
                }
            }
        }


        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            HomepageMedia activity = m_activityRef.get();
            if (activity != null) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                builder.setMessage(R.string.notification_error_ssl_cert_invalid);
                // The load continues only if the user accepts. If the activity is gone, no dialog
                // appears and the handler gets neither proceed nor cancel.
                builder.setPositiveButton(R.string.str_popup_ssl_continue, (dialog, which) -> handler.proceed());
                builder.setNegativeButton(R.string.str_popup_ssl_cancel, (dialog, which) -> handler.cancel());
                builder.show();
            }
        }


        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // If the renderer was killed rather than crashed, the WebView is torn down and true
            // tells the system the app handled it. After a crash, false is returned, which lets
            // the system end the app process.
            boolean didCrash = detail.didCrash();
            if (!didCrash) {
                HomepageMedia activity = m_activityRef.get();
                if (activity != null) {
                    activity.closeFrameLayout();
                }

                return true;
            }
            else {
                return false;
            }
        }
    }


    protected static class MyFullscreenableChromeClient extends FullscreenableChromeClient {
        protected WeakReference<HomepageMedia> m_activityRef;

        public MyFullscreenableChromeClient(HomepageMedia activity) {
            super(activity);

            // Keeps its own weak reference alongside the strong Activity reference held by the
            // base class.
            m_activityRef = new WeakReference<>(activity);
        }


        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            HomepageMedia activity = m_activityRef.get();
            if (activity != null && activity.m_progressBar != null) {
                // Progress from the WebView, 0 to 100, goes straight to the bar.
                activity.m_progressBar.setProgress(newProgress);
            }
        }
    }


    // Simulates a touch event in the center of the view.
    @SuppressLint("Recycle")
    private void setTouchView(View view) {
        if (view == null) {
            return;
        }

        // Both events share one down time; the up event is stamped 2 ms after the down event.
        long upTime = SystemClock.uptimeMillis();
        // Coordinates are the view's position in its parent plus half its size; e.g. left 0 and
        // width 1080 give x 540.
        float x = view.getLeft() + (view.getWidth() * 0.5f);
        float y = view.getTop() + (view.getHeight() * 0.5f);

        MotionEvent motionEventD = MotionEvent.obtain(upTime, upTime + 100, MotionEvent.ACTION_DOWN, x, y, 0);
        motionEventD.setSource(InputDevice.SOURCE_CLASS_POINTER);

        MotionEvent motionEventU = MotionEvent.obtain(upTime, upTime + 102, MotionEvent.ACTION_UP, x, y, 0);
        motionEventU.setSource(InputDevice.SOURCE_CLASS_POINTER);

        // Down then up is dispatched directly to the view, forming one tap.
        view.dispatchTouchEvent(motionEventD);
        view.dispatchTouchEvent(motionEventU);
    }


    /**
     * The tag and chrome client are detached, and cache, form data, history and SSL choices are
     * cleared, before destroy. The caller removes the view from its parent first.
     */
    private void removeWebView(@Nullable WebView webView) {
        if (webView == null) {
            return;
        }

        webView.setTag(null);
        webView.setWebChromeClient(null);
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();
        webView.clearSslPreferences();

        webView.removeAllViews();
        webView.destroy();
    }


    /**
     * Only the first WebView child of the swipe layout is removed and destroyed. m_webViewMedia
     * becomes null, so back handling treats the page as gone.
     */
    private void closeFrameLayout() {
        if (m_swipeRefreshLayout != null) {
            int childCount = m_swipeRefreshLayout.getChildCount();
            for (int i = 0; i < childCount; ++i) {
                View view = m_swipeRefreshLayout.getChildAt(i);
                if (view instanceof WebView) {
                    WebView webView = (WebView)view;
                    m_swipeRefreshLayout.removeView(webView);
                    removeWebView(webView);
                    m_webViewMedia = null;
                    break;
                }
            }
        }
    }


    @Override
    public void onRefresh() {
        if (m_swipeRefreshLayout == null) {
            return;
        }

        // Reloads the current URL of the first WebView child, repeating the Referer header in the
        // embed case; with a null URL no reload happens.
        int childCount = m_swipeRefreshLayout.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View view = m_swipeRefreshLayout.getChildAt(i);
            if (!(view instanceof WebView)) {
                continue;
            }

            WebView webView = (WebView)view;
            String url = webView.getUrl();
            if (url != null) {
                if (m_isYoutube_embed) {
                    Map<String, String> extraHeaders = new HashMap<>();
                    String referer = String.format("https://%s", getPackageName());
                    extraHeaders.put("Referer", referer);
                    webView.loadUrl(url, extraHeaders);
                } else {
                    webView.loadUrl(url);
                }
            }

            break;
        }

        // The spinner is stopped at once in every case, including when no WebView was found.
        m_swipeRefreshLayout.setRefreshing(false);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The event reaches the views first; this method then returns false.
        super.dispatchTouchEvent(event);

        // Pull-to-refresh is only allowed when the touch starts near the top of the screen
        if (event.getAction() == MotionEvent.ACTION_DOWN ) {
            if (m_swipeRefreshLayout != null) {
                // Only ACTION_DOWN decides: raw Y below 500 pixels on screen enables refresh for
                // that gesture. A touch at 300 enables it and one at 800 disables it, so swipes
                // lower on the page scroll the WebView instead.
                m_swipeRefreshLayout.setEnabled(event.getRawY() < 500);
            }
        }

        return false;
    }
}
