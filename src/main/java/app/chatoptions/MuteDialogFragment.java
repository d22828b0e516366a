/*
 * Dialog for picking a mute period from a list and ticking a checkbox. Both values are kept in
 * public fields that the choice listener reads when OK or Cancel is pressed. Each button passes
 * its button code to the listener and then dismisses the dialog. The listener reference is cleared
 * on cancel, dismiss and destroy, so it is never called after the dialog goes away.
 */
package app.chatoptions;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.callmama.rcs.R;

/**
 * Fragment for mute dialog
 */
public class MuteDialogFragment extends DialogFragment {
	public MuteChoiceListener choiceListener;
	/**
	 * -1 means no row has been tapped yet; otherwise this is the list position of the last tapped
	 * row.
	 */
	public int selectedChoice = -1;
	/**
	 * Changes only through the checkbox listener, so it stays false if the box is never toggled.
	 */
	public boolean muted = false;

	/**
	 * Cancelling by back press or an outside touch drops the listener without calling it, so the
	 * caller hears nothing of the cancel.
	 */
	@Override
	public void onCancel(DialogInterface cancel) {
		super.onCancel(cancel);
		choiceListener = null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setTitle(R.string.mute_chat_label);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (choiceListener != null) {
					choiceListener.onChoice(which);
				}
				// Dismissing after the callback leads to onDismiss, which drops the listener.
				dismiss();
			}
		});
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (choiceListener != null) {
					choiceListener.onChoice(which);
				}
				dismiss();
			}
		});

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.mute_dialog, null);
		ListView listView = (ListView) view.findViewById(R.id.list_view);
		listView.setAdapter(new ArrayAdapter(this.getActivity(), R.layout.mute_diaog_list_row, this.getActivity().getResources().getStringArray(R.array.mute_types)));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View parentView, int position, long id) {
				// Tapping a row only records its position; nothing is reported until a button is
				// pressed.
				selectedChoice = position;
			}
		});

		CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				muted = isChecked;
			}
		});

		// custom content view
		builder.setView(view);
		return builder.create();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		choiceListener = null;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		choiceListener = null;
	}

	public interface MuteChoiceListener {
		void onChoice(int which);
	}
}
