/*
 * Uploads a file, optionally with a JPEG thumbnail, and its recipients as one multipart POST
 * through Retrofit and OkHttp, posting progress events for the linked event as the file streams
 * out. uploadAttachment runs the steps synchronously: performUpload calls sendAttachment, whose
 * response text becomes an UploadResult, and notifyResult turns that into a successful or failed
 * progress. The AsyncTask overrides split the same two steps between a background thread and the
 * UI thread. The OkHttp client adds Basic credentials from the current account through attachAuth,
 * while putRecipients sends its own PUT of a recipient list for an existing attachment id.
 */
package n.a.attachment;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import common.http.HttpRequestSender;

import com.google.gson.Gson;

import app.settings.callbacks.AppSettings;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import unique.packagename.VippieApplication;
import unique.packagename.attachement.AttachmentDownloader;
import unique.packagename.attachement.Progress;
import unique.packagename.events.data.EventData;

public class AttachmentUploader extends AsyncTask<Void, Pair<Long, Long>, AttachmentUploader.UploadResult>
{
	public final String filePath;
	public final String recipients;
	public final String fileName;
	public String thumbnailPath;
	public final EventData data;
	@SuppressLint("StaticFieldLeak")
	public final Context context;

	/**
	 * Built once when the class loads, from the data manager's URL for "/attachment" plus a
	 * trailing slash.
	 */
	public static final String baseUrl = VippieApplication.getDataManager().buildUrl("/attachment") + "/";

	public interface UploadApi
	{
		@Multipart
		@POST("/emcd/attachment/")
		retrofit2.Call<ResponseBody> uploadFile(
				@Part MultipartBody.Part recipients,
				@Part MultipartBody.Part dataFile);

		/**
		 * Same request as uploadFile with a third part for the thumbnail; sendAttachment picks it
		 * only when a thumbnail path is given.
		 */
		@Multipart
		@POST("/emcd/attachment/")
		retrofit2.Call<ResponseBody> uploadFileWithThumbnail(
			@Part MultipartBody.Part recipients,
			@Part MultipartBody.Part dataFile,
			@Part MultipartBody.Part thumbnail);
	}

	/**
	 * notifyResult treats any body longer than three characters as success, so "-1" and "500"
	 * count as failures; size is the uploaded file's length, or 0 when the request threw.
	 */
	public static class UploadResult
	{
		public final String body;
		public final long size;

		public UploadResult(String body, long size)
		{
			this.body = body;
			this.size = size;
		}
	}

	/**
	 * Streams the file from a Uri in chunks rather than loading it whole, reporting each chunk to
	 * the linked event's progress; the Context is held weakly.
	 */
	public static class UploadRequestBody extends RequestBody
	{
		public WeakReference<Context> contextRef;
		public ProgressListener progressListener;
		public final String contentType;
		public UploadSource source;

		public final AttachmentDownloader.Type type;

		public static class UploadSource
		{
			public long size;
			public Uri uri;
		}

		public interface ProgressListener
		{
			public void onProgress(final long progress, final long total);
		}

		/**
		 * ORIG maps to FULL and any other type, including null, maps to THUMBNAIL; sendAttachment
		 * always passes ORIG.
		 */
		public final Progress.AttachmentSizeType getSizeType()
		{
			return (this.type != null && this.type.equals(AttachmentDownloader.Type.ORIG))
						   ? Progress.AttachmentSizeType.FULL
						   : Progress.AttachmentSizeType.THUMBNAIL;
		}

		public UploadRequestBody(Context context, UploadSource source, EventData data, AttachmentDownloader.Type type, String contentType)
		{
			this.contextRef = new WeakReference<>(context);
			this.source = source;
			this.type = type;
			this.contentType = contentType;
			// With no EventData the listener does nothing, so progress is posted only for uploads
			// tied to an event.
			this.progressListener = (progress, total) -> {
				if (data != null)
				{
					Progress.create(this.getSizeType(), data, progress, total).post();
				}
			};
		}

		@Override
		public long contentLength()
		{
			// OkHttp uses this as the part's length; sendAttachment fills it from File.length(),
			// which is 0 for a missing file.
			return this.source.size;
		}

		@Override
		public MediaType contentType()
		{
			return MediaType.parse(this.contentType);
		}

