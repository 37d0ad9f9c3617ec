/*
 * Loads a Config, registers it under the servlet name and starts a Scheduler that gets the same
 * config and this servlet; destroy stops that scheduler, then tears down each destination and the
 * config. A POST builds a PubContext from the request, locks the object's path, and publishes at
 * every unscheduled destination from the context's current index to the last one. After that loop,
 * the master context queues automatic and dwp pages, while any other context merges. The finally
 * block runs zip cleanup, message delivery, session release and unlock before the one-line reply
 * is written. A GET runs at most one admin action and then renders the sections that action
 * concerns.
 */
package elnetor;

import com.evmefen.wa.util.Locker;
import com.evmefen.wa.util.URI;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The publishing servlet: init loads the configuration and starts the scheduler; POST publishes
 * the object of the request to its destinations (reply: a line with 0 on success, else 1 and the
 * error text); GET serves the admin forms (op=).
 */
public class PublishServlet extends PublishServletBase
{
  public void init() throws ServletException
  {
    Config config=new Config();
    try
    {
      config.init(getServletConfig(),this);
    }
    catch(ServletException ex)
    {
      // This catch comes before the general one, so a ServletException from config.init is
      // rethrown as is instead of being wrapped a second time.
      throw ex;
    }
    catch(Exception ex)
    {
      throw new ServletException(ex);
    }
    setConfig(getServletName(),config);
    // The scheduler is built only after the config is registered, and it is started last, once its
    // fields are set.
    scheduler=new Scheduler(this,config);
    scheduler.start();
  }

  public void destroy()
  {
    // The field is read once into a local, because it is set to null further down.
    Scheduler s=scheduler;
    if(s!=null)
    {
      // Clearing servlet and calling notify while holding s's monitor wakes any thread waiting on
      // s, and that thread then sees the cleared field.
      synchronized(s)
      {
        s.servlet=null;
        s.notify();
      }
      scheduler=null;
    }
    Config config=getConfig();
    if(config!=null)
    {
      // Every destination is destroyed before the config that holds it is destroyed and closed.
      Destination[] dests=config.getDestinationArray();
      for(int j=0;j<dests.length;j++)
        dests[j].destroy();
      config.destroy();
      config.close();
    }
  }

  protected void doPost(HttpServletRequest req,HttpServletResponse res) throws ServletException,IOException
  {
    PubContext pubc=null;
    Exception error=null;
    // location keeps the first non-null URL returned by publish, and locked keeps the path that
    // must be unlocked in finally.
    String location=null;
    String locked=null;
    try
    {
      pubc=PubContext.createPubContext(getServletConfig(),req);
      CurrentObject currObj=pubc.getCurrentObject();
      // An empty path is never locked. If Locker.lock returns false, the publish still goes ahead,
      // but locked stays null, so finally skips the unlock.
      if(currObj.path.length()>0 && Locker.lock(currObj.path))
        locked=currObj.path;
      boolean found=false;
      // found is an OR over every destInfo, so only a request with no destination at all fails
      // here, before anything is published.
      for(int j=0;j<pubc.destInfos.length;j++)
        found|=pubc.destInfos[j].dest!=null;
      if(!found)
        throw new Exception("no destination for: "+currObj.path);
      // The walk starts at whatever destIndex the context already holds. With three destInfos and
      // index 0 it visits 0, 1 and 2, calling nextDest twice. A scheduled destination, or one with
      // a null pubc.dest, is passed over without publishing.
      for(;;)
      {
        PubContext.DestInfo di=pubc.destInfos[pubc.destIndex];
        if(pubc.dest!=null && !di.isScheduled())
        {
          String url=publish(req,res,pubc,currObj);
          if(location==null)
            location=url;
        }
        if(pubc.destIndex+1>=pubc.destInfos.length)
          break;
        pubc.nextDest();
      }
      // Only the master context queues follow-up pages; any other context merges its result
      // instead.
      if(pubc.isMaster())
      {
        if(pubc.autoPubMap!=null && currObj.eomDbObject!=null)
          pubc.updateAutomaticLinks(currObj);
        AutomaticPub.queueAutomaticPages(getServletContext(),req,pubc.requestURL,pubc,pubc.config);
        pubc.queueDwpPages(req);
      }
      else
        pubc.merge();
    }
    catch(Exception ex)
    {
      // The exception is kept for the reply and is also stored on the context, where the cleanup
      // in finally can reach it.
      Log.log.error("publish: ",ex);
      error=ex;
      if(pubc!=null)
        pubc.lastException=ex;
    }
    finally
    {
      if(pubc!=null)
      {
        // Zips are closed and removed with a flag that is true on failure, messages are delivered
        // with the error, and the session is released for master and non-master contexts alike.
        if(pubc.isMaster())
        {
          pubc.closeAndRemoveZips(error!=null);
          pubc.deliverMessages(error);
        }
        pubc.releaseSession();
      }
      // The path lock is released last, after the context's cleanup.
      if(locked!=null)
        Locker.unlock(locked);
    }

    res.setContentType("text/plain; charset=ISO-8859-1");
    // Content-Location is sent only on success and only when some destination returned a URL;
    // webPub and skipped objects return null.
    if(error==null && location!=null)
      res.setHeader("Content-Location",location);
    PrintWriter w=res.getWriter();
    // The reply is 0 only with no exception and no queued errors. Otherwise it is 1, then the
    // message, or toString when the message is null, then the queued errors.
    if(error==null && (pubc==null || !pubc.hasQueuedErrors()))
      w.println("0");
    else
    {
      w.println("1");
      if(error!=null)
        w.println(error.getMessage()!=null ? error.getMessage() : error.toString());
      if(pubc!=null)
        w.print(pubc.getQueuedErrorsString());
    }
    w.flush();
  }

