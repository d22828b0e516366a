/*
 * Receives content shared from other apps and forwards it to targets that the user picks in the
 * inherited forward picker. onCreate records each accepted stream URI with its MIME type in
 * streamTypes, or the plain text in sharedText, and drops URIs that point into this app's own data
 * directory or own content provider. sendTargets starts a background thread that, for each target,
 * turns every stream into an event chosen by MIME type, then sends the text as a link or as a
 * message, each through sendEvent. The activity opens the tabs screen and finishes without waiting
 * for that thread.
 */
package unique.packagename.messages.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipFormattedUri;

import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import util.StringUtils;

import app.chat.ForwardPickerActivity;
import app.core.messages.NewContactsRepository;
import app.core.messages.share.ContactShareErrorRunnable;
import app.core.messages.share.FileShareErrorRunnable;

import unique.packagename.events.data.AudioAttachmentEventData;
import unique.packagename.events.data.ContactVCardEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.FileEventData;
import unique.packagename.events.data.GroupChatEventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.LinkEventData;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.tabs.TabsFragmentActivity;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;

public class ShareMessagesActivity extends ForwardPickerActivity {
    /**
     * Set only by ACTION_SEND when no stream is attached, so it stays null for streams and
     * multiple sends.
     */
    public String sharedText;
    /**
     * Maps each accepted stream to its MIME type, which may be null when nothing resolved it.
     * Being a HashMap, a repeated URI is kept once and the send order is unspecified.
     */
    public Map<Uri, String> streamTypes = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();

