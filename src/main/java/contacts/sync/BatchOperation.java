package contacts.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Queues provider operations for the contacts authority and applies them in one applyBatch call.
 * photoUrls are only drained after a batch has been applied.
 */
public final class BatchOperation {
    private static final String AUTHORITY = "com.android.contacts";
    private static final String TAG = "BatchOperation";

    public final ArrayList<ContentProviderOperation> operations;
    // image paths handed to AppImageLoader once a batch has been applied
    public final ArrayList<String> photoUrls;
    public final ContentResolver resolver;
    public Context context;

    public BatchOperation(Context context, ContentResolver resolver) {
        this.context = context;
        this.resolver = resolver;
        operations = new ArrayList<ContentProviderOperation>();
        photoUrls = new ArrayList<String>();
    }

    public void flush() {
        // With no operations nothing is applied, so paths queued in photoUrls wait for a later
        // non-empty flush.
        if (operations.size() == 0) {
            return;
        }
        try {
            int size = operations.size();
            resolver.applyBatch(AUTHORITY, operations);
            // photoUrls is only cleared after applyBatch returns. After a RemoteException both lists
            // keep their contents, and the next flush sends those operations again; a rejected
            // batch is dropped.
            operations.clear();

            if (!photoUrls.isEmpty()) {
                for (String imagePath : photoUrls) {
                    AppImageLoader.getInstance().deleteImage(imagePath);
                }
                photoUrls.clear();
            }
        } catch (final OperationApplicationException e) {
            Log.e(TAG, " storing contact data failed", e);
            operations.clear();
        } catch (final RemoteException e) {
            Log.e(TAG, " storing contact data failed", e);
        }
    }

    public int getOperationCount() {
        return operations.size();
    }
}
