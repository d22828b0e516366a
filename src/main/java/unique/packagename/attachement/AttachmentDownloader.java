/*
 * Downloads an attachment from the server into a file and reports progress and the outcome as
 * Progress objects. When no Type is set, download() sends a multipart POST to the download
 * endpoint; when one is set, it sends a GET for the attachment path with the account's own
 * credentials. writeResponseToFile streams a 200 body into a temporary file, then renames that
 * file to the destination. As an AsyncTask, progress goes through publishProgress and
 * onProgressUpdate, and the result goes through onPostExecute. executeSync switches to SYNC so the
 * same reporting happens directly on the calling thread.
 */
package unique.packagename.attachement;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import common.http.HttpRequestSender;

import n.a.attachment.AttachmentProgressFactory;
import app.attachment.events.EventFactoryRegistry;
import app.core.features.policies.PoliciesTable;
import app.settings.callbacks.AppSettings;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.EventData;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.features.policies.Policy;
import unique.packagename.util.StorageUtils;

/**
 * Attachment download worker.
 * <p/>
 * Downloads attachment thumbnail or full size from server, either as an AsyncTask or synchronously.
 */
public class AttachmentDownloader extends AsyncTask<Void,Pair<Long,Long>,AttachmentDownloader.DownloadResult> {

    private static final String LOG_TAG = "AttachmentDownloader";

    /**
     * Built once when the class loads and sent only by buildDownloadRequest.
     * buildAttachmentRequest builds its own header from the account.
     */
    public static final String basicAuthHeader =
            new StringBuilder("Basic ").append(
                    Base64.encodeToString(
                            "USERNAME:PASSWORD".getBytes(),
                            Base64.NO_WRAP)).toString();

    public Context context;

    /**
     * Each read of up to 50 KB produces one progress report, so a 200 KB body yields at least four
     * reports.
     */
    private static final int BUFFER_SIZE = 50 * 1024;

    /**
     * Returned by writeResponseToFile when the body could not be written to its destination.
     */
    private static final long WRITE_FAILED = Long.MIN_VALUE;

    /**
     * Accepts null so it can be called on streams that were never opened. Close errors are dropped
     * so they cannot replace the download outcome.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Decides how writeResponseToFile reports progress. executeSync sets it to SYNC before
     * downloading.
     */
    public Mode mode = Mode.ASYNC;
    /**
     * Null selects the download endpoint in download(), while ORIG or THUMB select the attachment
     * path. getSizeType treats null as a thumbnail.
     */
    public Type type = null;
    public String attachmentId;
    public String fileName;
    public int width = 0;
    public int height = 0;

    public EventData event;

    public static enum Type {
        ORIG(""),
        /**
         * Appended right after the attachment base path, so ORIG yields ".../attachment/{id}" and
         * THUMB yields ".../attachment/thumbnail/{id}".
         */
        THUMB("/thumbnail");

        Type(String subpath) {
            this.subpath = subpath;
        }

        public String subpath;
    }

    /**
     * statusCode is the HTTP status, or -1 when the request failed or the body could not be
     * written. bytes is the body's reported length, or 0 when nothing was written.
     */
    public static class DownloadResult {
        public final Integer statusCode;
        public final long bytes;

        public DownloadResult(int statusCode, long bytes) {
            this.statusCode = statusCode;
            this.bytes = bytes;
        }
    }

    public static enum Mode {
        SYNC,
        ASYNC;

        private Mode() {
        }
    }

    public AttachmentDownloader(Context context, AttachmentDownloader.Type type, String fileName, String attachmentId, int w, int h, EventData event) {
        this.context = context;
        this.type = type;
        this.fileName = fileName;
        this.attachmentId = attachmentId;
        this.width = w;
        this.height = h;
        this.event = event;
    }

    /**
     * Leaves width and height at 0, so buildDownloadRequest sends no size fields.
     */
    public AttachmentDownloader(Context context, AttachmentDownloader.Type type, String fileName, String attachmentId, EventData event) {
        this.context = context;
        this.type = type;
        this.fileName = fileName;
        this.attachmentId = attachmentId;
        this.event = event;
    }

    /**
     * w and h are sent only when both are positive. For example, w=200 and h=0 sends neither, so
     * the form carries just id and login.
     */
    public final Request buildDownloadRequest(String attachmentId, int w, int h) {
        AppSettings account = (AppSettings) VippieApplication.getAccount();
        String downloadUrl = VippieApplication.getDataManager().getUrl("/download.ashx");

        MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder();
        multipartBodyBuilder.addFormDataPart("id", attachmentId);
        multipartBodyBuilder.addFormDataPart("l", account.getLogin());
        if (w > 0 && h > 0) {
            multipartBodyBuilder.addFormDataPart("w", String.valueOf(w));
            multipartBodyBuilder.addFormDataPart("h", String.valueOf(h));
        }

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(downloadUrl);
        requestBuilder.addHeader("Authorization", basicAuthHeader);
        requestBuilder.addHeader("User-Agent", HttpRequestSender.getUserAgent());
        requestBuilder.method("POST", multipartBodyBuilder.build());

        return requestBuilder.build();
    }


