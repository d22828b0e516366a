/*
 * Save handler for the chat options. On a new thread it sends a block or unblock request for the
 * contact's number, according to the block checkbox. Only when the server answers OK does it set
 * the contact's phone label through a batch operation, which is then flushed to the content
 * resolver. On any other status nothing is written.
 */
package app.chatoptions;

import android.view.View;

import common.http.HttpRequestSender;

import contacts.sync.BatchOperation;
import app.contacts.sync.ContactDataBuilder;
import app.core.http.BlockAction;

import unique.packagename.http.HttpActionResponse;
import unique.packagename.widget.PolicyOptionsChatFragment;

public class SettingsSaveClickListener implements View.OnClickListener
{
    public final PolicyOptionsChatFragment fragment;

    public SettingsSaveClickListener(PolicyOptionsChatFragment f)
    {
        fragment = f;
    }

    @Override
    public void onClick(View v)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {

                // The checkbox is read when the worker thread runs, and the same value is used for
                // both the request and the label.
                Boolean boo = fragment.blockCheckBox.isChecked();
                BlockAction action = new BlockAction(boo, fragment.contact.getPhone().number);
                if (HttpRequestSender.execute(fragment.getContext(), action).getStatus() == HttpActionResponse.Status.OK)
                {
                    BatchOperation batchOperation = new BatchOperation(fragment.getContext(), fragment.getContext().getContentResolver());
                    fragment.getContext();
                    ContactDataBuilder builder = new ContactDataBuilder(fragment.contact.id, batchOperation);
                    builder.setPhoneLabel(fragment.contact.getPhone(), boo, fragment.contact);

                    // The label change is only queued in the batch; it is written when flush runs.
                    batchOperation.flush();
                }
            }
        }).start();
    }
}
