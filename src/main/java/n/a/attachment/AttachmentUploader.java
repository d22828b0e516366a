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

import i.c0;
import i.e0;
import i.g0;
import i.i0.f.f_2;
import i.t;
import i.u;
import i.v;
import i.w;
import i.z;

import j.g_2;
import j.h_2;
import j.i_2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import m.d0;
import m.f0.l_2;
import m.f0.n_2;
import m.y;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;

import unique.packagename.VippieApplication;
import unique.packagename.attachement.AttachmentDownloader;
import unique.packagename.attachement.Progress;
import unique.packagename.events.data.EventData;

/**
 * Uploads one file as a multipart request with a recipients field and an optional JPEG thumbnail.
 * Run it as an AsyncTask, or call uploadAttachment to run it synchronously on the caller's thread.
 */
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
	 * Built once when the class loads; sendAttachment requires it to end in "/".
	 */
	public static final String baseUrl = VippieApplication.getDataManager().buildUrl("/attachment") + "/";

	public interface UploadApi
	{
		@m.f0.i_2
		@l_2("/emcd/attachment/")
		m.b<g0> uploadFile(
				@n_2 w.b recipients,
				@n_2 w.b dataFile);

		@m.f0.i_2
		@l_2("/emcd/attachment/")
		m.b<g0> uploadFileWithThumbnail(
			@n_2 w.b recipients,
			@n_2 w.b dataFile,
			@n_2 w.b thumbnail);
	}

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

	public static class UploadRequestBody extends i.d0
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
		 * Only ORIG maps to FULL; a null type or any other type reports THUMBNAIL.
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
			// Progress is posted only when event data exists.
			this.progressListener = (progress, total) -> {
				if (data != null)
				{
					Progress.create(this.getSizeType(), data, progress, total).post();
				}
			};
		}

		@Override
		public long a()
		{
			// Reports the size recorded in the source; the file is not measured again.
			return this.source.size;
		}

		@Override
		public v b()
		{
			return v.b(this.contentType);
		}

		@Override
		public void d(g_2 sink) throws IOException
		{
			long fileSize = this.source.size;
			// Progress is reported before each chunk is counted, so it lags one chunk behind. A
			// 100000-byte file reports 0, 48192 and 96384, and never reports the full total.
			byte[] buffer = new byte[48192];
			InputStream is = null;
			try
			{
				ContentResolver contentResolver = contextRef.get() != null ? contextRef.get().getContentResolver() : null;
				is = contentResolver.openInputStream(source.uri);
			}
			catch (Exception e)
			{
				Log.e("c$a", "Error getting input stream for upload", e);
			}
			long uploaded = 0;
			try
			{
				int read;
				while ((read = is.read(buffer)) != -1)
				{
					this.progressListener.onProgress(uploaded, fileSize);
					uploaded += read;
					sink.write(buffer, 0, read);
				}
			}
			catch (Throwable t)
			{
				// The stream is closed on failure, and the original error is rethrown.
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
	 * PUTs the recipients for an existing upload id with Basic auth built from the account
	 * credentials. Returns the HTTP status, or 998 when the request throws IOException.
	 */
	public static int putRecipients(String recipients, String recId) {
		int status = 0;
		DefaultHttpClient client = new DefaultHttpClient();
		AppSettings account = (AppSettings) VippieApplication.getAccount();
		HttpPut hPut = new HttpPut(VippieApplication.getDataManager().buildUrl("/attachment") + "/" + recId);
		String userInfo = String.format("%s:%s", account.getUsername(), account.getPassword());
		String sAuth = "Basic " + Base64.encodeToString(userInfo.getBytes(), Base64.NO_WRAP);
		hPut.setHeader("Authorization", sAuth);
		hPut.setHeader("User-Agent", HttpRequestSender.getUserAgent());
		MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
		entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		entityBuilder.addTextBody("r", recipients);
		hPut.setEntity(entityBuilder.build());
		try {
			HttpResponse response = client.execute(hPut);
			status = response.getStatusLine().getStatusCode();
		} catch (IOException e) {
			Log.e("AttachmentUploader", "UploadRecipientsToServer", e);
			status = 998;
		}
		return status;
	}

	/**
	 * Runs the whole task on the caller's thread, so it must not be called on the main thread,
	 * where Android rejects network calls.
	 */
	public static UploadResult uploadAttachment(String filePath, String recipients, String fileName,
												String thumbnailPath, EventData eventData, Context context) {
		AttachmentUploader asyncTask = new AttachmentUploader(filePath, recipients, fileName, thumbnailPath, eventData, context);
		asyncTask.onPreExecute();
		UploadResult result = asyncTask.performUpload();
		asyncTask.notifyResult(result);
		return result;
	}

	public UploadResult performUpload() {
		UploadResult result = null;
		try {
			result = sendAttachment(this.filePath, this.recipients, this.fileName, this.thumbnailPath, this.data);
		}catch(IOException e)
		{
			Log.e("AttachmentUploader", "", e);
			// The "-1" body has at most 3 characters, so notifyResult reports it as a failure.
			result = new UploadResult("-1", 0);
		}
		return result;
	}

	public void notifyResult(UploadResult u)
	{
		if(this.data != null)
		{
			// A body longer than 3 characters counts as success. The markers "-1" and "500", and
			// any body of 3 characters or fewer, count as failure.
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
			Progress.create(null, this.data, progress[0].first, progress[0].second).post();
		}
	}

	/**
	 * Every request gets a fixed multipart content-type, the user agent and Basic credentials read
	 * from the current account; the method and body of the original request are kept.
	 */
	public static e0 attachAuth(u.a chain) throws IOException
	{
		z original = ((f_2) chain).f;
		AppSettings account = (AppSettings) VippieApplication.getAccount();
		z.a builder = new z.a(original)
										   .b("content-type", "multipart/form-data; boundary=xxBOUNDARYxx")
										   .b("User-Agent", HttpRequestSender.getUserAgent())
										   .b(
												   "Authorization",
												   "Basic " + i_2.e(
														   account.getUsername() + ":" + account.getPassword(), i.i0.c_2.j_3
												   ).a()
										   )
										   .c(
												   original.b,
												   original.d_3
										   );
		z request = builder.a();
		f_2 realChain = (f_2) chain;
		return realChain.b(request, realChain.b, realChain.c, realChain.d_3);
	}

	public final UploadResult sendAttachment(String filePath, String recipients, String fileName,
										String thumbnailPath, EventData data) throws IOException
	{
		i.x.b builder = new i.x.b();
		builder.d.add(AttachmentUploader::attachAuth);
		// All three timeouts are six minutes: 6 minutes equals 360 seconds.
		builder.t = i.i0.c_2.d("timeout", 6L, TimeUnit.MINUTES);
		builder.u = i.i0.c_2.d("timeout", 360L, TimeUnit.SECONDS);
		builder.v = i.i0.c_2.d("timeout", 360L, TimeUnit.SECONDS);
		i.x okClient = new i.x(builder);
		m.u platform = m.u.a;
		List converterFactories = new ArrayList<>();
		List adapterFactories = new ArrayList<>();
		String url = AttachmentUploader.baseUrl;
		d0.b(url, "baseUrl == null");
		t.a urlBuilder = new t.a();
		urlBuilder.d(null, url);
		t httpUrl = urlBuilder.a();
		d0.b(httpUrl, "baseUrl == null");
		List<String> pathSegments = httpUrl.f;
		// The last path segment is empty only when the URL ends in "/", as in ".../attachment/";
		// any other ending throws.
		if (!"".equals(pathSegments.get(pathSegments.size() - 1)))
		{
			throw new IllegalArgumentException("baseUrl must end in /: " + httpUrl);
		}
		d0.b(okClient, "client == null");
		d0.b(okClient, "factory == null");
		Gson gson = new Gson();
		m.e0.a.a gsonFactory = new m.e0.a.a(gson);
		d0.b(gsonFactory, "factory == null");
		converterFactories.add(gsonFactory);
		Executor callbackExecutor = platform.b();
		List allAdapterFactories = new ArrayList<>(adapterFactories);
		allAdapterFactories.addAll(platform.a(callbackExecutor));
		List allConverterFactories = new ArrayList<>(platform.d() + converterFactories.size() + 1);
		allConverterFactories.add(new m.a());
		allConverterFactories.addAll(converterFactories);
		allConverterFactories.addAll(platform.c());
		m.z retrofit = new m.z(okClient, httpUrl, Collections.unmodifiableList(allConverterFactories), Collections.unmodifiableList(allAdapterFactories), callbackExecutor, false);
		if (!UploadApi.class.isInterface())
		{
			throw new IllegalArgumentException("API declarations must be interfaces.");
		}
		if (UploadApi.class.getInterfaces().length > 0)
		{
			throw new IllegalArgumentException("API interfaces must not extend other interfaces.");
		}
		if (retrofit.f)
		{
			m.u platform1 = m.u.a;
			for (Method method : UploadApi.class.getDeclaredMethods())
			{
				if (!platform1.f(method))
				{
					if (Modifier.isStatic(method.getModifiers()))
					{
						continue;
					}
					retrofit.b(method);
				}
			}
		}
		ClassLoader classLoader = UploadApi.class.getClassLoader();
		Class<?>[] clsArr = {UploadApi.class};
		UploadApi uploadApi = (UploadApi) Proxy.newProxyInstance(classLoader, clsArr, new y(retrofit, UploadApi.class));
		File attachmentFile = new File(filePath);
		File thumbnail = null;
		if (thumbnailPath != null)
		{
			thumbnail = new File(thumbnailPath);
		}
		w.b recipientsPart = w.b.b("r", null, i.d0.c(null, recipients.getBytes(i.i0.c_2.i_3)));
		UploadRequestBody.UploadSource uploadSource = new UploadRequestBody.UploadSource();
		// File.length() gives 0 for a missing file, which then becomes the progress total.
		uploadSource.size = (long) attachmentFile.length();
		uploadSource.uri = Uri.fromFile(attachmentFile);
		// fileName is used as the data part's content type. The part's filename comes from the
		// file itself.
		UploadRequestBody requestBody = new UploadRequestBody(this.context, uploadSource, data, AttachmentDownloader.Type.ORIG, fileName);
		w.b dataFilePart = w.b.b("datafile", attachmentFile.getName(), requestBody);
		m.b<g0> call;
		if (thumbnail != null)
		{
			// The thumbnail part is always labelled image/jpeg, whatever its actual format.
			c0 thumbnailBody = new c0(v.b("image/jpeg"), thumbnail);
			m.b<g0> uploadFileWithThumbnail = uploadApi.uploadFileWithThumbnail(
					recipientsPart,
					dataFilePart,
					w.b.b("thumbnail", thumbnail.getName(), thumbnailBody));
			call = uploadFileWithThumbnail;
		}
		else
		{
			call = uploadApi.uploadFile(recipientsPart, dataFilePart);
		}
		String content;
		try
		{
			m.x response = call.execute();

			// A missing response body produces the same "500" marker as a network failure.
			if (response.b == null)
			{
				content = "500";
			}
			else
			{
				g0 body = (g0) response.b;
				h_2 source = body.f();
				try
				{
					v mediaType = body.c();
					Charset charset = i.i0.c_2.i_3;
					// An absent or unknown charset in the media type falls back to the default
					// charset.
					if (mediaType != null)
					{
						try
						{
							if (mediaType.c != null)
							{
								charset = Charset.forName(mediaType.c);
							}
						}
						catch (IllegalArgumentException e)
						{
						}
					}
					content = source.s(i.i0.c_2.b(source, charset));
				}
				finally
				{
					i.i0.c_2.f(source);
				}
			}
			// Success reports the recorded file size, not the number of bytes actually sent.
			return new UploadResult(content, requestBody.source.size);
		}
		catch (IOException e)
		{
			Log.e("AttachmentUploader", "", e);
		}
		// An IOException while executing or reading produces "500" with size 0.
		content = "500";
		return new UploadResult(content, 0);

	}
}
