package unique.packagename.datausage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.content.Intent;

import core.app.datausage.DataUsageFragment;
import unique.packagename.ShadowSystemAccountManager;
import unique.packagename.events.data.FileEventData;
import unique.packagename.home.HomeFixture;

/**
 * Data usage, opened from the settings list: the messages tab counts the chat messages by kind, and the refresh action counts again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSystemAccountManager.class)
public class DataUsageTest {

	private HomeFixture fixture;

	@Before
	public void setUp() throws Exception {
		fixture = new HomeFixture().start().signIn();
	}

	@After
	public void tearDown() {
		fixture.stop();
	}

	@Test
	public void messagesTabCountsFiles() throws Exception {
		Intent next = HomeFixture.openFromSettings(DataUsageActivity.class);
		DataUsageActivity activity = (DataUsageActivity) Robolectric.buildActivity(DataUsageActivity.class, next).setup().get();
		DataUsageFragment messages = activity.adapter.fragments.get(0);
		assertTrue(HomeFixture.waitFor(() -> "0".equals(files(messages)), 10000));

		FileEventData file = new FileEventData();
		file.number = "447700900777";
		file.values.put("data3", "report.pdf");
		file.save(RuntimeEnvironment.getApplication());
		messages.refresh();
		assertTrue(HomeFixture.waitFor(() -> "1".equals(files(messages)), 10000));
		assertEquals(DataUsageFragment.SUBTYPES.length, messages.rows.size());
	}

	/** The value of the files row, or null before the first count. */
	private static String files(DataUsageFragment fragment) {
		String label = RuntimeEnvironment.getApplication().getString(com.callmama.rcs.R.string.data_usage_files);
		for (Map<String, String> row : fragment.rows) {
			if (label.equals(row.get("label"))) {
				return row.get("value");
			}
		}
		return null;
	}
}
