/*
 * Changes the category of the feed identified by id. An empty category yields code 1. A database
 * error is also returned as code 1, carrying the exception's message instead of being thrown.
 */
package http;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.tmatesoft.sqljet.core.SqlJetException;

import rssreader.RSSReader;

@WebServlet(urlPatterns = {"/editRss"})
@MultipartConfig
public class EditRss extends JSONServlet {

    @Override
    public Object getResponse(HttpServletRequest request, HttpServletResponse response) {
        String id = request.getParameter("id");
        String cat = request.getParameter("cat");

        // Only the category is validated here; id goes to editRSS as received.
        if (cat == null || cat.isEmpty()) {
            return response(1, "Field can't be empty");
        } else {
            try {
                RSSReader.dataManager.editRSS(id, cat);
                return response(0);
            } catch (SqlJetException ex) {
                return response(1, ex.getMessage());
            }

        }
    }
}
