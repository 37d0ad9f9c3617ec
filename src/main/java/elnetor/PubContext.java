/*
 * Holds the state of one publication run and drives it. createPubContext builds a master context
 * from an incoming request: session, input object, destinations, flags and x-headers.
 * publishCurrentObject republishes further objects by POSTing back to the same servlet, where
 * createPubContext finds the attached context through X-PubContextKey and builds a child that
 * shares most of the parent's collections and settings. nextDest walks the destinations one at a
 * time. matchMetadata picks destinations from metadata, schedules embargo jobs and gathers
 * automatic pages and linked containers, while usage tickets record per-channel publication for
 * needsPublication. Children report back with merge, and the master ends with deliverMessages and
 * releaseSession.
 */
package elnetor;

import EOM.CollaborationAdmin;
import EOM.CollaborationAdminHelper;
import EOM.ContentItem;
import EOM.File;
import EOM.FileHelper;
import EOM.FileSystemAdmin;
import EOM.FileSystemObject;
import EOM.FileSystemObjectHelper;
import EOM.FormatLinkRole;
import EOM.FormatLinkRoleHelper;
import EOM.InvalidPath;
import EOM.InvalidTicketData;
import EOM.LinkAdmin;
import EOM.LinkAdminHelper;
import EOM.Mail;
import EOM.MessageHeader;
import EOM.MessagePriority;
import EOM.ObjectItemIteratorHolder;
import EOM.ObjectItemsHolder;
import EOM.ObjectNotFound;
import EOM.ObjectRoleExItem;
import EOM.ObjectRoleExItemIteratorHolder;
import EOM.ObjectRoleExItemsHolder;
import EOM.PermissionDenied;
import EOM.RelationshipAdmin;
import EOM.RelationshipRole;
import EOM.RelationshipRoleHelper;
import EOM.RepositoryAdmin;
import EOM.RepositoryError;
import EOM.Role;
import EOM.Session;
import EOM.SessionHelper;
import EOM.TicketNotFound;
import EOM.Utils;
import EOM._Object;
import EOM._ObjectHelper;

import com.evmefen.eom.story.Story;
import com.evmefen.eom.story.StoryImpl;
import com.evmefen.eom.story.StoryType;
import com.evmefen.eom.tickets.UsageTicket;
import com.evmefen.eom.tickets.UsageTickets;
import com.evmefen.eom.tickets.UsageTicketsFactory;
import com.evmefen.wa.render.EomDbHelperImpl;
import com.evmefen.wa.render.WebObject;
import com.evmefen.wa.render.WebTypes;
import com.evmefen.wa.util.Dom;
import com.evmefen.wa.util.DwpLink;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.Http;
import com.evmefen.wa.util.IOR;
import com.evmefen.wa.util.Locker;
import com.evmefen.wa.util.PubChannel;
import com.evmefen.wa.util.StringUtil;
import com.evmefen.wa.util.SystemMetadata;
import com.evmefen.wa.util.URI;
import com.evmefen.wa.util.Xml;

import groovy.util.XmlSlurper;
import groovy.util.slurpersupport.GPathResult;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.rmi.server.UID;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.jaxen.dom.DOMXPath;
import org.omg.CORBA.ORB;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import web.ContextData;

public class PubContext {

  /**
   * Records one automatic page found by processAutomaticPages or taken from previously published
   * automatic links: the destination, the container path, the matching zone and page name, and the
   * object that caused it.
   */
  public static class MetadataAutomaticPage {
    public String destinationName;
    public String methodeDwp;
    public String zoneName;
    public String pageName;
    public String startTime;
    public String endTime;
    public CurrentObject obj;
  }

  /**
   * Pairs a destination with its embargo window in epoch milliseconds; a pubStart of zero means no
   * start time is pending, which is what isScheduled tests.
   */
  public static class DestInfo {
    public Destination dest;
    public long pubStart;
    public long pubEnd;
    DestInfo(Destination dest) { this.dest = dest; }
    boolean isScheduled() { return pubStart != 0; }
  }

  /**
   * Null for the master; each child built for an internal POST points to the context that issued
   * the request, and getDepth counts along these links.
   */
  public PubContext    parent;
                  
  /**
   * Servlet-context attribute name under which attach registers this context; children reuse the
   * parent's key, so nested POSTs swap the same attribute.
   */
  public String        key;
  public String        destName;            // destination name
  public String        resolvedDestName;    // destination name with resolved time suffix
  public DestInfo[]    destInfos;           // destinations
  public int           destIndex;           // current index in Destination array
  public Destination   dest;
  public String        resolvedTimeSuffix;  // replaces Destination.timeSuffix name
  public boolean       forPreview;
  public Date          pubDate;
  public String        firstObjectPath;     // first object
  public PageData      firstPageData;

  public boolean       deleteObject = false;// delete object
  /**
   * True when dbh came from the config session pool rather than from a session passed in the
   * request; releaseSession then returns the helper to the pool. Only the master sets it.
   */
  public boolean       sessionOwned;        
  public EomDb         eomDb;
  public EomDbHelperImpl dbh;
  public boolean       publishLinkedObjects;
  public boolean       publishRelatedDwp;
  public boolean       forcedPub;
  public boolean       asynchronous;
  public boolean       immediate;
  public boolean       fromScheduler;
  
  /**
   * 1 for a publication, 2 when X-Reason starts with d or D; reason 2 writes WebPubEnd tickets,
   * destroys container links and skips embargo scheduling.
   */
  public short         reason;
  
  /**
   * The top entry is the object being published; publishDirtyObjects and publishQueued push an
   * object around each publishCurrentObject call and pop it afterwards.
   */
  public Stack         objectsStack = new Stack();
  /**
   * Keys of the form path@destination plus any output path, already handled by publishQueued;
   * children share the parent's set, so each key is handled once across the whole run.
   */
  public Set<String>   sent = new HashSet<String>();
  /**
   * Shared by reference with every child; filled by addDirtyObject and replayed by
   * publishDirtyObjects.
   */
  public ArrayList     dirtyObjects;
  
  /**
   * Created by nextDest only for destinations whose expirationDays is above zero. currentCalendar
   * holds now minus dateChangeDelay minutes, and needsPublication uses workCalendar as scratch
   * space.
   */
  public Calendar      currentCalendar;
  public Calendar      workCalendar;
  
  public ServletConfig sconf;
  public String        contextPath;
  public String        servletPath;
  public String        requestURL;
  public ORB           orb;

  /**
   * Raw X-EomDestination value. When it is present, matchMetadata keeps the requested destinations
   * instead of matching them from metadata, and queued container jobs carry it as their
   * destination.
   */
  String               destHeader;
  /**
   * Records that X-PublishLinkedObjects was given, so children inherit the explicit value instead
   * of deriving it from each object's publish type.
   */
  boolean              publishLinkedObjectsHeaderFound;
  Config               config;
  UsageTicketsFactory  ticketsFactory;
  /**
   * Created once by the master and shared by reference with every child.
   */
  Map<String, Object>  attributeMap;
  /**
   * Lower-cased x- request headers minus IGNORED_X_HEADERS; they are forwarded on internal POSTs
   * and copied into scheduled jobs.
   */
  Map<String, String>  xheaders;
  /**
   * Filled by matchMetadata and concatenated into the parent by merge.
   */
  MetadataAutomaticPage[] automaticPages;  
  /**
   * Container paths to republish; matchMetadata fills it, merge folds it into the parent without
   * duplicates, and queueDwpPages turns it into jobs.
   */
  String[]             dwpPages;
  /**
   * These lists stay null until the first message arrives, so hasQueuedErrors and hasQueuedInfo
   * test for null rather than for emptiness.
   */
  List<String>         errors;
  List<String>         queuedInfo;
  /**
   * Maps a serialised loid to an object reference. It is created only for a container input,
   * filled by updateAutoPubMap and consumed by updateAutomaticLinks.
   */
  HashMap              autoPubMap;
  /**
   * Only an AbortPublicationException stored here has an effect: publishCurrentObject rethrows it
   * and merge hands it to the parent.
   */
  Exception            lastException;
  long                 masterStartMillis;
  /**
   * Value of X-PubKey, or the context key when that input is absent; children copy it from the
   * parent.
   */
  String               pubkey; 

  
  
  static final String RT_WEB_CONTAINER_LINKED = "EOM::WebContainerLinked";
  static final String RN_WEB_CONTAINER_LINKED = "";
  /**
   * Holds one zip stream per destination and is shared by reference between parent and children;
   * createZip fills it and closeAndRemoveZips empties it.
   */
  private Map<Destination, ZipOutputStreamWrapper> destToZipMap;
  
  /**
   * Bare master constructor used by createPubContext, which fills every other field.
   */
  public PubContext(String key, ServletConfig sconf) { this.key = key; this.sconf = sconf; }
  

  /**
   * Builds a child context for an internal request. It shares the parent's database session, sent
   * set, dirty list, automatic-page map, zip map, attribute map and x-headers by reference, and
   * copies the parent's flags and dates. The parent's top object becomes this context's first
   * object. Destinations start as a single entry with destIndex -1, so nextDest must run before
   * anything is published.
   */
  @SuppressWarnings("unchecked")
  public PubContext(PubContext parent, ServletConfig sconf, HttpServletRequest req) 
              throws PermissionDenied, RepositoryError {
    this.sconf   = sconf;
    this.parent  = parent;
    if (Log.log.isInfoEnabled()) Log.log.info("depth: "+getDepth());
    this.key     = parent.key;
    this.masterStartMillis = parent.masterStartMillis;  
    this.pubkey    = parent.pubkey;  
    this.contextPath  = req.getContextPath();
    this.servletPath  = req.getServletPath();
    this.requestURL   = req.getRequestURL().toString();
    
    this.eomDb  = parent.eomDb;
    this.dbh    = parent.dbh;
    
    // The parent's top object is the one this internal request has been asked to publish.
    CurrentObject currObj = (CurrentObject)parent.objectsStack.peek();
    
    if (currObj != null) {
      this.firstObjectPath = currObj.path;
      objectsStack.push(currObj);
    }
    dirtyObjects = parent.dirtyObjects;
    publishLinkedObjectsHeaderFound = parent.publishLinkedObjectsHeaderFound;
    // An explicit header value wins over the object's publish type, where a type of 1 turns on
    // linked-object publication.
    if (publishLinkedObjectsHeaderFound) 
      this.publishLinkedObjects = parent.publishLinkedObjects;
    else
      if (currObj != null)
        this.publishLinkedObjects = currObj.getPublishType() == 1;
    this.publishRelatedDwp   = parent.publishRelatedDwp;
    this.autoPubMap     = parent.autoPubMap;
    this.destToZipMap  = parent.destToZipMap;
    this.sent           = parent.sent;
    this.config         = parent.config;
    this.forPreview     = parent.forPreview;
    this.forcedPub      = parent.forcedPub;
    this.reason         = parent.reason;
    this.deleteObject   = parent.deleteObject;
    this.immediate      = parent.immediate;
    this.fromScheduler  = parent.fromScheduler;
    this.resolvedTimeSuffix = parent.resolvedTimeSuffix;
    this.pubDate        = parent.pubDate;
    this.currentCalendar = parent.currentCalendar;
    this.workCalendar   = parent.workCalendar;
    this.destHeader     = parent.destHeader;
    this.ticketsFactory = parent.ticketsFactory;
    this.attributeMap   = parent.attributeMap;
    this.xheaders       = parent.xheaders;
    this.orb            = parent.orb;
    // One destination slot: the object's own destination when publishQueued set one, otherwise the
    // parent's current destination.
    destIndex           = -1;
    destName            = "";
    destInfos           = new DestInfo[1];
    if (currObj != null && currObj.destination != null) {
      destInfos[0] = new DestInfo(currObj.destination);
    }
    else {
     /**
      * Note that end embargo automatic publications are done without an object in current context
      */
      destInfos[0] = new DestInfo(parent.destInfos[parent.destIndex].dest);
      // Without an object destination, metadata matching may widen destInfos beyond the parent's
      // destination unless destHeader was given.
      matchMetadata(config, currObj, req); 
    }
  }
  
