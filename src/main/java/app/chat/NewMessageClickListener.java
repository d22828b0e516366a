/*
 * Routes taps on the three new-message buttons to MsgThreadsFragment.startCreateChat with a code
 * per button: messages_new_free_msg passes 1, messages_new_pay_msg 2 and messages_new_gc_msg 0;
 * any other view id does nothing.
 */
package app.chat;

import android.view.View;

import com.callmama.rcs.R;

public class NewMessageClickListener implements View.OnClickListener {

    public final MsgThreadsFragment fragment;

    public NewMessageClickListener(MsgThreadsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.messages_new_free_msg:
                MsgThreadsFragment.startCreateChat(fragment, 1);
                break;
            case R.id.messages_new_pay_msg:
                MsgThreadsFragment.startCreateChat(fragment, 2);
                break;
            case R.id.messages_new_gc_msg:
                MsgThreadsFragment.startCreateChat(fragment, 0);
                break;
        }
    }
}
