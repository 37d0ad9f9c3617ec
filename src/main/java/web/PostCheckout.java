/*
 * Handles a POST checkout. The session is found by the k parameter, and an EomDb is built over its
 * repository session. The site configuration is loaded and a Checkout is run with the request and
 * response. A missing key or session gets 403.
 */
package web;

import com.evmefen.siteconfig.SiteConfig;
import com.evmefen.wa.util.EomDb;
import com.evmefen.xsmilelocal.Checkout;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class PostCheckout implements PostHandler
{
	static final Logger log = Logger.getLogger("postcheckout");

	public void handle(Dav dav, HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		String key;
		SessionData sdata;
		
		if ((key = req.getParameter("k")) != null &&
			(sdata = SessionData.getSessionData(key)) != null)
		{
            EomDb db = new EomDb(sdata.eomSession);

            try {
                SiteConfig siteconfig = ContextData.getSiteConfig(db);

                Checkout co = new Checkout(db, siteconfig, req, res);
                co.checkout();
            } catch (Exception ex) {
                log.error("checkout: ", ex);
                // Failures from the configuration lookup or the checkout are logged and become a
                // 500.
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
