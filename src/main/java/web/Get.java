/*
 * Answers an HTTP GET for a repository object: a folder becomes an HTML listing, and a file is
 * resolved to one readable format that is streamed, run through XSL, turned into a redirect, or
 * posted to a publish servlet. go fills a Work record with the request, response, session key,
 * database and object, then calls Work.selectReadFormat to pick the format, version, size and MIME
 * type, and branches on query parameters and headers. getPubPage and preview POST the chosen bytes
 * to a publish servlet and answer with a 303 to the Content-Location it returns. go sets the dav
 * and sdata fields that listFolder, getPubPage and preview read, so go must run first on an
 * instance.
 */
package web;

import EOM.File;
import EOM.FileVersion;
import EOM.FileVersionHelper;
import EOM.Folder;
import EOM.FolderHelper;
import EOM.FormatInfo;
import EOM.FormatItem;
import EOM.FormatRoleBase;
import EOM.FormatRoleBaseHelper;
import EOM.FormatTypeInfo;
import EOM.FormatTypeItem;
import EOM.ObjectInfo;
import EOM.ObjectItemIteratorHolder;
import EOM.ObjectItemsHolder;
import EOM.ObjectType;
import EOM.ObjectTypeAdmin;
import EOM.ObjectTypeAdminHelper;
import EOM.PermissionDenied;
import EOM.ReadFormat;
import EOM.RepositoryError;
import EOM.Role;
import EOM.Utils;
import EOM.Version;
import EOM.VersionItem;

import com.evmefen.eom.EomInputStream;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.Http;
import com.evmefen.wa.util.HttpServlet;
import com.evmefen.wa.util.URI;
import com.evmefen.wa.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;

public class Get
{
  static final Logger log = Logger.getLogger("get");

  /**
   * Set by go on each call; getPubPage and preview read its eomSession.
   */
  SessionData sdata;
  /**
   * Set by go on each call; listFolder calls getServletContext on it.
   */
  Dav dav;

