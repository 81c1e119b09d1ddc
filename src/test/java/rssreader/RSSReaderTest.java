/*
 * The tests share one running server and one database, so each adds its own source under a
 * distinct feed name and looks only at that source's entries. A loopback HttpServer serves RSS
 * files written into a temporary folder. addSource registers one of them through /addRss and polls
 * /getFeeds until its entries arrive, and the other helpers call endpoints and parse the JSON
 * answers with Gson.
 */
package rssreader;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import data.Rss;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import utils.StringUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts the server once and calls its endpoints over HTTP, with feeds served from loopback.
 */
public class RSSReaderTest {
    /**
     * Folder whose files the loopback server returns, looked up by the name in the URL path.
     */
    private static Path feeds;
    /**
     * Prefix ending in "/"; appending a feed name gives the source URL.
     */
    private static String feedBase;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        feeds = Files.createTempDirectory("feeds");
        // Port 0 lets the system choose a free port, which is read back through getAddress.
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The path without its leading "/" is the file name, so /name serves the file name
                // in the feeds folder.
                byte[] body = Files.readAllBytes(feeds.resolve(exchange.getRequestURI().getPath().substring(1)));
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        files.start();
        feedBase = "http://127.0.0.1:" + files.getAddress().getPort() + "/";
        int port;
        // Binding a ServerSocket to port 0 and then closing it yields a free port number to pass
        // to main.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The tests go on after main returns, so main has to start the server without blocking;
        // the config folder is new and empty on each run.
        RSSReader.main(new String[]{"-p", "" + port, "-config", Files.createTempDirectory("config").toString()});
        base = "http://127.0.0.1:" + port;
    }

    private static HttpURLConnection open(String path) throws IOException {
        return (HttpURLConnection) new URL(base + path).openConnection();
    }

    private static String call(String path) throws IOException {
        return StringUtil.inputStreamToString(open(path).getInputStream(), StandardCharsets.UTF_8);
    }

    private static JsonElement json(String path) throws IOException {
        return JsonParser.parseString(call(path));
    }

    private static String encode(String value) throws IOException {
        // Query values are URL-encoded so that a feed URL's ":" and "/" survive as one parameter.
        return URLEncoder.encode(value, "UTF-8");
    }

    private static void writeFeed(String name, int items) throws IOException {
        StringBuilder xml = new StringBuilder("<rss version=\"2.0\"><channel><title>" + name + "</title><link>http://" + name + "</link><description>d</description>");
        for (int i = 0; i < items; i++) {
            xml.append("<item><title>").append(name).append(i).append("</title><link>http://").append(name).append("/").append(i).append("</link></item>");
        }
        Files.write(feeds.resolve(name), xml.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static List<String> entries(String rssId) throws IOException {
        List<String> ids = new ArrayList<>();
        // Keeps the ids of /getFeeds entries whose rss field is the given source; the markRead
        // test expects read entries to be left out.
        for (JsonElement feed : json("/getFeeds").getAsJsonArray()) {
            if (feed.getAsJsonObject().get("rss").getAsString().equals(rssId)) {
                ids.add(feed.getAsJsonObject().get("id").getAsString());
            }
        }
        return ids;
    }

    /** Adds a source of two entries and waits for its entries; returns its id. */
    private static String addSource(String name, String cat) throws Exception {
        writeFeed(name, 2);
        String url = feedBase + name;
        assertEquals(0, json("/addRss?url=" + encode(url) + "&cat=" + encode(cat)).getAsJsonObject().get("code").getAsInt());
        // The id comes from the URL through Rss.generateId, and it has to match the id the server
        // gave the new source.
        String id = Rss.generateId(url);
        // Polls up to 100 times at 100 ms, about ten seconds, for both entries; on timeout it
        // still returns the id, and the caller's assertions fail.
        for (int i = 0; i < 100 && entries(id).size() < 2; i++) {
            Thread.sleep(100);
        }
        return id;
    }

    private static JsonObject source(String id) throws IOException {
        for (JsonElement rss : json("/getRsss").getAsJsonArray()) {
            if (rss.getAsJsonObject().get("id").getAsString().equals(id)) {
                return rss.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void page() throws Exception {
        String id = addSource("pagefeed", "Paged");
        String page = call("/");
        assertTrue(page.contains("Paged") && page.contains("pagefeed") && page.contains("icons/" + id));
    }

    @Test
    public void addRss() throws Exception {
        String id = addSource("addfeed", "Added");
        assertEquals(2, entries(id).size());
        assertEquals("Added", source(id).get("cat").getAsString());
        JsonObject empty = json("/addRss?url=&cat=Added").getAsJsonObject();
        assertEquals(1, empty.get("code").getAsInt());
        assertEquals("Form's inputs can't be empty", empty.get("msg").getAsString());
    }

    @Test
    public void updateAddsOnlyTheNewEntry() throws Exception {
        String id = addSource("updatefeed", "Updated");
        List<String> before = entries(id);
        // Rewriting the file with three items keeps the first two unchanged and adds a third.
        writeFeed("updatefeed", 3);
        for (Rss rss : RSSReader.dataManager.getRsss()) {
            if (rss.id.equals(id)) {
                // Running the updater on this thread stores the entries before the next request,
                // so no polling is needed.
                new RSSUpdater(rss).run();
            }
        }
        List<String> after = entries(id);
        assertEquals(3, after.size());
        // The two earlier ids are still present, so the refetch added one entry and did not
        // replace the old ones.
        assertTrue(after.containsAll(before));
    }

    @Test
    public void getCats() throws Exception {
        addSource("catfeed", "Listed");
        assertTrue(json("/getCats").toString().contains("\"name\":\"Listed\""));
    }

    @Test
    public void editRss() throws Exception {
        String id = addSource("editfeed", "Before");
        assertEquals(0, json("/editRss?id=" + id + "&cat=After").getAsJsonObject().get("code").getAsInt());
        assertEquals("After", source(id).get("cat").getAsString());
        assertEquals(1, json("/editRss?id=" + id + "&cat=").getAsJsonObject().get("code").getAsInt());
    }

    @Test
    public void markRead() throws Exception {
        String id = addSource("readfeed", "Read");
        List<String> ids = entries(id);
        call("/markRead?id=" + ids.get(0));
        // Only the second entry is still listed once the first is marked read.
        assertEquals(ids.subList(1, 2), entries(id));
    }

    @Test
    public void deleteRss() throws Exception {
        String id = addSource("deletefeed", "Deleted");
        assertEquals(0, json("/deleteRss?id=" + id).getAsJsonObject().get("code").getAsInt());
        assertEquals(null, source(id));
        assertEquals(0, entries(id).size());
    }

    @Test
    public void iconFromFolder() throws Exception {
        // A file placed directly in RSSReader.icons is served under /icons/ with an image/png
        // type, and a request with no icon name gives 404.
        Files.write(RSSReader.icons.resolve("abc"), new byte[]{1, 2, 3});
        HttpURLConnection icon = open("/icons/abc");
        assertEquals("image/png", icon.getContentType());
        assertEquals(3, icon.getInputStream().read(new byte[8]));
        assertEquals(404, open("/icons/").getResponseCode());
    }

    @Test
    public void detectGzipStream() throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
            out.write("<rss/>".getBytes(StandardCharsets.UTF_8));
        }
        InputStream unzipped = RSSUpdater.detectGzipStream(new ByteArrayInputStream(zipped.toByteArray()));
        // A gzipped body is unzipped and a plain one is passed through, and both yield the same
        // text.
        assertEquals("<rss/>", StringUtil.inputStreamToString(unzipped, StandardCharsets.UTF_8));
        InputStream plain = RSSUpdater.detectGzipStream(new ByteArrayInputStream("<rss/>".getBytes(StandardCharsets.UTF_8)));
        assertEquals("<rss/>", StringUtil.inputStreamToString(plain, StandardCharsets.UTF_8));
    }
}
