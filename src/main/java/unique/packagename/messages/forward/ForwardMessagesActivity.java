/*
 * Lets the user pick targets and forwards the list of messages passed in the intent to each of
 * them. onCreate reads the list, and sendTargets sends every message to every chosen target on a
 * background thread, closing the screen without waiting.
 */
package unique.packagename.messages.forward;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipFormattedUri;

import java.util.ArrayList;
import java.util.Collection;

import util.StringUtils;

import app.chat.ForwardPickerActivity;
import app.contact.info.ContactRepository;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.GroupChatEventData;
import unique.packagename.events.data.MessageEventData;

public class ForwardMessagesActivity extends ForwardPickerActivity
{
    public ArrayList<EventData> messages;

    public static Intent createIntent(Context context, ArrayList<EventData> messages)
    {
        Intent intent = new Intent(context, ForwardMessagesActivity.class);
        intent.putParcelableArrayListExtra("messages_to_forward", messages);
        return intent;
    }

    @Override
    public void sendTargets(Collection<ForwardTarget> targets)
    {
        // finish is called right after the thread starts, so sends may still run after the screen
        // closes; with 2 targets and 3 messages the loops make 6 sends.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                for (ForwardTarget t : targets)
                {
                    for (EventData ed : messages)
                    {
                        SipFormattedUri target = t.uri;
                        EventData toSend;
                        // A one-to-one message sent to a type 4 target is rebuilt as a group chat
                        // event, and a group chat message sent to a type 3 target is rebuilt as a
                        // direct message. Any other pair is copied with the target's user, name
                        // and type.
                        if (ed instanceof MessageEventData && t.type == 4)
                        {
                            toSend = GroupChatEventData.create(target, ed.getContent());
                        }
                        else if (ed instanceof GroupChatEventData && t.type == 3)
                        {
                            final Contact toContact = ((ContactRepository) StringUtils.contactSource).findByUri(target);
                            toSend = MessageEventData.create(target, ed.getContent(), toContact);
                        }
                        else
                        {
                            toSend = ed.copyTo(target.getUser(), target.displayName, t.type);
                        }

                        final Contact contact = ((ContactRepository) StringUtils.contactSource).findByUri(target);
                        // A restricted phone on the target's contact marks the event with status
                        // -2 before it is sent.
                        if (null != contact && null != contact.getPhone() && contact.getPhone().restricted)
                        {
                            toSend.status = -2;
                        }

                        toSend.send(ForwardMessagesActivity.this);
                    }
                }
            }
        }).start();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        messages = getIntent().getParcelableArrayListExtra("messages_to_forward");
        // Without the list the screen shows a notice and closes at once.
        if (messages == null)
        {
            Toast.makeText(this, "Missing messages to forward", Toast.LENGTH_LONG).show();
            finish();
        }
    }
}
