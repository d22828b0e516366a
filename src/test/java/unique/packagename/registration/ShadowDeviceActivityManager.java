package unique.packagename.registration;

import android.app.ActivityManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * The memory class of a phone (Robolectric reports 16 MB, less than any device the app runs on; the Application
 * sizes its image cache from it).
 */
@Implements(ActivityManager.class)
public class ShadowDeviceActivityManager extends ShadowActivityManager {

	@Implementation
	@Override
	protected int getMemoryClass() {
		return 192;
	}
}
