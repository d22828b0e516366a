/*
 * Shows the details of one event: createIntent puts the EventData into the intent under "message",
 * onCreate reads it back, and getFragment passes it to a MessageInfoContainerFragment under the
 * argument key "msg".
 */
package unique.packagename.messages.info;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.callmama.rcs.R;

import messages.info.MessageInfoContainerFragment;

import app.core.BaseFragmentActivity;

import unique.packagename.events.data.EventData;

public class EventDetailsActivity extends BaseFragmentActivity {

    public EventData eventData;

    public static Intent createIntent(Context context, EventData message) {
        Intent intent = new Intent(context, EventDetailsActivity.class);
        intent.putExtra("message", message);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so that eventData is already set if the base setup asks for
        // the fragment.
        eventData = getIntent().getParcelableExtra("message");
        super.onCreate(savedInstanceState);
    }

    @Override
    public Fragment getFragment() {
        Fragment fragment = new MessageInfoContainerFragment();
        Bundle bundle = new Bundle();
        // The fragment argument key is "msg", not the "message" key used for the intent extra.
        bundle.putParcelable("msg", eventData);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.messages_menu_info_label);
    }
}
