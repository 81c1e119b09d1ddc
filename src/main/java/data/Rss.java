/*
 * Describes one subscribed source, built either from fetched fields or from a row of the rss
 * table, and sorts by title then id.
 */
package data;

import java.util.Date;

import org.tmatesoft.sqljet.core.SqlJetException;
import org.tmatesoft.sqljet.core.table.ISqlJetCursor;

import utils.Utils;

/**
 * Ordered by title, then by id, so getRsss keeps sources that share a title.
 */
public class Rss implements Comparable<Rss> {

	public final String id;
	public final String url;
	public final String title;
	public final String link;
	public final String description;
	public final String cat;
	public final Date created;

	public Rss(String url, String title, String link, String description, String cat, Date created) {
		this.id = generateId(url);
		this.url = url;
		this.title = title;
		this.link = link;
		this.description = description;
		this.cat = cat;
		this.created = created;
	}

	/**
	 * Package-private, so only classes in the data package build sources from cursor rows.
	 */
	Rss(ISqlJetCursor c) throws SqlJetException {
		id = c.getString("id");
		url = c.getString("url");
		title = c.getString("title");
		link = c.getString("link");
		description = c.getString("description");
		cat = c.getString("cat");
		// The timestamp column holds the creation time as epoch milliseconds.
		created = new Date(c.getInteger("timestamp"));
	}

	@Override
	public int compareTo(Rss o) {
		int c = title.compareTo(o.title);
		return c != 0 ? c : id.compareTo(o.id);
	}

	/**
	 * Hex form of the CRC32 of the url's bytes in the platform default charset, so the same url
	 * always yields the same id.
	 */
	public static String generateId(String url) {
		return Utils.longToHexString(Utils.crc32(url.getBytes()));
	}

}
