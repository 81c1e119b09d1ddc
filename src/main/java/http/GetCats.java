/*
 * Returns whatever dataManager.getCats() yields as the response body, letting SqlJetException
 * propagate out of getResponse.
 */
package http;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.tmatesoft.sqljet.core.SqlJetException;

import rssreader.RSSReader;

@WebServlet(urlPatterns = {"/getCats"})
public class GetCats extends JSONServlet{

    @Override
    Object getResponse(HttpServletRequest request, HttpServletResponse response) throws SqlJetException {
        return RSSReader.dataManager.getCats();
    }
}
