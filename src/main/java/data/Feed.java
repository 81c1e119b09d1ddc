/*
 * Represents one entry from a source, built either from freshly parsed fields or from a row of the
 * feeds table, and exposes it as a JSON-ready map. Both constructors resolve the category through
 * RSSReader.dataManager, so that must be set before any Feed is made.
 */
package data;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

import org.tmatesoft.sqljet.core.SqlJetException;
import org.tmatesoft.sqljet.core.table.ISqlJetCursor;

import rssreader.RSSReader;

import utils.Utils;

import web.Jsonizable;

public class Feed implements Jsonizable {

	public final String id;
	public final String title;
	public final String author;
	public final String link;
	public final String description;
	public final String rss;
	public final Category category;
	public final Date date;
	/**
	 * Always false for freshly parsed entries; only entries read back from a row can be true.
	 */
	public final boolean isRead;

	public Feed(String title, String author, String link, String description, String rss, Date date) {
		this.title = title;
		this.author = author;
		this.link = link;
		this.description = description;
		this.rss = rss;
		this.date = date;
		isRead = false;
		category = new Category(RSSReader.dataManager.getCatFromRss(rss));
		// The id depends only on the link: the hex form of the CRC32 of its UTF-8 bytes, so the
		// same link from any fetch maps to the same row.
		id = Utils.longToHexString(Utils.crc32(link.getBytes(StandardCharsets.UTF_8)));

	}

	public Feed(ISqlJetCursor c) throws SqlJetException {
		id = c.getString("id");
		title = c.getString("title");
		author = c.getString("author");
		link = c.getString("link");
		description = c.getString("description");
		rss = c.getString("rss");
		// The date column holds epoch milliseconds.
		date = new Date(c.getInteger("date"));
		isRead = c.getBoolean("read");
		category = new Category(RSSReader.dataManager.getCatFromRss(rss));
	}

	@Override
	public boolean equals(Object obj) {
		// Equality compares only the combined hash of title, author, link and rss; description,
		// date and read state play no part.
		return (obj instanceof Feed && obj.hashCode() == hashCode());
	}

	@Override
	public int hashCode() {
		int hash = 5;
		hash = 19 * hash + Objects.hashCode(this.title);
		hash = 19 * hash + Objects.hashCode(this.author);
		hash = 19 * hash + Objects.hashCode(this.link);
		hash = 19 * hash + Objects.hashCode(this.rss);
		return hash;
	}

	@Override
	public String toString() {
		return "[" + title + "]" + Objects.hashCode(title) + "," + Objects.hashCode(author) + "," + Objects.hashCode(link) + "," + Objects.hashCode(description) + "," + Objects.hashCode(rss);
	}

	@Override
	public Object toJsonObject() {
		HashMap<String, Object> ret = new HashMap<>();
		ret.put("id", id);
		ret.put("title", title);
		ret.put("author", author);
		if (author == null) {
			ret.put("author", "-");
		}
		ret.put("link", link);
		ret.put("description", description);
		ret.put("rss", rss);
		ret.put("cat", category.getName());
		ret.put("catId", category.getId());
		ret.put("date", date.getTime());
		return ret;
	}
}
