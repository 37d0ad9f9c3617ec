/*
 * Dispatches POST requests by their op parameter to handlers in a static table. checkout and
 * checkout2 share one PostCheckout, and checkin and checkin2 share one PostCheckin. A missing or
 * unknown op is logged and answered with 404.
 */
package web;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class Post {
	
	static final Logger log = Logger.getLogger("post");

	static HashMap postHandlers;

	static
	{
		postHandlers = new HashMap();
		PostHandler ph;
		postHandlers.put("checkout", ph = new PostCheckout());
		postHandlers.put("checkout2", ph);
		postHandlers.put("checkin", ph = new PostCheckin());
		postHandlers.put("checkin2", ph);			
	}
		
	public static void go(
        Dav dav,
        HttpServletRequest req,
        HttpServletResponse res)
        throws ServletException, IOException
	{
		PostHandler h;
		// A missing op parameter looks up a null key, which has no entry, so it takes the 404
		// branch.
		if ((h = (PostHandler)postHandlers.get(req.getParameter("op"))) != null)
		{
			h.handle(dav, req, res);
		}
		else
		{
			if (log.isInfoEnabled()) log.info("POST ignored (404 returned to caller)");
			res.setStatus(404);
		}
	}
}
