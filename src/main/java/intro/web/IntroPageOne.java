/*
 * Intro page with index 1, which makes IntroWebFragment show the end text on its button; it has no
 * title and a fixed URL.
 */
package intro.web;

import android.content.Context;

public class IntroPageOne extends IntroWebFragment {

    @Override
    public String getTitle(Context context) {
        return null;
    }

    @Override
    public int getPageIndex() {
        return 1;
    }

    @Override
    public String getUrl() {
        return "www.voip-intro.example";
    }
}
