/*
 * Screen where the user reviews a batch of images and videos before sending them. Every incoming
 * URI becomes a MultiAttachmentModel, which copies the file. The models are shown both in a
 * four-column grid and in a ViewPager. Listener classes get the activity and work through its
 * public fields. Camera, video and picker results come back through onActivityResult, are appended
 * to the same list, and both adapters are then refreshed. The list and the pending capture URIs go
 * into the instance state, so a recreated activity restores them without copying again.
 */
package unique.packagename.features.attachment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.callmama.rcs.R;
import com.isseiaoki.simplecropview.CropImageView;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import com.nostra13.universalimageloader.core.ImageLoader;

import app.attachment.AttachmentDialogClickListener;
import app.attachment.AttachmentThumbnailTask;
import app.attachment.CancelCropClickListener;
import app.attachment.CaptionTextWatcher;
import app.attachment.DiscardClickListener;
import app.attachment.ActivityHolder;
import app.attachment.MultiAttachmentAdapter;
import app.attachment.MultiAttachmentPagerAdapter;
import app.attachment.PageChangeListener;
import app.attachment.SaveCropClickListener;
import app.attachment.ToolbarClickListener;

import app.contact.info.ContactRepository;
import app.core.chat.group.GroupChatThreadStore;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import util.StringUtils;

import app.core.BaseActivity;

import unique.packagename.events.data.EventData;
import unique.packagename.features.gallery.MediaPickerActivity;
import unique.packagename.service.cloud.MyFirebaseMessagingService;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;

public class MultiAttachmentsActivity extends BaseActivity {

    /**
     * The grid and pager adapters both hold this list. After every change it is assigned to them
     * again and both are notified.
     */
    public ArrayList<MultiAttachmentModel> attachments = new ArrayList<>();
    /**
     * Output target of a pending camera capture. It is saved in the instance state because
     * onActivityResult reads it after the camera returns.
     */
    public Uri cameraImageUri;
    public Uri videoUri;
    public MultiAttachmentAdapter attachmentAdapter;
    public MultiAttachmentPagerAdapter pagerAdapter;
    public ViewPager viewPager;
    public RelativeLayout cropBar;
    public TextView captionView;
    public EventData replayMessage;
    public int attachmentType;
    public SipUri sipUri;
    public Contact contact;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("MultiAttachmentActivity", "onCreate");
        setContentView(R.layout.multi_image_capture);
        contact = getIntent().getParcelableExtra("contact");
        captionView = (TextView) findViewById(R.id.caption);
        replayMessage = getIntent().getParcelableExtra("replay_message");
        attachmentType = getIntent().getIntExtra("type", 0);
        sipUri = getIntent().getParcelableExtra("EXTRA_SIP_URI");

        // On first creation the intent's URIs are copied into models, skipping null entries. On
        // recreation the already-copied models are restored instead.
        if (savedInstanceState == null) {
            ArrayList<Uri> uris = getIntent().getParcelableArrayListExtra("EXTRA_LIST_ATTACHMENT_URIS");
            for (Uri uri : uris) {
                if (uri != null) {
                    attachments.add(new MultiAttachmentModel(MultiAttachmentsActivity.this, uri));
                }
            }
        } else {
            attachments = savedInstanceState.getParcelableArrayList("SAVE_INSTANCE_LIST_ATTACHMENT_URIS");
            cameraImageUri = savedInstanceState.getParcelable("SAVE_INSTANCE_ATTACHMENT_URI");
            videoUri = savedInstanceState.getParcelable("SAVE_INSTANCE_VIDEO_ATTACHMENT_URI");
        }

        String title = "";

