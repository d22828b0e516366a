/*
 * Mirrors WebView load progress on the owning IntroWebFragment's progress bar, showing the bar
 * while a page loads and hiding it once progress reaches 100.
 */
package intro.web;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class IntroProgressChromeClient extends WebChromeClient {

    public final IntroWebFragment fragment;

    public IntroProgressChromeClient(IntroWebFragment aThis) {
        this.fragment = aThis;
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        // E.g. a call with 40 while the bar is gone makes the bar visible and then sets 40; a call
        // with 100 sets 100 and then hides the bar.
        if (progress < 100 && fragment.progressBar.getVisibility() == View.GONE) {
            fragment.progressBar.setVisibility(View.VISIBLE);
        }

        fragment.progressBar.setProgress(progress);

        if (progress == 100) {
            fragment.progressBar.setVisibility(View.GONE);
        }
    }

};