  /**
   * service get
   */
  public void go(
    Dav dav,
    HttpServletRequest req,
    HttpServletResponse res,
    SessionData sdata)
    throws Exception
  {
    // Per-request state handed to selectReadFormat and to dav.xform.xform, so every field the
    // transform reads must be filled before that call.
    Work w = new Work();
    w.request = req;
    w.response = res;
    this.dav = dav;
    this.sdata = sdata;

    w.skey = sdata.getKey();
    w.dav = dav;
    w.sc = dav.getServletContext();

    // Context-relative, URL-decoded path; used in log messages and as the path that getPubPage and
    // preview send to the publish servlet.
    String pi = HttpServlet.getContextRelativePath(req);
    pi = URI.decodeURL(pi);

    // Any query string at all, not only one carrying ag, later lets XML and dwp content go through
    // the XSL transform.
    boolean hasQueryString = req.getQueryString() != null;

    w.db = sdata.getEomDb();

    w.o = Dav.getEomObject(null, sdata, req);
    if (w.o.obj == null)
    {
      // A failed lookup is sorted three ways: a permission error in lastError becomes
      // Dav.PermissionDenied, a failed database probe is treated as an unauthorized session, and
      // anything else is answered as not found.
      if (w.o.lastError instanceof EOM.PermissionDenied)
        throw new Dav.PermissionDenied();
      if (!w.db.probe())
        throw new Dav.UnauthorizedEx();
      log.error("db object not found, db path: " + pi);
      dav.notFound(req, res, null);
      return;
    }
    w.objInfo = w.o.getObjectInfo();
    w.info = w.objInfo;

    w.context = req.getParameter("context");

    String ag = req.getParameter("ag");
    // True for values such as ag=br, which is the parameter that listFolder appends to every link
    // it writes.
    boolean methodeAgent = ag != null && ag.startsWith("br");

    String xslFile = req.getParameter("xslFile");
    String specifiedJsp = req.getParameter("jsp");

    // current date, used for the Expires headers
    Date currDate = new Date();
    String httpCurrDate = Dav.formatDateHTTP(currDate);

    // se e' una cartella
    if (w.o.type == 1)
    {
      // An Expires equal to the current date makes the listing stale at once; sdata.fsRoot decides
      // whether a parent link is shown.
      res.addHeader("Expires", httpCurrDate);
      listFolder(req, res, w.o.getPath(), w.o.folder, sdata.fsRoot);
      return;
    }

    String sourceParam = null;
    boolean source = false;
    boolean imageSpecialCase = false;
    String range = null;

    w.vnp = req.getParameter("vn");

    String f = req.getParameter("fa");
    w.formatName = req.getParameter("f");
    w.isAlias = true;
    // fa takes precedence over f: ?fa=lowres gives formatName "lowres" with isAlias true, ?f=x
    // gives "x" with isAlias false, and with neither formatName is null and isAlias false.
    if (f == null || f.length() == 0)
    {
      f = w.formatName;
      w.isAlias = false;
    } else
      w.formatName = f;

    sourceParam = req.getParameter("source");

    // check if the request is a byte range
    range = req.getHeader("Range");
    // A byte-range request is forced into source mode with "ct", so it bypasses XSL and the
    // special image path and keeps the format's own content type inline.
    if (range != null)
      sourceParam = "ct";

    if (sourceParam != null)
    {
      // formatRole is only read in source mode, so selectReadFormat uses its role branch only
      // then.
      source = true;
      w.formatRole = req.getParameter("formatRole");
    }

    try
    {
      // selectReadFormat may throw after it has already set readFormat; the RepositoryError
      // handler below relies on that partial state.
      w.selectReadFormat();

      // A jsp parameter is tried first; the preview JSP is tried only for the agent with no
      // xslFile. When a forward returns false, processing continues here.
      if (specifiedJsp != null && dav.forwardToSpecifiedJsp(w, specifiedJsp)
        || methodeAgent && xslFile == null && dav.forwardToPreviewJsp(w))
        return;

      // put the content location header
      String url = req.getRequestURL().toString();
      // Content-Location keeps the request URL's scheme and host but replaces the path with the
      // context path, the session-key root and the encoded object path.
      URI uri = new URI(url);

      String s = req.getContextPath();
      s = SkeyFilter.appendSkeyRoot(req, s);
      uri.setEncodedPath(s + URI.encodePath(w.o.getPath()));
      s = uri.toString();
      res.setHeader("Content-Location", s);

      log.debug("content path: " + w.o.getPath());

      boolean specialContentType = Dav.isSpecialContentType(w.mimeType);
      // Example: a request with ag=br for a special content type, without source, op or
      // pubPreview, takes this path, as does ?fa=lowres&readonly&rd for the same type.
      imageSpecialCase =
        !source
          && specialContentType
          && (methodeAgent
            || w.isAlias
              && f.equals("lowres")
              && req.getParameter("readonly") != null
              && req.getParameter("rd") != null)
          && req.getParameter("op") == null
          && req.getParameter("pubPreview") == null;
      if (imageSpecialCase)
      {
        // If the configured XSL resource is missing, the request falls back to ordinary streaming
        // instead of the transform.
        URL xslUrl = w.sc.getResource(dav.config.specialMediaXsl);
        w.xslSource = 
          xslUrl == null ? null : new InputSource(xslUrl.toString());
        if (w.xslSource == null)
          imageSpecialCase = false;
      }

    } catch (RepositoryError ex)
    {
      // A repository error is logged, and the request goes on with whatever format
      // selectReadFormat had set. With no format set, the object is reported not found.
      log.error(EomDb.getRepositoryError(ex, new StringBuffer()));
      if (w.readFormat == null)
      {
        dav.notFound(req, res, ex);
        return;
      }
    } catch (PermissionDenied ex)
    {
      throw new Dav.PermissionDenied();
    } catch (Exception ex)
    {
      log.error("get err " + w.o.getPath() + " ", ex);
      dav.notFound(req, res, ex);
      return;
    }

    // Covers the case where selectReadFormat left mimeType at its initial empty value.
    if (w.mimeType == "")
      w.mimeType = "application/octet-stream";

    String op;
    // Handles viewPreview, viewWeb and pubPreview; any other op value returns with only the
    // Expires header set and no body.
    if ((op = req.getParameter("op")) != null)
    {
      res.addHeader("Expires", httpCurrDate);
      if (op.equals("viewPreview"))
        getPubPage(req, res, w.o, pi, w.readFormat, w.readFormatSize, true);
      else if (op.equals("viewWeb"))
        getPubPage(req, res, w.o, pi, w.readFormat, w.readFormatSize, false);
      else if (op.equals("pubPreview"))
      {
        res.addHeader("Expires", httpCurrDate);
        preview(req, res, w.o, pi, w.readFormat, w.readFormatSize);
      }
      return;
    }

    String pubPreview;
    // The pubPreview value is URL-decoded and sent to the publish servlet as the path in place of
    // the request path.
    if ((pubPreview = req.getParameter("pubPreview")) != null)
    {
      res.addHeader("Expires", httpCurrDate);
      preview(
        req,
        res,
        w.o,
        URI.decodeURL(pubPreview),
        w.readFormat,
        w.readFormatSize);
      return;
    }

    // handle last modified header and if modified since

    if (dav.config.sendLastModified && w.vn != -2)
    {
      // info may be a version's info or may carry a format role's modification time, both set by
      // selectReadFormat.
      Date lastModified = EomDb.infoTimeToDate(w.info.modified);

      String ifmod;
      Date ifModifiedSince = null;
      if ((ifmod = req.getHeader("if-modified-since")) != null)
      {
        try
        {
          DateFormat df =
            new SimpleDateFormat(
              "EEE, dd MMM yyyy HH:mm:ss zzz",
              Locale.US);
          // The parsed date has no milliseconds, so one second is added before the comparison:
          // with lastModified 10:00:00.400 and a header of 10:00:00, the test date 10:00:01 is not
          // before it and 304 is returned.
          ifModifiedSince = df.parse(ifmod);
          // aggiungo un secondo
          ifModifiedSince.setTime(ifModifiedSince.getTime() + 1000);

          if (!ifModifiedSince.before(lastModified))
          {
            res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            log.debug("@============ not modified");
            return;
          }
        } catch (Exception ex)
        {
          // A header that fails to parse is only logged; the full response follows.
          log.error(ex);
        }
      }
      ifmod = Dav.formatDateHTTP(lastModified);
      res.addHeader("Last-Modified", ifmod);
      // cache control
      res.addHeader("Cache-Control", "max-age=60");

    } else if (dav.config.sendLastModified)
    {
      // cache control
      res.addHeader("Cache-Control", "max-age=2");
    }

    // access source from browser

    String extension, filename = w.objInfo.name;
    int pos;
    // Lowercased text after the last dot, so "link.URL" gives "url" and a name without a dot gives
    // "".
    if ((pos = filename.lastIndexOf('.')) >= 0)
      extension = filename.substring(pos + 1).toLowerCase();
    else
      extension = "";

    // XML and dwp content goes through the transform for the agent or for any query string, unless
    // in source mode; if the transform throws, control falls through to raw streaming below.
    if (((methodeAgent) || hasQueryString)
      && !source
      && (w.mimeType == "text/xml"
        || w.mimeType == "application/x-em-dwp"))
    {

      try
      {
        // The whole format is read into memory, with its size narrowed to int.
        w.buf = w.readFormat.read(0, (int) w.readFormatSize);

        // add the html namespace declaration to dwp documents

        if (w.mimeType == "application/x-em-dwp")
        {
          // ISO-8859-1 maps each byte to one char, so splicing by char index and encoding back
          // leaves every other byte as it was.
          String bufs = new String(w.buf, "ISO-8859-1");
          int pos1;
          // The declaration is inserted only when "<dwp " occurs after index 0 and xmlns:html
          // appears nowhere; "<?xml?><dwp a='1'>" becomes "<?xml?><dwp xmlns:html='...' a='1'>".
          if ((pos1 = bufs.indexOf("<dwp ")) > 0
            && bufs.indexOf("xmlns:html") < 0)
          {
            StringBuffer sb = new StringBuffer();
            sb.append(bufs.substring(0, pos1 + "<dwp ".length()));
            sb.append("xmlns:html='http://www.w3.org/Profiles/XHTML-transitional' ");
            sb.append(bufs.substring(pos1 + "<dwp ".length()));
            w.buf = sb.toString().getBytes("ISO-8859-1");
          }
        }

        if (xslFile != null)
        {
          if (log.isDebugEnabled())
            log.debug("xslFile: " + xslFile);
          xslFile = URI.decodeURL(xslFile);
          w.xslSource =
            new InputSource(
              new ByteArrayInputStream(
                w.db.getContentByPath(xslFile)));
          w.xslSource.setSystemId("eom://" + URI.encodePathUtf8(xslFile));
        }

        res.addHeader("Expires", httpCurrDate);
        res.setContentType("text/html");
        w.highLightWords = req.getParameter("hl");
        dav.xform.xform(w);
        return;
      } catch (Exception e)
      {
        log.error("xsl err: " + e);
      }
    } else if (methodeAgent && !source && extension.equals("url"))
    {
      // access windows url file from browser

      try
      {
        // If no URL= line is found, processUrlShortcut returns false and the file is streamed as
        // it is.
        w.buf = w.readFormat.read(0, (int) w.readFormatSize);
        if (processUrlShortcut(req, res, w.buf))
          return;
      } catch (Exception e)
      {
        log.error("read: ", e);
      }

    } else if (source)
    {
      // Any source value other than "ct" turns the response into an attachment download named
      // after the object; "ct" keeps the real type inline.
      if (!sourceParam.equals("ct"))
      {
        // send the content as an attachment download
        w.mimeType = "application/force-download";
        try
        {
          res
            .setHeader(
              "content-disposition",
              "attachment; filename=\"" + w.o.fso.get_name() + "\"");
        } catch (Exception e)
        {
        }
      }
    } else if (imageSpecialCase)
    {
      try
      {
        // Plain text is wrapped into an XML document for the stylesheet; any other type gets an
        // empty buffer, so only the stylesheet output is sent.
        if (w.mimeType == "text/plain")
          w.processTextPlain();
        else
          w.buf = new byte[0];

        res.setContentType("text/html");
        w.highLightWords = req.getParameter("hl");
        dav.xform.xform(w);
      } catch (Exception e)
      {
        log.error("imageSpecialCase err: ", e);
      }
      return;
    }

    // readFormat stays null when the object has no file or the requested format role is not found;
    // then no body is written.
    if (w.readFormat != null)
    {
      res.setContentType(w.mimeType);
      log.debug("content-type: " + w.mimeType);

      // if the request was a byte range, process it and return.

      if (range != null)
      {
        // processRange returns true once it has answered the range; false falls through to a full
        // response.
        if (dav.processRange(
          range,
          new EomInputStream(w.readFormat, w.readFormatSize),
          w.readFormatSize,
          EomDb.infoTimeToDate(w.info.modified),
          req,
          res))
          return;
      }

      ServletOutputStream os = res.getOutputStream();

      // speciale: em descriptor, aggiunge location
      if (w.mimeType.startsWith("application/x-em-"))
      {
        String u = HttpServlet.getURL(req);
        String qs;
        if ((qs = req.getQueryString()) != null)
          u = u + '?' + qs;
        try
        {
          w.buf = w.readFormat.read(0, (int) w.readFormatSize);
          w.buf =
            Xml.merge(
              w.buf,
              "<?em-location " + u + "?>",
              null);
          res.setContentLength(w.buf.length);
          os.write(w.buf);
          os.flush();
          os.close();
          return;
        } catch (Exception e)
        {
          log.error("read: " + e);
          os.close();
          return;
        }
      }

      // The declared length comes from readFormatSize narrowed to int, set before any bytes are
      // written.
      res.setContentLength((int) w.readFormatSize);

      EomInputStream is =
        new EomInputStream(w.readFormat, w.readFormatSize);

      // The buffer is capped at 800000 bytes or at the content size: a 1200-byte format gets a
      // 1200-byte buffer.
      int buflen = 800000;
      if (buflen > (int) w.readFormatSize)
        buflen = (int) w.readFormatSize;
      byte buf[] = new byte[buflen];
      try
      {
        int len;
        while ((len = is.read(buf, 0, buf.length)) > 0)
          os.write(buf, 0, len);
      } catch (Exception e)
      {
        log.error("read: " + e);
      }
      os.flush();
      os.close();
    }
  }