        // 3: single contact, 4: group chat
        if (3 == attachmentType) {
            // For a single contact the title prefers the repository's display name, then the SIP
            // URI's display name, then its user part.
            Contact sender = ((ContactRepository) StringUtils.contactSource).queryPairUser(sipUri.toFormattedUri());
            if (sender != null) {
                title = sender.displayName;
            } else {
                title = sipUri.displayName;
                if (TextUtils.isEmpty(title))
                    title = sipUri.getUser();
            }
        } else if (4 == attachmentType) {
            // A group chat is titled with the stored thread's name, looked up by the SIP user
            // part.
            title = GroupChatThreadStore.getInstance().loadThread(this, sipUri.getUser()).name;
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        if (recyclerView != null) {
            // The cell width is computed for four columns to match the GridLayoutManager span
            // below.
            float itemWidth = MyFirebaseMessagingService.PushHelpers.calcItemWidth(this, 4);
            attachmentAdapter = new MultiAttachmentAdapter(attachments, itemWidth, new ActivityHolder(this));
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.setAdapter(attachmentAdapter);
            recyclerView.addItemDecoration(new GridSpacingDecoration(this));
        }

        Button sendButton = (Button) findViewById(R.id.send);
        Button discardButton = (Button) findViewById(R.id.cancel);
        if (sendButton != null)
            sendButton.setOnClickListener(new ToolbarClickListener(this));
        if (discardButton != null)
            discardButton.setOnClickListener(new DiscardClickListener(this));
        captionView.addTextChangedListener(new CaptionTextWatcher(this));

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new MultiAttachmentPagerAdapter(this, attachments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new PageChangeListener(this));

        cropBar = (RelativeLayout) findViewById(R.id.crop_bar);
        Button cropCancel = (Button) findViewById(R.id.crop_cancel);
        Button cropSave = (Button) findViewById(R.id.save);
        if (cropCancel != null)
            cropCancel.setOnClickListener(new CancelCropClickListener(this));
        if (cropSave != null)
            cropSave.setOnClickListener(new SaveCropClickListener(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK change nothing. The request codes match startImageCapture
        // (2), openMediaPicker (4) and startVideoCapture (5).
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 2:
                    attachments.add(new MultiAttachmentModel(MultiAttachmentsActivity.this, cameraImageUri));
                    break;
                case 4:
                    if (data != null) {
                        ArrayList<Uri> uris = data.getParcelableArrayListExtra("multi_uris");
                        if (uris != null)
                            for (Uri uri : uris) {
                                attachments.add(new MultiAttachmentModel(MultiAttachmentsActivity.this, uri));
                            }
                    }
                    break;
                case 5:
                    attachments.add(new MultiAttachmentModel(MultiAttachmentsActivity.this, videoUri));
                    break;
            }
            attachmentAdapter.attachments = attachments;
            attachmentAdapter.notifyDataSetChanged();
            pagerAdapter.attachments = attachments;
            pagerAdapter.notifyDataSetChanged();
            // The index equals the size, one past the last item. ViewPager clamps it to the last
            // page, so the newest attachment is shown.
            viewPager.setCurrentItem(attachments.size());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.image_capture, menu);

        // Crop and rotate are hidden when the page in view is a video.
        if (attachments.get(viewPager.getCurrentItem()).mediaType == 3) {
            menu.findItem(R.id.image_crop).setVisible(false);
            menu.findItem(R.id.image_rotate).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ExifInterface exif;
        View currentView;
        int position;

        switch (item.getItemId()) {
            case R.id.image_rotate:
                try {
                    // Rotation rewrites the EXIF orientation tag of the copied file and leaves the
                    // pixels alone. Undefined or normal becomes 90, 90 becomes 180, 180 becomes
                    // 270, and 270 becomes normal. Flipped or transposed values match no case and
                    // are saved unchanged.
                    exif = new ExifInterface(attachments.get(viewPager.getCurrentItem()).fileUri.getPath());
                    switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
                        case ExifInterface.ORIENTATION_UNDEFINED:
                            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
                            break;
                        case ExifInterface.ORIENTATION_NORMAL:
                            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_180));
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
                            break;
                    }
                    exif.saveAttributes();
                    // Pager pages are looked up by the tag "PagerAdapterItem" plus their position.
                    // A null result means that page's view does not exist right now, so only the
                    // file is updated.
                    currentView = viewPager.findViewWithTag("PagerAdapterItem" + viewPager.getCurrentItem());
                    if (currentView != null) {
                        position = viewPager.getCurrentItem();
                        // reload the rotated image, bypassing the cached copy
                        ImageLoader imageLoader = AppImageLoader.getInstance();
                        CropImageView imageView = (CropImageView) currentView.findViewById(R.id.image);
                        String path = pagerAdapter.attachments.get(position).fileUri.getPath();
                        AppImageLoader.getInstance().deleteImage(path);
                        imageLoader.displayImage(path, imageView);
                    }
                } catch (IOException e) {
                    Log.e("MultiAttachmentActivity", "error with rotate image", e);
                }
                return true;
            case R.id.image_crop:
                // Turns on the crop overlay of the page in view and shows the crop bar. The cancel
                // and save buttons on that bar have their listeners set in onCreate.
                position = viewPager.getCurrentItem();
                currentView = viewPager.findViewWithTag("PagerAdapterItem" + position);
                if (currentView != null) {
                    CropImageView imageView = (CropImageView) currentView.findViewById(R.id.image);
                    imageView.setCropEnabled(true);
                    cropBar.setVisibility(View.VISIBLE);
                }
                return true;
            case R.id.image_delete:
                // Deletes the copied file, plus the thumbnail file for a video, then removes the
                // model at the current position and refreshes both adapters.
                if (attachments.isEmpty()) {
                    return true;
                }
                File file = new File(attachments.get(viewPager.getCurrentItem()).fileUri.getPath());
                file.delete();
                if (attachments.get(viewPager.getCurrentItem()).mediaType == 3) {
                    File fileTmp = new File(attachments.get(viewPager.getCurrentItem()).thumbUri.getPath());
                    fileTmp.delete();
                }

