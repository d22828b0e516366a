package app.blocklist;

import android.view.View;

import c.a.k.i_2;
import common.http.HttpRequestSender;

import com.jalvatra.contacts.Contact;

import app.http.BlockContactAction;

import unique.packagename.block.BlockListActivity;
import unique.packagename.http.HttpActionResponse;

/**
 * User unblock click listener
 */
public class UnblockClickListener implements View.OnClickListener
{
	public final BlockListActivity activity;
	public final Contact contact;
	public final int position;
   public final i_2 dialog;
	
	public UnblockClickListener(BlockListActivity a, Contact c, int pos, i_2 d)
	{
		this.activity = a;
		this.contact = c;
		this.position = pos;
		this.dialog = d;
	}
	
	@Override
	public void onClick(View arg0)
	{
      // The unblock request runs on a worker thread. The dialog is dismissed at once, without
      // waiting for the result.
      new Thread(new Runnable()
      {
          public void run()
          {
              BlockContactAction action = new BlockContactAction(false, contact.getPhone().number);
              // Local removal happens only on an OK status. Any other status leaves the list
              // unchanged.
              if (HttpRequestSender.execute(activity, action).getStatus() == HttpActionResponse.Status.OK)
              {
                  BlockListActivity.removeBlockedContact(activity, contact);
                  activity.runOnUiThread(new Runnable()
                  {
                      public void run() {
                          // List changes run on the UI thread. Removal uses the position captured
                          // at construction, so it must still point at this contact.
                          activity.adapter.contacts
                                  .remove(position);
                          activity.adapter.notifyDataSetChanged();
                          if (activity.adapter.getCount() == 0)
                              activity.emptyView.setVisibility(View.VISIBLE);
                          else
                              activity.emptyView.setVisibility(View.GONE);
                      }
                  });
              }
          }
      }).start();
      dialog.dismiss();
  }
}
