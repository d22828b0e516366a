/*
 * Intro page with index 3, no title and the same fixed URL as the other pages; its button shows
 * the next text.
 */
package intro.web;

import android.content.Context;

public class IntroPageThree extends IntroWebFragment {

    @Override
    public String getTitle(Context context) {
        return null;
    }

    @Override
    public int getPageIndex() {
        return 3;
    }


    @Override
    public String getUrl() {
        return "www.voip-intro.example";
    }
}
