/*
 * Servlet base that keeps one Config per servlet name in a static map, plus the most recently
 * registered one, all guarded by the class lock. Its static helpers publish data to a Destination
 * through a FileTransfer. publishObjectFormat copies a stored format, optionally through an image
 * transform and an external command. processObject renders an object by forwarding the request to
 * a JSP, or copies its raw content. Both follow the same order: connect, open, write, close; abort
 * on failure; always disconnect; queue a ProxyFileTransfer on success. Other helpers read an
 * outputTemplate processing instruction, notify an index engine by POST and publish linked
 * objects.
 */
package elnetor;

import EOM.File;
import EOM.Format;
import EOM.ReadFormat;

import com.evmefen.geom.ImageUtil;
import com.evmefen.print.PageGrid;
import com.evmefen.print.PointUnits;
import com.evmefen.print.pxp.PxpShape;
import com.evmefen.wa.render.ConfigurationImpl;
import com.evmefen.wa.render.RequestContextImpl;
import com.evmefen.wa.render.URLGeneratorFallback;
import com.evmefen.wa.render.WebObjectImpl;
import com.evmefen.wa.util.DocumentHyperlinksVisitor;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.MethodeURL;
import com.evmefen.wa.util.SystemMetadata;
import com.evmefen.wa.util.Xml;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Objects;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class PublishServletBase extends HttpServlet
{
  /**
   * Maps a servlet name to its Config; created by the first setConfig and read by getConfig under
   * the class lock.
   */
  protected static HashMap configs=null;
  /**
   * Config registered most recently by any servlet; processObject builds its ConfigurationImpl
   * from this one, not from a per-servlet entry.
   */
  protected static Config lastConfig=null;
  static Scheduler scheduler;

  protected static final String[] logLevels={ "ERROR","WARN","INFO","DEBUG" };

  /**
   * Registering a name again replaces its earlier entry, and every call also makes config the last
   * config.
   */
  public static synchronized void setConfig(String servletName,Config config)
  {
    if(configs==null)
      configs=new HashMap();
    configs.put(servletName,config);
    lastConfig=config;
  }

  /**
   * Returns null both before any setConfig and for an unknown name.
   */
  public static synchronized Config getConfig(String servletName)
  { return configs==null ? null : (Config)configs.get(servletName); }

  /**
   * Looks up this servlet's own name, so it is null until setConfig has been called with that
   * name.
   */
  public synchronized Config getConfig()
  { return getConfig(getServletConfig().getServletName()); }

  public static synchronized Config getLastConfig()
  { return lastConfig; }

  /**
   * A MIME mapping of text/xml or application/xml means XML; a suffix test is used only when the
   * container knows no type. For example, "a/b.XML" with no mapping gives true, while a path
   * mapped to text/html gives false whatever its suffix. A null path gives false.
   */
  public static boolean getIsXml(ServletContext sc,String path)
  {
    boolean isXml=false;
    if(path!=null)
    {
      String mimeType;
      if((mimeType=sc.getMimeType(path))!=null &&
          (
           mimeType.equals("text/xml") ||
           mimeType.equals("application/xml")
          )
        )
        isXml=true;
      else
      {
        int pos;
        if(mimeType==null && (pos=path.lastIndexOf('.'))>=0)
        {
          String suff=path.substring(pos);
          if(suff.compareToIgnoreCase(".xml")==0)
            isXml=true;
        }
      }
    }
    return isXml;
  }

  public static void publishLinkedObjects(PubContext pubc) throws Exception
  {
    try
    {
      CurrentObject co=(CurrentObject)pubc.objectsStack.peek();
      if(co!=null)
      {
        Document doc=co.getContentDocument();
        DocumentHyperlinksVisitor hv=new DocumentHyperlinksVisitor("web");
        PublishLinkedObjects plo=new PublishLinkedObjects(pubc);
        hv.visit(doc,new MethodeURL("eom://"+co.path),pubc.eomDb,plo);
      }
    }
    catch(AbortPublicationException ex)
    {
      Log.logger.error("publication aborted"+ex);
    }
    catch(Exception e)
    {
      Log.logger.error("publink ",e);
      throw new Exception(e.toString());
    }
  }

  /**
   * Wraps this servlet's Config XML in an elnetor root element; a Config must already be
   * registered under this servlet's name.
   */
  public void showConfigAsXml(PrintWriter w)
  {
    w.println("<?xml version='1.0' encoding='ISO-8859-1'?>");
    w.println("<elnetor>");
    w.println();

    getConfig().showAsXml(w);

    w.println("</elnetor>");
  }

  /**
   * Returns the trimmed text of an outputTemplate processing instruction in the prolog of buf. The
   * prolog is decoded with the encoding from the XML declaration, or UTF-8 when there is none. It
   * returns null when the instruction is absent or unterminated, or when decoding fails. For
   * example, a prolog holding "<?outputTemplate  page.jsp ?>" yields "page.jsp".
   */
  String getOutputTemplate(byte[] buf)
  {
    byte[] prolog=Xml.getProlog(buf);
    String xmlDecl=Xml.getXmlDecl(prolog);

    String encoding=null;
    int pos=0;
    if(xmlDecl!=null)
    {
      encoding=Xml.getEncoding(xmlDecl);
      // pos skips the declaration text, so the search starts after it.
      pos=xmlDecl.length();
    }
    if(encoding==null)
      encoding="UTF-8";

    try
    {
      String s=new String(prolog,pos,prolog.length-pos,encoding);

      String PAT_PI="<?outputTemplate ";
      if((pos=s.indexOf(PAT_PI))>=0)
      {
        pos+=PAT_PI.length();
        int end=-1;
        // The value runs up to the first '?' after the target name.
        if((end=s.indexOf('?',pos))>0)
        {
          s=s.substring(pos,end).trim();
          return s;
        }
      }
    }
    catch(Exception e)
    {}

    return null;
  }

  /**
   * Sends an empty POST built from urlPattern and destPathEncoded. Any 2xx code is success; other
   * codes and exceptions are only logged, never thrown. Only the first placeholder is replaced:
   * "idx?p={%p}&x=1" with "a%2Fb" gives "idx?p=a%2Fb&x=1", while "idx/" gives "idx/a%2Fb".
   */
  void notifyIndexEngine(String urlPattern,String destPathEncoded)
  {
    final String PAT_P="{%p}";

    // {%p} in the pattern is replaced by the destination path, otherwise the path is appended
    String url;
    int pos;
    if((pos=urlPattern.indexOf(PAT_P))>=0)
      url=urlPattern.substring(0,pos)+
          destPathEncoded+
          urlPattern.substring(pos+PAT_P.length());
    else
      url=urlPattern+destPathEncoded;

    HttpURLConnection connection=null;

    int responseCode;

    try
    {
      connection=(HttpURLConnection)new URL(url).openConnection();

      connection.setAllowUserInteraction(false);
      connection.setRequestMethod("POST");
      // No body is written, so the length is declared as zero.
      connection.setRequestProperty("Content-Length","0");

      connection.connect();

      // getResponseCode completes the request and reads the status.
      if((responseCode=connection.getResponseCode())>=200 && responseCode<300)
      {
        if(Log.logger.isDebugEnabled())
          Log.logger.debug("index engine notified (URL: "+url+')');
      }
      else
        Log.logger.error("index engine notify (URL: "+url+") err: "+responseCode);
    }
    catch(Exception ex)
    {
      Log.logger.error("index engine notify (URL: "+url+") err: "+ex.toString());
    }
    finally
    {
      try
      {
        connection.disconnect();
      }
      catch (Exception e){}
    }
  }

  /**
   * Copies one format of file to destinationPath on dest. The format is looked up by alias or by
   * name, and file itself is read when format is null or the lookup fails or yields null. Every
   * exception ends in the outer catch, where it is only logged, so callers get no failure signal.
   */
  public static void publishObjectFormat(File file,String format,boolean isAlias,String destinationPath,
                                         Destination dest,PubContext pubc,String[] osfilter,PxpShape shape)
  {
    try
    {
      ReadFormat rf=null;
      if(format!=null)
        try
        {
          if(isAlias)
            rf=file.get_format_with_alias(format);
          else
            rf=file.get_format(format);
        }
      catch(Exception exx) {}

      if(rf==null)
        rf=file;

      int size=rf.get_format_size();

      FileTransfer ft=dest.createFileTransfer(destinationPath,true,null,pubc);
      if(!ft.connect())
        throw new Exception("file tranfer: cannot connect for: "+ft.getTargetUrl());
      try
      {
        if(!ft.open())
          throw new Exception("file tranfer: cannot open for: "+ft.getTargetUrl());

        java.io.File inputFile=null,outputFile=null;
        int code=-1;
        try
        {
          AffineTransform tm;
          double w,h;
          // The image step runs only when shape has a combined transform and a positive width and
          // height. srect is the shape's frame, and the raw data is spooled to a temp file that
          // ImageUtil.transform works on.
          if(
              shape!=null &&
              (tm=shape.getCombinedTm())!=null &&
              (w=shape.getWidth())>0 &&
              (h=shape.getHeight())>0
            )
          {
            Rectangle2D srect=new Rectangle2D.Double(shape.getX(),shape.getY(),w,h);

            inputFile=java.io.File.createTempFile("xform-",null);
            java.io.OutputStream os=new BufferedOutputStream(new FileOutputStream(inputFile));
            try
            {
              EomDb.readFormat(rf,size,os);
            }
            finally
            {
              os.close();
            }

            // Image size in points comes from the imageInfo ptWidth and ptHeight system
            // attributes. If either is missing or unparsable, the error is logged and the spooled
            // data goes on untransformed.
            String smetastr=file.get_system_attributes();
            SystemMetadata smeta=new SystemMetadata(smetastr);
            Node imageInfo=smeta.getNode(null,"imageInfo");
            String ptWidth;
            String ptHeight;
            ptWidth=smeta.getProp(imageInfo,"ptWidth");
            ptHeight=smeta.getProp(imageInfo,"ptHeight");
            try
            {
              double imgptw=Double.parseDouble(ptWidth);
              double imgpth=Double.parseDouble(ptHeight);

              PageGrid grid=shape.getPage().getGrid();
              if(grid!=null)
              {
                // With a page grid, both sizes are multiplied by the factor for the grid's unit; a
                // factor of 2 turns 100 by 50 into 200 by 100.
                double scale=PointUnits.getPointsPerPostScriptPoint(grid.getPointsUnit());
                imgptw*=scale;
                imgpth*=scale;
              }

              ImageUtil.transform(inputFile,imgptw,imgpth,tm,srect);
            }
            catch(Exception ex)
            {
              Log.logger.error("img xform coords: ",ex);
            }
          }

          if(osfilter!=null)
          {
            // "${in}" and "${out}" arguments are replaced by temporary file paths
            String[] sa=new String[osfilter.length];
            // Records whether any argument is ${in}; a missing one is only logged, and the command
            // then does not run.
            boolean infound=false;
            for(int j=0;j<osfilter.length;j++)
              if(osfilter[j].equals("${in}"))
              {
                infound=true;
                // Reuses a file already spooled and transformed by the image step, so the command
                // sees transformed data. All ${in} arguments share this one file.
                if(inputFile==null)
                {
                  inputFile=java.io.File.createTempFile("scriptin-",null);
                  java.io.OutputStream os=new BufferedOutputStream(new FileOutputStream(inputFile));
                  try
                  {
                    EomDb.readFormat(rf,size,os);
                  }
                  finally
                  {
                    os.close();
                  }
                }
                sa[j]=inputFile.getPath();
              }
              else if(osfilter[j].equals("${out}"))
              {
                // Each ${out} gets a new temp file, and only the last one is read back and
                // deleted.
                outputFile=java.io.File.createTempFile("scriptout-",null);
                sa[j]=outputFile.getPath();
              }
              else
                sa[j]=osfilter[j];

            if(!infound)
              Log.logger.error("missed script \"${in}\" param");

            // The command runs only when both placeholders were present; otherwise code stays -1.
            if(inputFile!=null && outputFile!=null)
            {
              try
              {
                Process proc=Runtime.getRuntime().exec(sa,null,null);
                (new Thread(new ErrorsLogger(proc.getErrorStream()))).start();
                (new Thread(new ErrorsLogger(proc.getInputStream()))).start();
                code=proc.waitFor();
              }
              catch(Exception ex)
              {
                Log.logger.error("script excution error: "+ex);
              }
            }
            else if(outputFile==null)
              Log.logger.error("missed script \"${out}\" param");
          }

          // A 256 KiB chunk size serves both the direct copy and the temp-file copy.
          final int maxBuflen=256*1024;
          // Without a temp file, the format is copied in segments: a size of 600 KiB gives reads
          // of 256, 256 and 88 KiB at offsets 0, 256 and 512 KiB.
          if(inputFile==null)
          {
            int pos=0;
            int seglen=maxBuflen;
            while(size>0)
            {
              if(seglen>size)
                seglen=size;
              byte[] buf=rf.read(pos,seglen);
              ft.write(buf,0,buf.length);
              size-=seglen;
              pos+=seglen;
            }
          }
          else
          {
            FileInputStream is;
            // Exit code 0 sends the command's output. Any other code, including -1 when nothing
            // ran, sends the input temp file, which may hold transformed image data.
            if(code==0)
              is=new FileInputStream(outputFile);
            else
              is=new FileInputStream(inputFile);
            try
            {
              byte[] buf=new byte[maxBuflen];
              int n;
              while((n=is.read(buf,0,buf.length))!=-1)
                if(n>0)
                  ft.write(buf,0,n);
            }
            finally
            {
              is.close();
            }
          }
        }
        finally
        {
          // Temp files are deleted on both the success and the failure path, before ft is closed
          // or aborted.
          try
          {
            if(inputFile!=null)
              inputFile.delete();
            if(outputFile!=null)
              outputFile.delete();
          }
          catch(Exception ex)
          {
            Log.logger.error("temp files delete error");
          }
        }
        ft.close();
      }
      catch(Exception ex)
      {
        ft.abort();
        throw ex;
      }
      finally
      {
        try
        {
          ft.disconnect();
        }
        catch(Exception e) {}
      }

      // Reached only when the write and close succeeded, so only completed proxy transfers are
      // queued on the destination.
      if(ft instanceof ProxyFileTransfer)
        dest.queueFileTransfer((ProxyFileTransfer)ft);
    }
    catch(Exception ex0)
    {
      Log.logger.error("publishObjectFormat: ",ex0);
    }
  }

  /**
   * Writes currObj to destPath. With jspPath, the request is forwarded to that JSP through a
   * response wrapper whose stream feeds ft, and request attributes expose a WebObjectImpl and a
   * RequestContextImpl. Without jspPath, the object's content format is copied raw. Unlike
   * publishObjectFormat, failures abort the transfer and are rethrown.
   */
  static void processObject(HttpServletRequest req,HttpServletResponse res,
                            CurrentObject currObj,String jspPath,
                            String destPath,Destination dest,PubContext pubc,Writer embed)
                            throws Exception
  {
    if(Log.logger.isDebugEnabled())
      Log.logger.debug("output path: "+destPath);

    FileTransfer ft=dest.createFileTransfer(destPath,true,currObj,pubc);
    if(!ft.connect())
      throw new Exception("file tranfer: cannot connect for: "+ft.getTargetUrl());
    try
    {
      if(!ft.open())
        throw new Exception("file tranfer: cannot open for: "+ft.getTargetUrl());

      if(jspPath!=null)
      {
        if(Log.logger.isDebugEnabled())
          Log.logger.debug("jsp include start: "+jspPath);

        // When pubc.reason is 2, embed is dropped before the output stream is built.
        if(pubc.reason==2)
          embed=null;

        OutputStream os=new OutputStream(ft,embed);
        HttpResponseWrapper resw=new HttpResponseWrapper(res,os);

        // The previous renderContext attribute is restored in the finally block, so a surrounding
        // render sees its own context again.
        Object savedRctx=req.getAttribute("com.evmefen.wa.render.renderContext");

        try
        {
          WebObjectImpl wo;
          // An object matching the first page data's path is built from that data. Any other
          // object is built from its database object, taking the content document before raw
          // content.
          if(pubc.firstPageData!=null && Objects.equals(pubc.firstPageData.dwp.path,currObj.path))
            wo=new WebObjectImpl(pubc.dbh,currObj.eomDbObject,pubc.firstPageData.dwp);
          else
          {
            wo=new WebObjectImpl(pubc.dbh,currObj.eomDbObject);
            if(currObj.hasContentDocument())
              wo.setContentDocument(currObj.getContentDocument());
            else if(currObj.hasContent())
              wo.setContent(currObj.getContent());
            wo.setStoryType(currObj.getStoryType());
          }

          ElnetorRequestInterpreter hrr=new ElnetorRequestInterpreter(wo,jspPath,pubc.dest);

          // The static method has no servlet name, so it uses the last registered Config.
          ConfigurationImpl ci=new ConfigurationImpl(PublishServletBase.getLastConfig());

          RequestContextImpl rctx=new RequestContextImpl(req,res,pubc,ci,hrr,(new URLGeneratorFallback()).init(req,null,ci,pubc.dbh,hrr));

          req.setAttribute("com.evmefen.wa.render.renderContext",rctx);
          req.setAttribute("requestContext",rctx);
          req.setAttribute("currentObject",wo);
          req.setAttribute("wo",wo);

          String realJspPath;
          RequestDispatcher disp;
          // The JSP must resolve to an existing real file and have a dispatcher. Otherwise the
          // error is logged and thrown, and the outer catch aborts the transfer.
          if((realJspPath=
              pubc.sconf.getServletContext().getRealPath(
                  jspPath
              )
             )==null ||
             !new java.io.File(realJspPath).exists() ||
             (disp=pubc.sconf.getServletContext().getRequestDispatcher(jspPath))==null)
          {
            Log.logger.error("jsp not found: "+jspPath+" - real path: "+realJspPath);
            throw new Exception("jsp not found: "+jspPath);
          }

          disp.forward(req,resw);
          // The wrapper is flushed before ft.close, so buffered JSP output reaches the transfer.
          resw.flushBuffer();
          ft.close();

          if(Log.logger.isDebugEnabled())
            Log.logger.debug("jsp include end: "+jspPath);
        }
        catch(AbortPublicationException ex)
        {
          Log.logger.error("Publication aborted "+ex);
          throw ex;
        }
        catch(ServletException ex)
        {
          Log.logger.error("jsp include: ",ex);
          if(ex.getRootCause()!=null)
            Log.logger.error("root cause: ",ex.getRootCause());
          throw ex;
        }
        catch(Exception e)
        {
          Log.logger.error("jsp include: "+e);
          throw e;
        }
        finally
        {
          req.setAttribute("com.evmefen.wa.render.renderContext",savedRctx);
        }
      }
      else
      {
        Format f=currObj.getContentDbFormat();
        int count=f.get_format_size();
        EomDb.readFormat(f,count,ft);
        ft.close();
      }
    }
    catch(Exception ex)
    {
      ft.abort();
      throw ex;
    }
    finally
    {
      try
      {
        ft.disconnect();
      }
      catch(Exception e) {}
    }

    // Queues only proxy transfers with a non-empty destPath, and only when the object's path map
    // does not set nullFileTransfer.
    if(ft instanceof ProxyFileTransfer && destPath.length()>0 && (currObj.pathMap==null || !currObj.pathMap.nullFileTransfer))
      dest.queueFileTransfer((ProxyFileTransfer)ft);
  }

  /**
   * Same as the full overload, with a null PubContext passed to createFileTransfer.
   */
  public static void publishObjectFormat(File file,String format,boolean isAlias,String destinationPath,
                                         Destination dest,String[] osfilter,PxpShape shape)
  { publishObjectFormat(file,format,isAlias,destinationPath,dest,null,osfilter,shape); }

  /**
   * Reads one process stream to its end and logs the collected text once at debug level; it is
   * used for both the error and the output stream of the command.
   */
  static class ErrorsLogger implements Runnable
  {
    InputStream is;

    ErrorsLogger(InputStream is)
    { this.is=is; }

    public void run()
    {
      int n;
      StringBuffer errors=new StringBuffer();
      try
      {
        byte[] buf=new byte[512];
        while((n=is.read(buf,0,buf.length))>0)
          errors.append(new String(buf,0,n));

        if(errors.length()>0)
          Log.logger.debug("stderr file: "+errors.toString());

        is.close();
      }
      catch(Exception ex)
      {
        // After an I/O error, whatever text was already read is still logged.
        Log.logger.error("err stream i/o: "+ex);

        if(errors.length()>0)
          Log.logger.debug("stderr file: "+errors.toString());
      }
    }
  }
}