  /**
   * listing di cartella nel browser
   */
  public void listFolder(
    HttpServletRequest req,
    HttpServletResponse res,
    String path,
    Folder folder,
    Folder fsRoot)
    throws IOException, ServletException, Dav.PermissionDenied
  {
    // Writes an HTML table of the folder's children, each linked with ?ag=br, plus a ".." link
    // unless the folder is fsRoot. Any listing error is answered before the writer is obtained.
    ObjectItemsHolder oi = new ObjectItemsHolder();
    ObjectItemIteratorHolder it = new ObjectItemIteratorHolder();

    dav.getServletContext();

    // showLoid appends each child's serialized loid after its name.
    boolean showLoid = req.getParameter("showLoid") != null;

    res.setContentType("text/html; charset=UTF-8");
    boolean isRoot;
    try
    {
      // The root test compares the two folders' loid byte arrays, not their paths.
      isRoot =
        Arrays
          .equals(
            fsRoot.get_object_info().pstate.loid,
            folder.get_object_info().pstate.loid);

      // Fills oi.value with the entries the loop below renders.
      folder.list(0, oi, it);
    } catch (EOM.PermissionDenied e)
    {
      log.error("permission denied " + path + " " + e.toString());
      throw new Dav.PermissionDenied();
    } catch (RepositoryError e)
    {
      // Repository and other errors send 500 with the exception text; only permission errors
      // propagate, as Dav.PermissionDenied.
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
      log.error("repository err " + path + " " + e.toString());
      return;
    } catch (Exception e)
    {
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
      log.error("list folder err " + path + " " + e.toString());
      return;
    }

    PrintWriter out = res.getWriter();

    out.println("<html>");
    out.println("<head>");
    out.println("<title>" + escapeHtml(path) + "</title>");
    out.println("</head>");
    out.println("<body>");
    out.println("<h3>Folder: " + escapeHtml(path) + "</h3>");
    out.println("<table border=0>");

    String pre;

    // pre always ends in '/': "/" gives "/", "/a/" gives "/a/", and "/a" gives "/a/".
    if (path.length() == 1 && path.charAt(0) == '/')
    {
      pre = "/";
    } else if (path.length() > 1 && path.charAt(path.length() - 1) == '/')
    {
      pre = path.substring(0, path.length() - 1) + '/';
    } else
    {
      pre = path + '/';
    }
    // Absolute context URL placed in front of every href.
    String prefix = HttpServlet.getContextURL(req);

    if (!isRoot)
    {
      String parentPath;
      try
      {
        // If the parent or its path cannot be fetched, the ".." link points to "/".
        parentPath = Utils.pathToString(folder.get_parent().get_path());
      } catch (Exception e)
      {
        parentPath = "/";
      }

      out.println("<tr>");
      out.println(
        "<td><a href=\""
          + prefix
          + URI.encodePathUtf8(parentPath)
          + "\"><strong>..</strong></a></td></tr>");
    }

    String s;
    final String tdaref = "<td><a href=\"";
    boolean isFolder;
    // The prefix and encoded folder path are the same for every row, so they are encoded once
    // here.
    String preEncoded = URI.encodePathUtf8(pre);
    
    // Capacity estimate per row times the row count: a 30-char prefix, a 10-char encoded path and
    // 5 entries give (30+10+100)*5 = 700 chars; an empty folder gives 0.
    int ilen = prefix.length() + preEncoded.length() + 100;
    if (showLoid)
      ilen += 15;
    
    ilen *= oi.value.length;
    StringBuffer sb = new StringBuffer(ilen);
    
    for (int i = 0; i < oi.value.length; i++)
    {
      s = oi.value[i].info.name;
      sb.append("<tr>");
      sb.append(tdaref);
      sb.append(prefix);
      sb.append(preEncoded);
      sb.append(URI.encodePathUtf8(s));
      // ag=br makes a click come back through go with methodeAgent true.
      sb.append("?ag=br\">");
      isFolder = false;
      try
      {
        // Narrowing throws for a non-folder, so reaching the next line marks a folder, which is
        // shown in bold.
        FolderHelper.narrow(oi.value[i].reference);
        isFolder = true;
      } catch (Exception e)
      {
      }
      if (isFolder)
        sb.append("<strong>");
      // The name is URL-encoded in the href and HTML-escaped in the link text.
      sb.append(escapeHtml(s));
      if (showLoid)
      {
        sb.append(" (");
        sb.append(EomDb.serialiseLoid(oi.value[i].info.pstate.loid));
        sb.append(")");
      }
      if (isFolder)
        sb.append("</strong>");

      sb.append("</a></td>");
      sb.append("</tr>");
      sb.append('\n');
    }

    out.print(sb);

    out.println("</table>");
    out.println("</body>");
    out.println("</html>");
  }

