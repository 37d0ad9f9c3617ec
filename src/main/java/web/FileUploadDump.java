/*
 * Test servlet that records one request to the temp directory and answers GET and POST the same
 * way. It first overwrites fileUpload.txt with the method, every header and every parameter with
 * its values. It then copies the raw request body into fileUploadContent.txt. On success it
 * replies with "ok" twice as text/plain, and if either file fails it replies with a 500.
 */
package web;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * simple test servlet which dumps request and file contents to plain text.
 */
public class FileUploadDump extends HttpServlet {

  public FileUploadDump() {
  }

  public void doGet(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException
  {
    PrintWriter out;
    try {
      // Passing false truncates any earlier dump rather than appending to it.
      out = new PrintWriter(new FileOutputStream(
          new File(System.getProperty("java.io.tmpdir"), "fileUpload.txt"), false));
    } 
    catch (Exception e) {
      Davlog.log.error("upload file err: " + e.toString());
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      return;
    }
    // Print the request method
    out.println("HTTP Method: " + req.getMethod());
 
    // Print all headers contained in this request
    Enumeration e = req.getHeaderNames();
    out.println("Headers in this request:");
    while (e.hasMoreElements()) {
        String key   = (String) e.nextElement();
        String value = req.getHeader(key);
        out.println("   " + key + ": " + value);
    }
 
    // Print all parameter names contained in this request
    // and their values
    e = req.getParameterNames();
    out.println("Parameter names in this request:");
    while (e.hasMoreElements()) {
        String key   = (String) e.nextElement();
        String[] values = req.getParameterValues(key);
        out.print("   " + key + " = ");
        for (int i=0; i<values.length; i++) {
            out.print(values[i] + " ");
        }
        out.println();
    }
    out.flush();
    out.close();
    
    FileOutputStream os = new FileOutputStream(new File(System.getProperty("java.io.tmpdir"), "fileUploadContent.txt"), false);
    ServletInputStream is = req.getInputStream();
    byte[] buf = new byte[256000];
    try {
      // A read that returns 0 neither writes nor ends the loop, so it simply reads again. Only -1,
      // the end of input, breaks out.
      for (int avail; ;) {
        avail = is.read(buf, 0, buf.length);
        if (avail > 0) {
          Davlog.log.debug("avail: " + avail);
          os.write(buf, 0, avail);
          continue;
        }
        if (avail < 0) {
          Davlog.log.debug("eoi");
          break;
        }
      }
    } catch (Exception ex) {
      Davlog.log.error("err: " + ex.toString());
      os.close();
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      return;
    }
    os.flush();
    os.close();
    res.setContentType("text/plain");
    out = res.getWriter();
    out.println("ok");
    out.println("ok");
    res.flushBuffer();
  }

  public void doPost(HttpServletRequest req, HttpServletResponse resp) 
    throws IOException, ServletException 
  {
    doGet(req, resp);
  }
}
