/*
 * Wraps a SqlJet database file holding two tables, rss sources and their feed entries, with most
 * methods doing their work inside a SqlJet read or write transaction. Opening the file creates the
 * schema when the stored user version is below VERSION, stamps the version, and fills an in-memory
 * map from source id to category. The methods that change the rss table reload that map so
 * getCatFromRss stays current. Feed rows are inserted or refreshed by addFeeds, listed unread by
 * getFeeds, flagged by markRead and pruned by clean.
 */
package data;

import Log.Log_2;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.tmatesoft.sqljet.core.SqlJetException;
import org.tmatesoft.sqljet.core.SqlJetTransactionMode;
import org.tmatesoft.sqljet.core.table.ISqlJetCursor;
import org.tmatesoft.sqljet.core.table.ISqlJetTransaction;
import org.tmatesoft.sqljet.core.table.SqlJetDb;

public class SQLJETHelper {

	/**
	 * One handle shared by all methods and released by close.
	 */
	private final SqlJetDb db;
	/**
	 * Schema version stored as the database user version; a file with a lower stored value goes
	 * through update on open.
	 */
	private final static int VERSION = 1;

	public final static String RSS = "rss";
	public final static String FEEDS = "feeds";

	public final static String INDEX_RSS_ID = "rss_id_index";
	public final static String INDEX_FEEDS_ID = "feeds_id_index";
	public final static String INDEX_FEEDS_RSS = "feeds_rss_index";
	public final static String INDEX_FEEDS_READ = "feeds_read_index";
	public static final String INDEX_FEEDS_TIMESTAMP = "feeds_timestamp_index";

	/**
	 * Cache of rss id to category name, read by getCatFromRss without touching the database; a
	 * source with no category maps to null.
	 */
	private Map<String, String> rssToCat = new HashMap<>();

	/**
	 * Opens or creates the file for writing. update runs before the version is stamped, because a
	 * stored version of 0 is what tells update to create the tables; stamping first would skip the
	 * schema. The cache is loaded last, once the rss table is known to exist.
	 */
	public SQLJETHelper(File file) throws SqlJetException {
		db = SqlJetDb.open(file, true);
		int v = db.getOptions().getUserVersion();
		if (v < VERSION) {
			update(v);
		}
		db.runWriteTransaction(new ISqlJetTransaction() {
			@Override
			public Object run(SqlJetDb db) throws SqlJetException {
				db.getOptions().setUserVersion(VERSION);
				db.commit();
				return true;
			}
		});
		loadRssToCat();
	}

	/**
	 * Returns null for an unknown id or a source with no category; Category's constructor turns
	 * that null into Uncategorized.
	 */
	public String getCatFromRss(String rssId) {
		return rssToCat.get(rssId);
	}

	public SQLJETHelper(Path path) throws SqlJetException {
		this(path.toFile());
	}

	public SQLJETHelper(String dbPath) throws SqlJetException {
		this(new File(dbPath));
	}

	public void close() throws SqlJetException {
		db.close();
	}

	/**
	 * Only version 0, a fresh file, is handled: autovacuum is switched on first, then both tables
	 * and all five indexes are created in one write transaction.
	 */
	private void update(final int v) throws SqlJetException {
		if (v == 0) {
			Log_2.i("Initialize database");
			if (!db.getOptions().isAutovacuum()) {
				db.getOptions().setAutovacuum(true);
			}
			db.runTransaction(new ISqlJetTransaction() {
				@Override
				public Object run(SqlJetDb db) throws SqlJetException {
					final String rss = "CREATE TABLE " + RSS + "(id VARCHAR(8),url TEXT,title TEXT,link TEXT,description TEXT,cat TEXT,timestamp BIGINT DEFAULT 0);";
					final String feeds = "CREATE TABLE " + FEEDS + "(id VARCHAR(8),title TEXT,author TEXT,link TEXT,description TEXT,date BIGINT,rss TEXT,read INT DEFAULT 0,timestamp BIGINT DEFAULT 0);";

					db.createTable(rss);
					db.createTable(feeds);

					db.createIndex("CREATE INDEX " + INDEX_RSS_ID + " ON " + RSS + "(id)");
					db.createIndex("CREATE INDEX " + INDEX_FEEDS_ID + " ON " + FEEDS + "(id)");
					db.createIndex("CREATE INDEX " + INDEX_FEEDS_RSS + " ON " + FEEDS + "(rss)");
					db.createIndex("CREATE INDEX " + INDEX_FEEDS_READ + " ON " + FEEDS + "(read)");
					db.createIndex("CREATE INDEX " + INDEX_FEEDS_TIMESTAMP + " ON " + FEEDS + "(timestamp)");
					return true;
				}
			}, SqlJetTransactionMode.WRITE);
		}
	}

