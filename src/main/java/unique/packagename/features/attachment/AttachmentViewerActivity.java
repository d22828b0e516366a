package unique.packagename.features.attachment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.callmama.rcs.R;

import app.attachment.AttachmentViewerAdapter;
import app.core.BaseActivity;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;

/**
 * The photos and videos of one chat, full screen, one per page, opened at the one the user tapped.
 * Photos zoom; a video page opens the video in a player. Pages of attachments not yet downloaded
 * show the download's progress.
 */
public class AttachmentViewerActivity extends BaseActivity {

    public static final String EXTRA_ATTACHMENT = "attachment";

    public ViewPager viewPager;
    public AttachmentViewerAdapter adapter;
    public Cursor cursor;
    public EventData attachment;

    public static void setAttachment(Intent intent, EventData attachment) {
        intent.putExtra(EXTRA_ATTACHMENT, attachment);
    }

    /** Same as setAttachment. */
    public static void putAttachment(Intent intent, EventData attachment) {
        setAttachment(intent, attachment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attachment_viewer);
        attachment = getIntent().getParcelableExtra(EXTRA_ATTACHMENT);
        if (attachment == null) {
            finish();
            return;
        }
        cursor = getContentResolver().query(EventsContract.EventColumns.EVENTS_URI,
                EventsContract.EventColumns.EVENTS_PROJECTION,
                "number=? AND subtype IN (2,3) AND deleted=0", new String[] { attachment.number }, "timestamp ASC");
        if (cursor == null || cursor.getCount() == 0) {
            finish();
            return;
        }
        int index = 0;
        while (cursor.moveToNext()) {
            if (cursor.getLong(0) == attachment.rowId) {
                index = cursor.getPosition();
                break;
            }
        }
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        adapter = new AttachmentViewerAdapter(this, cursor);
        viewPager.setAdapter(adapter);
        // The pager repeats the attachments, so starting in the middle lets the user swipe both ways.
        viewPager.setCurrentItem(cursor.getCount() * 2 + index);
    }

    @Override
    public String getScreenTitle() {
        return attachment != null && attachment.name != null ? attachment.name : "";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cursor != null) {
            cursor.close();
        }
    }
}