  /**
   * get pagina pubblicata
   */
  public void getPubPage(
    HttpServletRequest req,
    HttpServletResponse res,
    EomObject o,
    String path,
    ReadFormat readFormat,
    long readFormatSize,
    boolean forPreview)
    throws ServletException, IOException
  {
    // POSTs the selected format to the publish servlet, with type pageUrl for .dwp paths and
    // objectUrl otherwise, then answers 303 to the returned Content-Location with a ts parameter
    // added. A non-2xx reply, any failure or a missing Content-Location ends in IOException.
    boolean isDwp = false;
    String contentLocation = null;

    int pos;
    // The suffix test ignores case: "/a/Page.DWP" counts as dwp, while "/a/page" has no suffix and
    // does not.
    if ((pos = path.lastIndexOf('.')) >= 0)
    {
      String suff = path.substring(pos);
      if (suff.compareToIgnoreCase(".dwp") == 0)
        isDwp = true;
    }

    String requestURL = HttpServlet.getURL(req);
    String s =
      new StringBuilder()
        .append(Dav.publishServletName)
        .append(isDwp ? "?type=pageUrl" : "?type=objectUrl")
        .toString();

    HttpURLConnection ic = null;
    try
    {
      URL url;
      if (Dav.publishServletName.indexOf('/') > 0)
        url = new URL(s);
      else
        url = new URL(new URL(URI.encodePathUtf8(requestURL)), "/servlet/" + s);

      log.debug("publish servlet URL: " + url.toString());

      ic = (HttpURLConnection) url.openConnection();

      ic.setAllowUserInteraction(false);
      ic.setDoOutput(true);
      ic.setDoInput(true);
      ic.setRequestMethod("POST");

      // These headers pass the path, preview flag, serialized user session and optional
      // destination, so the servlet works in the caller's session on that object.
      ic.setRequestProperty("Host", Http.getHostHeader(url));
      ic.setRequestProperty(
        "Content-Type",
        "application/octet-stream");
      ic.setRequestProperty(
        "Content-Length",
        Long.toString(readFormatSize));
      ic.setRequestProperty("X-EomPath", path);
      if (forPreview)
        ic.setRequestProperty("X-ForPreview", "y");

      EomDb db = new EomDb(ContextData.getRepository());

      ic.setRequestProperty(
        "X-EomSession",
        db.objectToString(sdata.eomSession));

      String dest;
      if ((dest = req.getParameter("dest")) != null)
        ic.setRequestProperty("X-EomDestination", dest);

      ic.connect();

      // The body is streamed in 16000-byte chunks; a read error is logged and rethrown, and the
      // outer handler wraps it.
      OutputStream os = ic.getOutputStream();

      EomInputStream is =
        new EomInputStream(readFormat, readFormatSize);
      byte[] buf = new byte[16000];
      try
      {
        int len;
        while ((len = is.read(buf, 0, buf.length)) > 0)
          os.write(buf, 0, len);
      } catch (Exception e)
      {
        log.error("read: ", e);
        throw e;
      }
      os.flush();
      os.close();

      // Any status outside 200 to 299 becomes an IOException with the code and message.
      int rc = ic.getResponseCode();
      if (rc < 200 || rc >= 300)
      {
        s = "get web page err: " + rc + ' ' + ic.getResponseMessage();
        log.error(s);
        ic.disconnect();
        throw new IOException(s);
      }

      if ((contentLocation =
        ic.getHeaderField("Content-Location")) != null)
      {
        // add a timestamp to the redirect location
        Date currDate = new Date();
        String httpCurrDate = Dav.formatDateHTTP(currDate);

        // The current HTTP date is set as the ts query parameter, so each redirect target differs
        // between calls.
        URI uri = new URI(contentLocation);
        uri.setQueryParam("ts", httpCurrDate);
        contentLocation = uri.toString();

        res.setStatus(HttpURLConnection.HTTP_SEE_OTHER);
        res.setHeader("Location", contentLocation);

        log.debug(" see other (303): " + contentLocation);
      }
      ic.disconnect();
    } catch (Exception ex)
    {
      log.error("get web page exception: " + ex.toString());
      // Every exception, the non-2xx one included, is rethrown as a new IOException carrying only
      // its text.
      throw new IOException(ex.toString());
    } finally
    {
      // Runs on every path, so the connection is released even when an exception skipped the
      // earlier disconnect calls.
      if (ic != null)
        ic.disconnect();
    }

    // A 2xx reply without Content-Location leaves the response unset and is reported as an
    // IOException.
    if (contentLocation == null)
    {
      s = "get web page: not found";
      log.error(s);
      throw new IOException(s);
    }
  }

