/*
 * Gives every JSON endpoint one request path: doPost hands over to doGet, which calls the
 * subclass's getResponse, falls back to an error map when it throws, and writes the result as
 * UTF-8 JSON. The response helpers build the maps, with a numeric "code" and an optional "msg",
 * that the endpoints return.
 */
package http;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import web.JSON;

/**
 * Base of the JSON endpoints: GET and POST answer JSON.encode of getResponse.
 */
public abstract class JSONServlet extends HttpServlet {

    abstract Object getResponse(HttpServletRequest request, HttpServletResponse response) throws Exception;

    protected Map<String, Object> response(int code) {
        Map<String, Object> ret = new HashMap<>();
        ret.put("code", code);
        return ret;
    }

    protected Map<String, Object> response(int code, String message) {
        Map<String, Object> ret = response(code);
        ret.put("msg", message);
        return ret;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Object ret;
        try {
            ret = getResponse(req, resp);
        } catch (Exception ex) {
            Logger.getLogger(JSONServlet.class.getName()).log(Level.SEVERE, "Error answering " + req.getRequestURI(), ex);
            ret = response(1, ex.getMessage());
        }
        resp.setContentType("application/json");
        resp.setCharacterEncoding("UTF-8");
        resp.getWriter().write(JSON.encode(ret));
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }
}
