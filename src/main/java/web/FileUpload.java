/*
 * Servlet that accepts file uploads, with GET handled exactly like POST. The Content-Type header
 * is parsed, and a multipart/form-data body goes to a Multipart parser along with its boundary
 * parameter. The parser calls back handle once per part, and handle copies each named part into
 * the temp directory as "<name>.upload". Any Throwable from this path is logged with its full
 * stack trace, and a 500 is sent if the response can still be changed.
 */
package web;

import beans.ContentDispositionHeader;
import beans.ContentTypeHeader;
import beans.Multipart;
import beans.MultipartException;
import beans.MultipartHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * test upload servlet.
 */
public class FileUpload extends HttpServlet implements MultipartHandler {
  
  public FileUpload() {
  }

  int count = 0;


  public void doGet(HttpServletRequest req, HttpServletResponse res)
  throws ServletException, IOException
  {
    doPost(req, res);
  }

  public void doPost(HttpServletRequest req, HttpServletResponse res)
  throws ServletException, IOException
  {
    String s = req.getHeader("Content-Type");
    ContentTypeHeader ct = null;
    if (s != null)
      ct = new ContentTypeHeader(s);
    
    if (ct == null) {
      Davlog.log.error("no Content-Type header");
      res.sendError(HttpServletResponse.SC_BAD_REQUEST);
      return;
    }
    try {
      // Type and subtype are matched exactly with equals, so "multipart/form-data; boundary=xyz"
      // goes to doMultipart and every other type goes to doSinglepart.
      if (ct.type != null && ct.type.equals("multipart") && ct.subtype != null && ct.subtype.equals("form-data")) {
        doMultipart(req, res, ct);
      }
      else
        doSinglepart(req, res);
    } 
    catch (Throwable e) {
      // The stack trace is printed into memory so it can be logged as one multi-line message.
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      PrintWriter pw = new PrintWriter(os);
      e.printStackTrace(pw);
      pw.flush();
      Davlog.log.error("File Upload err: " + e.toString());
      Davlog.log.error("stack trace:\n" + os.toString());
      // Once the response is committed its status can no longer change, so sendError is only tried
      // before that point.
      if (!res.isCommitted())
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      return;
    }
  }
  
  public void doMultipart(HttpServletRequest req, HttpServletResponse res, ContentTypeHeader ct)
  throws Throwable, ServletException, IOException, MultipartException
  {
    
    if (Davlog.log.isDebugEnabled())
      Davlog.log.debug("content length: " + req.getContentLength());
      Multipart mp = new Multipart();
      // This servlet is passed as the handler, so each part parsed from the stream arrives in
      // handle.
      mp.parse(req.getInputStream(), req.getContentLength(), (String)ct.parameters.get("boundary"), this);
    
  }

  
  public void doSinglepart(HttpServletRequest req, HttpServletResponse res)
  throws ServletException, IOException, MultipartException
  {
    
  }
  
  public void handle(HashMap headers, InputStream bodyPart)
  throws Throwable, IOException, MultipartException
  {
    int len;
    byte[] buf = new byte[4000];

    Set entrySet = headers.entrySet();
    entrySet.iterator();
    ContentDispositionHeader cd = (ContentDispositionHeader)headers.get("content-disposition");
    Davlog.log.debug("@======= name: " + (cd != null ? cd.name : null));
    FileOutputStream os = null;
    
    String fname = null;
    if (cd != null && (fname = cd.name) != null) {
      // Keeps only the text after the last '/' or '\'. For "C:\dir\a.xml" pos is 6 and the file
      // becomes "a.xml.upload". With no separator pos is -1 and the whole name is kept.
      int pos = Math.max(fname.lastIndexOf('/'), fname.lastIndexOf('\\'));
          File fsFile = new File(System.getProperty("java.io.tmpdir"), fname.substring(pos+1) + ".upload");
          os = new FileOutputStream(fsFile);
    }
    try {
    // The part is read to its end even when no file is open, and those bytes are discarded. The
    // loop stops on the first read that returns 0 or -1.
    while ((len = bodyPart.read(buf, 0, buf.length)) > 0) {
      if (os != null)
        os.write(buf, 0, len);
	}
    } finally {
    // Closing happens in finally, so the file is released even when a read or write throws.
    if (os != null)
      os.close();
    }
    
   
  }
}