  /**
   * get preview
   */
  public void preview(
    HttpServletRequest req,
    HttpServletResponse res,
    EomObject o,
    String path,
    ReadFormat readFormat,
    long readFormatSize)
    throws ServletException, IOException
  {
    // Same exchange as getPubPage, but with type page or object and with X-PublishLinkedObjects
    // and X-ForPreview always sent.
    boolean isDwp = false;
    String contentLocation = null;

    int pos;
    if ((pos = path.lastIndexOf('.')) >= 0)
    {
      String suff = path.substring(pos);
      if (suff.compareToIgnoreCase(".dwp") == 0)
        isDwp = true;
    }

    String requestURL = HttpServlet.getURL(req);
    String s = 
      new StringBuilder()
      .append(Dav.publishServletName)
      .append(isDwp ? "?type=page" : "?type=object")
      .toString();

    HttpURLConnection ic = null;
    try
    {
      URL url;
      if (Dav.publishServletName.indexOf('/') > 0)
        url = new URL(s);
      else
        url = new URL(new URL(URI.encodePathUtf8(requestURL)), "/servlet/" + s);

      log.debug("publish servlet URL: " + url.toString());

      ic = (HttpURLConnection) url.openConnection();

      ic.setAllowUserInteraction(false);
      ic.setDoOutput(true);
      ic.setDoInput(true);
      ic.setRequestMethod("POST");
      
      ic.setRequestProperty("Host", Http.getHostHeader(url));
      ic.setRequestProperty(
        "Content-Type",
        "application/octet-stream");
      ic.setRequestProperty(
        "Content-Length",
        Long.toString(readFormatSize));
      ic.setRequestProperty("X-EomPath", path);
      // Asks the servlet to publish linked objects as well; getPubPage never sends this header.
      ic.setRequestProperty("X-PublishLinkedObjects", "y");
      ic.setRequestProperty("X-ForPreview", "y");

      EomDb db = new EomDb(ContextData.getRepository());

      ic.setRequestProperty(
        "X-EomSession",
        db.objectToString(sdata.eomSession));

      String dest;
      if ((dest = req.getParameter("dest")) != null)
        ic.setRequestProperty("X-EomDestination", dest);

      ic.connect();
      
      OutputStream os = ic.getOutputStream();

      EomInputStream is =
        new EomInputStream(readFormat, readFormatSize);
      byte[] buf = new byte[16000];
      try
      {
        int len;
        while ((len = is.read(buf, 0, buf.length)) > 0)
          os.write(buf, 0, len);
      } catch (Exception e)
      {
        log.error("read: ", e);
        throw e;
      }
      os.flush();
      os.close();

      int rc = ic.getResponseCode();
      if (rc < 200 || rc >= 300)
      {
        s = "pub preview err: " + rc + ' ' + ic.getResponseMessage();
        log.error(s);
        ic.disconnect();
        throw new IOException(s);
      }

      if ((contentLocation =
        ic.getHeaderField("Content-Location")) != null)
      {

        // add a timestamp to the redirect location
        Date currDate = new Date();
        String httpCurrDate = Dav.formatDateHTTP(currDate);

        URI uri = new URI(contentLocation);
        uri.setQueryParam("ts", httpCurrDate);
        contentLocation = uri.toString();

        res.setStatus(HttpURLConnection.HTTP_SEE_OTHER);
        res.setHeader("Location", contentLocation);

        log.debug(" see other (303): " + contentLocation);
      }
      ic.disconnect();
    } catch (Exception ex)
    {
      log.error("pub preview exception: " + ex.toString());
      throw new IOException(ex.toString());
    } finally
    {
      if (ic != null)
        ic.disconnect();
    }

    // A 2xx reply without Content-Location ends here, with no redirect set.
    if (contentLocation == null)
    {
      s = "no preview resource";
      log.error(s);
      throw new IOException(s);
    }
  }

