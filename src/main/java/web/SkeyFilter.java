/*
 * Servlet filter for request paths starting with "/skey=". A path "/skey=/KEY/rest" finds the
 * SessionData registered under KEY and binds it to the HTTP session. It stores the root
 * "/skey=/KEY" in the session and the request, then forwards to "/rest" with the original query.
 * An unknown key answers 404. An empty key, or "/skey=" with no following slash, only answers HEAD
 * and PROPFIND through Head and Propfind. appendSkeyRoot lets other code append the stored root to
 * its own strings.
 */
package web;

import com.evmefen.wa.util.HttpServlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class SkeyFilter implements Filter {

  public static final String SKEY_ROOT = "skeyroot";
  private static final String SKEYP = "/skey=/";
  private static final String SKEYP1 = "/skey=";

  private final Logger log = Logger.getLogger(SkeyFilter.class);

  @Override
  public void destroy() {
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response,
      FilterChain chain) throws IOException, ServletException {
    HttpServletRequest req = (HttpServletRequest) request;
    String path = HttpServlet.getContextRelativePath(req);
    String query = req.getQueryString();
    StringBuilder sb = new StringBuilder();

    // Example: "/skey=/abc/docs/a.xml" gives s "abc/docs/a.xml", skey "abc" and forward path
    // "/docs/a.xml"; "/skey=/abc" has no slash, so it forwards to "/".
    if (path != null && path.startsWith(SKEYP)) {
      String s = path.substring(SKEYP.length());
      int pos = s.indexOf('/');
      String skey;
      if (pos > 0) {
        skey = s.substring(0, pos);
        sb.append(s.substring(pos));
      } else {
        skey = s;
        sb.append("/");
      }
      if (skey.length() > 0) {
        SessionData sdata = SessionData.getSessionData(skey);
        if (sdata != null) {
          HttpSession session = req.getSession(true);
          SessionData sdata1 = SessionData.getSessionData(session);
          // Binds only when the HTTP session does not already hold this exact SessionData
          // instance, which avoids rebinding on every request.
          if (sdata1 != sdata) {
            sdata.bind(session);
          }
          String sk = SKEYP + skey;
          session.setAttribute(SKEY_ROOT, sk);
          req.setAttribute(SKEY_ROOT, sk);
          if (query != null && query.length() > 0) {
            sb.append('?');
            sb.append(query);
          }
          String path1 = sb.toString();
          if (log.isTraceEnabled()) {
            log.trace("skey mapped to param");
          }
          // Forwarding strips the key prefix so the target sees a plain path; if no dispatcher is
          // available, the request goes down the chain unchanged.
          RequestDispatcher disp = request.getRequestDispatcher(path1);
          if (disp != null) {
            disp.forward(request, response);
          } else {
            chain.doFilter(request, response);
          }
        } else {
          // unknown skey: drop the stored skey root and answer 404
          HttpSession session = req.getSession(false);
          if (session != null) {
            session.removeAttribute(SKEY_ROOT);
          }
          ((HttpServletResponse) response).setStatus(404);
        }
        return;
      } else {
        // skey e' vuoto.
        HttpServletResponse res = (HttpServletResponse) response;
        String method = req.getMethod();
        if ("HEAD".equals(method)) {
          Head head = new Head();
          head.fakeHead(req, res, SKEYP);
        } else if ("PROPFIND".equals(method)) {
          Propfind propfind = new Propfind();
          propfind.fakeResponse(req, res, SKEYP);
        }
      }
      return;
    }

    // Reached for paths like "/skey=abc" that lack the slash after '='. Requests other than HEAD
    // and PROPFIND get an empty default response.
    if (path != null && path.startsWith(SKEYP1)) {
      HttpServletResponse res = (HttpServletResponse) response;
      // manages browsers HEAD and PROPFIND requests
      String method = req.getMethod();
      if ("HEAD".equals(method)) {
        Head head = new Head();
        head.fakeHead(req, res, SKEYP);
      } else if ("PROPFIND".equals(method)) {
        Propfind propfind = new Propfind();
        propfind.fakeResponse(req, res, SKEYP);
      }
      return;
    }

    // The filter should only be mapped to skey paths, so anything else is logged and passed on
    // untouched.
    log.error("url-pattern error, path: " + path);
    chain.doFilter(request, response);

  }

  @Override
  public void init(FilterConfig fConfig) throws ServletException {
  }

  /**
   * Example: s "/app" with a stored root "/skey=/abc" returns "/app/skey=/abc". With no session or
   * no stored root, s comes back unchanged.
   */
  public static String appendSkeyRoot(HttpServletRequest req, String s) {
    HttpSession session = req.getSession(false);
    if (session != null) {
      String skeyroot = (String) session.getAttribute(SKEY_ROOT);
      if (skeyroot != null) {
        return s + skeyroot;
      }
    }
    return s;
  }
}