    /**
     * No method is set, so OkHttp sends a GET. The header carries the current account's login and
     * password, Base64-encoded without line breaks.
     */
    public final Request buildAttachmentRequest(Type attachmentType, String attachmentId) {
        StringBuilder urlBuilder = new StringBuilder(VippieApplication.getDataManager().getUrl("/attachment"));

        urlBuilder
                .append(attachmentType.subpath)
                .append("/").append(attachmentId);

        AppSettings account = AppSettings.getInstance();

        String credentials = String.format("%s:%s", account.getLogin(), account.getPassword());

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(urlBuilder.toString());

        String basicAuthString = new StringBuilder()
                .append("Basic ")
                .append(Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP))
                .toString();
        requestBuilder.addHeader("Authorization", basicAuthString);

        requestBuilder.addHeader("User-Agent", HttpRequestSender.getUserAgent());

        return requestBuilder.build();
    }


    /**
     * Only IOException and IllegalArgumentException are caught, and both map to status -1, as does
     * a failed write. Other statuses pass through with 0 bytes: a 404 becomes DownloadResult(404,
     * 0), which reportResult turns into a failed progress carrying "404".
     */
    public DownloadResult download() {
        try {
            OkHttpClient client = new OkHttpClient();
            Request request;
            if (type == null)
                request = buildDownloadRequest(this.attachmentId, this.width, this.height);
            else
                request = buildAttachmentRequest(this.type, this.attachmentId);

            Response r = client.newCall(request).execute();
            int statusCode = r.code();

            long result = 0;
            if (statusCode == HttpURLConnection.HTTP_OK) {
                result = writeResponseToFile(context, fileName, r);
                if (result == WRITE_FAILED)
                    return new DownloadResult(-1, 0);
            } else {
                // The body is not read on a non-200 response, so it is closed here to release the
                // connection.
                closeQuietly(r.body());
            }

            return new DownloadResult(statusCode, result);
        } catch (IOException io) {
            Log.e(LOG_TAG, "", io);
        } catch (IllegalArgumentException ex) {
            Log.e(LOG_TAG, "", ex);
        }

        return new DownloadResult(-1, 0);
    }

    /**
     * Writes the response body to a temporary file and moves it to the given path.
     *
     * @param path
     * @param r
     * @return Content length reported by the response
     */
    public final long writeResponseToFile(Context context, String path, Response r) {
        // path is the final destination. The body goes to a temporary file first and is moved to
        // path only after the whole stream has been read, so a partial download never sits at
        // path.
        long result = 0;
        long size = 0;
        Calendar c = Calendar.getInstance();
        // The temporary file is named by the current time, to the second, plus a random suffix.
        SimpleDateFormat df = new SimpleDateFormat("yyyyddMMHHmmss", Locale.US);

        StorageUtils.StorageType st = StorageUtils.StorageType.HIDDEN;
        boolean saveToInternal = false;
        String dir = path;
        String internalFilePath;

        boolean saveMedia = false;
        // Only these subtypes, when encrypted and fetched as ORIG, go through the save-media
        // check. Every other download keeps hidden storage and the given path.
        if (this.event != null && (this.event.subtype == 2 || this.event.subtype == 3 || this.event.subtype == 4 || this.event.subtype == 6)) {
            if (this.event.isEncrypted() && this.type != null && this.type.equals(Type.ORIG)) {
                Policy policy;
                // Type 4 events look up the policy with a second argument of 1, all others with 0,
                // keyed by the event's number.
                if (this.event.getType() == 4) {
                    PoliciesTable policies = new PoliciesTable();
                    policy = policies.getPolicy(this.event.number, 1);

                } else {
                    PoliciesTable policies = new PoliciesTable();
                    policy = policies.getPolicy(this.event.number, 0);
                }
                // A stored policy decides. Otherwise the save-media preference applies, and if
                // reading it throws, for instance because the key is absent, saving stays on.
                if (policy.wasWritten) {
                    saveMedia = policy.saveIncomingMedia;
                } else {
                    AppSettings account = (AppSettings) VippieApplication.getAccount();
                    saveMedia = true;
                    try {
                        saveMedia = account.preferences.values.get("settings_key_save_media").getBoolean();
                    } catch (Exception e) {
                        // keep the default
                    }
                }


                // Saving media sends the file to the public attachments directory, under the name
                // after the last "/" of path, so "/a/b/img.jpg" becomes "img.jpg" there. The event
                // is changed and saved before any byte is read.
                if (saveMedia) {
                    st = StorageUtils.StorageType.PUBLIC;
                    saveToInternal = true;
                    String newName = path.substring(path.lastIndexOf("/") + 1);
                    dir = StorageUtils.getDirectory("attachments/", st) + newName;
                    event.flags |= 1;
                    event.values.put("data2", "");
                    event.size = 0;
                    event.save(context, false);
                }
            }
        }
        // The temporary file lives in the attachments directory of the chosen storage type. The
        // random UUID keeps two downloads started in the same second from sharing a name.
        internalFilePath = StorageUtils.getDirectory("attachments/", st) + df.format(c.getTime()) + "_" + UUID.randomUUID().toString();
        File internalTemp = new File(internalFilePath);

        FileOutputStream outputStream = null;
        InputStream fileStream = null;
        try {
            outputStream = new FileOutputStream(internalTemp);
            fileStream = r.body().byteStream();
            size = r.body().contentLength();
            Pair<Long, Long> progress;
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead;
            while ((bytesRead = fileStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
                result += bytesRead;
                progress = new Pair<>(result, size);

                // SYNC reports on the current thread. ASYNC goes through publishProgress, so the
                // report arrives via onProgressUpdate.
                if (mode == Mode.SYNC) {
                    reportProgress(progress);
                } else {
                    publishProgress(progress);
                }
            }
            outputStream.close();
            fileStream.close();

            File oldInternalTemp = new File(internalFilePath);
            boolean successinternal = false;
            if (oldInternalTemp.exists()) {
                File newFileA = new File(dir);
                successinternal = oldInternalTemp.renameTo(newFileA);
            }
            // A failed rename becomes an IOException, so it takes the same cleanup path as a
            // stream error and returns WRITE_FAILED.
            if (!successinternal) {
                throw new IOException("Could not move temporary file to " + dir);
            }

            // A publicly saved file is announced only when a factory exists for the event's type
            // and subtype.
            if (successinternal && saveToInternal) {
                IEventFactory factory = EventFactoryRegistry.getFactory(this.event.getType(), this.event.subtype);
                if (factory != null) {
                    StorageUtils.notifyMediaAdded(context, factory.createMediaItem(this.event));
                }
            }

            // This returns the length the body reported, not the bytes written. The failure path
            // returns WRITE_FAILED.
            return size;
        } catch (Throwable e) {
            // Catches every Throwable thrown while writing, closes both streams and removes the
            // partial temporary file. The returned Long.MIN_VALUE cannot be confused with any
            // reported length, including -1 for an unknown length.
            Log.e(LOG_TAG, "AttachmentManager error downloading file", e);
            closeQuietly(outputStream);
            closeQuietly(fileStream);

            if (internalTemp.exists()) {
                internalTemp.delete();
            }
            return WRITE_FAILED;
        }
    }

    @Override
    public DownloadResult doInBackground(Void... params) {
        return this.download();
    }

    /**
     * Only ORIG maps to FULL. THUMB and a null type both report as THUMBNAIL.
     */
    public final Progress.AttachmentSizeType getSizeType() {
        return (this.type != null ? this.type.equals(Type.ORIG) : false) ? Progress.AttachmentSizeType.FULL : Progress.AttachmentSizeType.THUMBNAIL;
    }

    /**
     * Nothing is posted without an event. The boxed status is compared with 200 by value, and any
     * other status, including -1, yields a failed progress with the status as text.
     */
    public void reportResult(DownloadResult result) {
        if (event == null || result == null)
            return;

        Progress progress;
        if (result.statusCode.equals(200)) {
            progress = AttachmentProgressFactory.createSuccessfulProgress(getSizeType(), event, result.bytes);
        } else {
            progress = AttachmentProgressFactory.createFailedProgress(getSizeType(), event, result.statusCode.toString());
        }

        progress.post();
    }

    /**
     * Only the first pair is read: first is the bytes written so far, second is the reported
     * total.
     */
    public void reportProgress(Pair<Long, Long>... downloadProgress) {
        if (event == null)
            return;

        Progress progress = Progress.create(getSizeType(), event, downloadProgress[0].first, downloadProgress[0].second);
        progress.post();
    }

    /**
     * Runs the task's steps by hand on the calling thread: onPreExecute, the download, then the
     * same reporting onPostExecute does. The mode must be set first, so writeResponseToFile
     * reports progress directly instead of through publishProgress.
     */
    public DownloadResult executeSync() {
        mode = Mode.SYNC;

        onPreExecute();
        DownloadResult result = download();
        reportResult(result);

        return result;
    }

    /**
     * Report result to listeners
     *
     * @param result Download request result
     */
    @Override
    public void onPostExecute(DownloadResult result) {
        reportResult(result);
    }

    @Override
    public void onProgressUpdate(Pair<Long, Long>... downloadProgress) {
        reportProgress(downloadProgress);
    }
}
