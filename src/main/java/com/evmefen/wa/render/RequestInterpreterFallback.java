/*
 * Interprets a servlet request through its query string alone, resolving the requested web object,
 * its web type template and the JSP to render. init must run first, storing the request, the
 * helpers and the parsed query string. getWebObject and getWebTypeTemplate call each other and
 * cache their results in wo, wt and wtt, so later calls reuse the first lookup, and getJspPath
 * builds on both.
 */
package com.evmefen.wa.render;

import EOM.InvalidPath;
import EOM.ObjectNotFound;
import EOM.PermissionDenied;
import EOM.RepositoryError;

import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.OrbHelper;
import com.evmefen.wa.util.URI;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

public class RequestInterpreterFallback implements RequestInterpreter {
  
  /**
   * Null when the request has no query string; readers check for it or catch the failure.
   */
  URI uri;
  HttpServletRequest req;
  HttpServlet servlet;
  Configuration config;
  EomDbHelper dbh;
  WebType wt;
  String templateName;
  
  WebTypeTemplate wtt;
  WebObject wo;
  
  void setConfiguration(Configuration config)  {
    this.config = config;
  }
  
  void setEomDbHelper(EomDbHelper dbh) {
    this.dbh = dbh;
  }
  
  /**
   * Opens a database from the sior parameter with a new ORB; any failure or missing value gives
   * null.
   */
  EomDb getEomDb() {
    String sior = null;
    try {
      if ( uri == null )
        return null;
      if ( ( sior = uri.getQueryParam("sior") ) == null )
        return null;
      return new EomDb(OrbHelper.createOrb(), sior);
    }
    catch (Exception ex) {
      return null;
    }
  }
  
  String getSessionIOR() {
    if ( uri != null ) {
      try {
        return uri.getQueryParam("sior");
      }
      catch (Exception ex) {
      }
    }
    return null;
  }
  
  
  public RequestInterpreter init(HttpServletRequest req, HttpServlet servlet, Configuration config, EomDbHelper dbh)  {
    this.req = req;
    this.servlet = servlet;
    this.config = config;
    this.dbh = dbh;
    String qs = req.getQueryString();
    if ( qs != null ) {
      uri = new URI("?" + qs);
    }
    return this;
  }
  
  /**
   * Tries uuid, then loid, then path, moving on when a parameter is absent or its lookup gives
   * null; exceptions are swallowed, so a failure looks like no object.
   */
  public WebObject getWebObject() throws PermissionDenied, ObjectNotFound, RepositoryError, InvalidPath, Exception {
    if ( wo != null )
      return wo;
    try {
      String s;
      if ( uri != null ) {
        if ( dbh != null ) {
          if ( (s = uri.getQueryParam("uuid")) == null || (wo = dbh.getWebObjectByUuid(s)) == null ) {
            if ( (s = uri.getQueryParam("loid")) == null || (wo = dbh.getWebObjectByLoid(s)) == null ) {
              if ( (s = uri.getQueryParam("path")) == null || (wo = dbh.getWebObjectByPath(s)) == null ) {
              }
            }
          }
        }
      }
    }
    catch (Exception ex) {
    }
    // wo is already set here, so getWebTypeTemplate does not call back into getWebObject.
    if ( wo != null && wo.isDwcDbType() ) {
      if ( getWebTypeTemplate() != null ) {
        if ( wo != null ) {
          WebObjectImpl webObjectImpl = (WebObjectImpl) wo;
          webObjectImpl.loadContainerFromWebTypeTemplate(wtt);
        }
      }
    }
    return wo;
  }
  
  public String getJspPath() {
    String jspr, s;
    WebTypeTemplate w;
    try {
      if ( (w = getWebTypeTemplate()) != null ) {
        if ( (s = w.getJspPath()) != null )
          return s;
      }
      String jspRoot = "";
      if ( uri != null && (s = uri.getQueryParam("t")) != null && isInsideJspRoot(s) ) {
        Destination dest;
        if ( config != null &&  (dest = config.getDestination(getDestinationName())) != null ) {
          jspr = dest.getJspRoot();
          if ( jspr != null )
            jspRoot = jspr;
        }
        // Example: destination JSP root "/jsp" and t=story.jsp give "/jsp/story.jsp"; with no root
        // the result is "/story.jsp".
        return jspRoot + '/' + s;
      }
    }
    catch (Exception ex) {
    }
    // wt is assigned only inside getWebTypeTemplate, once it has a web object.
    if ( wt != null ) {
      if ( (w = wt.getDefaultTemplate()) != null ) {
        return w.getJspPath();
      }
    }
    return null;
  }
  
  /**
   * Rejects a ".." segment between either slash kind: "a/../b" and "a\..\b" fail, "a/b.jsp"
   * passes.
   */
  private static boolean isInsideJspRoot(String path) {
    String[] parts = path.split("[/\\\\]");
    for (int i = 0; i < parts.length; i++) {
      if ( parts[i].equals("..") )
        return false;
    }
    return true;
  }
  
  public WebObject getParentObject() {
    return null;
  }
  
  public String getDestinationName() {
    return req.getParameter("dest");
  } 
  
  public String getTemplateName() {
    if ( templateName != null )
      return templateName;
    try {
      if ( (templateName = uri.getQueryParam("tn")) != null )
        return templateName;
      templateName = uri.getQueryParam("t");
      return templateName;
    }
    catch (Exception ex) {
      return null;
    }
  }
  
  /**
   * A tn parameter names the template; otherwise t is matched as a JSP path. A null result is not
   * cached, so the lookup reruns on the next call.
   */
  WebTypeTemplate getWebTypeTemplate() throws PermissionDenied, ObjectNotFound, RepositoryError, InvalidPath, Exception {
    if ( wtt != null )
      return wtt;
    if ( wo != null || getWebObject() != null ) {
      if ( (wt = wo.getWebType()) != null ) {
        String s;
        try {
          if ( (s = uri.getQueryParam("tn")) != null && (wtt = wt.getTemplate(s)) != null )
            return wtt;
          if ( (s = uri.getQueryParam("t")) != null )
            wtt = wt.getTemplateByJspPath(s);
        }
        catch (Exception ex) {
        }
      }
    }
    return wtt;
  }
}
