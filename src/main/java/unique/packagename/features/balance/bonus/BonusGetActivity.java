/*
 * Shows a bonus page in a WebView popup and asks for a balance refresh when the screen is
 * destroyed. onCreate enables cookies and JavaScript and loads the page address from app settings.
 * BonusChromeClient opens each script-requested window as a child WebView stacked inside webView,
 * and onCloseWindow drops the last child. PageWebViewClient finishes the activity on any URL
 * containing #exit and records load errors in loadFailed. onKeyDown uses that flag to decide
 * whether back steps through page history or closes the screen.
 */
package unique.packagename.features.balance.bonus;

import app.settings.callbacks.AppSettings;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callmama.rcs.R;

import app.core.features.AppComponent;
import app.core.ActivityUtils;

import app.balance.bonus.BonusCloseListener;

import lib.voip.log.AppLog;

import unique.packagename.VippieApplication;
import unique.packagename.features.balance.IBalanceHandler;

public class BonusGetActivity extends ActivityUtils {
    public CookieSyncManager cookieSyncManager;
    public WebView webView;
    /**
     * Set by onReceivedError and cleared in onCreate and onResume; while it is true, the back key
     * no longer steps back through page history.
     */
    public boolean loadFailed;
    public ProgressBar progressBar;
    public Context hostContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadFailed = false;
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.webview_popup);
        hostContext = this;

        cookieSyncManager = CookieSyncManager.createInstance(this);
        cookieSyncManager.startSync();

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        webView = (WebView) findViewById(R.id.web_view_screen);
        progressBar = (ProgressBar) findViewById(R.id.web_progress_bar);
        webView.setWebViewClient(new PageWebViewClient());
        webView.setWebChromeClient(new BonusChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setAppCacheEnabled(false);
        ImageView close = (ImageView) findViewById(R.id.message_notification_close_btn);
        close.setOnClickListener(new BonusCloseListener(BonusGetActivity.this));
        TextView title = (TextView) findViewById(R.id.dialog_title);
        title.setText(R.string.account_get_more_title);


        // postUrl with a null body sends a POST to the configured bonus_page_url value.
        webView.postUrl(AppSettings.getInstance().preferences.values.get("bonus_page_url").value, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving the screen asks the balance handler for a REFRESH, but only if the component
        // holder has one.
        IBalanceHandler handler = ((AppComponent) VippieApplication.getComponentHolder()).balanceHandler;
        if (handler != null) {
            handler.handleAction(BonusGetActivity.this, IBalanceHandler.OnAction.REFRESH);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        WebView cw = null;
        try {
            // The last child is the most recent popup window. With no children, getChildAt(-1)
            // returns null; a child that is not a WebView throws on the cast and is logged. In
            // both cases the code falls back to webView.
            cw = (WebView) webView.getChildAt(webView
                    .getChildCount() - 1);
        } catch (Throwable e) {
            AppLog.Logger.error("BonusGetActivity onKeyDown ", e);

        }
        if (cw == null) {
            cw = webView;
        }


        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && cw.canGoBack() && !loadFailed) {
            cw.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }


    public final class BonusChromeClient extends WebChromeClient {

        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {

            // The new popup WebView gets the same JavaScript and multi-window settings and reuses
            // this client, so nested popups stack further. Handing it back through the
            // WebViewTransport message lets the page's window.open load into it.
            cookieSyncManager.startSync();
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptCookie(true);
            WebView newWebView = new WebView(BonusGetActivity.this);
            newWebView.getSettings()
                    .setJavaScriptCanOpenWindowsAutomatically(true);
            newWebView.getSettings().setSupportMultipleWindows(true);
            newWebView.getSettings().setJavaScriptEnabled(true);
            newWebView.setWebChromeClient(this);
            newWebView.setWebViewClient(new PageWebViewClient());
            webView.addView(newWebView);
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            updateProgress(newProgress);
        }

        @Override
        public void onCloseWindow(WebView window) {
            // This assumes the closing window is the child that was added most recently.
            webView.removeViewAt(webView.getChildCount() - 1);
        }
    }

    public class PageWebViewClient extends WebViewClient {


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Any URL containing #exit ends the activity instead of being loaded.
            if (url.contains("#exit")) {
                finish();
                return true;
            }

            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            loadFailed = true;
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            AppLog.Logger.debug("w onPagefinished poszedl url: " + url);
            if (!url.contains("#exit")) {

                // After each load, the page's html markup is passed to the script function
                // window.cpjs.onPageLoaded; an #exit URL that reaches this point closes the screen
                // instead.
                view.loadUrl("javascript:window.cpjs.onPageLoaded('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            } else {
                finish();
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        loadFailed = false;
    }

    public void updateProgress(int progress) {
        // Example: progress 40 while the bar is GONE shows the bar and sets 40; progress 100 sets
        // 100 and then hides the bar again.
        if (progress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
            progressBar.setVisibility(ProgressBar.VISIBLE);

        }
        progressBar.setProgress(progress);
        if (progress == 100) {
            progressBar.setVisibility(ProgressBar.GONE);
        }
    }


}