  /**
   * The master has no parent and is the only context that delivers messages or releases the ORB.
   */
  public boolean isMaster() { return parent == null; }
  public boolean isScheduled() { return fromScheduler; }
  public boolean isAsynchronous() { return asynchronous; }
  public Map<String, Object> getAttributeMap() { return attributeMap; }
  
  /**
   * Counts ancestors: 0 for the master, 1 for a context created by the master's internal POST, and
   * so on. publishCurrentObject compares this count with the destination's maxDepth.
   */
  public int getDepth() {
    int n = 0;
    for (PubContext pubc = parent; pubc != null; pubc = pubc.parent)
      ++n;
    return n;
  }
  
 /**
  * Attachs a pubcompub context to a servlet context
  */
  public Object attach(HttpURLConnection ic) {
    ServletContext sc = sconf.getServletContext();    
    // The previous attribute is saved before it is overwritten, so detach can restore the outer
    // context when nested POSTs share one key.
    Object obj = sc.getAttribute(key);
    // The receiving request reads this header in createPubContext to find this context.
    ic.setRequestProperty("X-PubContextKey", key);
    sc.setAttribute(key, this);
    return obj;
  }
  
  
 /**
  * Detaches a pubcompub context from a servlet context
  */
  public void detach(Object prevpcobj) {
    // Restores the context attached before this one, or removes the attribute when there was none.
    ServletContext sc = sconf.getServletContext();
    if (prevpcobj != null) 
      sc.setAttribute(key, prevpcobj);
    else
      sc.removeAttribute(key);
  }
  
  
  public Config getConfig() { return config; }

  
 /**
  * Queues an error to be sent when the operations will be done. 
  * @param s
  * @param dest - if not null the error is qeueed only if dest.ignoreErrors is false
  */
  public void queueError(String s) { queueError(s, null); }
  /**
   * Example: for destination web with ignoreErrors false, queueError("x", dest) stores "Dest. web:
   * x"; a null dest stores the text without a prefix.
   */
  public void queueError(String s, Destination dest) {
    if (dest == null || !dest.ignoreErrors) {
      if (errors == null) errors = new ArrayList<String>();
      errors.add((dest != null ? "Dest. "+dest.name+": " : "")+s);
    }
  }
  /**
   * Once any error is queued this stays true until clearErrors sets the list back to null.
   */
  public boolean hasQueuedErrors() { return errors != null; }
  public void clearErrors() { errors = null; }

  public void queueInfo(String s) {
    if (queuedInfo == null) queuedInfo = new ArrayList<String>();
      queuedInfo.add(s);
  }

  public void queueInfo(String[] infos) {
    if (queuedInfo == null) queuedInfo = new ArrayList<String>();
    int n = infos.length;
    for (int j = 0; j < n; ++j)
      queuedInfo.add(infos[j]);
  }
  
  public boolean hasQueuedInfo() { return queuedInfo != null; }
  
  /**
   * Each message is followed by CR LF; with no messages the result is the empty string.
   */
  public String getQueuedErrorsString() {
    if (errors != null)
      return appendQueuedErrors(new StringBuilder()).toString();
    else
      return "";
  }
  
  public String getQueuedInfosString() {
    if (queuedInfo != null)
      return appendQueuedInfos(new StringBuilder()).toString();
    else
      return "";
  }
  
  private StringBuilder appendQueuedErrors(StringBuilder sb) {
    if (errors != null) {
      for (String s: errors) {
        sb.append(s);
        sb.append("\r\n");
      }
    }
    return sb;
  }
  
  private StringBuilder appendQueuedInfos(StringBuilder sb) {
    if (queuedInfo != null) {
      for (String s : queuedInfo) {
        sb.append(s);
        sb.append("\r\n");
      }
    }
    return sb;
  }
  
  /**
   * Writes errors, then infos, as the session message. It does nothing when neither was queued or
   * there is no database session.
   */
  public void setSessionMessage() throws RepositoryError {
    String messages = concatMessages();
    if (messages != null && eomDb != null)
      eomDb.setSessionMessage(messages);
  }

  /**
   * Returns null when nothing was queued; otherwise it returns all errors followed by all infos,
   * each ended by CR LF.
   */
  public String concatMessages() {
    if (errors == null && queuedInfo == null)
      return null;
    else
      return appendQueuedInfos(appendQueuedErrors(new StringBuilder())).toString();
  }
  
  /**
   * Delivers info and errors using GroovyTemplate
   * @param exception
   */
  @SuppressWarnings("unchecked")
  public void deliverMessages(Exception exception) {
    // Only the master reports; children hand their infos back through merge.
    if (!isMaster() || eomDb == null) return;
    List<String> publishedDestinations = new ArrayList();
    List<String> scheduledDestinations = new ArrayList();
    List<Date>   scheduledDates = new ArrayList();
    long now = System.currentTimeMillis();
    boolean async = isAsynchronous(); 
    // Sorts the destinations. Those whose start is still in the future are listed as scheduled
    // with their start date, scheduled ones whose start has passed mark the run as asynchronous,
    // and the rest count as published.
    for (DestInfo di : destInfos) {
      if (di.dest != null && di.isScheduled()) {
        // there are embargoed destinations
        if (now < di.pubStart) {
          // there are scheduled destinations
          scheduledDestinations.add(di.dest.name);
          scheduledDates.add(new Date(di.pubStart));
        }
        else
          // some of this masters destinations are has been already scheduled by
          // after embargo schedule jobs
          async = true;
      }
      else if (di.dest != null)
        // there are published destinations
        publishedDestinations.add(di.dest.name);
    }
    GroovyTemplate template;
    // Any exception or queued error selects the error template. Otherwise published destinations
    // take precedence over scheduled ones, then the asynchronous template is used, and with none
    // of these the plain concatenated messages are sent.
    if (exception == null && errors == null) {
      if (publishedDestinations.size() > 0)
        template = config.getNormalTerminationMessageTemplate();
      else if (scheduledDestinations.size() > 0)
        template = config.getScheduledMessageTemplate();
      else if (async) 
        template = config.getAsyncMessageTemplate();
      else
        template = null;
    }
    else 
      template = config.getErrorTerminationMessageTemplate();
    try {
      String msg = null;
      String subject = null;
      if (template != null) {
        Map<String, Object> binding = new HashMap<String, Object>();
        binding.put("eomDb", eomDb);
        // The template sees the object's metadata as a parsed XML tree; the metadata is rebuilt
        // from the database when the object holds none.
        CurrentObject currobj = getCurrentObject();
        if (currobj != null) {
          binding.put("object", currobj.eomDbObject);
          Document doc = currobj.metadata;
          if (doc == null) doc = currobj.eomDbObject.buildDbMetadata();
          byte[] buf = Xml.toByteArray(doc, null, false);
          XmlSlurper slurper = new XmlSlurper();
          GPathResult dbm = slurper.parse(new ByteArrayInputStream(buf));
          binding.put("dbMetadata", dbm);
        }
        binding.put("exception", exception);
        binding.put("errorMessages", errors);
        binding.put("infoMessages", queuedInfo);
        binding.put("publishedDestinations", publishedDestinations);
        binding.put("scheduledDestinations", scheduledDestinations);
        binding.put("scheduledDates", scheduledDates);
        msg = template.resolveTemplate(binding);
        // A template can set a subject variable in its binding; without one the subject defaults
        // to "elnetor".
        Object subjectObj = binding.get("subject");
        subject = subjectObj != null? subjectObj.toString(): "elnetor";
      }
      else {
        msg = concatMessages();
        subject = "elnetor";
      }
      if (msg != null) {
        // Scheduled runs have no interactive caller, so the message goes as mail to the session
        // user; otherwise it becomes the session message.
        if (isScheduled()) {
          CollaborationAdmin ca = CollaborationAdminHelper.narrow(eomDb.resolve("CollaborationAdmin")); 
          MessageHeader mh = new MessageHeader(new String[] {eomDb.getUserName()}, new String[0],     new String [0], 
                                               subject, MessagePriority.MAIL_PRIORITY_NORMAL, false);
          Mail mail = ca.send_mail(mh, msg, new _Object[0]);
          mail.unlock();
        }
        else
          eomDb.setSessionMessage(msg);
      }
    }
    catch (Exception ex) {
      Logger.getLogger(PubContext.class).error("deliverMessages: ", ex);
    }
  }
  
  public String getDestinationName() { return destName; }
  public String getTimeSuffix() { return resolvedTimeSuffix; }
  public Date   getPubDate() { return pubDate; }

  /**
   * Returns the top of objectsStack, or null when the stack is empty or its top entry is null.
   */
  public CurrentObject getCurrentObject() { 
    CurrentObject o;
    if (!objectsStack.empty() && (o = (CurrentObject)objectsStack.peek()) != null)
      return o;
    else
      return null;
  }
  
  public byte[] getObjectContent() throws PermissionDenied, RepositoryError { 
    CurrentObject o;
    if (!objectsStack.empty() && (o = (CurrentObject)objectsStack.peek()) != null)
      return o.getContent();
    else
      return null;
  }
  
  public String getObjectPath() { 
    CurrentObject o;
    if (!objectsStack.empty() && (o = (CurrentObject)objectsStack.peek()) != null)
      return o.path;
    else
      return null;
  }


  /**
   * The list is shared with children, so objects added anywhere in the run end up in one list.
   */
  public void addDirtyObject(CurrentObject obj) {
    if (dirtyObjects == null) dirtyObjects = new ArrayList();
    dirtyObjects.add(obj);
  }

  /**
   * Each dirty object is pushed as current while publishCurrentObject issues its internal POST and
   * is popped afterwards, so the stack ends as it started.
   */
  public void publishDirtyObjects(boolean queueErrors) {
    for (int j = 0, n = dirtyObjects.size(); j < n; ++j) {
      CurrentObject obj = (CurrentObject)dirtyObjects.get(j);
      objectsStack.push(obj);
      publishCurrentObject(obj, queueErrors);
      objectsStack.pop();
    }
  }
  
  
 /**
  * Looks for the query value (if qkey not null), then the header value,
  * then (if qkey is null) the query value named as the header without its first two characters
  */
  static String getInputParam(HttpServletRequest req, String hkey, 
                                                     String qkey) {
    // Example: with hkey "X-EomPath" and qkey null, a missing header falls back to the query
    // parameter "EomPath". With a non-null qkey, the query parameter is checked first and there is
    // no such fallback.
    String s, headerValue;
    if (qkey != null && (s = req.getParameter(qkey)) != null)
      return s;
    else if (hkey != null && (headerValue = req.getHeader(hkey)) != null)
      return headerValue;
    else if (qkey == null && hkey != null && hkey.length() > 2) 
      return req.getParameter(hkey.substring(2));
    else
      return null;
  }
   
