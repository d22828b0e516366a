/*
 * Opens a tweet composer page in a WebView with JavaScript enabled, prefilled with the
 * "EXTRA_MESSAGE" extra, or with the shared invite text from LordaLorHelper when that extra is
 * null or empty.
 */
package unique.packagename.features.lordalor;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.callmama.rcs.R;

import app.core.ActivityUtils;

import app.lordalor.LordaLorHelper;

public class Tweet extends ActivityUtils {
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view);

		WebView web = (WebView) findViewById(R.id.web_view_screen);
		String tmp = getIntent().getStringExtra("EXTRA_MESSAGE");
		web.getSettings().setJavaScriptEnabled(true);
		web.loadUrl("https://twitter.com/intent/tweet?text=" + (TextUtils.isEmpty(tmp) ? LordaLorHelper.getInviteText(this) : tmp));
	}
}
