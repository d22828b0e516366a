package app.contact.info;

/**
 * Posted to the found-user page's handler after a rate arrives: redraws the number row.
 */
public class RatesUpdatedRunnable implements Runnable {
    public final FoundUserInfoFragment fragment;

    public RatesUpdatedRunnable(FoundUserInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.numberAdapter != null) {
            fragment.numberAdapter.notifyDataSetChanged();
        }
    }
}
