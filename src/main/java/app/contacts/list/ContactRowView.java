package app.contacts.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callmama.rcs.R;

/**
 * A single row inflated from contacts_list_row into itself, so it matches the list rows; used as
 * the typed-number footer.
 */
public class ContactRowView extends LinearLayout {

	public TextView nameView;
	
	public ContactRowView(Context context) {
		super(context);
		
		LayoutInflater l = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		l.inflate(R.layout.contacts_list_row, this, true);
		nameView = (TextView) findViewById(R.id.contacts_row_name);
	}
	
	public String getText(){
		return nameView.getText().toString();
	}
}