  /**
   * processa file url
   */
  public boolean processUrlShortcut(
    HttpServletRequest req,
    HttpServletResponse res,
    byte[] buf)
  {
    // Reads a Windows .url shortcut as ISO-8859-1 and redirects to the text after the first
    // "URL=", up to the end of that line. Returns false whenever no redirect was set, so the
    // caller streams the file instead.
    String s;

    try
    {
      s = new String(buf, "iso-8859-1");

    } catch (Exception e)
    {
      return false;
    }

    int len;
    // Text shorter than 4 chars cannot be a shortcut.
    if ((len = s.length()) < 4)
      return false;
    // A trailing NUL is dropped from the end bound, which matters only when the URL is on the last
    // line.
    if (s.charAt(len - 1) == 0)
      len--;

    int pos, pos2;

    // "URL=" must occur after the start of the text; the first occurrence is used.
    if ((pos = s.indexOf("URL=")) > 0)
    {
      pos += "URL=".length();
      if ((pos2 = s.indexOf('\n', pos)) > pos)
      {
        if (s.charAt(pos2 - 1) == '\r')
          pos2--;
      } else
        pos2 = len;

      s = s.substring(pos, pos2);
      res.setHeader("Location", s);
      // The URL is HTML-escaped in the body; the Location header carries it unescaped.
      String text = "<p> see: <a href='" + escapeHtml(s) + "'>" + escapeHtml(s) + "</p>";
      res.setContentLength(text.length());
      String ua;
      // A User-Agent containing "Mozilla" followed later by "MSIE" gets 303; every other client,
      // and a missing header, gets 302.
      if ((ua = req.getHeader("User-Agent")) != null
        && (pos = ua.indexOf("Mozilla")) >= 0
        && ua.indexOf("MSIE", pos + 1) > 0)
        res.setStatus(HttpURLConnection.HTTP_SEE_OTHER);
      else
        res.setStatus(HttpURLConnection.HTTP_MOVED_TEMP);
      try
      {
        PrintWriter out = res.getWriter();
        out.print(text);
      } catch (Exception ex)
      {
      }
      return true;
    }
    return false;
  }

