/*
 * Returns the stored feed entries, dropping any whose rss id does not match an Rss currently
 * listed by getRsss.
 */
package http;

import data.Feed;
import data.Rss;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import rssreader.RSSReader;

@WebServlet(urlPatterns = {"/getFeeds"})
public class GetFeeds extends JSONServlet {    
    @Override
    Object getResponse(HttpServletRequest request, HttpServletResponse response) throws Exception {
 
        // A HashSet makes each membership check in the filter loop constant time.
        Collection<String> rsss = new HashSet<>();
        
        for (Rss rss : RSSReader.dataManager.getRsss()) {rsss.add(rss.id);}
              
        Collection<Feed> feeds = RSSReader.dataManager.getFeeds();
        // Removal goes through the Iterator so entries can be pruned during traversal; it acts on
        // the collection getFeeds returned.
        Iterator<Feed> iterator = feeds.iterator();
        while (iterator.hasNext()) {
            if (!rsss.contains(iterator.next().rss)) {iterator.remove();}
        }
        return feeds;
    }
}
