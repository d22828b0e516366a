package unique.packagename.features.recharge;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView, which also keeps the address of the last postUrl (its own shadow drops the call). */
@Implements(WebView.class)
public class ShadowPostingWebView extends ShadowWebView {

	public static String lastPostedUrl;

	@Implementation
	protected void postUrl(String url, byte[] postData) {
		lastPostedUrl = url;
	}
}
