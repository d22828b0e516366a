/*
 * WebView client that returns false for every URL, so the WebView loads each link itself instead
 * of handing it elsewhere.
 */
package n.a.dialer.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import unique.packagename.dialer.SimpleWebView;

public class SimpleWebViewClient extends WebViewClient {
	public final SimpleWebView view;

	public SimpleWebViewClient(SimpleWebView view)
	{
		this.view = view;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		return false;
	}
}
