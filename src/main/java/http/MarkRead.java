/*
 * Marks the post with the given id as read and replies with the string 1; exceptions from markRead
 * propagate.
 */
package http;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import rssreader.RSSReader;

@WebServlet(urlPatterns = {"/markRead"})
public class MarkRead extends JSONServlet{

    @Override
    Object getResponse(HttpServletRequest request, HttpServletResponse response) throws Exception {
        RSSReader.dataManager.markRead(request.getParameter("id"));
        return "1";
    }
    
}