  /**
   * Publishes (or removes, for reason 2) the current object at the current destination and
   * returns the URL of the result.
   */
  String publish(HttpServletRequest req,HttpServletResponse res,PubContext pubc,CurrentObject currObj) throws Exception
  {
    Destination dest=pubc.dest;
    // A destination with webPubCopyConfig is handled entirely by webPub, and it contributes no
    // URL.
    if(dest.webPubCopyConfig!=null)
    {
      dest.webPub(currObj,pubc);
      return null;
    }
    // The master context creates at most one zip per destination, the first time that destination
    // is reached.
    if(dest.zipFiles && pubc.isMaster() && pubc.getZip(dest)==null)
      pubc.createZip(dest);

    ServletContext sc=getServletContext();
    String path=currObj.path;
    String jspPath,destPath;
    try
    {
      Destination.PathMap pathMap=dest.getPathMap(path,currObj.metadata,currObj.eomDbObject,pubc);
      currObj.pathMap=pathMap;
      // For a dwp, one PageData is made at the first destination, kept on the context, and moved
      // on with nextDest for each later destination.
      if(currObj.isDwp())
      {
        if(pubc.firstPageData==null)
          pubc.firstPageData=new PageData(pubc.eomDb,currObj.eomDbObject,path,currObj.getContent());
        pubc.firstPageData.nextDest(dest);
        jspPath=dest.getPageJspPath(pathMap,path,pubc.firstPageData,currObj.metadata,pubc,sc);
        destPath=dest.getPageDestinationPath(pathMap,path,pubc.firstPageData,currObj.metadata,pubc);
      }
      else
      {
        boolean isXml=getIsXml(sc,path);
        // An output template is looked for only in XML content that is not null; otherwise both
        // path lookups get null.
        String outputTemplate=isXml && currObj.getContent()!=null ? getOutputTemplate(currObj.getContent()) : null;
        jspPath=dest.getObjectJspPath(pathMap,path,isXml,outputTemplate,currObj.metadata,pubc,sc);
        // An explicit destination path on the object replaces the computed one.
        destPath=currObj.explicitDestPath!=null ? currObj.explicitDestPath :
                 dest.getObjectDestinationPath(pathMap,path,outputTemplate,isXml,currObj.metadata,pubc);
      }
    }
    catch(SkipObjectException ex)
    {
      // SkipObjectException drops the object at this destination only: nothing is processed and no
      // URL is returned.
      Log.log.info("skipped: "+path+" (destination: "+dest.name+")");
      return null;
    }
    currObj.jspPath=jspPath;
    currObj.destPath=destPath;

    processObject(req,res,currObj,jspPath,destPath,dest,pubc,null);

    // Reason 2 is removal, so linked objects are not published along with it.
    if(pubc.publishLinkedObjects && pubc.reason!=2)
      publishLinkedObjects(pubc);
    if(!pubc.forPreview && !dest.noWebPubUsageTicket && currObj.eomDbObject!=null)
      pubc.updateWebPubTicket(currObj);
    // Reason 2 also picks the delete pattern. The index engine is told only when a pattern is set
    // and the destination path is not empty.
    String pattern=pubc.reason==2 ? dest.indexEnginePostPatternDelete : dest.indexEnginePostPattern;
    if(pattern!=null && destPath.length()>0)
      notifyIndexEngine(pattern,URI.encodePath(destPath));
    return dest.getObjectDestinationUrl(destPath,true);
  }