  /**
   * The session IOR is taken from the -EOMSessionIOR parameter, then the X-EomSession header, then
   * a -EOMSessionIOR header. An IOR that cannot be converted is logged and yields null, so the
   * caller falls back to a pooled session.
   */
  static Session getInputSession(HttpServletRequest req, ORB orb) {
    String s;
    if ((s = req.getParameter("-EOMSessionIOR")) != null ||
        (s = req.getHeader("X-EomSession")) != null ||
        (s = req.getHeader("-EOMSessionIOR")) != null) {
      try {
        return SessionHelper.narrow(orb.string_to_object(s));
      }
      catch (Exception ex) { 
        Log.log.error("string_to_object: "+ex); 
        Log.log.error("input session IOR: "+s);
        return null; 
      }
    }
    return null;
  }
    

  /**
   * Takes the object IOR from the same three kinds of sources as the session. The session id
   * inside the IOR is replaced with the current session's id before the reference is built, which
   * binds the object to this context's session. Any failure is logged and gives null.
   */
  static _Object getInputObject(HttpServletRequest req, ORB orb, EomDb eomDb) {
    String s;
    if ((s = req.getParameter("-EOMObjectIOR")) != null ||
        (s = req.getHeader("X-EomObject")) != null ||
        (s = req.getHeader("-EOMObjectIOR")) != null) {
      try {
        IOR ior = new IOR(s);
        ior.replaceEomSessionId(eomDb.getSessionId());
        return _ObjectHelper.narrow(orb.string_to_object(ior.toString()));
      }
      catch (Exception ex) {
        Log.log.error("getInputObject: "+ex); 
        Log.log.error("input object IOR: "+s);
        return null; 
      }
    }
    return null;
  }
  

  
 /**
  * Creates a new PubContext 
  * @param sconf
  * @param req
  * @return
  * @throws Exception 
  */
  public static PubContext createPubContext(ServletConfig sconf, HttpServletRequest req) 
      throws Exception {
    ServletContext sc = sconf.getServletContext();
    String key = null;
    // An X-PubContextKey header marks a POST issued by publishCurrentObject: the parent context
    // attached under that key is looked up and a child context is built from it.
    if ((key = req.getHeader("X-PubContextKey")) != null) {
      // internal call
      Object attached = sc.getAttribute(key);
      if (!(attached instanceof PubContext)) {
        Log.log.error("no publication context for the given key");
        throw new ServletException("no publication context for the given key");
      }
      PubContext pubc = (PubContext)attached;
      pubc = new PubContext(pubc, sconf, req);
      // Moves the child from destIndex -1 to its single destination.
      pubc.nextDest();
      return pubc;
    }
    // external call
    String pubContextKey = UUID.randomUUID().toString();    
    PubContext pubc = new PubContext(pubContextKey, sconf);
    try {
      pubc.servletPath  = req.getServletPath();
      pubc.contextPath  = req.getContextPath();
      pubc.attributeMap = new HashMap<String, Object>();
      pubc.requestURL   = req.getRequestURL().toString();
      pubc.xheaders     = getXHeaders(req);

      Config config = PublishServletBase.getConfig(pubc.sconf.getServletName());
      pubc.config   = config;
      CurrentObject currObj = new CurrentObject();
      currObj.pubc = pubc;
      // An ORB is taken from the pool first so any session IOR can be converted. If the request
      // brings no session, that ORB is released and replaced by the ORB of a pooled session
      // helper.
      pubc.orb = ContextData.getOrbPool().acquireORB();
      Session session = getInputSession(req, pubc.orb);
      if (session != null) {
        // Empties the session message before this run writes its own.
        session.set_message(""); 
        pubc.eomDb = new EomDb(session);
        pubc.eomDb.setOrb(pubc.orb);
        pubc.dbh = new EomDbHelperImpl(pubc.eomDb);
        session.set_client_info(ContextData.getHostName(), "elnetor");
      }
      else {
        // The pooled helper is acquired for the user named by X-EomUser or the EomUser query
        // parameter, and is marked as owned so releaseSession returns it.
        String user = getInputParam(req, "X-EomUser", null);
        ContextData.getOrbPool().releaseORB(pubc.orb);
        pubc.orb = null;
        pubc.dbh   = (EomDbHelperImpl)config.getSessionPool().acquireEomDbHelperSetUser(user);
        pubc.eomDb = pubc.dbh.getEomDb();
        pubc.orb   = pubc.eomDb.getOrb(); // get changed orb
        pubc.sessionOwned = true;
      }
      if (pubc.eomDb == null) {
        Log.log.error("no db session");
        throw new ServletException("no db session");
      }
      Log.log.info("session id: "+Integer.toHexString(pubc.eomDb.getSessionId()));
      _Object object = getInputObject(req, pubc.orb, pubc.eomDb);
      EomDbObject eomDbObject = null;
      if (object != null) {
        eomDbObject = new EomDbObject(pubc.eomDb, object);
        pubc.firstObjectPath = eomDbObject.getPathOrLoid();
      }
      else {
        // Without an object IOR, the path comes from X-EomPath, EomPath or Content-Location. An
        // absolute path is opened directly; otherwise a value containing a dot is treated as a
        // loid and anything else as a uuid, and it is resolved through an eom:/loids/ or
        // eom:/uuids/ URI.
        String inputPath = getInputParam(req, "X-EomPath", null);
        if (inputPath == null) inputPath = req.getHeader("Content-Location");
        if (inputPath != null && inputPath.length() > 0) {
          Log.log.info("input path found: "+inputPath);
          if (inputPath.charAt(0) == '/') {
            pubc.firstObjectPath = inputPath;
            eomDbObject = new EomDbObject(pubc.eomDb, inputPath, true);
          }
          else {
            RepositoryAdmin repositoryAdmin = pubc.eomDb.getRepositoryAdmin();
            String uri = null;
            if (inputPath.indexOf('.') >= 0) 
              uri = "eom:/loids/"+inputPath;
            else 
              uri = "eom:/uuids/"+inputPath;
            eomDbObject = new EomDbObject(pubc.eomDb, 
                               (_Object)_ObjectHelper.narrow(repositoryAdmin.get_entity_with_uri(uri)));
            pubc.firstObjectPath = eomDbObject.getPathOrLoid();
          }
          // A request body replaces the database content and sets contentFromDb to false, which
          // lets the run continue with an empty path even when no valid repository object was
          // found.
          int contentLength = req.getContentLength();
          if (Log.log.isDebugEnabled()) Log.log.debug("content len: "+contentLength);
          if (contentLength > 0) {
            currObj.contentFromDb = false;          
            currObj.setContent(Http.readContent(req.getInputStream(), contentLength));
          }
        }
      }
      currObj.eomDbObject = eomDbObject;
      String s;
      // An invalid object is fatal only when its content would have to be read from the database.
      if (eomDbObject == null || !eomDbObject.isValid()) {
        if (currObj.contentFromDb) {
          Log.log.error("no valid input object");
          throw new ServletException("no valid input object");
        }
        currObj.path = "";
      }
      else {
        currObj.metadata = currObj.eomDbObject.buildDbMetadata();
        currObj.path = currObj.eomDbObject.getPathOrLoid(); 
      }
      pubc.objectsStack.push(currObj);
      pubc.ticketsFactory = new UsageTicketsFactory();
      // The default comes from the object's publish type, where 1 enables linked objects; an
      // explicit X-PublishLinkedObjects value overrides it and is remembered for children.
      pubc.publishLinkedObjects = currObj.getPublishType() == 1;
      if ((s = getInputParam(req, "X-PublishLinkedObjects", null)) != null) {
        pubc.publishLinkedObjectsHeaderFound = true;
        pubc.publishLinkedObjects = getBooleanValue(s, true);
      }
      pubc.publishRelatedDwp = getBooleanValuedParam(req, "X-PublishRelatedDwp", true);
      pubc.destName = "";
      // Explicit destinations come from X-EomDestination. Otherwise, when the config enables
      // pathSelectsADestination, the first path segment is used, e.g. "/web/news/a.xml" gives
      // "web".
      if ((s = getInputParam(req, "X-EomDestination", null)) != null) {
        if (Log.log.isDebugEnabled()) Log.log.debug("destination header: " + s);
        pubc.destName = s;
        pubc.destHeader = s;
      }
      else {
        if (config.pathSelectsADestination &&
            (s = pubc.firstObjectPath) != null && s.length() > 1) {
          int pos;
          if ((pos = s.indexOf('/', 1)) > 0)
            pubc.destName = s.substring(1, pos);
        }
      }
      // Destination names are colon-separated, e.g. "web:mobile" yields two DestInfo entries, and
      // an empty name yields none. A name for which config.getDestination returns null leaves a
      // DestInfo with a null dest, and nextDest turns that into an empty destName.
      StringTokenizer t = new StringTokenizer(pubc.destName, ":");
      int n = t.countTokens();
      pubc.destInfos = new DestInfo[n];
      for (n = 0; t.hasMoreTokens();) {
        pubc.destInfos[n++] = new DestInfo(config.getDestination(t.nextToken()));
      }
      pubc.destIndex = -1;

      // Only an X-Reason starting with d or D means removal (reason 2), and only then is X-Delete
      // read; anything else, including no header, gives reason 1.
      char c;
      if ((s = getInputParam(req, "X-Reason", null)) != null && s.length() > 0 && 
          ((c = s.charAt(0)) == 'd' || c == 'D')) {
        pubc.reason = 2;      
        pubc.deleteObject = getBooleanValuedParam(req, "X-Delete", false);
      }
      else
        pubc.reason = 1;
      pubc.immediate = getBooleanValuedParam(req, "X-Immediate", false);
      pubc.fromScheduler = getBooleanValuedParam(req, "X-FromScheduler", false);
      // Scheduler-driven runs always publish immediately, which also stops matchMetadata from
      // rescheduling embargoes.
      if (pubc.fromScheduler)
        pubc.immediate = true; // force immediate publications when scheduled
      pubc.forPreview = getBooleanValuedParam(req, "X-ForPreview", false);
      pubc.forcedPub = getBooleanValuedParam(req, "X-ForcedPub", false);
      pubc.asynchronous = getBooleanValuedParam(req, "x-async", false);

      if (pubc.forcedPub)
        Log.log.info("forced pub");

      // With qkey set, getInputParam checks the X-PubKey query parameter before the header.
      if ((pubc.pubkey = getInputParam(req, "X-PubKey", "X-PubKey")) == null)
        pubc.pubkey = pubc.key;
      // X-EomPubDate must use yyyy/MM/dd; a missing or unparsable value falls back to the current
      // time. pubDate feeds the destination time suffix in nextDest.
      String pd = getInputParam(req, "X-EomPubDate", null);
      if (pd != null) {
        try {
          DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
          pubc.pubDate = df.parse(pd);
        }
        catch (Exception e) {
          Log.log.debug("bad date format: " + pd);
          pubc.pubDate = new Date();
        }
      }
      else
        pubc.pubDate = new Date();
      // Only a container input gets an autoPubMap. matchMetadata may replace destInfos before
      // nextDest selects the first entry.
      if (currObj != null) {
        if (pubc.isDwp()) 
          pubc.autoPubMap = new HashMap<String, _Object>();
        /**
         * Note that end embargo automatic publications are done without an object in current context
         */
        pubc.matchMetadata(config, currObj, req); 
      }
      pubc.nextDest();
      return pubc;
    }
    catch (Exception ex) {
      // Any failure while the context is being built returns the pooled session or ORB before the
      // exception is rethrown.
      pubc.releaseSession();
      throw ex;
    }
  }