	/**
	 * Builds the map in a local HashMap inside a read transaction and assigns the field only once
	 * it is full, so the field never refers to a half-filled map. If two rows share an id, the
	 * later one in table order wins.
	 */
	public void loadRssToCat() throws SqlJetException {
		final HashMap<String, String> rtc = new HashMap<>();
		db.runReadTransaction(new ISqlJetTransaction() {
			@Override
			public Object run(SqlJetDb db) throws SqlJetException {
				final ISqlJetCursor c = db.getTable(RSS).open();
				if (c.first()) {
					do {
						rtc.put(c.getString("id"), c.getString("cat"));
					} while (c.next());
				}
				return true;
			}
		});
		rssToCat = rtc;
	}

	/**
	 * Walks feeds from the newest timestamp to the oldest, counting rows per source. The first
	 * toKeep rows of each source are kept whatever their read state. Later rows are deleted
	 * only if already read. With toKeep = 2, a source with five rows keeps the two newest, and
	 * the other three go if read. Returns the number deleted, or 0 on error.
	 */
	public synchronized int clean(final int toKeep) {
		// Rows kept so far for each rss id; since the walk is newest first, an id is first met at
		// its newest row.
		final Map<String, Integer> passed = new HashMap<>();
		try {
			return (int) db.runWriteTransaction(new ISqlJetTransaction() {
				@Override
				public Object run(SqlJetDb db) throws SqlJetException {
					// Newest first by the timestamp column, which addFeeds sets to the time of
					// insert or update, not to the entry's own date.
					ISqlJetCursor c = db.getTable(FEEDS).order(INDEX_FEEDS_TIMESTAMP).reverse();
					int count = 0;
					if (c.first()) {
						do {
							String rss = c.getString("rss");
							if (!passed.containsKey(rss)) {
								passed.put(rss, 0);
							}
							if (passed.get(rss) < toKeep) {
								passed.put(rss, passed.get(rss) + 1);
							} else if (c.getBoolean("read")) {
								// Only read rows beyond the quota are deleted; unread rows survive
								// however old they are.
								c.delete();
								count++;
							}
						} while (c.next());
					}
					return count;
				}
			});
		} catch (SqlJetException ex) {
			Logger.getLogger(SQLJETHelper.class.getName()).log(Level.SEVERE, null, ex);
		}
		// Reached only when the transaction threw.
		return 0;
	}

	/**
	 * Looks up the source by id and keeps only the scheme and authority of its stored site link,
	 * so a link with scheme https, host h and some path gives https followed by :// and h, with
	 * the path dropped. Returns null for an unknown id, an unparsable link or a database error.
	 */
	public String getUrlFromId(final String id) {
		try {
			return (String) db.runReadTransaction(new ISqlJetTransaction() {
				@Override
				public Object run(SqlJetDb sjd) throws SqlJetException {
					final ISqlJetCursor c = sjd.getTable(RSS).lookup(INDEX_RSS_ID, id);
					if (c.first()) {
						try {
							URI uri = new URI(c.getString("link"));
							return (uri.getScheme() + "://" + uri.getAuthority());
						} catch (URISyntaxException ex) {
							Logger.getLogger(SQLJETHelper.class.getName()).log(Level.SEVERE, "Invalid link for id " + id, ex);
						}
					}
					return null;
				}
			});
		} catch (SqlJetException ex) {
			Logger.getLogger(SQLJETHelper.class.getName()).log(Level.SEVERE, "Error geting link from " + id, ex);
		}
		return null;
	}

	/**
	 * Rewrites the first row with this id, copying every column in table order but setting read to
	 * 1. The timestamp is copied unchanged, so marking read does not move the row in clean's
	 * newest-first walk. An unknown id is ignored.
	 */
	public void markRead(final String id) throws SqlJetException {
		db.runWriteTransaction(new ISqlJetTransaction() {
			@Override
			public Object run(SqlJetDb db) throws SqlJetException {
				ISqlJetCursor c = db.getTable(FEEDS).lookup(INDEX_FEEDS_ID, id);
				if (c.first()) {
					c.update(c.getValue("id"), c.getValue("title"), c.getValue("author"), c.getValue("link"), c.getValue("description"), c.getValue("date"), c.getValue("rss"), 1, c.getValue("timestamp"));
				}
				return true;
			}
		});
	}