		@Override
		public void writeTo(BufferedSink sink) throws IOException
		{
			long fileSize = this.source.size;
			byte[] buffer = new byte[48192];
			InputStream is = null;
			try
			{
				// If the Context has been collected the resolver is null and the next call throws;
				// that, like any open failure, is rethrown as IOException.
				ContentResolver contentResolver = contextRef.get() != null ? contextRef.get().getContentResolver() : null;
				is = contentResolver.openInputStream(source.uri);
			}
			catch (Exception e)
			{
				Log.e("c$a", "Error getting input stream for upload", e);
				throw new IOException("Error getting input stream for upload", e);
			}
			long uploaded = 0;
			try
			{
				int read;
				// Progress is reported before the chunk is counted, so it lags one chunk: a
				// 100000-byte file read in full 48192-byte buffers reports 0, 48192 and 96384 of
				// 100000, never the total; completion is posted separately by notifyResult.
				while ((read = is.read(buffer)) != -1)
				{
					this.progressListener.onProgress(uploaded, fileSize);
					uploaded += read;
					sink.write(buffer, 0, read);
				}
			}
			catch (Throwable t)
			{
				// On failure the stream is closed quietly and the original error rethrown, so a
				// close error cannot replace it.
				if (is != null)
				{
					try
					{
						is.close();
					}catch(Throwable closeError)
					{}
				}
				throw t;
			}
			// Reached only after the whole stream was copied; a failing close here surfaces as
			// IOException.
			is.close();
		}
	}

	public AttachmentUploader(String filePath, String recipients, String fileName,  String thumbnailPath, EventData data, Context context)
	{
		this.filePath = filePath;
		this.recipients = recipients;
		this.fileName = fileName;
		this.thumbnailPath = thumbnailPath;
		this.data = data;
		this.context = context;
	}

	/**
	 * Returns the HTTP status of a PUT to baseUrl plus recId carrying the recipients in form field
	 * "r", or 998 when the exchange throws IOException; credentials are read from the account on
	 * each call.
	 */
	public static int putRecipients(String recipients, String recId) {
		int status = 0;
		AppSettings account = (AppSettings) VippieApplication.getAccount();
		HttpPut hPut = new HttpPut(VippieApplication.getDataManager().buildUrl("/attachment") + "/" + recId);
		String userInfo = String.format("%s:%s", account.getUsername(), account.getPassword());
		// NO_WRAP keeps the Base64 text on one line, as a header value must be.
		String sAuth = "Basic " + Base64.encodeToString(userInfo.getBytes(), Base64.NO_WRAP);
		hPut.setHeader("Authorization", sAuth);
		hPut.setHeader("User-Agent", HttpRequestSender.getUserAgent());
		MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
		entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		entityBuilder.addTextBody("r", recipients);
		hPut.setEntity(entityBuilder.build());
		try {
			status = HttpRequestSender.exchange(hPut).statusCode;
		} catch (IOException e) {
			Log.e("AttachmentUploader", "UploadRecipientsToServer", e);
			status = 998;
		}
		return status;
	}

	/**
	 * Runs the whole upload on the calling thread, blocking until the server answers or the
	 * request fails, then posts the result progress; it does not go through AsyncTask.execute.
	 */
	public static UploadResult uploadAttachment(String filePath, String recipients, String fileName,
												String thumbnailPath, EventData eventData, Context context) {
		AttachmentUploader asyncTask = new AttachmentUploader(filePath, recipients, fileName, thumbnailPath, eventData, context);
		asyncTask.onPreExecute();
		UploadResult result = asyncTask.performUpload();
		asyncTask.notifyResult(result);
		return result;
	}

	/**
	 * IOExceptions that escape sendAttachment become body "-1" with size 0, which notifyResult
	 * reports as failure.
	 */
	public UploadResult performUpload() {
		UploadResult result = null;
		try {
			result = sendAttachment(this.filePath, this.recipients, this.fileName, this.thumbnailPath, this.data);
		}catch(IOException e)
		{
			Log.e("AttachmentUploader", "", e);
			result = new UploadResult("-1", 0);
		}
		return result;
	}

	public void notifyResult(UploadResult u)
	{
		if(this.data != null)
		{
			// Success is judged only by length: "-1" and "500" fail, any longer body succeeds.
			if(u.body.length() > 3)
			{
				//Content Url is ready
				AttachmentProgressFactory.createSuccessfulProgress(null,this.data, u.size).post();
			}else
			{
				//Upload failed
				AttachmentProgressFactory.createFailedProgress(null,this.data, u.body).post();
			}
		}
	}

	@Override
	public UploadResult doInBackground(Void... params) {
		return this.performUpload();
	}

	@Override
	public void onPostExecute(UploadResult u) {
		this.notifyResult(u);
	}

	@Override
	public void onProgressUpdate(Pair<Long, Long>... progress)
	{
		if (this.data != null)
		{
			// Only the first pair is used, first as bytes sent and second as total, with the size
			// type left null.
			Progress.create(null, this.data, progress[0].first, progress[0].second).post();
		}
	}

