package app.intro.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens a fixed web address in an app that handles ACTION_VIEW.
 */
public class RatesClickListener implements View.OnClickListener {



    /**
     * linked fragment
     */
    public final RatesFragment fragment;

    /**
     * link to the fragment
     * @param ratesFragment rates fragment
     */
    public RatesClickListener(RatesFragment ratesFragment) {
        this.fragment = ratesFragment;
    }

    /**
     * called when the element is clicked
     * @param view clicked view
     */
    @Override
    public void onClick(View view) {
        Uri wUri = Uri.parse("https://www.voiceapp.example");
        Intent intent = new Intent(Intent.ACTION_VIEW, wUri);
        // The fragment's activity field is set in onActivityCreated before this listener is
        // attached. startActivity throws ActivityNotFoundException if no app handles the intent.
        fragment.activity.startActivity(intent);
    }
}