  /**
   * Advances to the next DestInfo and rebuilds everything that depends on the destination. Past
   * the last entry it does nothing and leaves dest as it was.
   */
  public void nextDest() throws PermissionDenied, RepositoryError, ObjectNotFound {
    if (destIndex + 1 < destInfos.length) {
      Destination prevdest = dest;
      DestInfo destInfo = destInfos[++destIndex];
      if (destInfo.dest != null) {
        dest = destInfo.dest;
        destName = destInfo.dest.name;
      }
      else {
        dest = null;
        destName = "";
      }
      // Destination objects come from config, so this marker lives on them. It is cleared on the
      // chosen destination each time and, in preview mode, set on the preview destination so that
      // it points back to the destination it replaces.
      if (dest != null) dest.previewingDestination = null;
      if (forPreview && dest != null) {
        Destination previewingDestination = dest;
        destName = dest.previewDestination;
        dest = config.getDestination(destName);
        if (dest != null) dest.previewingDestination = previewingDestination;
        if (Log.log.isDebugEnabled()) Log.log.debug("prevew destination: " + destName);
      }
      // The time suffix is a SimpleDateFormat pattern applied to pubDate and appended to the
      // destination name. resolvedDestName is also the default channel used by updateWebPubTicket.
      resolvedTimeSuffix = "";
      if (dest != null && dest.timeSuffix != null) {
        DateFormat df = new SimpleDateFormat(dest.timeSuffix);
        resolvedTimeSuffix = df.format(pubDate);
        resolvedDestName = destName+resolvedTimeSuffix;
        if (Log.log.isDebugEnabled()) Log.log.debug("resolved time suffix: " + resolvedTimeSuffix);
      }
      else
        resolvedDestName = destName;
      if (Log.log.isDebugEnabled()) Log.log.debug("resolved destination name: " + resolvedDestName);
      // Only destinations with expirationDays above zero need the calendars. currentCalendar is
      // set to now minus dateChangeDelay minutes, so needsPublication compares day boundaries
      // shifted by that delay.
      if (dest != null && dest.expirationDays > 0) {
        if (workCalendar == null) workCalendar = Calendar.getInstance();
        if (currentCalendar == null) currentCalendar = Calendar.getInstance();
        currentCalendar.setTime(new Date(System.currentTimeMillis()));
        currentCalendar.add(Calendar.MINUTE, -dest.dateChangeDelay);
      }
      CurrentObject currObj = (CurrentObject)objectsStack.peek();
      // For compound stories, content loaded for the previous destination is dropped when the two
      // destinations have different channels, so it is read again for this one; the reference
      // comparison skips equals when both share the same channels object. The content format is
      // then chosen for this destination.
      if (currObj != null && dest != null && currObj.contentFromDb) {
       /**
        * Removed content if there is storyType desynchronization
        */
        if (currObj.getStoryType() == StoryType.ST_COMPOUND_STORY && 
            prevdest != null &&
            prevdest.channels != dest.channels &&
            (prevdest.channels == null || 
             !prevdest.channels.equals(dest.channels)))
          currObj.setContent(null);
        Destination.ContentFormat contentFormat = dest.getContentFormat(currObj, this);
        currObj.setContentFormat(contentFormat);
      }
      // Both the helper and the database wrapper get the destination's web types, loaded from its
      // webTypesDbPath.
      if (dest != null) {
        WebTypes wt;
        dbh.setWebTypes(wt = config.getWebTypes(dest.webTypesDbPath, eomDb));    
        eomDb.setWebTypes(wt);
      }
    }
  }
  
  
  void updateDbLinks(PageData pageData) {
  }
  

  /**
   * Parses the object's usage tickets; any failure leaves an empty ticket set, so later lookups
   * still find a set to search.
   */
  public void loadUsageTickets(CurrentObject currentObject) {
    _Object o = currentObject.eomDbObject.getEomObject();
    try {
      String tstr = o.get_usage_tickets("");
      currentObject.tickets = ticketsFactory.create(tstr);
    }
    catch (Exception ex) {
      Log.log.error("loadWebPubTickets: ", ex);
      currentObject.tickets = ticketsFactory.create();
    }    
  }

  
  public void updateWebPubTicket(CurrentObject currentObject){
    updateWebPubTicket(currentObject, null);
  }
  
  /**
   * Removes every ticket of the given type for the channel from the in-memory set. Tickets with a
   * non-zero id exist in the repository and are also passed to append_usage_ticket with empty data
   * and their id.
   */
  private void removeTicket(_Object obj, UsageTickets tickets, String type, String channel) 
          throws PermissionDenied, TicketNotFound, 
          InvalidTicketData, RepositoryError {
    UsageTicket[] ta = tickets.getByTypeAndSelector(type, "channel[text() = '" + channel + "']");
    if (ta != null) {
      for (int j = 0; j < ta.length; ++j) {
        UsageTicket t = ta[j];
        if (t != null && t.getId() != 0)
          obj.append_usage_ticket(type, "", t.getId());
        if (t != null) tickets.remove(t);
      }
    }  
  }
  /**
   * Handles a single ticket the same way; the repository call is made only for a non-null ticket
   * with a non-zero id.
   */
  private void removeTicket(_Object obj, UsageTickets tickets, UsageTicket t) 
        throws PermissionDenied, TicketNotFound, InvalidTicketData, RepositoryError {
    tickets.remove(t);
    if (t != null && t.getId() != 0)
      obj.append_usage_ticket(t.getType(), "", t.getId());
  }

  /**
   * Records the publication state of the object for one channel, resolvedDestName by default.
   * Publishing (reason not 2) drops the channel's WebPubEnd tickets and writes the newest WebPub
   * ticket with a fresh last timestamp, creating one if needed. Removal (reason 2) drops the
   * WebPub ticket and writes a WebPubEnd ticket. A ticket with id 0 is new: the id returned by
   * append_usage_ticket is stored and the ticket is added to the set. Any error resets the
   * in-memory tickets to an empty set.
   */
  public void updateWebPubTicket(CurrentObject currentObject, String channel){
    if(channel==null)channel = resolvedDestName;
    EomDbObject obj = currentObject.eomDbObject;
    if (currentObject.tickets == null) loadUsageTickets(currentObject);
    UsageTicket[] ta = currentObject.tickets.getByTypeAndSelector("WebPub", "channel[text() = '" + channel + "']");
    UsageTicket t = null;
    // When several tickets match, the last one is updated.
    if (ta != null && ta.length > 0)
      t = ta[ta.length-1];
    try {
      if (reason != 2) {
        removeTicket(obj.getEomObject(), currentObject.tickets, "WebPubEnd", channel);
        if (t == null) {
          t = ticketsFactory.createTicket("WebPub");
          t.setNodeStringValue(t.obtainNode(null, "channel"), channel);
        }
        t.setNodeStringValue(t.obtainNode(null, "last"), ticketsFactory.formatDate(null));
        String ticketData = t.getDataXMLString();
        int tid = obj.getEomObject().append_usage_ticket("WebPub", ticketData, t.getId());
        if (t.getId() == 0) {
          t.setId(tid);
          currentObject.tickets.add(t);
        }
      }
      else {
        if (t != null) 
          removeTicket(obj.getEomObject(), currentObject.tickets, t);
        ta = currentObject.tickets.getByTypeAndSelector("WebPubEnd", "channel[text() = '" + channel + "']");
        t = null;
        if (ta != null && ta.length > 0)
          t = ta[ta.length-1];
        if (t == null) {
          t = ticketsFactory.createTicket("WebPubEnd");
          t.setNodeStringValue(t.obtainNode(null, "channel"), channel);
        }
        String ticketData = t.getDataXMLString();
        int tid = obj.getEomObject().append_usage_ticket("WebPubEnd", ticketData, t.getId());
        if (t.getId() == 0) {
          t.setId(tid);
          currentObject.tickets.add(t);
        }
      }            
    }
    catch (Exception ex) {
      Log.log.error("updateWebPubTicket: ", ex);
      currentObject.tickets = ticketsFactory.create();
    }
  }

