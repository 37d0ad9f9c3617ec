package web;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Opens an EOM session for a user and binds it to a new HTTP session and cookie.
 */
public class ProcessLogin {

    public static final Logger log = Logger.getLogger("processLogin");


    /** Try to log in based on the name and password passed - i.e. set up an eom session.
    * If all goes well, create the sdata session cookie
    * @return true if session created
    */
    public boolean login(HttpServlet serv, HttpServletRequest req, HttpServletResponse res, String name, String password, String redirectUrl) {

        res.setHeader("expires", "0"); // we do want to reload home/do not cache

        if (name == null)
            return false;

        if (password == null) // treat a missing password as empty
            password = "";

        // The context data is built on the first login if it has not been built yet.
        if (ContextData.contextData == null) { // parse parameters in web.xml if not yet parsed
            ServletContext sc = serv.getServletConfig().getServletContext();
            ConfigCtx xcfg = new ConfigCtx();
            xcfg.loadFromContext(sc);
            ContextData.init(sc, xcfg);
        }

        // Any previous session is dropped first. A failed login therefore leaves the client logged
        // out.
        SessionData.logout(req, res);

        // log in
        SessionData sdata = new SessionData();

        if (!sdata.openEomSession(name, password))
            return false; // bad user/password
        sdata.authorized = true;

        // A failure to set client info does not stop the login.
        try {
            sdata.eomSession.set_client_info("", "Web client");
        } catch (Exception ex) {
        }

        HttpSession session;
        session = req.getSession(true); // bind new sdata to a newly created http session

        sdata.bind(session);

        SessionData.refresh(session, sdata); // configured inactivity before discarding the http session

        sdata.addSdataCookie(req, res, true);

        sdata.setAttributes(req.getParameterMap());

        // redirect the client if needed

        if (redirectUrl == null) {
            // Only a redirect taken from the request parameter is checked. A redirectUrl passed by
            // the caller is used as given.
            redirectUrl = req.getParameter("redirect");
            if (redirectUrl != null && !isLocalRedirect(req, redirectUrl)) {
                log.warn("redirect URL ignored: " + redirectUrl);
                redirectUrl = null;
            }
        }

        // An empty redirect means no redirect, and the status is left unchanged.
        if (redirectUrl != null && redirectUrl.length() > 0) {

            String ua;
            int j;

            if (log.isDebugEnabled())
                log.debug("redirect URL: " + redirectUrl);

            res.setHeader("Location", redirectUrl);

            if ((ua = req.getHeader("User-Agent")) != null && (j = ua.indexOf("Mozilla")) >= 0)
                res.setStatus(303); // SC_SEE_OTHER - will force the client to issue a GET
            else
                res.setStatus(302); // SC_FOUND - the client may use a GET _and_reuse the POST
        }

        return true;
    }

    /** A redirect target must be a relative URL or point to the host that received the request. */
    private static boolean isLocalRedirect(HttpServletRequest req, String url) {
        java.net.URI u;
        try {
            u = new java.net.URI(url);
        } catch (java.net.URISyntaxException ex) {
            return false;
        }
        String scheme = u.getScheme();
        if (scheme == null && u.getRawAuthority() == null)
            return true;
        if (scheme != null && !scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))
            return false;
        String host = u.getHost();
        return host != null && host.equalsIgnoreCase(req.getServerName());
    }
}
