package unique.packagename.dialer;

import android.os.Bundle;

import com.callmama.rcs.R;

import unique.packagename.VippieApplication;

/**
 * The provider's help pages (/help of the web server), shown in the app's web view; open to
 * users who are not signed in yet.
 */
public class HelpActivity extends SimpleWebView {

    public static final String HELP_PATH = "/help";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (!getIntent().hasExtra("extra_uri")) {
            putUri(getIntent(), VippieApplication.getDataManager().buildUrl(HELP_PATH));
            putScopeOfRegisteredUser(getIntent(), false);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.calls_help_title);
    }
}