        if(action.equals(Intent.ACTION_SEND)) {
            // For a single send, an attached stream takes priority, and any text in the same
            // intent is ignored.
            if(intent.getParcelableExtra(Intent.EXTRA_STREAM) != null) {
                String type = intent.getType();
                Uri streamUri = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
                // A private URI is dropped silently, which leaves nothing to send for this intent.
                if(!isPrivateUri(streamUri))
                    streamTypes.put(streamUri, type);
            } else
                sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        } else if(action.equals(Intent.ACTION_SEND_MULTIPLE)) {
            ArrayList<Uri> uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            String intentType = intent.getType();
            boolean typeUnspecified = intentType.startsWith("*/");

            for(Uri uri : uriList) {
                if(isPrivateUri(uri))
                    continue;

                String type = intentType;

                if(typeUnspecified) {
                    type = getContentResolver().getType(uri);   // try to use Content Resolver to get mime-type

                    // otherwise guess it from the file extension
                    if(type == null) {
                        // For example, a URI ending in ".pdf" gives the extension "pdf", which
                        // MimeTypeMap maps to its registered type. With no mapping, type stays
                        // null.
                        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                        if(fileExtension != null)
                            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
                    }
                }

                // A null type is stored as well; sendTargets treats it as an empty MIME type.
                streamTypes.put(uri, type);
            }
        }
    }

    /**
     * True for file URIs, or URIs without a scheme, whose canonical path is the app data directory
     * or lies inside it, and for content URIs served by a provider of this package. A null URI,
     * path or authority, or any other scheme, gives false.
     */
    private boolean isPrivateUri(Uri uri) {
        if (uri == null)
            return false;
        String scheme = uri.getScheme();
        if (scheme == null || "file".equalsIgnoreCase(scheme)) {
            String path = uri.getPath();
            if (path == null)
                return false;
            try {
                String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
                // Canonical paths resolve ".." and symbolic links, so a path such as dataDir +
                // "/../" + its last segment + "/x" still counts as inside.
                String target = new File(path).getCanonicalPath();
                // The separator check keeps a sibling directory named dataDir plus a suffix from
                // matching by prefix.
                return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
            } catch (IOException e) {
                // A path that cannot be resolved is treated as private, so the stream is skipped.
                return true;
            }
        }
        if ("content".equalsIgnoreCase(scheme)) {
            String authority = uri.getAuthority();
            if (authority == null)
                return false;
            ProviderInfo info = getPackageManager().resolveContentProvider(authority, 0);
            // A provider that doesn't resolve, or that belongs to another package, gives false.
            return info != null && getPackageName().equals(info.packageName);
        }
        return false;
    }

    @Override
    public void sendTargets(Collection<ForwardTarget> targets) {
        final Collection<ForwardTarget> utargets = targets;
        // Copying and decoding files run on this thread. Error messages are posted back through
        // runOnUiThread by the create methods.
        new Thread(new Runnable() {
            public void run() {
                for(ForwardTarget t : utargets) {

                    // Every stream is copied again for each target, under a newly generated file
                    // name each time.
                    for (Map.Entry<Uri, String> entry : streamTypes.entrySet()) {
                        EventData msg = null;

                        String mime = entry.getValue() != null ? entry.getValue() : "";
                        // Takes the MIME type up to and including the slash: "image/png" gives
                        // indexOf 5 and the prefix "image/". A type with no slash gives indexOf
                        // -1, so substring(0, 0) is "" and the default branch runs.
                        switch (mime.substring(0, mime.indexOf("/") + 1)) {
                            case "audio/":
                                msg = createAudioEvent(entry.getKey(), t.uri);
                                break;

                            case "image/":
                                msg = createImageEvent(entry.getKey(), t.uri);
                                break;

                            case "video/":
                                msg = createVideoEvent(entry.getKey(), t.uri);
                                break;

                            default:
                                // Only the exact type "text/x-vcard" is read as a contact. Other
                                // types, including a null one, go to createFileEvent with the raw,
                                // possibly null, value.
                                if ("text/x-vcard".equals(entry.getValue()))
                                    msg = createVCardEvent(entry.getKey(), t.uri);
                                else
                                    msg = createFileEvent(entry.getKey(), entry.getValue(), t.uri);
                                break;
                        }

                        // msg is null whenever creation failed; sendEvent then does nothing.
                        sendEvent(ShareMessagesActivity.this, msg, t.type);
                    }

                    if(!TextUtils.isEmpty(sharedText)) {
                        EventData msg = null;

                        // find() matches the link pattern anywhere in the text, and a match makes
                        // a link event for any target type.
                        if(NewContactsRepository.urlPatternSms.matcher(sharedText).find())
                            msg = LinkEventData.create(t.uri, sharedText);
                        else {
                            // 3 is a one-to-one message target, 4 a group chat
                            if(t.type == 3) {
                                // For target types other than 3 and 4, msg stays null and nothing
                                // is sent for the text.
                                msg = MessageEventData.create(t.uri, sharedText,
                                        StringUtils.contactRepository.getContact(t.uri));
                            } else if(t.type == 4)
                                msg = GroupChatEventData.create(t.uri, sharedText);
                        }

                        sendEvent(ShareMessagesActivity.this, msg, t.type);
                    }
                }
            }
        }).start();

        // CLEAR_TOP brings an existing tabs activity forward and removes activities above it. The
        // send thread keeps reading this activity's fields after finish().
        Intent mainIntent = new Intent(this, TabsFragmentActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);
        finish();
    }

    /**
     * Copies the stream into attachments/ with a ".wav" extension, whatever the source format is.
     * On IOException it logs and returns null, and the user sees no message.
     */
    private EventData createAudioEvent(Uri contentUri, SipFormattedUri targetUri) {
        File file = new File(new File(StorageUtils.getDirectory("attachments/"),
                EventData.generateName() + ".wav").getPath());
        try {
            StorageUtils.copyToFile(this, contentUri, file);
            return AudioAttachmentEventData.create(targetUri, file.getPath());
        } catch (IOException e) {
            Log.e("ShareMessagesActivity", "", e);
            return null;
        }
    }

    private EventData createImageEvent(Uri contentUri, SipFormattedUri targetUri) {
        File file = new File(new File(StorageUtils.getDirectory("attachments/"),
                EventData.generateName() + ".jpg").getPath());
        // the thumbnail lives next to the image with a "thumb_" prefix
        StringBuilder builder = new StringBuilder(file.getPath());
        // Replaces the last "/" with "/thumb_": for example, ".../attachments/abc.jpg" becomes
        // ".../attachments/thumb_abc.jpg". This relies on "/" being the path separator.
        builder.replace(file.getPath().lastIndexOf("/"), file.getPath().lastIndexOf("/") + 1, "/thumb_");
        File thumbFile = new File(builder.toString());
        try {
            StorageUtils.copyToFile(this, contentUri, file);
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            // Decodes toward 70% of the display size. A 1080x1920 display gives 756x1344.
            ImageSize targetSize = new ImageSize((int) (point.x * 0.7F), (int) (point.y * 0.7F));
            Bitmap bitmap = AppImageLoader.getInstance()
                    .loadImageSync(file.getPath(), targetSize, AppImageLoader.sampledOptions);
            // An image that can't be decoded returns null, and the copied file stays in
            // attachments/.
            if (bitmap == null)
                return null;
            FileOutputStream stream = new FileOutputStream(thumbFile);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                stream.flush();
            } finally {
                stream.close();
            }
            String path = file.getPath();
            if (!path.startsWith("file://"))
                path = "file://" + path;
            return ImageAttachmentEventData.fromImagePath(targetUri, path);
        } catch (IOException e) {
            Log.e("ShareMessagesActivity", "", e);
            return null;
        }
    }

    private EventData createVideoEvent(Uri contentUri, SipFormattedUri targetUri) {
        File file = new File(new File(StorageUtils.getDirectory("attachments/"),
                EventData.generateName() + ".mp4").getPath());
        try {
            StorageUtils.copyToFile(this, contentUri, file);
            // The video event is created only if the image loader returns a bitmap for the copied
            // file. Otherwise the method returns null.
            Bitmap bitmap = AppImageLoader.getInstance().loadImageSync(file.getPath(), null, null);
            if (file.exists() && bitmap != null) {
                // For example, "abc.mp4" becomes "thumb_abc.jpg". replace changes every "mp4" in
                // the name, not just the extension.
                String thumbName = "thumb_" + file.getName().replace("mp4", "jpg");
                FileOutputStream stream = new FileOutputStream(new File(file.getParent(), thumbName));
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                } finally {
                    stream.close();
                }
                return VideoAttachmentEventData.fromVideoPath(targetUri, file.getPath());
            }
            return null;
        } catch (IOException e) {
            Log.e("ShareMessagesActivity", "", e);
            return null;
        }
    }

    /**
     * Reads the vCard line by line and ends each line with '\n', so CRLF line endings become LF
     * and the text always ends with a newline. A null stream returns null without an error
     * message. An IOException or a NullPointerException shows the contact error on the UI thread.
     */
    private EventData createVCardEvent(Uri contentUri, SipFormattedUri targetUri) {
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;
        try {
            InputStream stream = getContentResolver().openInputStream(contentUri);
            if (stream == null)
                return null;
            reader = new BufferedReader(new InputStreamReader(stream));
            String line;
            while ((line = reader.readLine()) != null)
                builder.append(line).append('\n');
            return ContactVCardEventData.fromVCard(targetUri, builder.toString());
        } catch (IOException | NullPointerException e) {
            Log.e("ShareMessagesActivity", "", e);
            runOnUiThread(new ContactShareErrorRunnable(this));
            return null;
        } finally {
            // Closing the reader also closes the stream it wraps.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e("ShareMessagesActivity", "", e);
                }
            }
        }
    }

    /**
     * When prepareSharedFile returns null, the file error is shown on the UI thread and no event
     * is sent.
     */
    private EventData createFileEvent(Uri contentUri, String mimeType, SipFormattedUri targetUri) {
        StorageUtils.SharedFile sharedFile = StorageUtils.prepareSharedFile(this, contentUri, mimeType);
        if (sharedFile != null)
            return FileEventData.create(targetUri, sharedFile);
        runOnUiThread(new FileShareErrorRunnable(this));
        return null;
    }

    /**
     * Does nothing for a null event. Clears confirmationId and rowId so the event carries no identity
     * from an earlier message.
     */
    public static void sendEvent(ShareMessagesActivity activity, EventData event, int eventType) {
        if(event != null) {
            // Only one-to-one targets check the contact of the event's remote URI. If that
            // contact's settings have unicode set, the event state becomes -2 before sending.
            if(eventType == 3) {
                SipFormattedUri forwarderUri = SipFormattedUri.fromUri(event.getRemoteUri());
                Contact contact = StringUtils.contactRepository.getContact(forwarderUri);

                if(contact != null && contact.getSettings() != null && contact.getSettings().unicode)
                    event.state = -2;
            }

            // The event's type is set to the target type, so events created the same way are sent
            // as either one-to-one or group messages.
            event.setType(eventType);
            event.confirmationId = "";
            event.rowId = 0;
            event.send(activity, false);
        }
    }
}
