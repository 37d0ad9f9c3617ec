package web;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * completes login session creation.
 */
public class FinishLogin {
  
  /**
   * given login has succeeded, set needed session info.
   * @param req servlet request
   * @param res servlet response
   * @return true for success.
   */
  public boolean finish(HttpServlet serv, HttpServletRequest req, HttpServletResponse res) {
    return finish(serv, req, res, null);
  }

  /**
   * 
   * @param serv
   * @param req
   * @param res
   * @param redirectUrl URL to redirect client to after login if non-null.
   * @return always true
   */
  public boolean finish(HttpServlet serv, HttpServletRequest req, HttpServletResponse res, String redirectUrl)
  {
    if (Davlog.log.isDebugEnabled())
      Davlog.log.debug("FinishLogin - redirect URL: " + redirectUrl);
    res.addHeader("Expires", "0");
    // session is being created
    
    // A session that exists before login gets a new id; its attributes stay.
    if (req.getSession(false) != null)
      req.changeSessionId();
    HttpSession session = req.getSession(true);

    // set timeout for this session 
    if (ContextData.contextData.sessionTimeout >= 0)
    	  session.setMaxInactiveInterval(ContextData.contextData.sessionTimeout);
    else
    	  session.setMaxInactiveInterval(- ContextData.contextData.sessionTimeout);
    
    String key = req.getParameter("k");
    SessionData sdata;
    if (key != null && (sdata = SessionData.getSessionData(key)) != null) {
    	sdata.bind(session);
    	sdata.addSdataCookie(req, res, true);
    }

    if (redirectUrl != null && redirectUrl.length() > 0) {
      res.setHeader("Location", redirectUrl);
      String ua;
      int j;
      if ((ua = req.getHeader("User-Agent")) != null && (j = ua.indexOf("Mozilla")) >= 0 &&
          ua.indexOf("MSIE", j+1) > 0)
      {
        // Internet Explorer: use 303 to force GET on redirect
        res.setStatus(HttpServletResponse.SC_SEE_OTHER);
      }
      else
        res.setStatus(HttpServletResponse.SC_FOUND);
    }

    
    return true;
  }
}
