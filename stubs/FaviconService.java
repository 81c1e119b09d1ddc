// Stand-in for the favicon service that http.IconsHandler calls, which can't be reached here.
// It answers /s2/favicons?domain=<site> with the site's /favicon.ico, else a blank 16x16 PNG.
// Run: java stubs/FaviconService.java <port>, then start RSSReader with
// -Dhttp.proxyHost=localhost -Dhttp.proxyPort=<port>.

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public class FaviconService {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/s2/favicons", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String domain = URLDecoder.decode(query == null ? "" : query.replaceFirst("^domain=", ""), StandardCharsets.UTF_8);
            byte[] icon;
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(domain + "/favicon.ico").openConnection(Proxy.NO_PROXY);
                try (InputStream in = con.getInputStream()) {
                    icon = in.readAllBytes();
                }
            } catch (Exception ex) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", png);
                icon = png.toByteArray();
            }
            exchange.sendResponseHeaders(200, icon.length);
            exchange.getResponseBody().write(icon);
            exchange.close();
        });
        server.start();
    }
}