                attachments.remove(viewPager.getCurrentItem());
                attachmentAdapter.attachments = attachments;
                attachmentAdapter.notifyDataSetChanged();
                pagerAdapter.attachments = attachments;
                pagerAdapter.notifyDataSetChanged();
                return true;
            default:
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in onCreate.
        outState.putParcelableArrayList("SAVE_INSTANCE_LIST_ATTACHMENT_URIS", attachments);
        outState.putParcelable("SAVE_INSTANCE_ATTACHMENT_URI", cameraImageUri);
        outState.putParcelable("SAVE_INSTANCE_VIDEO_ATTACHMENT_URI", videoUri);
        super.onSaveInstanceState(outState);
    }

    /**
     * Packs the extras that onCreate reads, so the keys must match. The loop only logs each URI.
     */
    public static Intent createIntent(FragmentActivity context, ArrayList<Uri> uris, SipUri sipUri, int attachmentType, EventData replayMessage, Contact contact) {
        Intent intent = new Intent(context, MultiAttachmentsActivity.class);
        for (Uri uri : uris) {
            Log.e("TESTY", "uri to " + uri);
        }
        intent.putParcelableArrayListExtra("EXTRA_LIST_ATTACHMENT_URIS", uris);
        intent.putExtra("EXTRA_SIP_URI", sipUri);
        intent.putExtra("type", attachmentType);
        intent.putExtra("replay_message", replayMessage);
        intent.putExtra("contact", contact);
        return intent;
    }

    /**
     * The camera writes to one fixed file name in external storage, shared through FileProvider.
     * The URI is stored first so that request code 2 in onActivityResult can copy it. If no camera
     * app exists, this is only logged.
     */
    public static void startImageCapture(MultiAttachmentsActivity activity) {

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        activity.cameraImageUri = FileProvider.getUriForFile(activity, "com.callmama.rcs.provider", new File(Environment.getExternalStorageDirectory(), "tmp_sms_img.jpg"));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, activity.cameraImageUri);
        try {
            activity.startActivityForResult(intent, 2);
        } catch (ActivityNotFoundException e) {
            Log.e("MultiAttachmentActivity", " error with start camera intent", e);
        }
    }

    /**
     * The target is "VID_" plus a yyyyMMdd_HHmmss timestamp and ".mp4". If storage is not mounted,
     * or the attachments directory can't be found or made, uri stays null and that null is passed
     * as the output.
     */
    public static void startVideoCapture(MultiAttachmentsActivity activity) {
        Uri uri = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File file = new File(StorageUtils.getDirectory("attachments/"));
            if (file.exists() || file.mkdirs()) {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                uri = FileProvider.getUriForFile(activity, "com.callmama.rcs.provider", new File(Environment.getExternalStorageDirectory(), "VID_" + timeStamp + ".mp4"));
            }
        }
        activity.videoUri = uri;

        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // EXTRA_DURATION_LIMIT is read in seconds.
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, activity.videoUri);
        activity.startActivityForResult(intent, 5);
    }

    /**
     * The picker is told how many more items it may return, counted against nine. With 3
     * attachments already loaded, max_items is 6. If pagerAdapter is null, no limit extra is
     * added.
     */
    public static void openMediaPicker(MultiAttachmentsActivity activity) {
        int attachmentsCount;

        try {
            Intent i = new Intent(activity, MediaPickerActivity.class);
            if (activity.pagerAdapter != null) {
                attachmentsCount = activity.pagerAdapter.getCount();
                Bundle bundle = new Bundle();
                bundle.putInt("max_items", 9 - attachmentsCount);
                i.putExtras(bundle);
            }
            activity.startActivityForResult(i, 4);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * AttachmentDialogClickListener receives the index of the chosen entry, in the order image,
     * video, gallery.
     */
    public static void showSourceDialog(MultiAttachmentsActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.image_source_dialog));
        CharSequence[] values = new CharSequence[]{
                activity.getString(R.string.image_attachment),
                activity.getString(R.string.video_attachment),
                activity.getString(R.string.gallery_attachment)
        };
        builder.setItems(values, new AttachmentDialogClickListener(activity));
        builder.show();
    }

    /**
     * The thumbnail task runs on its own thread holding the activity, while the activity sets
     * RESULT_OK and finishes at once without waiting for it.
     */
    public static void sendAndFinish(MultiAttachmentsActivity activity) {
        Thread thread = new Thread(new AttachmentThumbnailTask(activity));
        thread.start();
        activity.setResult(RESULT_OK);
        activity.finish();
    }

    @Override
    public String getScreenTitle() {
        return getResources().getString(R.string.vippie_share);
    }

    public interface Callback {}

    /**
     * Spaces the grid cells. The horizontal margin comes straight from a resource. The vertical
     * margin splits the row height left over after the item width, half above and half below.
     */
    public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

        public int horizontalMargin;
        public int verticalMargin;

        public GridSpacingDecoration(Context context) {
            horizontalMargin = context.getResources().getDimensionPixelSize(R.dimen.recycler_margin);
            DisplayMetrics metrics = MultiAttachmentsActivity.this.getResources().getDisplayMetrics();
            float heightItem = context.getResources().getDimension(R.dimen.recycler_height);
            float itemWidth = MyFirebaseMessagingService.PushHelpers.calcItemWidth(MultiAttachmentsActivity.this, 4);
            // Worked example: a row height of 240px at density 2 gives 120. With itemWidth 80, the
            // leftover half is 20. At xdpi 320 the factor is 320/160 = 2, so the margin is 40px.
            float height = heightItem / metrics.density;
            height = (height - itemWidth) / 2;
            float margin = (float) (Math.round(metrics.xdpi / (float) DisplayMetrics.DENSITY_DEFAULT * height));
            verticalMargin = (int) margin;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Every item gets the same offsets on all four sides.
            outRect.set(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
        }
    }

}