	/**
	 * Deletes every feed row whose rss column equals id.
	 */
	public void delFeedsFromRssId(final String id) throws SqlJetException {
		db.runWriteTransaction(new ISqlJetTransaction() {
			@Override
			public Object run(SqlJetDb db) throws SqlJetException {
				ISqlJetCursor c = db.getTable(FEEDS).lookup(INDEX_FEEDS_RSS, id);
				if (c.first()) {
					do {
						// The delete moves the cursor on to the next matching row, so the loop
						// advances by deleting until the lookup is exhausted.
						c.delete();
					} while (!c.eof());
				}
				return true;
			}
		});
	}

	/**
	 * Deletes the source row, reloads the cache, then removes its feeds. These are separate
	 * transactions, so a failure while deleting feeds does not undo the source deletion.
	 */
	public void deleteRss(final String id) throws SqlJetException {
		db.runWriteTransaction(new ISqlJetTransaction() {

			@Override
			public Object run(SqlJetDb db) throws SqlJetException {
				final ISqlJetCursor c = db.getTable(RSS).lookup(INDEX_RSS_ID, id);
				if (c.first()) {
					c.delete();
				}
				return true;
			}
		});
		loadRssToCat();
		delFeedsFromRssId(id);
	}

	/**
	 * Replaces only the cat column of the matching source, copying the other columns in table
	 * order, then reloads the cache so later lookups see the new category.
	 */
	public void editRSS(final String id, final String cat) throws SqlJetException {
		db.runWriteTransaction(new ISqlJetTransaction() {
			@Override
			public Object run(SqlJetDb db) throws SqlJetException {
				ISqlJetCursor c = db.getTable(RSS).lookup(INDEX_RSS_ID, id);
				if (c.first()) {
					c.update(c.getValue("id"), c.getValue("url"), c.getValue("title"), c.getValue("link"), c.getValue("description"), cat, c.getValue("timestamp"));
				}
				return true;
			}
		});
		loadRssToCat();
	}

	/**
	 * Groups every source under its category name. The TreeMap keeps categories sorted by name,
	 * and each category's items set orders them by title then id. A null cat becomes
	 * Uncategorized, matching Category's own default. On a database error the categories gathered
	 * so far are still returned.
	 */
	public Collection<Category> getMenuData() {
		final Map<String, Category> data = new TreeMap<>();
		try {
			db.runReadTransaction(new ISqlJetTransaction() {
				@Override
				public Object run(SqlJetDb db) throws SqlJetException {
					final ISqlJetCursor c = db.getTable(RSS).open();
					if (c.first()) {
						do {
							Category.Item item = new Category.Item(c.getString("id"), c.getString("title"), c.getString("url"));
							String cat = c.getString("cat");
							if (cat == null) {
								cat = "Uncategorized";
							}
							if (!data.containsKey(cat)) {
								data.put(cat, new Category(cat));
							}
							data.get(cat).items.add(item);
						} while (c.next());
					}
					return true;
				}
			});
		} catch (SqlJetException ex) {
			Logger.getLogger(SQLJETHelper.class.getName()).log(Level.SEVERE, "Error getting menu data", ex);
		}
		return data.values();
	}

	/**
	 * Inserts the values in the rss table's column order, with created stored as epoch
	 * milliseconds in timestamp, then reloads the cache inside the same write transaction so the
	 * new source's category is known before addRSS returns.
	 */
	public synchronized void addRSS(final Rss rss) throws SqlJetException {
		db.runWriteTransaction(new ISqlJetTransaction() {
			@Override
			public Object run(SqlJetDb db) throws SqlJetException {
				db.getTable(RSS).insert(new Object[]{
					rss.id, rss.url, rss.title, rss.link, rss.description, rss.cat, rss.created.getTime()
				});
				loadRssToCat();
				return true;
			}
		});
	}

