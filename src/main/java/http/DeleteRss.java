/*
 * Deletes the feed whose id is given and replies with a shared constant map holding code 0.
 */
package http;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import rssreader.RSSReader;

@WebServlet(urlPatterns = {"/deleteRss"})
public class DeleteRss extends JSONServlet{
    // Filled once in the static block and returned as-is for every request.
    private static final Map<String, Object> OK = new HashMap<>();
    static {OK.put("code", 0);}

    @Override
    Object getResponse(HttpServletRequest request, HttpServletResponse response) throws Exception {
        RSSReader.dataManager.deleteRss(request.getParameter("id"));
        return OK;
    }
}
