/*
 * Loads a top-up web page in a WebView, posting the login and filling placeholders in a configured
 * URL, and closes when a page URL contains "#exit". PopupChromeClient stacks each window a page
 * opens as a child WebView on top of webView and removes the newest one when a window closes. The
 * back key navigates the topmost of these views. setContentLayout, setupProgressBar and
 * onPageProgress are hooks that TopUpPopUp overrides to swap the layout and drive a progress bar.
 * loadFailed is shared by PageClient and onKeyDown and blocks back navigation after a load error
 * until the next onCreate or onResume.
 */
package unique.packagename.features.recharge;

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

import com.callmama.rcs.R;

import lib.voip.log.AppLog;

import app.core.ActivityUtils;
import app.settings.callbacks.AppSettings;

import org.apache.http.util.EncodingUtils;

import unique.packagename.VippieApplication;

public class TopUpActivity extends ActivityUtils {

	public WebView webView;
	public CookieSyncManager cookieSyncManager;
	public Context context;
	public boolean loadFailed;

	/**
	 * Hook called in onCreate after the layout is set; it does nothing here.
	 */
	public void setupProgressBar() {
		// nothing here, progress bar is visible in dialogs
	}

	public void onPageProgress(WebView view, int newProgress, final PopupChromeClient client) {
		// nothing here also
	}

	/**
	 * Called from onCreate; any layout set here must contain R.id.web_view_screen, because
	 * onCreate looks it up right after.
	 */
	public void setContentLayout() {
		this.setContentView(R.layout.web_view);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		loadFailed = false;

		// requestFeature must come before the content view is set, so it runs before
		// setContentLayout.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentLayout();

		context = this;

		// Cookie syncing and cookie acceptance are switched on before the first load;
		// onCreateWindow repeats both for each popup.
		cookieSyncManager = CookieSyncManager.createInstance(this);
		cookieSyncManager.startSync();

		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		webView = (WebView) findViewById(R.id.web_view_screen);

		setupProgressBar();

		webView.setWebViewClient(new PageClient());
		webView.setWebChromeClient(new PopupChromeClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSupportMultipleWindows(true);
		webView.addJavascriptInterface(new JsBridge(), "cpjs");
		webView.getSettings().setAppCacheEnabled(false);

		String postData = "l=" + ((AppSettings) VippieApplication.getAccount()).getLogin();

		AppSettings settings = AppSettings.getInstance();
		String currency = settings.preferences.values.get("currency_code").value.toUpperCase();
		String url = settings.preferences.values.get("topup_page_url").value;
		// Placeholder words in the configured URL are replaced by plain text substitution at every
		// occurrence. With login u1 and currency code eur, the template pay/login/currency becomes
		// pay/u1/EUR. The password is substituted only when its word appears.
		url = url.replace("login", settings.getLogin());
		url = url.replace("currency", currency);
		if (url.contains("password")) url = url.replace("password", settings.getPassword());

		// postUrl sends postData as the POST body, so the login travels in the body and also in
		// the URL when the template has the placeholder.
		webView.postUrl(url, EncodingUtils.getBytes(postData, "base64"));
	}

	// exposed to page scripts as window.cpjs
	public class JsBridge {
	}

	public class PageClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			AppLog.Logger.debug("w onPagefinished poszedl url: " + url);
			// A finished page whose URL contains "#exit" closes the activity. Any other page gets
			// a script that calls window.cpjs.onPageLoaded with the document's html markup wrapped
			// in head tags.
			if (url.contains("#exit")) {
				finish();
			} else {
				view.loadUrl("javascript:window.cpjs.onPageLoaded('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Recorded so that onKeyDown stops using history navigation; it is cleared again only
			// in onCreate and onResume.
			loadFailed = true;
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.contains("#exit")) {
				finish();
				return true;
			}
			// Returning false lets the WebView load the URL itself; only "#exit" links are
			// intercepted, as in onPageFinished.
			return false;
		}

	}

	public final class PopupChromeClient extends WebChromeClient {
		@Override
		public void onCloseWindow(WebView window) {
			// Removes the newest child, which assumes windows close in the reverse order they were
			// opened; with no children pos is -1 and nothing happens.
			int pos = webView.getChildCount() - 1;
			if (pos >= 0) {
				webView.removeViewAt(pos);
			}
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			cookieSyncManager.startSync();
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);

			// Each popup is a new WebView added as a child of webView, so it draws over the page.
			// Reusing this chrome client lets popups open and close further popups the same way.
			WebView popup = new WebView(TopUpActivity.this);
			popup.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			popup.getSettings().setSupportMultipleWindows(true);
			popup.getSettings().setJavaScriptEnabled(true);
			popup.setWebChromeClient(this);
			popup.setWebViewClient(new PageClient());
			webView.addView(popup);
			// The transport in resultMsg carries the new view back to the opener, and sending the
			// message completes the window creation. Returning true reports that a window was
			// created.
			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(popup);
			resultMsg.sendToTarget();
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Forwards progress to the hook so a subclass can display it.
			onPageProgress(view, newProgress, this);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		WebView wv = null;
		try {
			// The topmost popup gets the back key. With no children, getChildAt returns null and
			// the main webView is used instead.
			wv = (WebView) webView.getChildAt(webView.getChildCount() - 1);
		} catch (Throwable e) {
			AppLog.Logger.error("TopUpActivity onKeyDown ", e);
		}

		if (wv == null) {
			wv = webView;
		}
		// Back steps through history only while no load error is recorded; otherwise the key goes
		// to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && wv.canGoBack() && !loadFailed) {
			wv.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		loadFailed = false;
	}
}
