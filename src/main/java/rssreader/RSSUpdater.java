/*
 * Downloads one source's feed, turns its entries into Feed objects and hands them to the shared
 * data manager under the source's category. run opens the connection with timeouts and a browser
 * User-Agent, unwraps gzip when the body starts with the gzip magic, parses with Rome, and logs
 * the count of new entries at debug level. Any failure is only logged, so a bad source does not
 * stop the caller.
 */
package rssreader;

import Log.Log_2;

import com.rometools.rome.feed.synd.SyndEntry;
import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.io.SyndFeedInput;
import com.rometools.rome.io.XmlReader;

import data.Feed;
import data.Rss;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

/**
 * Fetches one source and stores its entries.
 */
public class RSSUpdater implements Runnable {
    private final Rss rss;

    public RSSUpdater(Rss rss) {
        this.rss = rss;
    }

    @Override
    public void run() {
        try {
            URLConnection con = new URL(rss.url).openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11");
            SyndFeed feed;
            try (XmlReader reader = new XmlReader(detectGzipStream(con.getInputStream()))) {
                feed = new SyndFeedInput().build(reader);
            }
            Collection<Feed> feeds = new LinkedList<>();
            for (SyndEntry entry : feed.getEntries()) {
                // The date falls back from published to updated, and to the current time when both
                // are missing, so every Feed gets a date.
                Date date = entry.getPublishedDate() != null ? entry.getPublishedDate() : entry.getUpdatedDate();
                String description = entry.getDescription() != null ? entry.getDescription().getValue() : "";
                feeds.add(new Feed(entry.getTitle(), entry.getAuthor(), entry.getLink(), description, rss.id, date != null ? date : Calendar.getInstance().getTime()));
            }
            int count = RSSReader.dataManager.addFeeds(feeds, rss.cat);
            Log_2.d(count + " new entries from " + rss.url);
        } catch (Exception ex) {
            Logger.getLogger(RSSUpdater.class.getName()).log(Level.SEVERE, "Error updating " + rss.url, ex);
        }
    }

    /**
     * Unzips the stream where it starts with the gzip magic bytes.
     */
    public static InputStream detectGzipStream(InputStream in) throws IOException {
        InputStream buffered = new BufferedInputStream(in);
        buffered.mark(2);
        // The two bytes combine little-endian: a gzip body starts 0x1f 0x8b, which gives 0x8b1f,
        // the value of GZIP_MAGIC. mark and reset put both bytes back, so either branch reads from
        // the start. An empty stream gives -1 and is returned as is.
        int magic = buffered.read() | (buffered.read() << 8);
        buffered.reset();
        if (magic == GZIPInputStream.GZIP_MAGIC) {
            return new GZIPInputStream(buffered);
        }
        return buffered;
    }
}
