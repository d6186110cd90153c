/*
 * Exercises LocalStoreDb's history, bookmarks and links on a fresh store for each test. History
 * keeps one row per URL and is trimmed to the newest 60. Bookmarks are updated by URL. Links hold
 * the start-warning flag, the first node address and the discovery entries.
 */
package coco.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocalStoreDbTest {

	LocalStoreDb store;

	@Before
	public void open() {
		// getInstance keeps a static instance, so the field is cleared to give each test a new
		// store instead of the previous test's.
		ReflectionHelpers.setStaticField(LocalStoreDb.class, "instance", null);
		store = LocalStoreDb.getInstance(RuntimeEnvironment.getApplication());
		store.openDatabase();
	}

	@Test
	public void historyKeepsOneEntryAUrlRejectsBadOnesAndTrimsTo60() throws InterruptedException {
		assertTrue(store.saveHistory("old", "http://a.example/"));
		// Saving the same URL again replaces its title instead of adding a row.
		assertTrue(store.saveHistory("new", "http://a.example/"));
		assertFalse(store.saveHistory("bad", "not a url"));
		assertFalse(store.saveHistory(null, "http://b.example/"));
		assertEquals(1, store.getHistory().size());
		assertEquals("new", ((UrlEntry) store.getHistory().get(0)).getTitle());
		for (int i = 0; i < 70; i++) {
			// The 2 ms sleep keeps save times apart so the newest-first order is fixed. With the
			// earlier entry there are 71 rows before trimming, and 60 remain.
			store.saveHistory("page " + i, "http://a.example/" + i);
			Thread.sleep(2);
		}
		store.trimHistory();
		assertEquals(60, store.getHistory().size());
		assertEquals("page 69", ((UrlEntry) store.getHistory().get(0)).getTitle());
	}

	@Test
	public void bookmarksUpdateByUrlAndDeleteById() {
		assertTrue(store.updateBookmark("b", "http://b.example/"));
		assertTrue(store.updateBookmark("a", "http://a.example/"));
		// Updating with an existing URL renames that bookmark, so only two remain.
		assertTrue(store.updateBookmark("c", "http://b.example/"));
		assertFalse(store.updateBookmark("bad", ""));
		assertEquals(2, store.getBookmarks().size());
		BookmarkEntry first = (BookmarkEntry) store.getBookmarks().get(0);
		assertEquals("a", first.getTitle());
		store.deleteBookmark(first);
		assertEquals("c", ((UrlEntry) store.getBookmarks().get(0)).getTitle());
	}

	@Test
	public void linksHoldTheStartWarningAndDiscoveryClearsAllButTheFirstNode() {
		assertTrue(store.shouldShowStartWarning());
		store.resetStartWarning();
		assertFalse(store.shouldShowStartWarning());
		assertEquals("", store.getFirstCipAddress());
		// getFirstCipAddress gives an empty string when none is stored.
		store.insertLink("127.0.0.1", LocalStoreDb.LINKTYPE_FIRST_CIP);
		store.insertLink("127.0.0.2", LocalStoreDb.LINKTYPE_DISC_IP);
		store.insertLink("nodes.coco.example", LocalStoreDb.LINKTYPE_DISC_DOMAIN);
		// A duplicate link of the same type is refused.
		assertFalse(store.insertLink("127.0.0.2", LocalStoreDb.LINKTYPE_DISC_IP));
		// Only the discovery types are removed; the first node address and the start-warning flag
		// stay.
		store.clearDiscoveryLinks();
		assertEquals("127.0.0.1", store.getFirstCipAddress());
		assertTrue(store.getLinkUrls(LocalStoreDb.LINKTYPE_DISC_IP).isEmpty());
		assertTrue(store.getLinkUrls(LocalStoreDb.LINKTYPE_DISC_DOMAIN).isEmpty());
		assertFalse(store.shouldShowStartWarning());
	}
}
