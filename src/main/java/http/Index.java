/*
 * Renders index.jsp with the feed list, menu data and an inline SVG icon sheet set as request
 * attributes. The SVG file is read once when the class loads. If it cannot be read, the process
 * exits with status 10.
 */
package http;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import rssreader.RSSReader;

import utils.StringUtil;

import web.JSON;

@WebServlet(name = "Index", urlPatterns = {""})
public class Index extends HttpServlet {

    private static String SVG;

    static {
        try {
            SVG = StringUtil.inputStreamToString(Index.class.getResourceAsStream("/webroot/static/icons.svg"), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            Logger.getLogger(Index.class.getName()).log(Level.SEVERE, null, ex);
            System.exit(10);
        }
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // RSSS and CATS are JSON strings for scripts, while categories carries the menu data
        // object itself. getMenuData is called once for each attribute.
        req.setAttribute("RSSS", JSON.encode(RSSReader.dataManager.getRsss()));
        req.setAttribute("CATS", JSON.encode(RSSReader.dataManager.getMenuData()));
        req.setAttribute("SVG", SVG);
        req.setAttribute("categories", RSSReader.dataManager.getMenuData());
        req.getRequestDispatcher("index.jsp").forward(req, resp);
    }
}
