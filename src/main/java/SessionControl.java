/*
 * Answers a plain-text session protocol over GET or POST, choosing its action from the op
 * parameter. prepare issues a random token tied to a short-lived HTTP session, and open turns that
 * token into an open EOM session; prepareSession opens one directly and returns its key. check and
 * close find a session by token or by key, and vers reports the protocol version. The token flow
 * needs prepare and then open on the same HTTP session, after which check and close accept that
 * token. Global configuration is built once in init, and prepareSession reads its session timeout.
 */
import com.evmefen.wa.util.EomDb;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.SecureRandom;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import web.ConfigCtx;
import web.ContextData;
import web.Dav;
import web.SessionData;

/**
	Protocol Version 1.1
*/

public class SessionControl extends HttpServlet
{
static final Logger log = Logger.getLogger("scontrol");
final static String MSG_OK = "ok";
final static String MSG_NOT_FOUND = "notFound";
final static String MSG_VERSION = "1.1";
private static final SecureRandom tokenRandom = new SecureRandom();
	
public void init(ServletConfig sc) throws ServletException
{
	super.init(sc);
	// Global configuration is static and shared, so it is loaded only while nothing has set it
	// yet; later inits reuse it.
	if (ContextData.contextData == null)
	{
		ServletContext srvCtx = sc.getServletContext();
		/* load global configuration */
		ConfigCtx xcfg = new ConfigCtx();
		xcfg.loadFromContext(srvCtx);
		ContextData.init(srvCtx, xcfg);
	}
}

public void destroy()
{
	super.destroy();
}

public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException
{
	Dav.showRequestInfo(req, true, log, "SessionControl");
	String token, sior, nobind;
	/* op=prepare&sior=...  */
	/* op=check&id=....     */
	/* op=close&id=....     */
	String op = req.getParameter("op");
	log.debug("op: " + op);
	getServletContext();
	PrintWriter ps = res.getWriter();
	res.setContentType("text/plain");

	if (op == null)
	{
		res.sendError(HttpServletResponse.SC_BAD_REQUEST);
		return;
	}

	if (op.equals("prepare"))
	{
		sior = req.getParameter("sior");
		if (sior == null)
		{
			res.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		HttpSession session = req.getSession(true);
		// Thirty seconds lets an unused prepared session expire quickly; a successful open raises
		// it to one day.
		session.setMaxInactiveInterval(30); /* temporary do not yet authorized session */
		if (session.isNew())
			session.setAttribute("app_controlled", "");
		SessionData sdata = new SessionData();
		sdata.setSourceIOR(sior);
		// The token is the decimal form of a random int from 0 to 2147483646, e.g. 48213 becomes
		// "48213". The client must send it back as id on open or check.
		sdata.token = Integer.toString(tokenRandom.nextInt(Integer.MAX_VALUE)).intern();
		sdata.bind(session);
		ps.println(sdata.token);
	}
	else
	if (op.equals("prepareSession"))
	{
		sior = req.getParameter("sior");
		if (sior == null)
		{
			res.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		SessionData sdata = new SessionData();
		// On failure the reply is 401 with an empty body, and no HTTP session is created.
		if (! sdata.openEomSession(sior, null))
		{
			res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		sdata.authorized = true;

		/* prepareSession && nobind :-> sessionData mapping, sessionKey for requests */
		/* prepareSession && !nobind :-> cookie session & mapping */
		nobind = req.getParameter("nobind");
		// Without nobind the data rides on the cookie session with the configured timeout, and
		// pc=1 also sets a cookie carrying the key.
		if (nobind == null)
		{
			HttpSession session = req.getSession(true);
			sdata.bind(session);
			session.setMaxInactiveInterval(ContextData.contextData.sessionTimeout);
			String pc = req.getParameter("pc");
			if ("1".equals(pc))
				SessionData.addFatCookie(res, sdata.getKey());
		}
		else
		{
			sdata.map();
		}
		String key = sdata.getKey();
		ps.println(key);
	}
	else
	if (op.equals("check"))
	{
		SessionData sdata = null;
		boolean ok = false;

		if ((token = req.getParameter("id")) != null)
		{
			// SID
			HttpSession session = req.getSession(false);
			// An id check passes only when this request's HTTP session holds data with a matching
			// token and an already open EOM session, so it fails between prepare and open.
			if ((session != null) &&
			    (sdata = SessionData.getSessionData(session)) != null &&
			    sdata.token != null &&
			    sdata.token.equals(token) &&
			    sdata.eomSession != null )
			{
				ok = true;
			}
		}
		else
		if ((token = req.getParameter("skey")) != null)
		{
			// oper skey
			sdata = SessionData.getSessionData(token);
			if (sdata != null)
			{
				/* "check&skey:..." && nobind :-> just check  */
				/* "check&skey:..." && !nobind :-> check & rebind session */
				nobind = req.getParameter("nobind");
				if (nobind == null)
				{
					// A key that is found, with no nobind, is bound to the caller's HTTP session
					// (created if needed) so that later cookie requests reach the same data.
					HttpSession session = req.getSession(true);
					if (session != null)
					{
						if (!sdata.isBoundTo(session))
							sdata.bind(session);
						SessionData.refresh(session, sdata);
					}
				}
				ok = true;
			}
		}
		else
		if (token == null)
		{
			// Reached only when neither id nor skey is given, since token then holds null.
			res.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
	
		EomDb db;
		// Even a matching session reports notFound when it has no database handle or the handle's
		// probe fails.
		if (ok && sdata != null && ((db = sdata.getEomDb()) == null || db.probe() == false))
		{
			log.debug("session check: invalid db session");
			ok = false;
		}
		if (ok)
		{
			if (log.isDebugEnabled())
				log.debug("session check: " + MSG_OK);
			ps.println(MSG_OK);
		}
		else
		{
			if (log.isDebugEnabled())
				log.debug("session check: " + MSG_NOT_FOUND);
			ps.println(MSG_NOT_FOUND);
		}
	}
	else
	if (op.equals("open"))
	{
		/* format: op=open&id=sessionD */

		token = req.getParameter("id");
		if (token == null)
		{
			log.error("session open ERR: no token");
			res.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		HttpSession session = req.getSession(false);
		SessionData sdata = null;

		if (session == null ||
		    (sdata = SessionData.getSessionData(session)) == null ||
		    sdata.token == null ||
		    !sdata.token.equals(token))
		{
			log.error("session open failed");
			if (session == null)
			{
				log.error("no HTTP session (cookies blocked ?)");
			}
			else if (sdata == null)
			{
				log.error("SessionData not found");
			}
			else if (sdata.token == null)
			{
				log.error("SessionData token null");
			}
			else
			{
				log.error("bad token: ");
			}
			
			if (session != null)
			{
				log.debug("HTTP session invalidated");
				session.invalidate();
			}
			// Every failed open, whatever the cause, drops the HTTP session and then waits five
			// seconds before the 400 reply, which slows repeated token guesses.
			log.debug("sleeping 5 seconds ...");
			try { Thread.sleep(5000);
			} catch (InterruptedException ex)
			{ log.error("session open sleep interrupted"); }
			
			res.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		
		// A second open with the same token is refused and the session dropped.
		if (sdata.eomSession != null)
		{
			log.error("already open");
			session.invalidate();
			res.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		
		if (! sdata.openEomSession())
		{
			log.error("cannot open db session");
			session.invalidate();
			res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}
		sdata.authorized = true;
		// Once opened, the session lives for one day of inactivity instead of prepare's thirty
		// seconds.
		session.setMaxInactiveInterval(24*3600); // one day in seconds
		sdata.addSdataCookie(req, res, false);
		log.debug("session open ok");
		ps.println(MSG_OK);
	}
	else
	if (op.equals("close"))
	{
		/* close&id=...        */
		/* close&skey=...      */
		SessionData sdata = null;
		HttpSession session = null;

		if ((token = req.getParameter("id")) != null)
		{
			session = req.getSession(false);
			// The lookup also gets the request, since on this path there may be no HTTP session.
			if ((sdata = SessionData.getSessionData(session, req)) != null &&
			    sdata.token != null &&
			    sdata.token.equals(token))
			{
				if (log.isDebugEnabled())
					log.debug("session close ok");
			}
			else
			{
				sdata = null;
				if (log.isDebugEnabled())
					log.debug("session close: id not found");
				ps.println(MSG_NOT_FOUND);
			}
		}
		else
		if ((token = req.getParameter("skey")) != null)
		{
			// oper skey
			sdata = SessionData.getSessionData(token);
			if (sdata != null)
			{
				if (log.isDebugEnabled())
					log.debug("session close ok");
			}
			else
			{
				if (log.isDebugEnabled())
					log.debug("session close: skey not found");
				ps.println(MSG_NOT_FOUND);
			}
		}
		else
		if (token == null)
		{
			// Missing both parameters sends 400 without returning; sdata stays null, so nothing
			// below runs.
			res.sendError(HttpServletResponse.SC_BAD_REQUEST);
		}
		if (sdata != null)
		{
			SessionData.removeFatCookie(req, res, sdata.getKey());
			sdata.releaseAll();
			// Only the id path sets session, so a close by skey releases the data but leaves the
			// HTTP session alive.
			if (session != null)
				session.invalidate();
			ps.println(MSG_OK);
		}
	}
	else
	if (op.equals("vers"))
	{
		/* vers */
		ps.println(MSG_VERSION);
	}
	else
	{
		res.sendError(HttpServletResponse.SC_BAD_REQUEST);
	}
}

/**
 * POST takes the same path as GET, reading op and the rest from request parameters.
 */
public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException
{
	doGet(req, res);
}
}
