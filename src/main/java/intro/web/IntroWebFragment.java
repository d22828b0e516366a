/*
 * Base for the web-based intro pages: onCreateView inflates intro_web and binds its views to
 * public fields, and onActivityCreated, which runs later, labels the button by page index, wires
 * the skip area to IntroNextClickListener and loads the subclass URL with a progress-reporting
 * chrome client. Subclasses supply only the page index and the URL. IntroNextClickListener and
 * IntroProgressChromeClient reach back into the public fields, so those fields must stay bound
 * while the page is in use.
 */
package intro.web;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callmama.rcs.R;

import app.core.BaseFragment;
import lib.voip.log.AppLog;

@SuppressLint("ValidFragment")
public abstract class IntroWebFragment extends BaseFragment {

    public ImageView dotsView;
    public TextView goButton;

    public LinearLayout skipLayout;
    public WebView webView;
    public ProgressBar progressBar;
    public String url;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AppLog.Logger.error("Fragment rate activity created");

        // Only page index 1 shows the end text; every other index shows the next text.
        if (getPageIndex() == 1) {
            goButton.setText(R.string.intro_end);
        } else {
            goButton.setText(R.string.intro_next);
        }
        skipLayout.setOnClickListener(new IntroNextClickListener(this));

        url = getUrl();
        webView.loadUrl(url);
        webView.setWebChromeClient(new IntroProgressChromeClient(this));
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.intro_web, container, false);

        goButton = v.findViewById(R.id.go);
        webView = v.findViewById(R.id.view);
        skipLayout = v.findViewById(R.id.skip);
        dotsView = v.findViewById(R.id.dots);
        progressBar = v.findViewById(R.id.progress);

        return v;
    }

    public abstract int getPageIndex();

    public abstract String getUrl();
}
