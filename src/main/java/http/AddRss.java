/*
 * Validates the url and cat form fields, downloads and parses the feed at that URL, then stores a
 * new Rss record and queues an immediate RSSUpdater run on the shared executor. I/O and parse
 * failures propagate out of getResponse. A malformed URL is the exception: it is caught and
 * answered as code 1 with a message.
 */
package http;

import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.io.FeedException;
import com.rometools.rome.io.SyndFeedInput;
import com.rometools.rome.io.XmlReader;

import data.Rss;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.tmatesoft.sqljet.core.SqlJetException;

import rssreader.RSSReader;
import rssreader.RSSUpdater;

@WebServlet(urlPatterns = {"/addRss"})
@MultipartConfig
public class AddRss extends JSONServlet {

    @Override
    public Object getResponse(HttpServletRequest request, HttpServletResponse response) throws IOException, IllegalArgumentException, FeedException, SqlJetException {
        String url = request.getParameter("url");
        String cat = request.getParameter("cat");
        
        // Both fields are required: null covers a missing parameter and isEmpty covers a blank
        // one.
        if (url == null || cat == null || url.isEmpty() || cat.isEmpty()) {
            return response(1, "Form's inputs can't be empty");
        } else {
            try {
                SyndFeedInput sfi = new SyndFeedInput();
                URLConnection con = new URL(url).openConnection();
                // Ten-second connect and read timeouts stop an unresponsive host from holding the
                // request thread without limit.
                con.setConnectTimeout(10000);
                con.setReadTimeout(10000);
                con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11");
                SyndFeed feed;
                // The connection stream passes through RSSUpdater.detectGzipStream before
                // XmlReader. Try-with-resources closes the reader as soon as the feed is built.
                try (XmlReader reader = new XmlReader(RSSUpdater.detectGzipStream(con.getInputStream()))) {
                    feed = sfi.build(reader);
                }
                // Title, link and description are copied from the parsed feed, and the timestamp
                // is the moment the feed was added.
                Rss rss = new Rss(url, feed.getTitle(), feed.getLink(), feed.getDescription(), cat, Calendar.getInstance().getTime());
                RSSReader.dataManager.addRSS(rss);
                // Queues a first update so posts appear without waiting for the next scheduled
                // round.
                RSSReader.executor.execute(new RSSUpdater(rss));
                return response(0);
            } catch (MalformedURLException ex) {
                return response(1, "Invalid url");
            }
        }
    }
}
