/*
 * Serves feed icons from the icons directory, using an id taken from the request path. A missing
 * icon is downloaded once from a remote favicon service and cached as a file. Every reply is sent
 * as image/png.
 */
package http;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import rssreader.RSSReader;

@WebServlet(urlPatterns = {"/icons/*"})
public class IconsHandler extends HttpServlet{
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String id = req.getPathInfo();
        // A request for /icons/42 gives the path info /42, which becomes the id 42.
        if (id.startsWith("/")) {
            id = id.substring(1);
        }
        Path base = RSSReader.icons.toAbsolutePath().normalize();
        Path path = Paths.get(RSSReader.icons.toString(), id).toAbsolutePath().normalize();
        // After normalizing, a path that leaves the icons directory (such as ../data.db) or names
        // the directory itself gets 404.
        if (!path.startsWith(base) || path.equals(base)) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        if (!Files.exists(path)) {
            // The feed's stored URL becomes the domain query parameter of the favicon request.
            String link = RSSReader.dataManager.getUrlFromId(id);
            URL website = new URL("http://www.google.com/s2/favicons?domain=" + link);
            try (ReadableByteChannel rbc = Channels.newChannel(website.openStream());
                    FileOutputStream fos = new FileOutputStream(path.toFile())) {
                // Long.MAX_VALUE lets transferFrom keep copying until the remote stream ends.
                fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
            }
        } 
        resp.setContentType("image/png");
        resp.getOutputStream().write(Files.readAllBytes(path));
    }
}