	/**
	 * Merges fetched entries by id, which is derived from the link, and returns how many rows were
	 * newly inserted; updated rows are not counted. Returns 0 on a database error.
	 */
	public synchronized int addFeeds(final Collection<Feed> feeds, final String cat) {
		try {
			return (int) db.runWriteTransaction(new ISqlJetTransaction() {
				@Override
				public Object run(SqlJetDb db) throws SqlJetException {
					int count = 0;
					for (Feed feed : feeds) {
						ISqlJetCursor lookup = db.getTable(FEEDS).lookup(INDEX_FEEDS_ID, feed.id);
						if (lookup.first()) {
							// Feed.equals compares hashes of title, author, link and rss only, so
							// a change to description or date alone still counts as equal here.
							Feed f = new Feed(lookup);
							if (!feed.equals(f)) {
								// A change to any of those four fields rewrites every column and
								// gives the row a fresh timestamp as well as making it unread.
								lookup.update(feed.id, feed.title, feed.author, feed.link, feed.description, feed.date.getTime(), feed.rss, 0, Calendar.getInstance().getTimeInMillis()); //Feed was updated, set unread
								continue;
							}
							if (!Objects.equals(f.description, feed.description)) { //Feed description was updated
								// A description-only change keeps the read flag the row already
								// had, and both branches refresh the timestamp. An entry identical
								// in all compared fields and description is left untouched,
								// timestamp included.
								if (f.isRead) {
									lookup.update(feed.id, feed.title, feed.author, feed.link, feed.description, feed.date.getTime(), feed.rss, 1, Calendar.getInstance().getTimeInMillis());
									continue;
								}
								lookup.update(feed.id, feed.title, feed.author, feed.link, feed.description, feed.date.getTime(), feed.rss, 0, Calendar.getInstance().getTimeInMillis());
							}
						} else {
							// New rows start unread with the current time as timestamp, which
							// clean later uses to rank recency.
							db.getTable(FEEDS).insert(feed.id, feed.title, feed.author, feed.link, feed.description, feed.date.getTime(), feed.rss, 0, Calendar.getInstance().getTimeInMillis());
							count++;
						}
					}
					return count;
				}
			});
		} catch (SqlJetException ex) {
			Logger.getLogger(SQLJETHelper.class.getName()).log(Level.SEVERE, "Error adding feeds", ex);
		}
		return 0;
	}

	/**
	 * Returns every row with read = 0, found through the read index, as Feed objects; on a
	 * database error it logs and returns what was read so far.
	 */
	public Collection<Feed> getFeeds() {
		final Collection<Feed> feeds = new LinkedList<>();
		try {
			db.runReadTransaction(new ISqlJetTransaction() {
				@Override
				public Object run(SqlJetDb db) throws SqlJetException {
					final ISqlJetCursor c = db.getTable(FEEDS).lookup(INDEX_FEEDS_READ, 0);
					if (c.first()) {
						do {
							feeds.add(new Feed(c));
						} while (c.next());
					}
					return true;
				}
			});
		} catch (SqlJetException ex) {
			Logger.getLogger(SQLJETHelper.class.getName()).log(Level.SEVERE, null, ex);
		}
		return feeds;
	}

	/**
	 * Sorted by title, then by id.
	 */
	public Collection<Rss> getRsss() {
		// A TreeSet using Rss.compareTo, so rows sharing both title and id collapse into one
		// entry.
		final Collection<Rss> rsss = new TreeSet<>();
		try {
			db.runReadTransaction(new ISqlJetTransaction() {
				@Override
				public Object run(SqlJetDb db) throws SqlJetException {
					final ISqlJetCursor c = db.getTable(RSS).open();
					if (c.first()) {
						do {
							rsss.add(new Rss(c));
						} while (c.next());
					}
					return true;
				}
			});
		} catch (SqlJetException ex) {
			Logger.getLogger(SQLJETHelper.class.getName()).log(Level.SEVERE, null, ex);
		}
		return rsss;
	}

	/**
	 * Category compares by name, so the set keeps one entry per distinct category, and all null
	 * cats become a single Uncategorized. Unlike the other readers, a database error propagates to
	 * the caller.
	 */
	public Collection<Category> getCats() throws SqlJetException {
		final Collection<Category> categories = new TreeSet<>();
		db.runReadTransaction(new ISqlJetTransaction() {
			@Override
			public Object run(SqlJetDb db) throws SqlJetException {
				final ISqlJetCursor c = db.getTable(RSS).open();
				if (c.first()) {
					do {
						categories.add(new Category(c.getString("cat")));
					} while (c.next());
				}
				return true;
			}
		});
		return categories;
	}

}