  /**
   * Escapes the five HTML-special characters, so a<b"c becomes a&lt;b&quot;c; null gives "".
   */
  private static String escapeHtml(String s)
  {
    if (s == null)
      return "";
    StringBuilder sb = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * work data
   */
  public static class Work implements Cloneable
  {
    /**
     * The fields below are public so that dav's forwarders and dav.xform read them directly.
     */
    public Dav dav;
    public String skey;
    public EomDb db;
    public EomObject o;
    public String path;
    /**
     * The object's own info; info starts as the same record and is replaced when a version is
     * selected.
     */
    public ObjectInfo objInfo;
    
    public ObjectInfo info;
    public EOM.FileVersion fileVersion;
    public byte[] buf;
    public InputSource xslSource;
    public String highLightWords;
    public ServletContext sc;
    public HttpServletRequest request;
    public HttpServletResponse response;

    /**
     * Starts empty; each lookup step below checks for "" to decide whether to try the next MIME
     * source.
     */
    public String mimeType = "";
    public boolean isAlias;
    public String formatName;
    
    /**
     * -1, the default, means the last released version, -2 the current object, and 0 or more an
     * index into the file's history.
     */
    public int vn = -1;
    /**
     * Raw vn parameter; null or empty means the current object.
     */
    public String vnp;
    public OutputStream xformos;
    public ReadFormat readFormat;
    public long readFormatSize;
    public Map params;
    public String context;
    public String formatRole;
    
    /**
     * Shallow copy from Object.clone: the copies share buf, request, response and every other
     * reference.
     */
    @Override
    public Object clone() 
    {
      try
      {
        return super.clone();
      }
      catch (CloneNotSupportedException ex)
      {
        return null;
      }
    }
    
    /**
     * Sets readFormat, readFormatSize and mimeType, and sometimes fileVersion and info, from vnp,
     * formatName, isAlias and formatRole. o, objInfo, db and dav must be set first; an object with
     * no file leaves readFormat null.
     */
    public void selectReadFormat()
      throws Exception
    {
      File f;
      
      if ((f = o.file) == null)
        return;
      
      if (formatRole == null)
      {
        // A non-numeric vnp leaves vn at -1 but vnp non-null.
        if (vnp != null && vnp.length() > 0)
        {
          try
          {
            vn = Integer.parseInt(vnp);
          }
          catch (Exception ex)
          {
            ;
          }
        }
        else
          vnp = null;
  
        // -2: current object, -1: last released version
        boolean currentObject =
          vnp == null
          || vn == -2
          || vn == -1 && objInfo.locker.length() == 0;
  
        // The current object with no format name skips straight to reading the whole file below.
        if (!currentObject || formatName != null)
        {
          if (currentObject)
          {
            if (isAlias)
              readFormat = f.get_format_with_alias(formatName);
            else
              readFormat = f.get_format(formatName);
  
            if (readFormat != null)
            {
              FormatInfo fi = readFormat.get_format_info();
              readFormatSize = fi.size;
              // MIME type comes first from the format's attributes, then from its format type's
              // mime_type.
              if (fi.attributes.length() > 0)
                mimeType = Dav.getContentTypeFromFormatAttributes(fi.attributes);
              if (mimeType == "")
              {
                FormatTypeInfo fti =
                  Dav.getFormatTypeInfo(db.session, fi);
                if (fti != null)
                  mimeType = fti.mime_type;
              }
            }
            else
              log.info("Format not found: " + formatName + (isAlias? " (alias)" : ""));
          }
          else
          {
            Version version = null;
            // A locked object asked for vn=-1 is read from its last released version, whose info
            // replaces info.
            if (vn == -1 
              && objInfo.locker.length() > 0)
            {
              version = db.getLastReleasedVersion(f, objInfo);
              FileVersion fv = FileVersionHelper.narrow(version);
              fileVersion = fv;
              info = fv.get_object_info();
            }
            else if (vn >= 0)
            {
              VersionItem[] versions = f.history();
              // An index past the end of the history leaves version null, so the whole file is
              // read.
              if (vn < versions.length)
              {
                version = versions[vn].reference;
                fileVersion = FileVersionHelper.narrow(version);
                info = versions[vn].info;
              }
            }
            else if (vn != -1)
              log.error("bad version number: " + vnp);
            
            if (version != null)
            {
              // The version's info gets the object's loid, uuid and type, so later code sees the
              // object's identity with the version's size and times.
              info.pstate.loid = objInfo.pstate.loid;
              info.pstate.uuid = objInfo.pstate.uuid;
              info.type = objInfo.type;
  
              if (formatName == null)
              {
                // With no format name, the version itself is read, sized by its info.
                readFormat = version;
                readFormatSize = info.size;
              }
              else
              {
                String formatForVersion = formatName;
                if (isAlias)
                {
                  ObjectTypeAdmin ota = null;
                  ObjectType ot;
                  FormatTypeItem[] formatTypes = null;
                  try
                  {
                    // An alias is mapped to a format type name through the object type admin: the
                    // first format type whose alias matches wins, no match sets null so no version
                    // format is sought, and any exception keeps formatName as it was.
                    ota =
                      ObjectTypeAdminHelper.narrow
                        (db.session.resolve_initial_references("ObjectTypeAdmin"));
                    ot = ota.get_object_type(f.get_type_name());
                    if (ot != null)
                    {
                      formatTypes = ot.list_format_types();
                      int k;
                      for (k = 0; k < formatTypes.length; k++)
                      {
                        if (formatTypes[k].format_type_info.alias.equals(formatName))
                        {
                          formatForVersion = formatTypes[k].format_type_info.name;
                          break;
                        }
                      }
                      if (k == formatTypes.length)
                        formatForVersion = null;
                    }
                  }
                  catch (Exception ex)
                  {
                  }
                }
                if (formatForVersion != null)
                {
                  // The first of the version's formats whose type equals the name is used.
                  FormatItem[] formatItems = version.list_formats();
                  for (int j = 0, n = formatItems.length; j < n; j++)
                  {
                    if (!formatItems[j].format_info.type.equals(formatForVersion))
                      continue;
  
                    readFormat = formatItems[j].reference;
                    readFormatSize = formatItems[j].format_info.size;
                    if (formatItems[j].format_info.attributes.length() > 0)
                      mimeType =
                        Dav.getContentTypeFromFormatAttributes(formatItems[j].format_info.attributes);
                    if (mimeType == "")
                    {
                      FormatTypeInfo fti =
                        Dav.getFormatTypeInfo(db.session, formatItems[j].format_info);
                      if (fti != null)
                        mimeType = fti.mime_type;
                    }
                    break;
                  }
                  if (readFormat == null
                    && (vn == -1 &&
                        objInfo.locker.length() == 0))
                  {
                    // read from main file
                    readFormat = f.get_format(formatForVersion);
                    if (readFormat != null)
                    {
                      FormatInfo fi = readFormat.get_format_info();
                      readFormatSize = fi.size;
                      if (fi.attributes.length() > 0)
                        mimeType =
                          Dav.getContentTypeFromFormatAttributes(fi.attributes);
                      if (mimeType == "")
                      {
                        FormatTypeInfo fti =
                          Dav.getFormatTypeInfo(db.session, fi);
                        if (fti != null)
                          mimeType = fti.mime_type;
                      }
                    }
                  }
                }
              }
            }
            // When the named format is missing, the version's own content is read instead, sized
            // from its format info.
            if (readFormat == null)
            {
              log.info("Format not found: " + formatName + (isAlias? " (alias)" : "") + " for version: " + vn);
              if (version != null)
              {
                readFormat = version;
                readFormatSize = readFormat.get_format_info().size;
              }
            }
          }
        }
        // Last fallback: the whole file, sized by the object's info.
        if (readFormat == null)
        {
          readFormat = f;
          readFormatSize = objInfo.size;
        }
      }
      else
      {
        // formatRole is split on '/': "Preview/x" calls get_role("Preview", "x"); fewer than two
        // parts, or no such role, leaves readFormat null.
        String[] sa = formatRole.split("/");
        if (sa.length > 1)
        {
          Role r = f.get_role(sa[0], sa[1]);
          if (r != null)
          {
            FormatRoleBase frb = FormatRoleBaseHelper.narrow(r);
            // info is still objInfo here, so the role's modification time replaces the object's
            // own and feeds Last-Modified and range handling.
            info.modified = frb.get_modification_time();
            readFormat = frb;
    
            FormatInfo fi  = readFormat.get_format_info();
            readFormatSize = fi.size;
            if (fi.attributes != null && fi.attributes.length() > 0)
              mimeType =
                Dav.getContentTypeFromFormatAttributes(fi.attributes);
            // A role with no MIME attribute gets image/jpeg when its first part contains
            // "Preview", otherwise application/octet-stream.
            if (mimeType == null || mimeType.length() == 0)
            {
              if (sa[0].contains("Preview"))
                mimeType = "image/jpeg";
              else
                mimeType = "application/octet-stream";
            }
          }
        }
      }
      
  
      // Final fallback chain for any path: format attributes, format type, then dav.getMimeType on
      // the object name; a size of 0 is refilled from the format info.
      if (mimeType == "" && readFormat != null)
      {
        FormatInfo fi = readFormat.get_format_info();
        if (readFormatSize == 0)
           readFormatSize = fi.size;
        if (fi.attributes.length() > 0)
          mimeType =
            Dav.getContentTypeFromFormatAttributes(fi.attributes);
        if (mimeType == "")
        {
          FormatTypeInfo fti =
            Dav.getFormatTypeInfo(db.session, fi);
          if (fti != null)
            mimeType = fti.mime_type;
          if (mimeType == "")
            mimeType = dav.getMimeType(objInfo.name);
        }
      }
      log.debug("source content-type: " + mimeType);
    }
    
    /**
     * Decodes the plain-text format and wraps it as <doc><text-plain> XML in UTF-8, stored in buf
     * for the XSL transform.
     */
    void processTextPlain()
      throws Exception
    {
      byte[] b = 
        readFormat.read(
          0,
          (int) readFormatSize);
      String enc = "ISO-8859-1";
      int pos = 0;
      int blen = b.length;
      
      // A byte-order mark picks the encoding and is skipped: FF FE is UTF-16LE, FE FF UTF-16BE, EF
      // BB BF UTF-8. Without a mark, zero bytes at offsets 1 and 3 choose UTF-16LE ("A\0B\0" gives
      // "AB"), zero bytes at 0 and 2 choose UTF-16BE, and anything else stays ISO-8859-1.
      if (blen > 1 && (b[0]&0xff) == 0xff && (b[1]&0xff) == 0xfe)
      {
        enc = "UTF-16LE";
        pos = 2;
      }
      else if (blen > 1 && (b[0]&0xff) == 0xfe && (b[1]&0xff) == 0xff)
      {
        enc = "UTF-16BE";
        pos = 2;
      }
      else if (blen > 2  
        && (b[0]&0xff) == 0xef && (b[1]&0xff) == 0xbb && (b[2]&0xff) == 0xbf)
      {
        enc = "UTF-8";
        pos = 3;
      }
      else if (blen > 3 && b[1] == 0 && b[3] == 0)
        enc = "UTF-16LE";
      else if (blen > 3 && b[0] == 0 && b[2] == 0)
        enc = "UTF-16BE";
      
      StringBuffer sb = new StringBuffer();
      sb.append("<doc><text-plain xml:space='preserve'>");
      
      char[] chars = 
        new String(b, pos, blen - pos, enc).toCharArray();
      char c;
      for (int j = 0; j < chars.length; j++)
      {
        // Control characters other than CR, LF and tab, and undefined characters, become spaces,
        // and <, > and & are escaped, so the text is parsed as character data.
        if (
          (((c = chars[j]) < 32) && c != '\r' && c != '\n' && c != '\t') ||
          !Character.isDefined(c))
          c = ' ';
        if (c == '<')
          sb.append("&lt;");
        else if (c == '>')
          sb.append("&gt;");
        else if (c == '&')
          sb.append("&amp;");
        else
          sb.append(c);
      }
      
      sb.append("</text-plain></doc>");
      buf = sb.toString().getBytes("UTF-8");
    }
  }
}
