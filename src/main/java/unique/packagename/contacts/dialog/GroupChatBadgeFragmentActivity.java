/*
 * Shows a group chat's information as a titleless dialog-style activity that hosts
 * GroupChatInfoFragment in R.id.frame. createIntent stores the group address under
 * EXTRA_GROUP_ADDRESS, and onCreate passes it to the fragment under the key group_id.
 */
package unique.packagename.contacts.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.callmama.rcs.R;

import app.contactdetails.GroupChatInfoFragment;

public class GroupChatBadgeFragmentActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be called before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.details_dialog_activity);

		// Null when the intent was not built by createIntent; the null is passed to the fragment
		// unchanged.
		String groupId = getIntent().getStringExtra(EXTRA_GROUP_ADDRESS);

		Fragment fragment = new GroupChatInfoFragment();

		Bundle bundle = new Bundle();
		bundle.putString("group_id", groupId);
		fragment.setArguments(bundle);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.add(R.id.frame, fragment);
		transaction.commit();
	}

	public static Intent createIntent(@NonNull Context context, @NonNull String groupAddress)
	{
		Intent intent = new Intent(context, GroupChatBadgeFragmentActivity.class);
		intent.putExtra(EXTRA_GROUP_ADDRESS, groupAddress);
		return intent;
	}

	private static final String EXTRA_GROUP_ADDRESS = "extra_address";
}
