/*
 * Holds process-wide app and device facts as static state: version and model lookups, an account
 * list built by init, short codes, the WebRTC ICE server list, shared date formats and device
 * flags. Static initializers fill the ICE list and set one formatter to UTC when the class loads.
 * accountNames exists only after init has run, so instance is null before that.
 */
package app.callutil;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.webrtc.PeerConnection;

import lib.voip.log.Logger;
import unique.packagename.VippieApplication;
import unique.packagename.util.imageloader.AppImageLoader;

public class AppInfo {

	public static AppInfo instance;

	public String[] accountNames;

	/**
	 * Reads versionName of this package through the application context; if the lookup throws, the
	 * error is logged and an empty string is returned.
	 */
	public static String getAppVersion() {

		String version = "";
		try {
			Context context = VippieApplication.instance;
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

			version = packageInfo.versionName;
		} catch (Exception e) {
			Logger.exception(e);
		}

		return version;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	/**
	 * Replaces instance on each call. The literal "int" is never empty, so accountNames always
	 * begins with it.
	 */
	public static void init(Context app) {

		instance = new AppInfo();

		List<String> accounts = new ArrayList<String>();
		String extraAccount = "";

		if (!TextUtils.isEmpty("int")) {
			accounts.add("int");
		}

		if (!TextUtils.isEmpty(extraAccount)) {
			accounts.add(extraAccount);
		}

		instance.accountNames = accounts.toArray(new String[0]);
	}

	/**
	 * Short codes.
	 */
	public final static String[] shortCodes = {
			"88881", "950msg", "750"
	};

	// ICE Server Configuration
	// //////////////////////////////////////////////////////////////////////////////////////////////

	public static final List<PeerConnection.IceServer> iceServers = new ArrayList<PeerConnection.IceServer>();


	static {

		String address = "relay.example";
		String port = Integer.toString(3478);

		// Both URIs use the same host and port and differ only in scheme; only the TURN entry
		// below gets a username and password.
		String stunServer = String.format("stun:%s:%s", address, port);
		String turnServer = String.format("turn:%s:%s", address, port);

		iceServers.add(new PeerConnection.IceServer(stunServer));
		iceServers.add(PeerConnection.IceServer.builder(turnServer).setUsername("TURN_USERNAME").setPassword("TURN_PASSWORD").createIceServer());
	}


	public static final String nullTokenA;
	public static final String nullTokenB;


	static {
		nullTokenA = null;
		nullTokenB = null;
	}

	static {
		String.format("[%s] Dialer - Sys Log", "Sample Phone");
	}


	public static final int[] sizeTypes = {
			0, 1, 2, 3
	};


	public static final AppImageLoader.TypePhoto photoType = AppImageLoader.TypePhoto.CIRCLE;



	// Date/Time Directives
	// //////////////////////////////////////////////////////////////////////////////////////

	public static final SimpleDateFormat isoFormat = new SimpleDateFormat("yyy-MM-dd'T'HH:mm:ss", Locale.US);
	/**
	 * Same pattern as isoFormat, but the static block below sets this one to UTC, while the other
	 * two use the device's default time zone.
	 */
	public static final SimpleDateFormat isoUtcFormat = new SimpleDateFormat("yyy-MM-dd'T'HH:mm:ss", Locale.US);
	public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyy-MM-dd HH:mm:ss", Locale.US);


	static {
		isoUtcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}


	public static int sdkVersion = Build.VERSION.SDK_INT;
	/**
	 * Computed once at class load; toLowerCase uses the default locale.
	 */
	public static boolean isSamsung = Build.MANUFACTURER.toLowerCase().equals("samsung");


	/**
	 * True for any Samsung manufacturer or for a model name containing "nexus s", compared in
	 * lower case.
	 */
	public static boolean isSpecialDevice() {
		return isSamsung
				|| Build.MODEL.toLowerCase().contains("nexus s")
				|| Build.MODEL.toLowerCase().contains("nexus s 4g");
	}
}
