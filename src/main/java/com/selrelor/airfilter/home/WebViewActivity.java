/*
 * Shows the page given by the "key_web_url" extra in a WebView. Links that the app's Router can
 * open, and one go-back action URL, are handed to native screens instead. The WebView stays hidden
 * until a page finishes loading. One boolean extra wipes the back history after each navigation,
 * and another closes this screen when the Router takes a link. The back key walks the WebView's
 * own history before leaving.
 */
package com.selrelor.airfilter.home;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selrelor.airfilter.BaseActivity;
import com.selrelor.airfilter.R;
import com.selrelor.airfilter.match.SearchDeviceActivity;
import com.selrelor.airfilter.router.Router;
import com.selrelor.airfilter.widget.TitleBar;

public class WebViewActivity extends BaseActivity {
    private WebView webView;
    private String url;
    private boolean clearHistory;
    private boolean finishSelfOnJump;
    private TitleBar titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        initViews();
    }

    private void initViews() {
        webView = (WebView) findViewById(R.id.webView);
        titleBar = (TitleBar) findViewById(R.id.title_bar);

        // The WebView becomes visible only in onPageFinished, so nothing shows while the first
        // page is still loading.
        webView.setVisibility(View.INVISIBLE);

        readIntent(getIntent());
        loadPage();
    }

    /**
     * A null intent keeps the previous values. A new intent without these extras resets url to
     * null and both flags to false.
     */
    private void readIntent(Intent intent) {
        if (intent != null) {
            url = intent.getStringExtra("key_web_url");
            clearHistory = intent.getBooleanExtra("key_clear_history", false);
            finishSelfOnJump = intent.getBooleanExtra("key_finish_self_on_jump", false);
        }
    }

    /**
     * loadPage installs the clients too, so a URL that only a later intent brings loads with them.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        readIntent(intent);
        // An empty URL leaves the current page in place and in view.
        if (!TextUtils.isEmpty(url)) {
            webView.setVisibility(View.INVISIBLE);
            loadPage();
        }
    }


    private void loadPage() {
        if (!TextUtils.isEmpty(url)) {
            // These settings and both clients are applied again on every load; each call replaces
            // the clients from the previous one.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setBuiltInZoomControls(false);
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            webView.getSettings().setDisplayZoomControls(false);
            webView.setHorizontalScrollBarEnabled(false);
            webView.setVerticalScrollBarEnabled(false);

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    // The title bar follows the title reported by the page.
                    titleBar.setTitle(title);
                }

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                }
            });

            webView.setWebViewClient(new WebViewClient() {


                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                    // This request-based overload is only used from API 21 on; older systems call
                    // the String overload below. Both send the URL through handleUrl, and
                    // returning true stops the WebView from loading it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && request != null) {
                        Uri uri = request.getUrl();
                        if (uri != null) {
                            String url = uri.toString();
                            boolean overriding = handleUrl(url);
                            if (overriding) {
                                return true;
                            }
                        }
                    }
                    return super.shouldOverrideUrlLoading(view, request);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean overriding = handleUrl(url);
                    return overriding ? true : super.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // A certificate error cancels the load, and nothing else is shown to the user.
                    handler.cancel();
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    webView.setVisibility(View.VISIBLE);
                }

                @Override
                public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                    super.doUpdateVisitedHistory(view, url, isReload);
                    // With the flag set, history is cleared after every navigation, so canGoBack
                    // stays false and the back key leaves the screen.
                    if (clearHistory) {
                        view.clearHistory();
                    }
                }
            });

            webView.loadUrl(url);
        }
    }

    private boolean handleUrl(String url) {
        boolean overriding = false;
        // Router routes are checked before the go-back URL. Closing this screen after a route
        // depends on finishSelfOnJump.
        if (Router.canHandle(url)) {
            overriding = true;
            Router.build(url).navigate(this);
            if (finishSelfOnJump) {
                finish();
            }
        } else if (url.equalsIgnoreCase("reemake://action/goback")) {
            startActivity(new Intent(WebViewActivity.this, SearchDeviceActivity.class));
            finish();
            overriding = true;
        }
        return overriding;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // If goBack throws, the default key handling takes over instead, as if there were no
        // history.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            // 返回上个页面
            try {
                webView.goBack();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