	/**
	 * Rebuilds each outgoing request with fixed content-type, user agent and Basic Authorization
	 * headers, replacing any same-named ones, while keeping method and body; the account is read
	 * per request, so changed credentials apply to the next upload.
	 */
	public static Response attachAuth(Interceptor.Chain chain) throws IOException
	{
		Request original = chain.request();
		AppSettings account = (AppSettings) VippieApplication.getAccount();
		Request.Builder builder = original.newBuilder()
										   .header("content-type", "multipart/form-data; boundary=xxBOUNDARYxx")
										   .header("User-Agent", HttpRequestSender.getUserAgent())
										   .header(
												   "Authorization",
												   Credentials.basic(
														   account.getUsername(), account.getPassword()
												   )
										   )
										   .method(
												   original.method(),
												   original.body()
										   );
		Request request = builder.build();
		return chain.proceed(request);
	}

	public final UploadResult sendAttachment(String filePath, String recipients, String fileName,
										String thumbnailPath, EventData data) throws IOException
	{
		// A new client is built per upload; connecting may take up to six minutes, and a read or
		// write may stall up to 360 seconds before the call fails.
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		builder.addInterceptor(AttachmentUploader::attachAuth);
		builder.connectTimeout(6L, TimeUnit.MINUTES);
		builder.readTimeout(360L, TimeUnit.SECONDS);
		builder.writeTimeout(360L, TimeUnit.SECONDS);
		OkHttpClient okClient = builder.build();
		String url = AttachmentUploader.baseUrl;
		// Retrofit takes baseUrl only when it ends in "/", as ".../attachment/" does; any other
		// ending throws. UploadApi's absolute path replaces its path, so the upload goes to the
		// base's scheme, host and port + "/emcd/attachment/".
		Gson gson = new Gson();
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(url)
				.client(okClient)
				.addConverterFactory(GsonConverterFactory.create(gson))
				.build();
		UploadApi uploadApi = retrofit.create(UploadApi.class);
		File attachmentFile = new File(filePath);
		File thumbnail = null;
		if (thumbnailPath != null)
		{
			thumbnail = new File(thumbnailPath);
		}
		// Field "r" carries the recipients as UTF-8 bytes with no filename and no media type.
		MultipartBody.Part recipientsPart = MultipartBody.Part.createFormData("r", null, RequestBody.create(null, recipients.getBytes(StandardCharsets.UTF_8)));
		UploadRequestBody.UploadSource uploadSource = new UploadRequestBody.UploadSource();
		uploadSource.size = attachmentFile.length();
		uploadSource.uri = Uri.fromFile(attachmentFile);
		UploadRequestBody requestBody = new UploadRequestBody(this.context, uploadSource, data, AttachmentDownloader.Type.ORIG, fileName);
		// The part's filename is the file's name on disk, not the fileName argument.
		MultipartBody.Part dataFilePart = MultipartBody.Part.createFormData("datafile", attachmentFile.getName(), requestBody);
		retrofit2.Call<ResponseBody> call;
		if (thumbnail != null)
		{
			// The thumbnail is sent whole as image/jpeg, with no progress reports.
			RequestBody thumbnailBody = RequestBody.create(MediaType.parse("image/jpeg"), thumbnail);
			retrofit2.Call<ResponseBody> uploadFileWithThumbnail = uploadApi.uploadFileWithThumbnail(
					recipientsPart,
					dataFilePart,
					MultipartBody.Part.createFormData("thumbnail", thumbnail.getName(), thumbnailBody));
			call = uploadFileWithThumbnail;
		}
		else
		{
			call = uploadApi.uploadFile(recipientsPart, dataFilePart);
		}
		String content;
		try
		{
			retrofit2.Response<ResponseBody> response = call.execute();

			// Retrofit gives a null body for a non-2xx status, so an HTTP error becomes "500" with
			// the file's size, which notifyResult reports as failure since the text is only three
			// characters.
			if (response.body() == null)
			{
				content = "500";
			}
			else
			{
				// An absent or unknown charset in the media type falls back to UTF-8.
				content = response.body().string();
			}
			// size is the file length, which the successful progress reports as its total bytes.
			return new UploadResult(content, requestBody.source.size);
		}
		catch (IOException e)
		{
			Log.e("AttachmentUploader", "", e);
		}
		// Reached only when the call threw: the error has been logged and the result is "500" with
		// size 0.
		content = "500";
		return new UploadResult(content, 0);

	}
}
