package com.evmefen.wa.util;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * Static helpers that rebuild URLs and paths of a servlet request. Not a servlet.
 */
public class HttpServlet {
  private HttpServlet() {
  }

  /**
   * The request path below the context path, still %-escaped ("/" at least).
   */
  public static String getContextRelativePath(HttpServletRequest req) throws IOException {
    return getContextRelativePath(req, req.getRequestURI());
  }

  /**
   * The part of an escaped absolute path (such as the path of a Destination header) below the
   * context path of req. Throws IOException when the path lies outside the context.
   */
  public static String getContextRelativePath(HttpServletRequest req, String escapedAbsPath)
      throws IOException {
    if (escapedAbsPath == null)
      throw new IOException("no path");
    String cp = req.getContextPath();
    if (cp == null)
      cp = "";
    if (cp.length() > 0) {
      if (!escapedAbsPath.startsWith(cp)
          || (escapedAbsPath.length() > cp.length() && escapedAbsPath.charAt(cp.length()) != '/'))
        throw new IOException("path outside context " + cp + ": " + escapedAbsPath);
      escapedAbsPath = escapedAbsPath.substring(cp.length());
    }
    if (escapedAbsPath.length() == 0)
      return "/";
    if (escapedAbsPath.charAt(0) != '/')
      throw new IOException("not an absolute path: " + escapedAbsPath);
    return escapedAbsPath;
  }

  /**
   * scheme://host[:port], with the port left out when it is the scheme's default.
   */
  private static StringBuffer appendServer(HttpServletRequest req, StringBuffer sb) {
    String scheme = req.getScheme();
    int port = req.getServerPort();
    sb.append(scheme).append("://").append(req.getServerName());
    if (port > 0 && !(port == 80 && "http".equalsIgnoreCase(scheme))
        && !(port == 443 && "https".equalsIgnoreCase(scheme)))
      sb.append(':').append(port);
    return sb;
  }

  /**
   * scheme://host[:port] plus the escaped request URI, without the query string.
   */
  public static String getURL(HttpServletRequest req) throws IOException {
    return appendServer(req, new StringBuffer()).append(req.getRequestURI()).toString();
  }

  /**
   * scheme://host[:port] plus the context path (no trailing slash).
   */
  public static String getContextURL(HttpServletRequest req) {
    StringBuffer sb = appendServer(req, new StringBuffer());
    String cp = req.getContextPath();
    if (cp != null)
      sb.append(cp);
    return sb.toString();
  }

  /**
   * Appends the request URL plus "?" and the query string when there is one.
   */
  public static void getFullURL(HttpServletRequest req, StringBuffer sb) {
    appendServer(req, sb).append(req.getRequestURI());
    String q = req.getQueryString();
    if (q != null)
      sb.append('?').append(q);
  }

  /**
   * The request URL with its path replaced by the context path plus the escaped repository path.
   */
  public static String replaceURLPath(HttpServletRequest req, String repoPath) {
    StringBuffer sb = new StringBuffer(getContextURL(req));
    if (repoPath == null || repoPath.length() == 0)
      repoPath = "/";
    if (repoPath.charAt(0) != '/')
      sb.append('/');
    sb.append(URI.encodePathUtf8(repoPath));
    return sb.toString();
  }
}
