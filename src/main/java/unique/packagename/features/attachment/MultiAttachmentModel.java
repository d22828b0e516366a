/*
 * Wraps one picked image or video for sending. The constructor works out the media kind from the
 * MIME type, copies the source content into the attachments directory under a generated name, and
 * derives a thumbnail path next to the copy. The Parcelable methods write and read the five fields
 * in one fixed order, so a list of these models can be saved in a Bundle and rebuilt without
 * copying the file again.
 */
package unique.packagename.features.attachment;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;

import unique.packagename.events.data.EventData;
import unique.packagename.util.StorageUtils;

public class MultiAttachmentModel implements Parcelable {
    // 2 = image, 3 = video
    public int mediaType;
    public Uri sourceUri;
    public Uri fileUri;
    public Uri thumbUri;
    public String caption;

    public MultiAttachmentModel(Context context, Uri uri) {
        sourceUri = uri;
        String mimeType = null;
        // Content URIs get their MIME type from the ContentResolver. Any other scheme falls back
        // to the extension found in the URI string.
        if (sourceUri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cR = context.getContentResolver();
            mimeType = cR.getType(sourceUri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(sourceUri.toString());
            // example mimeType could be "image/jpeg" or "video/mp4"
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileExtension.toLowerCase());
        }

        String extension = null;

        // A null MIME type is treated as an image with ".jpg". A known type that is neither image
        // nor video leaves mediaType at 0 and extension null.
        if (mimeType != null) {
            if (mimeType.startsWith("image/")) {
                mediaType = 2;
                extension = ".jpg";
            } else if (mimeType.startsWith("video/")) {
                mediaType = 3;
                extension = ".mp4";
            }
        } else {
            mediaType = 2;
            extension = ".jpg";
        }

        // other types get the literal "null" as suffix
        String fileName = EventData.generateName() + extension;

        File dstFile = new File(StorageUtils.getDirectory("attachments/" ), fileName);
        // A failed copy is only logged, and fileUri and thumbUri below are still derived from
        // dstFile.
        try {
            StorageUtils.copyToFile(context, sourceUri, dstFile);
        } catch (IOException e) {
            Log.e("MultiAttachmentModel", "", e);
        }

        fileUri = Uri.parse(dstFile.getPath());
        StringBuilder address = new StringBuilder(fileUri.getPath());
        // Swaps the last "/" for "/thumb_", so ".../attachments/abc.mp4" becomes
        // ".../attachments/thumb_abc.mp4". For video the text after the last dot then becomes
        // "jpg", giving ".../thumb_abc.jpg". Images keep their ".jpg".
        address.replace(fileUri.getPath().lastIndexOf("/"), fileUri.getPath().lastIndexOf("/") + 1, "/" + "thumb_");
        if (mediaType == 3) {
            String extensionThumb = "jpg";
            int p = address.lastIndexOf(".");
            address.replace(p + 1, address.length(), extensionThumb);
        }
        thumbUri = Uri.parse(address.toString());

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The order of these writes must match the reads in the Parcel constructor exactly.
        parcel.writeInt(mediaType);
        parcel.writeParcelable(sourceUri, flags);
        parcel.writeParcelable(fileUri, flags);
        parcel.writeParcelable(thumbUri, flags);
        parcel.writeString(caption);
    }

    public MultiAttachmentModel(Parcel in) {
        mediaType = in.readInt();
        sourceUri = in.readParcelable(Uri.class.getClassLoader());
        fileUri = in.readParcelable(Uri.class.getClassLoader());
        thumbUri = in.readParcelable(Uri.class.getClassLoader());
        caption = in.readString();
    }

    /**
     * Parcelable needs this creator so getParcelableArrayList can rebuild the saved list when the
     * activity is recreated.
     */
    public static final Creator<MultiAttachmentModel> CREATOR = new Creator<MultiAttachmentModel>() {
        @Override
        public MultiAttachmentModel createFromParcel(Parcel in) {
            return new MultiAttachmentModel(in);
        }

        @Override
        public MultiAttachmentModel[] newArray(int size) {
            return new MultiAttachmentModel[size];
        }
    };
}
