package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rate check posts to ServerUrlBuilder's base ("https://server.example/emcd/") joined with a
 * path that starts with '/', through StringUtils.normalizeUrl.
 */
public class StringUtilsTest {

	@Test
	public void normalizeUrlFoldsTheSlashBetweenBaseAndPath() {
		assertEquals("https://server.example/emcd/rates.ashx",
				StringUtils.normalizeUrl("https://server.example/emcd/" + "/rates.ashx"));
	}

	@Test
	public void normalizeUrlKeepsSchemeSlashesAndQuery() {
		assertEquals("http://127.0.0.1:8080/a/b?next=http://x//y",
				StringUtils.normalizeUrl("  http://127.0.0.1:8080//a///b?next=http://x//y "));
	}

	@Test
	public void normalizeUrlEncodesSpaces() {
		assertEquals("https://h/a%20b?q=c%20d", StringUtils.normalizeUrl("https://h/a b?q=c d"));
	}

	@Test
	public void normalizeUrlLeavesCleanUrlAndNull() {
		assertEquals("https://h/emcd/hello.ashx", StringUtils.normalizeUrl("https://h/emcd/hello.ashx"));
		assertNull(StringUtils.normalizeUrl(null));
	}

	@Test
	public void blankAndEmpty() {
		assertTrue(StringUtils.isBlank(null));
		assertTrue(StringUtils.isBlank(""));
		assertTrue(StringUtils.isBlank(" \t\n"));
		assertFalse(StringUtils.isBlank(" a "));

		assertTrue(StringUtils.isEmpty(null));
		assertTrue(StringUtils.isEmpty(""));
		assertFalse(StringUtils.isEmpty(" "));
	}
}
