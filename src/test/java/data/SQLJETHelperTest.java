/*
 * Runs SQLJETHelper against a fresh database file in a new temporary directory before each test
 * and installs it as RSSReader.dataManager, so code reading that shared field uses the same store.
 * The tests check that deleting a source removes only its entries, that clean removes older read
 * entries, that addFeeds counts only entries it did not already hold, and that sources with equal
 * titles both stay.
 */
package data;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import rssreader.RSSReader;

import static org.junit.Assert.assertEquals;

public class SQLJETHelperTest {
	private SQLJETHelper helper;

	@Before
	public void open() throws Exception {
		File dir = Files.createTempDirectory("rss").toFile();
		helper = new SQLJETHelper(new File(dir, "data.db"));
		RSSReader.dataManager = helper;
	}

	/**
	 * Adds entries one call at a time with no category; the 2 ms pause gives each entry a later
	 * Date, so their ages differ.
	 */
	private List<Feed> addFeeds(String rss, int n) throws InterruptedException {
		List<Feed> feeds = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			Feed feed = new Feed("t" + i, "a", "http://" + rss + "/" + i, "d", rss, new Date());
			helper.addFeeds(Collections.singleton(feed), null);
			feeds.add(feed);
			Thread.sleep(2);
		}
		return feeds;
	}

	@Test
	public void deletedSourceLeavesNoEntries() throws Exception {
		Rss rss = new Rss("http://one/rss", "One", "http://one", "", "c", new Date());
		helper.addRSS(rss);
		addFeeds(rss.id, 6);
		addFeeds("other", 1);
		helper.deleteRss(rss.id);
		assertEquals(0, helper.getRsss().size());
		assertEquals(1, helper.getFeeds().size());
	}

	@Test
	public void cleanKeepsNewestAndUnread() throws Exception {
		List<Feed> first = addFeeds("first", 5);
		List<Feed> second = addFeeds("second", 2);
		// Leaves first[0] unread, while the other four of first and both of second are read.
		for (Feed feed : first.subList(1, 5)) {
			helper.markRead(feed.id);
		}
		for (Feed feed : second) {
			helper.markRead(feed.id);
		}
		assertEquals(2, helper.clean(2));
		// addFeeds counts again only the entries that clean removed.
		String removed = "";
		for (Feed feed : first) {
			removed += helper.addFeeds(Collections.singleton(feed), null);
		}
		// Each character is one count: first[1] and first[2], the two oldest read entries of
		// first, were removed, while the unread first[0] and the newer first[3] and first[4] were
		// kept.
		assertEquals("01100", removed);
		assertEquals(0, helper.addFeeds(second, null));
	}

	@Test
	public void entryWithoutDescriptionFetchedAgainKeepsNewOnes() throws Exception {
		Feed old = new Feed("t", "a", "http://one/old", null, "one", new Date());
		helper.addFeeds(Collections.singleton(old), null);
		assertEquals(1, helper.addFeeds(Arrays.asList(old, new Feed("n", "a", "http://one/new", null, "one", new Date())), null));
	}

	@Test
	public void sourcesSharingATitleAreKept() throws Exception {
		helper.addRSS(new Rss("http://one/rss", "Same", "http://one", "", "c", new Date()));
		helper.addRSS(new Rss("http://two/rss", "Same", "http://two", "", "c", new Date()));
		assertEquals(2, helper.getRsss().size());
		assertEquals(2, helper.getMenuData().iterator().next().items.size());
	}
}
