/*
 * Handles a POST checkin. The session is looked up by the k parameter, and an EomDb is built over
 * its repository session. The site configuration is loaded and a Checkin is run with the request
 * and response. A missing key or unknown session gets 403.
 */
package web;

import com.evmefen.siteconfig.SiteConfig;
import com.evmefen.wa.util.EomDb;
import com.evmefen.xsmilelocal.Checkin;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class PostCheckin implements PostHandler
{
	static final Logger log = Logger.getLogger("postcheckin");


	public void handle(Dav dav, HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		String key;
		SessionData sdata;
		
		if ((key = req.getParameter("k")) != null &&
			(sdata = SessionData.getSessionData(key)) != null)
		{
            EomDb db = new EomDb(sdata.eomSession);
            Checkin ci = null;

            try {
                SiteConfig siteconfig = ContextData.getSiteConfig(db);

                ci = new Checkin(db, siteconfig, req, res);

                ci.checkin();

            } catch (Exception ex) {
                log.error("postCheckin: ", ex);
                // Any failure while loading the configuration or checking in is logged with its
                // stack trace and answered with 500.
                res.setStatus(500);
            }
						
		}
		else
		{
			log.error("no session");			
            res.sendError(HttpServletResponse.SC_FORBIDDEN);
		}
	}
	
}
