/*
 * Wraps a DialerFragment in a public final field so it can serve as NoticeDialog's callback.
 */
package n.a.dialer.ui;

    public class DialerFragmentRef implements NoticeDialog.Callback
    {
        public final DialerFragment fragment;
        public DialerFragmentRef(DialerFragment frag)
        {
            fragment = frag;
        }
    }