  protected void doGet(HttpServletRequest req,HttpServletResponse res) throws ServletException,IOException
  {
    String op=req.getParameter("op");
    // op=config answers with the configuration as XML and nothing else.
    if("config".equals(op))
    {
      res.setContentType("text/xml; charset=ISO-8859-1");
      showConfigAsXml(res.getWriter());
      return;
    }
    Config config=getConfig();
    String url=req.getRequestURL().toString();
    res.setContentType("text/html; charset=ISO-8859-1");
    PrintWriter w=res.getWriter();
    w.println("<html><head><title>elnetor</title>");
    w.println("<script>function t(b,d){var e=document.getElementById(d);var s=e.style.display=='none';"+
              "e.style.display=s?'':'none';document.getElementById(b).innerHTML=s?'Hide':'Show';}</script>");
    w.println("</head><body>");
    // The action named by op runs first. Any exception it throws is shown as a paragraph, and the
    // page is still rendered.
    try
    {
      String dest=req.getParameter("dest");
      if("resetAsync".equals(op))
        config.resetAsync(dest);
      else if("requeueAllAborted".equals(op))
        config.getDestination(dest).requeueAllAborted(Integer.parseInt(req.getParameter("qn")));
      else if("removeAllAborted".equals(op))
        config.getDestination(dest).removeAllAborted(Integer.parseInt(req.getParameter("qn")));
      else if("requeueAborted".equals(op))
        config.getDestination(dest).requeueAborted(Integer.parseInt(req.getParameter("qn")),Integer.parseInt(req.getParameter("pos")));
      else if("removeAborted".equals(op))
        config.getDestination(dest).removeAborted(Integer.parseInt(req.getParameter("qn")),Integer.parseInt(req.getParameter("pos")));
      else if("removeScheduledJob".equals(op))
      {
        int rc=scheduler.removeScheduledJob(Long.parseLong(req.getParameter("ts")),Integer.parseInt(req.getParameter("id")));
        // The scheduler's return code maps to a message: 0 removed, 1 not found, 2 stale form,
        // anything else already ended.
        w.println("<p>"+(rc==0 ? "Job removed" : rc==1 ? "Job not found" : rc==2 ? "Stale form: reload the jobs page" : "Job already ended")+"</p>");
      }
      else if("toggleCaches".equals(op))
        config.toggleCaches();
      else if("toggleXslCaches".equals(op))
        config.toggleXslCaches();
      else if("clearCaches".equals(op))
        config.clearCaches();
      else if("clearXslCaches".equals(op))
        config.clearXslCaches();
    }
    catch(Exception ex)
    {
      w.println("<p>Error: "+Scheduler.escapeHtml(ex)+"</p>");
    }
    // With no op, every section is shown. With an action, only its section is shown: for example,
    // op=requeueAborted matches endsWith("Aborted") and shows the queues, while op=toggleCaches
    // shows only the cache line.
    if(op==null || op.equals("showConfig"))
      config.showAsHtml(w);
    if(op==null || op.equals("showJobs") || op.equals("removeScheduledJob"))
    {
      w.println("<h2>Scheduled publications</h2>");
      if(scheduler!=null)
        scheduler.showJobs(w,url);
    }
    if(op==null || op.equals("showQueues") || op.endsWith("Aborted") || op.equals("resetAsync"))
    {
      w.println("<h2>Transfer queues</h2>");
      config.showFtpQueues(w,url);
    }
    // ci[0] is printed as the file count and ci[1] as the byte count.
    long[] ci=config.getCacheInfo();
    w.println("<p>Transform cache: "+ci[0]+" files, "+ci[1]+" bytes</p>");
    w.println("</body></html>");
  }
}
