/*
 * Click handler for the unblock confirmation dialog. It sends an unblock request for the contact's
 * phone number on a new thread. Only when the server answers OK does it unblock the contact
 * locally and then, on the UI thread, remove it from the adapter and toggle the empty message. The
 * dialog is dismissed right after the thread starts, without waiting for the request.
 */
package app.blocklist;

import android.view.View;

import androidx.appcompat.app.AlertDialog;
import common.http.HttpRequestSender;

import com.jalvatra.contacts.Contact;

import app.core.http.BlockAction;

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
   public final AlertDialog dialog;
	
	public UnblockClickListener(BlockListActivity a, Contact c, int pos, AlertDialog d)
	{
		this.activity = a;
		this.contact = c;
		this.position = pos;
		this.dialog = d;
	}
	
	@Override
	public void onClick(View arg0)
	{
      new Thread(new Runnable()
      {
          public void run()
          {
              // The flag is false here to ask for unblocking. The save handler in chat options
              // passes the block checkbox state in the same place.
              BlockAction action = new BlockAction(false, contact.getPhone().number);
              // The request blocks until it completes, which is why it runs off the UI thread. For
              // any status other than OK, nothing changes locally or in the list.
              if (HttpRequestSender.execute(activity, action).getStatus() == HttpActionResponse.Status.OK)
              {
                  BlockListActivity.unblockContact(activity, contact);
                  activity.runOnUiThread(new Runnable()
                  {
                      public void run() {
                          // List changes run on the UI thread. Removal is by contact, so earlier
                          // removals that shift the list do not affect it.
                          activity.adapter.contacts
                                  .remove(contact);
                          activity.adapter.notifyDataSetChanged();
                          if (activity.adapter.getCount() == 0)
                              activity.messageLayout.setVisibility(View.VISIBLE);
                          else
                              activity.messageLayout.setVisibility(View.GONE);
                      }
                  });
              }
          }
      }).start();
      dialog.dismiss();
  }
}
