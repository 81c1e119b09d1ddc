/*
 * Returns the list from dataManager.getRsss() as the response body, reading no request parameters.
 */
package http;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import rssreader.RSSReader;

@WebServlet(urlPatterns = {"/getRsss"})
public class GetRsss extends JSONServlet{

    @Override
    public Object getResponse(HttpServletRequest request, HttpServletResponse response) {
        return RSSReader.dataManager.getRsss();
    }
    
}