  /**
   * Returns true when the object has no WebPub ticket for destName, the ticket's last value is not
   * a 14-character date, lastModified is unknown, or the object changed after it was last
   * published. Otherwise, for destinations with expirationDays, it also returns true once the
   * expiry day is reached.
   */
  public boolean needsPublication(CurrentObject currentObject, Date lastModified, String destName) {
    if (currentObject.contentModificationTime == null) {
      try {
        // For a bundle with content and no known content modification time, the newest
        // modification among the story parts for the destination's channels replaces lastModified.
        if (currentObject.eomDbObject.getIsBundle() && 
            currentObject.eomDbObject.getVirtualMetadata().getFolderSize() > 0 && dest != null)
            lastModified = StoryImpl.create(currentObject.eomDbObject).
                                  getLastModified(dest.pubChannels);
      }
      catch (Exception ex) {
        Log.log.error("needsPublication: ", ex);
      }
    }
    Date lastPublished = null;
    if (currentObject.tickets == null) loadUsageTickets(currentObject);
    UsageTicket[] ta = currentObject.tickets.getByTypeAndSelector("WebPub", 
                                        "channel[text() = '" + destName + "']");
    UsageTicket t = null;
    if (ta != null && ta.length > 0) t = ta[ta.length - 1];
    if (t != null) {
      String last = t.stringValueOf("last", null);
      if (last.length() == 14) 
        lastPublished = ticketsFactory.parseDate(last);
    }
    if (lastPublished == null || lastModified == null || lastPublished.before(lastModified)) 
      return true;
    // Example: with expirationDays 1 and dateChangeDelay 0, an object last published yesterday
    // gives a workCalendar of today, the same year and day as currentCalendar, so the result is
    // true. This relies on the calendars nextDest set up for this destination.
    if (dest != null && dest.expirationDays > 0) {
      workCalendar.setTime(lastPublished);
      workCalendar.add(Calendar.MINUTE, -dest.dateChangeDelay);
      workCalendar.add(Calendar.DAY_OF_MONTH, dest.expirationDays);
      if ((workCalendar.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR) &&
           workCalendar.get(Calendar.DAY_OF_YEAR) == currentCalendar.get(Calendar.DAY_OF_YEAR)) ||
          workCalendar.before(currentCalendar))
        return true;
    }
    return false;
  }


 /**
  * Checks if there is a ticket related to a certain destination in a ticket list 
  * @param tickets
  * @param destInfos
  * @return
  */
  static boolean ticketsContainSomeDestination(UsageTickets tickets, DestInfo[] destInfos) {
    // Used by matchMetadata to tell whether a page has a WebPub ticket for any destination of this
    // run.
    for (int j = 0; j < destInfos.length; ++j) {
      DestInfo destInfo = destInfos[j];
      Destination d = destInfos[j].dest;
      if (d != null) {
        UsageTicket[] ta = tickets.getByTypeAndSelector("WebPub", "channel[text() = '" + d.name + "']");
        if (ta != null && ta.length > 0)
          return true;
      }
    }
    return false;
  }

  public Document getObjectMetadata() {
    CurrentObject o;
    if (!objectsStack.empty() && (o = (CurrentObject)objectsStack.peek()) != null)
      return o.metadata;
    else
      return null;
  }

  /**
   * True when the text after the last dot equals dwp, ignoring case; a path without a dot is
   * compared as a whole.
   */
  public boolean isDwp() {
    String path = getObjectPath();
    if (path != null && path.substring(path.lastIndexOf('.')+1).compareToIgnoreCase("dwp") == 0)
      return true;
    return false;
  }

  public static boolean isDwp(String path) {
    if (path != null && 
        path.substring(path.lastIndexOf('.')+1).compareToIgnoreCase("dwp") == 0) 
      return true;
    return false;
  }

  /**
   * Unlike isDwp, a dot is required here; both .dwp and .dwc paths count as containers.
   */
  public boolean isContainer() {
    String path = getObjectPath();
    String ext;
    if (path != null && path.lastIndexOf('.') >= 0 &&
        ((ext = path.substring(path.lastIndexOf('.'))).compareToIgnoreCase(".dwp") == 0 || 
                          ext.compareToIgnoreCase(".dwc") == 0))
      return true;
    return false;
  }

 /**
  * Removes from scheduler table jobs related to the current object/destination pair 
  * @param loid - loid of the object
  * @param path - path of the object
  * @param destinationName - destination name
  */
  private static void clearScheduledJobs(String loid, String path, String destinationName) {
    // Jobs are removed by loid and, for container paths, also by path, because queueDwpPages
    // schedules containers by path.
    PublishServletBase.scheduler.removeAutomaticJobsForPath(loid, destinationName);
    if (isDwp(path))
      PublishServletBase.scheduler.removeAutomaticJobsForPath(path, destinationName);
  }
  
  private static void clearScheduledJobs(CurrentObject o, String destinationName) {
    clearScheduledJobs(o.eomDbObject.getLoid(), o.path, destinationName); 
  }

  /**
   * Schedules embargo start and end jobs for one object and destination, and returns true when a
   * start time remains, meaning the caller must not publish now. It returns false without
   * scheduling when the object has no metadata or destination, or when both limits are already
   * past. Example with now at 1000: start 500 and end 800 become start 999 and end 1000 in
   * fillStartEndDates, so only an end job at 1000 is added and the result is true.
   */
  public boolean schedulePublication(CurrentObject o, 
                                     Node       contextNode, 
                                     DestInfo   destInfo, 
                                     boolean    asyncMode) 
    throws PermissionDenied, RepositoryError {
    Document doc = o.metadata;
    if (doc == null) return false;
    String loid = o.eomDbObject.getLoid();
    long currMillis = System.currentTimeMillis();
    Destination d;
    if ((d = destInfo.dest) == null) return false;
    if (PublishServletBase.scheduler != null) {
      clearScheduledJobs(o, d.name);
      fillStartEndDates(doc, contextNode, destInfo, currMillis, asyncMode);
    }
    // Both limits in the past, or absent as 0, leave nothing to schedule, so the caller publishes
    // at once.
    if (destInfo.pubStart < currMillis && destInfo.pubEnd < currMillis) {
      return false;
    }
    // Jobs refer to the object by loid; containers are typed page and everything else object.
    String type = o.isContainer()? "page": "object";
    String user = eomDb.getUserName();
    if (destInfo.pubStart >= currMillis) {
      PublishJob job = PublishServletBase.scheduler.createPublishJob();
      job.instant   = destInfo.pubStart;
      job.start     = true;
      job.automatic = true;
      job.path      = loid;
      job.type      = type;
      job.user      = user;
      job.destination = d.name;
      if (xheaders != null)
        job.xheaders = new HashMap<String, String>(xheaders);
      PublishServletBase.scheduler.addJob(job);
      PublishServletBase.scheduler.addEndEmbargoAlertJob(job, d, currMillis, doc);
    }
    if (destInfo.pubEnd >= currMillis) {
      PublishJob job = PublishServletBase.scheduler.createPublishJob();
      job.instant   = destInfo.pubEnd;
      job.start     = false;
      job.automatic = true;
      job.path      = loid;
      job.type      = type;
      job.user      = user;
      job.destination = d.name;
      if (xheaders != null)
        job.xheaders = new HashMap<String, String>(xheaders);
      PublishServletBase.scheduler.addJob(job);
    }
    // True whenever a start time remains, including the start moved to one millisecond before now
    // for an end that has already been reached.
    return destInfo.isScheduled();    
  }

  
 /**
  * Removes existing scheduled jobs of the object and schedules an automatic publication of it.
  * Nothing is scheduled if a publication of the object is already in progress.
  * @param obj              - object to schedule automatic publication 
  * @param pubheaders       - headers added to the publication request
  * @param keepInputHeaders - whether the input x-headers are passed on
  * @param startDate        - publication instant, now if null
  * @return true if a job has been scheduled
  */
  public boolean schedulePublication(EomDbObject obj, Map<String, String> pubheaders, 
                                boolean keepInputHeaders, Date startDate) 
      throws RepositoryError, PermissionDenied {
    // Without a scheduler nothing is queued. Locker is checked by path here, as in
    // publishCurrentObject.
    if (obj == null || PublishServletBase.scheduler == null) return false;
    String path = obj.getPath();
    if (Locker.isLocked(path)) {
      Log.log.debug("Publication of \""+path+"\" already in progress, not scheduled");
      return false;
    }
    String loid = obj.getLoid();
    // A null destination is passed both when clearing jobs and on the new job.
    clearScheduledJobs(loid, path, null);
    PublishJob job = PublishServletBase.scheduler.createPublishJob();
    if (startDate != null)
      job.instant = startDate.getTime();
    else
      job.instant = System.currentTimeMillis();
    job.start     = true;
    job.automatic = true;
    job.path      = loid;
    job.type      = CurrentObject.isContainer(path)? "page": "object";
    job.user      = eomDb.getUserName();
    job.destination = null;
    // pubheaders are applied after the input headers, so on equal keys the pubheaders value wins.
    if (keepInputHeaders && xheaders != null) 
      job.xheaders = new HashMap<String, String>(xheaders);
    if (job.xheaders != null && pubheaders != null)
      job.xheaders.putAll(pubheaders);
    else if (pubheaders != null)
      job.xheaders = new HashMap<String, String>(pubheaders);
    PublishServletBase.scheduler.addJob(job);
    return true;
  }

  
  /**
   * Works out from the object's metadata which destinations apply and what else this publication
   * triggers. Without destHeader, the destinations are the first one given plus every configured
   * destination whose predicate matches. For each destination it may clear and reschedule embargo
   * jobs, and for unscheduled ones it collects automatic pages. It then gathers linked containers
   * to republish and previously published automatic pages into dwpPages and automaticPages. It
   * returns early when the object has no metadata.
   */
  public void matchMetadata(Config config, CurrentObject o, 
                            HttpServletRequest req)
        throws PermissionDenied, RepositoryError  {
    @SuppressWarnings("unchecked")
    ArrayList destInfoArray = new ArrayList();
    ArrayList dynPages  = new ArrayList();
    if (Log.log.isDebugEnabled()) Log.log.debug("matchMeta - start");
    Document doc = o.metadata;

    if (doc == null) return;
    
    // Container paths already handled in this call; adding to this set keeps one container from
    // being queued twice through the different sources below.
    HashSet dwpSet = new HashSet();    
    if (destHeader == null) {
      if (destInfos.length > 0 && destInfos[0].dest != null) 
        destInfoArray.add(destInfos[0]);
      Destination[] dests = config.getDestinationArray();
      if (Log.log.isDebugEnabled()) Log.log.debug("dests length: " + dests.length);
      for (int j = 0; j < dests.length; ++j) {
        Destination d = dests[j];
        // The first destination is already in the list, so it is skipped here to avoid a
        // duplicate.
        if (destInfos.length <= 0 || destInfos[0].dest == null || !destInfos[0].dest.name.equals(d.name)) {
          Node contextNode = d.getContextNode(doc);
          if (d.matchPredicate(contextNode)) {
            DestInfo destInfo = new DestInfo(d);
            destInfoArray.add(destInfo);
            if (Log.log.isDebugEnabled()) Log.log.debug("matchMeta - dest: " + d.name);
          }
        }
      }
      destInfos = (PubContext.DestInfo[])destInfoArray.toArray(new PubContext.DestInfo[destInfoArray.size()]);
    }
    // A single destination with a webPubCopyConfig skips scheduling, automatic pages and the
    // container lookup.
    if (destInfos.length == 1 && destInfos[0].dest != null && destInfos[0].dest.webPubCopyConfig != null)
      return;
    
    // X-ClearQueued removes the existing jobs for each destination and then empties destInfos, so
    // the run publishes nothing.
    boolean clearQueued = getBooleanValuedParam(req, "X-ClearQueued", false);
    String loid = o.eomDbObject.getLoid();
    for (int j = 0; j < destInfos.length; ++j) {
      long currentMillis = System.currentTimeMillis();
      DestInfo destInfo = destInfos[j];
      Destination d = destInfos[j].dest;
      if (d != null) {
        Node contextNode = d.getContextNode(doc);
        // Embargo handling is skipped when there is no scheduler, for immediate or
        // scheduler-driven runs, and for removals.
        if (PublishServletBase.scheduler != null && !immediate && reason != 2) {
          d.matchStartEnd(contextNode, destInfo);
          clearScheduledJobs(o, d.name);
          if (clearQueued) continue;
          // Equal non-zero start and end times clear the old jobs and schedule nothing new.
          if (destInfo.pubStart == destInfo.pubEnd && destInfo.pubStart > 0) {
            Log.log.info("Identical start/end times: object not published, previous schedulations, if any, have been removed");
            continue;
          }
          schedulePublication(o, contextNode, destInfo, asynchronous);
        }
        // Automatic pages are gathered only for destinations without a pending start time;
        // pubStart may have been set by the scheduling step above.
        if (destInfo.pubStart == 0 && !config.noAutomaticPages)
          processAutomaticPages(o, d, contextNode, dynPages, dwpSet);
      }
    }
    if (clearQueued) { 
      destInfos = new PubContext.DestInfo[0];
      return;
    }
    /**
     * Containers linked to the story
     */
    if (!o.isDwp()) {
      // For non-container objects, containers are found through the EOM::WebContainerLinked
      // relationships of the root story.
      try {
        Story story = new StoryImpl(o.eomDbObject);
        Story rootStory = story.getRootStory();
        PubChannel pc = new PubChannel(o.eomDbObject.getSystemMetadata());        
        // When the object's channel selects a channel story, only containers that belong to that
        // channel, to the root story or to no channel are kept below.
        Story channelStory = rootStory.selectStoryChannel(pc, false);
        if (channelStory != null)
          story = channelStory;
        else
          story = rootStory;
        Role autoPubRole = null;
        RelationshipAdmin ra = eomDb.getRelationshipAdmin();
        ObjectRoleExItemsHolder roleItems = new ObjectRoleExItemsHolder();
        ObjectRoleExItemIteratorHolder roleItemIterator = new ObjectRoleExItemIteratorHolder();

        try {
          ra.list_ex(rootStory.getEomDbObject().getEomObject(), RT_WEB_CONTAINER_LINKED, 
                                                        "*", (short)0, 
                                                        roleItems, roleItemIterator);
          if (roleItems.value != null && roleItems.value.length > 0) {
            ArrayList dwpList = new ArrayList();
            // One SAX reader is built once and reused to parse every link's content.
            XMLReader xr = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
            ObjectRoleExItem[] items = roleItems.value;
            // The link roles are narrowed so their contents can be read in one read_contents call;
            // ci[j] belongs to items[j].
            FormatLinkRole[] flr = new FormatLinkRole[roleItems.value.length];
            for (int j = 0; j < items.length; ++j) 
              flr[j] = FormatLinkRoleHelper.narrow(items[j].role_item.reference);
            FileSystemAdmin fsa = eomDb.getFileSystemAdmin();
            ContentItem[] ci = fsa.read_contents(flr);
            for (int j = 0; j < items.length; ++j) {
              try {
                File page = FileHelper.narrow(items[j].object_item.reference);
                if (page != null ) {
                  if (rootStory != story) {
                    PubChannel itemPubChannel = new PubChannel(new SystemMetadata(items[j].object_item.info.system_attributes));
                    Story itemChannelStory = rootStory.selectStoryChannel(itemPubChannel, false);
                    if (itemChannelStory == null || itemChannelStory == rootStory || itemChannelStory == story) {
                      // keep the reference for this page
                    }
                    else
                      continue;
                  }
                  String path = Utils.pathToString(page.get_path()).intern();
                  Log.log.debug("@===  dwp path: "+path);
                  // create DwpLink objects
                  DwpLink link = new DwpLink(null, flr[j], ci[j].content, page, items[j].object_item.info, xr);
                  Log.log.debug("publishRelatedDwp: "+publishRelatedDwp+" link.current: "+link.current+" link.published: "+link.published);
                  if (reason == 2) {
                    link.destroy();
                    Log.log.debug("@=== removed from the dwp");
                  }
                  UsageTicket[] ta = null;
                  UsageTickets pageTickets = ticketsFactory.create(items[j].object_item.info.usage_tickets);
                  // Auto-placed links: a container with WebPub tickets but none for this run's
                  // destinations is only marked as seen. Otherwise, and always on removal, it is
                  // queued for republication, and the automatic_published role is obtained once.
                  if (link.autoPlaced && !config.noAutomaticPages) {
                    Log.log.debug("@=== link autoplaced");
                    if (pageTickets != null)
                      ta = pageTickets.getByType("WebPub");
                    if (reason != 2 && ta != null && 
                        !ticketsContainSomeDestination(pageTickets, destInfos)) {
                      dwpSet.add(path);
                    }
                    else {    
                      if (autoPubRole == null)
                        autoPubRole = obtainAutoPubRole(o);
                      
                      if (dwpSet.add(path)) {
                        if (Log.log.isDebugEnabled()) Log.log.debug("Added previous published automatic page: "+path);
                        dwpList.add(path);
                      }
                    }
                  }
                  else {
                    // Other links: when publishRelatedDwp is on and the object has a positive
                    // position in the container, the container is republished on removal or when
                    // it has a ticket for one of this run's destinations; otherwise it is only
                    // marked as seen.
                    if (publishRelatedDwp && link.current != null && link.current.position > 0 &&
                        !dwpSet.contains(path)) {
                      // publish associated dwp when the object goes out
                      // publish existent relation when the object is updated
                      if (reason == 2 || 
                          ticketsContainSomeDestination(pageTickets, destInfos)) {
                        Log.log.debug("@=== Added dwp: "+path);
                        dwpList.add(path); // republish container
                      }
                      else
                        dwpSet.add(path);
                    }
                  }
                }
              }
              catch (Exception ex) {
                Log.log.debug("@===  link ex: ", ex);
              }
            }
            // dwpPages is replaced only when the relationship listing returned items.
            dwpList.toArray(dwpPages = new String[dwpList.size()]);
          }
        }
        catch (Exception ex) {
          Log.log.error("matchMetadata linked containers: ", ex);
        }
      }
      catch (Exception ex) {
        Log.log.error("matchMetadata story: ", ex);
      }
    }
    /**
     * Previously published automatic pages
     */
    if (!config.noAutomaticPages) {
      // Containers reached through this object's automatic_published role are added as automatic
      // pages unless already seen; a role that cannot be obtained leaves r null and this part is
      // skipped.
      RelationshipRole r = null;
      _Object obj = o.eomDbObject.getEomObject();
      try { r = RelationshipRoleHelper.narrow(obj.get_role("EOM::Linked",
                              "automatic_published")); } 
      catch (Exception ex) { }
      if (r != null) {
        ObjectItemsHolder oi = new ObjectItemsHolder();
        ObjectItemIteratorHolder it = new ObjectItemIteratorHolder();
        FileSystemObject fso;
        try {
          r.list_related_objects((short)0, oi, it);
        }
        catch (Exception ex) {
          Log.log.error("PubContext.matchMetadata list_related_objects"+
                       " for role 'EOM::Linked' - roleName: automatic_published"+
                       "except.: "+ex.toString());
          oi = null;
        }
        if (oi != null) {
          for (int j = 0; j < oi.value.length; ++j) {
            try {
              fso = FileSystemObjectHelper.narrow(oi.value[j].reference);
              String path = Utils.pathToString(fso.get_path());
              if (dwpSet.add(path)) {
                if (Log.log.isDebugEnabled()) Log.log.debug("added previous published automatic page: "+path);
                MetadataAutomaticPage mdp = new MetadataAutomaticPage();
                mdp.methodeDwp = path;
                // The destination here is destHeader, which may be null.
                mdp.destinationName = destHeader;
                dynPages.add(mdp);
              }
            }
            catch (Exception ex) {
              Log.log.error("PubContext.matchMetadata"+" excpt.: "+ex.toString());
            }
          }
        }
      }
    }
    if (dynPages.size() > 0)
      dynPages.toArray(automaticPages = new MetadataAutomaticPage[dynPages.size()]);
    if (Log.log.isDebugEnabled()) Log.log.debug("matchMeta - end");
  }
  

 /**
  * Adds automatic pages to the automaticPages global dynPages array
  * Adds dwp for which we need to update /removed automatic pages to queue dwpSet  
  * @param o
  * @param d          - destination to create automatic pages
  * @param contextNode
  * @param dynPages   - dynamic pages array
  * @param dwpSet     - set containing the paths of dwp for which we must update/remove related automatic pages
  */
  void processAutomaticPages(CurrentObject o, Destination d, Node contextNode, 
                             ArrayList dynPages, HashSet dwpSet) {
    // Returns at once when the destination defines no automatic pages; the two matching passes
    // below each add a page only when one of its zone predicates is true for the context node,
    // where the first true zone wins and the container path goes into dwpSet.
    Destination.AutomaticPage[] autoPages = d.automaticPages;
    if (autoPages == null) return;
    // First pass: the text of each node selected by metadataWebPagesNodeSet is compared with the
    // metadataNodeValue of pages that have no metadataNode; the container is methodeDwp, or the
    // node text when methodeDwp is unset.
    if (d.metadataWebPagesNodeSet != null && d.metadataWebPagesNodeSet.length() > 0) {
      try {
        List<Node> wpit = new DOMXPath(d.metadataWebPagesNodeSet).selectNodes(contextNode);
        for (Node wp : wpit) {
          String wpval = Dom.getTrimmedChildText(wp);
          for (int k = 0; k < autoPages.length; ++k) {
            if (autoPages[k].metadataNode == null &&
                autoPages[k].metadataNodeValue != null &&
                wpval.equals(autoPages[k].metadataNodeValue)) {
              MetadataAutomaticPage mdp = new MetadataAutomaticPage();
              mdp.destinationName = d.name;
              if (autoPages[k].methodeDwp != null)
                mdp.methodeDwp = autoPages[k].methodeDwp;
              else
                mdp.methodeDwp = wpval;
              mdp.pageName = wpval;
              mdp.obj = o;
              PageZone[] zones = autoPages[k].pageZones;
              boolean added = false;
              if (zones != null) { 
                for (int zoneIndex = 0; zoneIndex < zones.length; ++zoneIndex) {
                  if (zones[zoneIndex].metadataPageZonePredicate != null && 
                      zones[zoneIndex].metadataPageZonePredicate.length() > 0) {
                    if (new DOMXPath(zones[zoneIndex].metadataPageZonePredicate).
                                          booleanValueOf(contextNode)) {
                      mdp.zoneName = zones[zoneIndex].name;
                      dynPages.add(mdp);
                      added = true;
                      break;
                    }
                  }
                }
              }
              if (added) { 
                dwpSet.add(mdp.methodeDwp); // update associated container
                Log.log.debug("match MetadataNodeValue - dynpage: "+mdp.pageName);
                Log.log.debug("match MetadataNodeValue - dwp: "+mdp.methodeDwp);
              }
              // Each node text matches at most one page definition, even when that page had no
              // true zone.
              break;
            }
          }
        }
      }
      catch (Exception ex) {
        Log.log.error(ex.toString());
      }
    }
    // Second pass: each page with its own metadataNode uses the text of the first node that
    // expression selects as page name, and as container when methodeDwp is unset.
    for (int k = 0; k < autoPages.length; ++k) {      
      if (autoPages[k].metadataNode != null && 
          autoPages[k].metadataNode.length() != 0) {
        try {
          Node n = (Node)new DOMXPath(autoPages[k].metadataNode).
                            selectSingleNode(contextNode);
          if (n != null) {
            String wpval = Dom.getTrimmedChildText(n);
            MetadataAutomaticPage mdp = new MetadataAutomaticPage();
            mdp.destinationName = d.name;
            if (autoPages[k].methodeDwp != null)
              mdp.methodeDwp = autoPages[k].methodeDwp;
            else
              mdp.methodeDwp = wpval;
            mdp.pageName = wpval;
            mdp.obj = o;
            PageZone[] zones = autoPages[k].pageZones;
            boolean added = false;
            if (zones != null) {
              for (int zoneIndex = 0; zoneIndex < zones.length; ++zoneIndex) {
                if (zones[zoneIndex].metadataPageZonePredicate != null && 
                    zones[zoneIndex].metadataPageZonePredicate.length() > 0) {
                  if (new DOMXPath(zones[zoneIndex].metadataPageZonePredicate).
                                        booleanValueOf(contextNode)) {
                    mdp.zoneName = zones[zoneIndex].name;
                    dynPages.add(mdp);
                    added = true;
                    break;
                  }
                }
              }
            }
            if (added) { 
              dwpSet.add(mdp.methodeDwp); // update associated container
              Log.log.debug("match MetadataNode - dynpage: "+mdp.pageName);
              Log.log.debug("match MetadataNode - dwp: "+mdp.methodeDwp);
            }
          }
        }
        catch (Exception ex) {
          Log.log.error(ex.toString());
        }
      }
    }
  }

  
  

 /**
  * Queues republications of containers
  * If we have the scheduler we schedule containers republications
  * otherwise we only log an alert
  * @param req
  * @throws RepositoryError
  * @throws PermissionDenied
  */
  public void queueDwpPages(HttpServletRequest req) 
    throws RepositoryError, PermissionDenied  {
  
      // Each container is queued ten seconds from now for destHeader; any earlier automatic job
      // for the same path and destination is removed first, so repeated requests leave one job.
      if (dwpPages != null && dwpPages.length > 0) {
        boolean useScheduler = PublishServletBase.scheduler != null;
        for (int j = 0; j < dwpPages.length; ++j) {
          if (useScheduler) { 
            PublishJob job = PublishServletBase.scheduler.createPublishJob();
            job.user        = eomDb.getUserName();
            job.path        = dwpPages[j];
            job.start       = true;
            job.automatic   = true;
            job.instant     = System.currentTimeMillis() + 10 * 1000;
            job.destination = destHeader;
            if (xheaders != null) {
              job.xheaders = new HashMap<String, String>(xheaders);
              // x-reason is dropped from the copied headers, so a removal request does not give
              // the container job reason 2.
              job.xheaders.remove("x-reason");
            }
            PublishServletBase.scheduler.removeAutomaticJobsForPath(job.path, job.destination);
            PublishServletBase.scheduler.addJob(job);
            if (Log.log.isDebugEnabled()) Log.log.debug("queued dwp republication: \""+job.path+"\"");
          }
          else {
            Log.log.warn("dwp republication of \""+dwpPages[j]+
                             "\" not done. Please activate the scheduler.");
          }
        }
      }
  }

  public void publishQueued(XslExt.Queued queued) throws PermissionDenied, 
                                                  ObjectNotFound, 
                                                  RepositoryError, 
                                                  InvalidPath, SAXException, 
                                                  IOException, 
                                                  StringUtil.Not_ISO_8859_1_String {
    publishQueued(queued, false);
  }

  
 /**
  * Publishes stacked objects
  * @param queued
  * @param forced
  * @throws PermissionDenied
  * @throws ObjectNotFound
  * @throws RepositoryError
  * @throws InvalidPath
  * @throws SAXException
  * @throws IOException
  * @throws StringUtil.Not_ISO_8859_1_String
  */
  public void publishQueued(XslExt.Queued queued, boolean forced) 
    throws PermissionDenied,
                           ObjectNotFound,
                           RepositoryError,
                           InvalidPath,
                           SAXException,
                           IOException,
                           StringUtil.Not_ISO_8859_1_String {
    // Walks the linked list of queued entries. Each key is handled once per run through sent,
    // invalid objects are skipped, and forced, forcedPub or needsPublication decide whether to go
    // on. An embargoed object is scheduled; any other object is published at once through an
    // internal POST.
    do {
      // Example: path "/a/b.xml" to destination web with no output path gives the key
      // "/a/b.xml@web".
      String pathKey = queued.path+'@'+queued.destination.name+(queued.outputPath != null? queued.outputPath: "");
      if (!sent.contains(pathKey)) {
        sent.add(pathKey);
        if (queued.obj == null)
          queued.obj = new EomDbObject(eomDb, queued.path);
        if (queued.obj.isValid()) {
          SystemMetadata smeta = queued.obj.getSystemMetadata();
          CurrentObject currObj = new CurrentObject(queued.obj, queued.path, null, null, this);
          currObj.explicitDestPath = queued.outputPath;
          if (forced || forcedPub || needsPublication(currObj, queued.obj.getLastModified(), queued.destination.name)) {
            if (Log.log.isDebugEnabled()) Log.log.debug("queued object: \""+queued.path+"\"");
            currObj.metadata = queued.obj.buildDbMetadata(smeta);
            currObj.destination = queued.destination;
            // A fresh DestInfo is passed, so schedulePublication reads start and end from the
            // metadata; when it returns true, the jobs take over and nothing is published now.
            if (!schedulePublication(currObj, null, new DestInfo(queued.destination), false)) {
              objectsStack.push(currObj);
              publishCurrentObject(currObj, false);
              objectsStack.pop();
            }
          }
        }
      }
    }
    while ((queued = queued.next) != null);
  }


  /**
   * Publishes one object by POSTing an empty body to this servlet with type=auto; the receiving
   * request finds this context through X-PubContextKey and builds a child. The call returns once
   * the nested publication has answered. Errors are logged, and queued when queueErrors is set.
   */
  public void publishCurrentObject(CurrentObject currObj, boolean queueErrors) {
    /*
     * Maximum depth for a published destination.
     */
    Destination d;
    // The object's own destination wins over the current one.
    if (currObj != null && currObj.destination != null)
      d = currObj.destination;
    else
      d = destInfos[destIndex].dest;
    // Example: with maxDepth 2, a context at depth 2 (a child of a child) publishes nothing
    // further, which bounds the chain of nested POSTs.
    if (getDepth() >= d.maxDepth) {
      Log.log.debug("depth limit " + getDepth() + " exceeded (destination: " + d.name + 
                      ") - publication ignored: "+currObj.path);
      return;
    }
    // The object is skipped while Locker reports its path as locked.
    if (!Locker.isLocked(currObj.path)) {
      Object prevPubc = null;
      HttpURLConnection ic = null;
      try {
        // The target is resolved against the incoming request URL, so the POST goes to the same
        // host and servlet.
        URL url = new URL(new URL(URI.encodePath(requestURL)), contextPath+servletPath+"?type=auto");
        if (Log.log.isDebugEnabled()) Log.log.debug("publish object, path: "+currObj.path);
        ic = (HttpURLConnection)url.openConnection();
        ic.setAllowUserInteraction(false);
        ic.setDoOutput(true);
        ic.setDoInput(true);
        ic.setRequestMethod("POST");
        // The context is attached before connecting, so it is registered when the nested request
        // arrives; the previous holder of the key is kept for detach.
        prevPubc = attach(ic);
        ic.setRequestProperty("Host", Http.getHostHeader(url));
        ic.setRequestProperty("Content-Type", "application/octet-stream");
        ic.setRequestProperty("Content-Length", "0");
        // The input x-headers are forwarded so the nested request sees the same options; X-Thread
        // carries the caller's thread name.
        if (xheaders != null) {
          for (Map.Entry<String, String> e: xheaders.entrySet()) 
            ic.setRequestProperty(e.getKey(), e.getValue());
        }
        ic.setRequestProperty("X-Thread", Thread.currentThread().getName());
        config.addAuthenticationCookie(ic);
        ic.connect();
        java.io.OutputStream os = ic.getOutputStream();
        os.flush();
        os.close();
        int rc = ic.getResponseCode();
        if (rc != HttpURLConnection.HTTP_OK)
          Log.log.error("publish object POST error code: "+rc); // 40x,50x
        BufferedReader reader = new BufferedReader(new InputStreamReader(ic.getInputStream(), "ISO-8859-1"));
        // The response body starts with a numeric status line, 0 for success. A missing or
        // non-numeric first line throws and ends in the catch below.
        int code = Integer.parseInt(reader.readLine());
        if (code != 0) {      
          StringBuffer sb = new StringBuffer();
          try {
            for (;;) {
              String s = reader.readLine();
              if (s == null)
                break;
              sb.append(s);
            }
          }
          catch (Exception e) {}
          Log.log.error("publish object http output: "+sb.toString());
        }
        if (Log.log.isDebugEnabled()) Log.log.debug("publish object http POST end");
      }
      catch (Exception ex) {
        String s = "publish linked object \""+currObj.path+"\": "+ex.toString();
        Log.log.error(s);
        if (queueErrors)
          queueError(s);
      }
      finally {
        try {
          if (ic != null)
            ic.disconnect();
        }
        catch (Exception e) { }
        // Detach runs only if a connection object was created.
        if (ic != null) {
          detach(prevPubc);
        }
        // An abort recorded by nested work is rethrown from finally, so it propagates even after
        // an error was logged here.
        if (lastException instanceof AbortPublicationException)
          throw (AbortPublicationException)lastException;
      }
    }
    else {
      if (Log.log.isDebugEnabled()) Log.log.debug("\""+currObj.path+"\" already in progress, skipped");
    }
  }
    

 /**
  * Merges sinformation used during page generation to parent context.
  * Not done information regarding with current object or current destination 
  * (referred to current location in global context) 
  */
  public void merge() {
    // Child automatic pages are appended after the parent's.
    if (automaticPages != null) {
      if (parent.automaticPages != null) {
        MetadataAutomaticPage[] ap = new MetadataAutomaticPage[parent.automaticPages.length + 
                                                               automaticPages.length];
        System.arraycopy(parent.automaticPages, 0, ap, 0, parent.automaticPages.length);
        System.arraycopy(automaticPages, 0, ap, parent.automaticPages.length, automaticPages.length);
        parent.automaticPages = ap;
      }
      else 
        parent.automaticPages = automaticPages;
    }
    // Example: for parent [A, B] and child [B, C], B is nulled in the child array, count ends at
    // 1, and the parent becomes [A, B, C]. The child's array is changed in place.
    if (dwpPages != null) {
      if (parent.dwpPages != null) {
        int count = 0;
        for (int j = 0; j < dwpPages.length; ++j) {
          String dwp = dwpPages[j];
          if (++count > 0) {
            for (int k = 0; k < parent.dwpPages.length; ++k) {
              if (parent.dwpPages[k].equals(dwp)) {
                --count; 
                dwpPages[j] = null;
                break;
              }
            }
          }
        }
        String[] dwps = new String[parent.dwpPages.length + count];
        int j = parent.dwpPages.length;
        System.arraycopy(parent.dwpPages, 0, dwps, 0, j);
        for (int k = 0; k < dwpPages.length; ++k)
          if (dwpPages[k] != null)
            dwps[j++] =  dwpPages[k];
        parent.dwpPages = dwps;
      }
      else 
        parent.dwpPages = dwpPages;
    } 
    // Infos are appended to the parent's list, or the child's list is handed over when the parent
    // has none.
    if (queuedInfo != null && parent.queuedInfo == null) {
      parent.queuedInfo = queuedInfo;
    }
    else if (queuedInfo != null) {
      parent.queuedInfo.addAll(queuedInfo);
    }
    if (lastException instanceof AbortPublicationException)
      parent.lastException = lastException; 
  }
  
  
  /**
   * Only the first character counts: t, T, y, Y or 1 give true and anything else false, so "yes"
   * is true while "no" and "0" are false; null or empty input gives deflt.
   */
  public static boolean getBooleanValue(String s, boolean deflt) {
    char c;
    if (s != null && s.length() > 0)
      return (c = s.charAt(0)) == 't' || c == 'T' || c == 'y' || c == 'Y' || c == '1';
    else
      return deflt;
  }

  /**
   * Applies the getBooleanValue rule to getInputParam(req, header, null).
   */
  public static boolean getBooleanValuedParam(HttpServletRequest req, String header, boolean deflt) {
    String s;
    char c;
    if ((s = getInputParam(req, header, null)) != null && s.length() > 0) {
      Log.log.debug("input boolean parameter found: " + header + " value: " + s);
      return (c = s.charAt(0)) == 't' || c == 'T' || c == 'y' || c == 'Y' || c == '1';
    }
    else
      return deflt;
  }

 /**
  * Updates "automatic_published" relations for currentObject
  * @param currObj
  */
  public void updateAutomaticLinks(CurrentObject currObj) {
    // Makes the object's automatic_published links match the objects in autoPubMap. Each linked
    // object missing from the map is unlinked, each one found is removed from the map, and
    // whatever remains in the map is then linked. The map is set to null afterwards, and any outer
    // failure is ignored.
    try {
      LinkAdmin la = null;
      try { la = LinkAdminHelper.narrow(eomDb.session.resolve_initial_references("LinkAdmin")); }
      catch (Exception ex) {
        Log.log.error("updateAutomaticLinks: no LinkAdmin");
        return;
      }
      ObjectItemsHolder oi = new ObjectItemsHolder();
      ObjectItemIteratorHolder it = new ObjectItemIteratorHolder();
      _Object o = currObj.eomDbObject.getEomObject();
      try {
        la.list_linked_objects(o, "automatic_published", (short)0, oi, it);
      }
      catch (Exception ex) {
        Log.log.error("updateAutomaticLinks: list_inked_objects exc.: "+
                                       "roleName: automatic_published "+ex.toString());
        oi = null;
      }
      for (int j = 0; oi != null && j < oi.value.length; ++j) {
        try {
          String loid = EomDb.serialiseLoid(oi.value[j].info.pstate.loid);
          _Object obj = (_Object)autoPubMap.get(loid);
          if (obj == null)
            la.unlink_direct(o, "automatic_published", oi.value[j].reference, "automatic_published");
          else
            autoPubMap.remove(loid);
        }
        catch (Exception ex) {
          Log.log.error("updateAutomaticLinks: auto unlink_direct - name: "+oi.value[j].info.name);
        }
      }
      for (Iterator it1 = autoPubMap.values().iterator(); it1.hasNext();) {
        _Object obj = (_Object)it1.next();
        try {
          la.link_direct_ex(o, "automatic_published", obj, "automatic_published");
        }
        catch (Exception ex) {
          EomDbObject to = new EomDbObject(eomDb, obj);
          Log.log.error("updateAutomaticLinks: auto link_direct_ex object: "+to.getPath()+
                                                                          " except.: "+ex.toString());               
        }
      }
      autoPubMap = null;
    }
    catch (Exception ex) { }
  }


  /**
   * Returns the object's automatic_published role, or null when obtaining it fails.
   */
  public Role obtainAutoPubRole(CurrentObject currObj) {
    Role r = null;
    try {
      r = currObj.eomDbObject.getEomObject().obtain_role("EOM::Linked", 
                                                         "automatic_published");
    }
    catch (Exception ex) {
      try {
        Log.log.error("obtain role for \""+currObj.eomDbObject.getPath()+"\": "+ex);
      }
      catch (Exception ex1) {
        Log.log.error("obtain role: ", ex1);
      }
    }
    return r;
  }


  /**
   * Records each auto-placed link of the page's container that has both a loid and an object
   * reference; failures, including a missing map, are ignored.
   */
  public void updateAutoPubMap(PageData pageData) {
    try {
      if (pageData.dwp != null) {
        ArrayList al = pageData.dwp.getAutoPlaced();
        int n;
        if ((n = al.size()) > 0) {
          for (int j = 0; j < n; ++j) {
            DwpLink link = (DwpLink)al.get(j);
            if (link.loid != null && link.objRef != null) {
              autoPubMap.put(link.loid, link.objRef);
            }
          }
        }
      }
    }
    catch (Exception ex) { }
  }


  /**
   * Returns the open zip for a destination, or null when none was created.
   */
  ZipOutputStreamWrapper getZip(Destination dest) {
    if (destToZipMap != null)
      return destToZipMap.get(dest);
    else
      return null;
  }
  
  /**
   * Opens a new zip for the destination over a file transfer named with a random UUID and .zip. An
   * existing zip for the same destination is closed first, and its transfer aborted and
   * disconnected. A failure to connect or open disconnects the transfer and throws, leaving no map
   * entry.
   */
  void createZip(Destination dest) throws Exception {
    if (destToZipMap == null) {
      destToZipMap = new HashMap<Destination, ZipOutputStreamWrapper>();
    }
    else {
      ZipOutputStreamWrapper zw;
      if ((zw = destToZipMap.get(dest)) != null) {
        Log.log.warn("lost ZipOutputStreamWrapper found");
        destToZipMap.remove(dest);
        try {
          zw.zip.close();
          zw.ft.abort();
        }
        finally {
          zw.ft.disconnect();
        }
      }
    }
    FileTransfer ft = dest.createFileTransfer(UUID.randomUUID().toString() + 
                                            ".zip", true, 
                                            null, null);
    if (ft.connect()) {
      try {
        if (!ft.open()) {
          try {
            ft.disconnect();
          }
          catch(Exception e){}
          throw new Exception("file tranfer: cannot open for: " + ft.getTargetUrl());
        }
        ZipOutputStream zip = new ZipOutputStream(ft);
        // Level 9 is the strongest compression that ZipOutputStream offers.
        zip.setLevel(9);
        destToZipMap.put(dest, new ZipOutputStreamWrapper(ft, zip));
      }
      catch (Exception ex) {
        try {
          ft.disconnect();
        }
        catch(Exception e){}
        throw ex;
      }
    }
    else {
      throw new Exception("file tranfer: cannot connect for: " + ft.getTargetUrl());
    }
  }

  /**
   * Closes every zip and its transfer, queuing errors instead of throwing so the remaining zips
   * still get closed. Unless aborted, proxy transfers are handed to their destination's queue.
   */
  public void closeAndRemoveZips(boolean aborted) {
    if (destToZipMap != null) {
      Log.log.debug("@========== closeAndRemoveZips");
      Set<Map.Entry<Destination, ZipOutputStreamWrapper>> es = destToZipMap.entrySet();
      Iterator <Map.Entry<Destination, ZipOutputStreamWrapper>> it = es.iterator();
      // The field is cleared before the loop; the iterator still walks the old entries.
      destToZipMap = null;
      while (it.hasNext()) {
        Map.Entry<Destination, ZipOutputStreamWrapper> e = it.next();
        ZipOutputStreamWrapper zw = e.getValue();
        if (zw != null) {
          try {
            zw.zip.close();
            zw.ft.close();
          }
          catch (Exception ex) {
            queueError(ex.toString());
          }
          finally {
            if (!aborted && zw.ft instanceof ProxyFileTransfer) {
              Log.log.debug("@========== queue proxy");
              e.getKey().queueFileTransfer((ProxyFileTransfer)zw.ft);
            }
          }
        }
      }
    }
  }
  
  
  
  /**
   * Lower-cased names of headers that steer the request itself or are set internally; getXHeaders
   * leaves them out, so forwarded requests and jobs do not carry them.
   */
  static final Set<String> IGNORED_X_HEADERS = new HashSet<String>();
  
  static {
    IGNORED_X_HEADERS.add("X-EomPath".toLowerCase());
    IGNORED_X_HEADERS.add("X-EomSession".toLowerCase());
    IGNORED_X_HEADERS.add("X-EomObject".toLowerCase());
    IGNORED_X_HEADERS.add("X-EomPubDate".toLowerCase());
    IGNORED_X_HEADERS.add("X-Immediate".toLowerCase());
    IGNORED_X_HEADERS.add("X-FromScheduler".toLowerCase());
    IGNORED_X_HEADERS.add("x-async".toLowerCase());
    IGNORED_X_HEADERS.add("X-PubContextKey".toLowerCase());
    IGNORED_X_HEADERS.add("X-Thread".toLowerCase());    
  }
  
  
  /**
   * Collects x- headers under lower-cased names, e.g. X-Reason is stored as x-reason, which is the
   * key queueDwpPages removes. Returns null when no header remains.
   */
  private static Map<String, String> getXHeaders(HttpServletRequest req) {
    Map<String, String> map = new HashMap<String, String>();
    String name, namelc;
    for (Enumeration<String> e = req.getHeaderNames(); e.hasMoreElements();) {
      if ((namelc = (name = e.nextElement()).toLowerCase()).startsWith("x-") && 
          !IGNORED_X_HEADERS.contains(namelc))
        map.put(namelc, req.getHeader(name));
    }
    if (map.size() > 0)
      return map;
    else
      return null;
  }
  

  private static void logHeaders(HttpServletRequest req) {
    String name;
    for (Enumeration<String> e = req.getHeaderNames(); e.hasMoreElements();) {
      Log.log.debug("@=========== header: "+(name = e.nextElement())+" : "+req.getHeader(name));
    }
  }

  
 /**
  * Releases an eventually acquired ORB and session from the pool
  */
  public void releaseSession() {
    // sessionOwned is only set on the master, and only the master releases the ORB, so children
    // never release resources they share with it.
    if (sessionOwned)
      config.getSessionPool().releaseEomDbHelper(dbh);
    else if (orb != null && isMaster())
      ContextData.getOrbPool().releaseORB(orb);
  }

 /**
  * Returns true if the object reference has an embargo for the given destination, false otherwise
  * @param wo
  * @param dest
  * @param referenceDate
  * @return
  * @throws Exception 
  */
  public boolean hasEmbargo(WebObject wo, Destination dest, Date referenceDate) throws Exception {
    // Computes start and end for the destination from the object's metadata at referenceDate. The
    // result is true when the start is later, or when the end has been reached, because
    // fillStartEndDates moves a past end to exactly currMillis; e.g. reference 1000 with end 800
    // gives end 1000 and true.
    DestInfo destInfo = new DestInfo(dest);
    long currMillis = referenceDate.getTime();
    fillStartEndDates(wo.getMetadata(), null, destInfo, currMillis, false);
    return destInfo.pubStart > currMillis || destInfo.pubEnd == currMillis;
  }

  
  /**
   * Normalises the window against currMillis. When contextNode is null the limits are read from
   * the metadata here; otherwise the caller must already have filled them. An end before the start
   * is dropped. An end already reached becomes currMillis with the start one millisecond earlier,
   * so a start stays non-zero and an end job runs at once. A start already past is dropped, and
   * with asyncMode an empty start becomes currMillis, so the publication runs as a job now.
   */
  private void fillStartEndDates(Document dbMetadata, Node contextNode, 
                                 DestInfo destInfo, 
                                 long currMillis, boolean asyncMode) {
    if (dbMetadata == null) return;
    if (contextNode == null) {
      contextNode = destInfo.dest.getContextNode(dbMetadata);
      destInfo.dest.matchStartEnd(contextNode, destInfo);
    }
    if (destInfo.pubStart > destInfo.pubEnd && destInfo.pubEnd > 0)
      destInfo.pubEnd = 0;
    if (destInfo.pubEnd > 0 && destInfo.pubEnd <= currMillis) {
      // they may be equal, so we must distinguish
      destInfo.pubEnd = currMillis;
      destInfo.pubStart = currMillis - 1;
    }
    else if (destInfo.pubStart > 0 && destInfo.pubStart < currMillis)
      destInfo.pubStart = 0;
    if (destInfo.pubStart == 0 && asyncMode)
      destInfo.pubStart = currMillis;
  }


  

}
