/*
 * Posted to the fragment's handler after a rate arrives, so the numbers list redraws with the new
 * rate data.
 */
package app.contact.info;

public class NotifyAdapterRunnable implements Runnable {
    public final ContactInfoFragment fragment;

    public NotifyAdapterRunnable(ContactInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.numbersAdapter.notifyDataSetChanged();
    }
}
