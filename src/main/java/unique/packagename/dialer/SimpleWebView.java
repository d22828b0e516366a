/*
 * Opens the URL from the extra_uri extra in a WebView with JavaScript on and the smallest text
 * size. Callers fill the intent with putUri and putScopeOfRegisteredUser. requiresRegisteredUser
 * reads the second value back, so the base activity can tell whether the page needs a registered
 * user.
 */
package unique.packagename.dialer;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.callmama.rcs.R;

import app.core.BaseActivity;
import n.a.dialer.ui.SimpleWebViewClient;

public class SimpleWebView extends BaseActivity {

    public static void putUri(Intent intent, String uri) {
        intent.putExtra("extra_uri", uri);
    }

    public static void putScopeOfRegisteredUser(Intent intent, boolean value) {
        intent.putExtra("extra_scope_of_registered_user", value);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.web_view);

        String uri = getIntent().getStringExtra("extra_uri");
        // No setter for extra_zooming is shown here; without it zoom is on, and the flag drives
        // both zoom support and the built-in zoom controls.
        boolean zooming = getIntent().getBooleanExtra("extra_zooming", true);

        WebView webView = (WebView) findViewById(R.id.web_view_screen);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setTextSize(WebSettings.TextSize.SMALLEST);
        webView.getSettings().setSupportZoom(zooming);
        webView.getSettings().setBuiltInZoomControls(zooming);
        webView.setWebViewClient(new SimpleWebViewClient(this));

        webView.loadUrl(uri);
    }

    @Override
    public boolean requiresRegisteredUser() {
        // Defaults to true, so a page opened without this extra is treated as needing a registered
        // user.
        return getIntent().getBooleanExtra("extra_scope_of_registered_user", true);
    }

    @Override
    public String getScreenTitle() {
        return null;
    }
}
