/*
 * Holds the publishing servlet's settings and the objects built from them: defaults, destinations,
 * link elements, repositories, web type tables and cache switches. init reads servlet init
 * parameters, then a config XML file that ContentH walks with SAX. ContentH maps each element path
 * to a handler that writes into this object, into the Destination being parsed or into helper
 * collections. After parsing, init opens caches, XSL factories and repository session pools, then
 * stores this object as a servlet-context attribute. Later callers toggle or clear caches, render
 * the settings as HTML or XML, and shut down through destroy and close.
 */
package elnetor;

import EOM.File;
import EOM.ObjectNotFound;
import EOM.PermissionDenied;
import EOM.RepositoryError;

import com.evmefen.eom.EomInputStream;
import com.evmefen.wa.render.WebTypesImpl;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.LoginContext;
import com.evmefen.wa.util.SessionPool;
import com.evmefen.wa.util.URI;

import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.apache.log4j.Logger;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Pattern;
import org.apache.oro.text.regex.Perl5Substitution;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

import web.ConfigCtx;
import web.ContextData;

public class Config {

    public static final Logger log = Logger.getLogger("htmlconf");

    /**
     * These constants serve twice: as starting values for the matching instance fields, and as the
     * references that showAsHtml and showAsXml compare against with != to decide whether a field
     * still holds its default object.
     */
    static final String JSP_ROOT = "/jsp";
    static final String OBJECT_JSP_NAME = "article";
    static final String OBJ_HTML_EXT = ".htm";
    static final String DEFAULT_JSP_PAGE_NAME = "index";
    static final String TARGET_URL_PREFIX = "";
    static final String HOST_URL = "";
    static final boolean FILE_TRANSFER_ASYNC = false;
    static final String FILE_TRANSFER_METHOD = null;
    static final String FILE_TRANSFER_ROOT = null;
    static final String FILE_TRANSFER_CMD = null;
    static final String USER = null;
    static final String PASSWORD = null;
    static final boolean REMOVE_PATH_PREFIX = true;
    static final boolean IGNORE_DELETE = false;
    static final boolean PATH_SELECTS_A_DESTINATION = false;
    static final boolean METADATA_COMPATIBLE_MODE = false;
    static final boolean JSP_PROCESS_ALL = false;
    static final String METADATA_CONTEXT_NODE = "/";
    static final String METADATA_PREDICATE = null;
    static final String METADATA_WEB_PAGES_NODE_SET = null;
    static final int EXPIRATION_DAYS = 0;           /* generated html files never expire by default */
    static final int DATE_CHANGE_DELAY = 0;		/* time delay to toggle the dates */
    static final boolean PAGE_BEFORE_OBJECTS = false;	/* objects first */
    static final String CACHE_ROOT = null;		/* by default no cache */
    static final boolean USE_TRANSFORM_CACHE = true;	/* by default always use transformation cache */
    static final boolean USE_XSL_CACHE = false;		/* by default no xsl cache */
    static final int CACHE_MAX_FILES = 2000;
    static final long CACHE_MAX_SIZE = 100000000;
    static final String XSL_PROCESSOR = "xt";
    static final boolean NO_TRANSACTION = false;	/* by default ngr transaction is used */

    /**
     * Each public non-static field below is also a config element: ContentH registers a field
     * handler under "/{}elnetor/{}" plus the field name, so <elnetor><debug>x</debug></elnetor>
     * sets debug to "x". For contentFormats, endEmbargoAlert and repository a later registration
     * replaces that field handler with a dedicated one.
     */
    public String logFileName;
    public String debug;
    public String nameService;
    public String orbPoolParams;
    public String repositoryBindingPath;
    public String notificationChannelBindingPath;
    public String repository;
    public String dbIor;
    public String sessionTimeout;
    public String loginName;
    public String loginPassword;
    public String authorizationMode;
    public String eventsAppletServerAddress;
    public String xmlDefaultToSource;
    public String siteConfig;
    /**
     * Source text for the four GroovyTemplate objects that the matching getters build on first
     * use.
     */
    public String normalTerminationMessageTemplate;
    public String errorTerminationMessageTemplate;
    public String scheduledMessageTemplate;
    public String asyncMessageTemplate;

    /**
     * Each cached template stays null until its getter runs while the matching source string is
     * non-null; after that the same object is returned for the life of this Config.
     */
    private GroovyTemplate normalTerminationMessageTemplateObj;
    private GroovyTemplate errorTerminationMessageTemplateObj;
    private GroovyTemplate scheduledMessageTemplateObj;
    private GroovyTemplate asyncMessageTemplateObj;

    /*
     * omitMethodeRootFromPages influences how the Methode relative path
     * is interpreted.
     * If the context node is, for example: "/methode/Web/CompanyABC/dwps"
     * then for each Methode path in:
     *   "/methode/Web/CompanyABC/dwps/sports/country/team/team.dwp"
     * we would have a relative path:
     *   "sports/country/team/team.dwp"
     * if omitMethodeRootFromPages is true.
     */
    public boolean omitMethodeRootFromPages = false;

    /**
     * Start from the constants. init may replace jspRoot, objectJspName and defaultJspPageName
     * from servlet init parameters, and the XML file may replace any of them afterwards.
     */
    public String jspRoot = JSP_ROOT;
    public String objectJspName = OBJECT_JSP_NAME;
    public String objHtmlExt = OBJ_HTML_EXT;
    public String defaultJspPageName = DEFAULT_JSP_PAGE_NAME;
    public String targetUrlPrefix = TARGET_URL_PREFIX;
    public String hostUrl = HOST_URL;

    /**
     * Settings of the default destination: init can take fileTransferMethod, user, password and
     * fileTransferRoot from init parameters before it builds that destination.
     */
    public String fileTransferMethod = FILE_TRANSFER_METHOD;
    public String fileTransferRoot = FILE_TRANSFER_ROOT;
    public String fileTransferCmd = FILE_TRANSFER_CMD;
    public boolean fileTransferAsync = FILE_TRANSFER_ASYNC;
    public boolean useTmpFile = true;		/* all destination default */
    public String user = USER;
    public String password = PASSWORD;

    public boolean removePathPrefix = REMOVE_PATH_PREFIX;
    public String indexEnginePostPattern = null;
    public String indexEnginePostPatternDelete = null;
    public boolean ignoreDelete = IGNORE_DELETE;
    public boolean jspProcessAll = JSP_PROCESS_ALL;
    public String metadataContextNode = METADATA_CONTEXT_NODE;
    public String metadataPredicate = METADATA_PREDICATE;
    public String metadataWebPagesNodeSet = METADATA_WEB_PAGES_NODE_SET;

    public int expirationDays = EXPIRATION_DAYS;
    public int dateChangeDelay = DATE_CHANGE_DELAY;
    public boolean pageBeforeObjects = PAGE_BEFORE_OBJECTS;

    /* Web publication */
    public boolean pathSelectsADestination = PATH_SELECTS_A_DESTINATION;
    public boolean metadataCompatibleMode = METADATA_COMPATIBLE_MODE;
    /* Alert messages */
    public boolean asyncMail;
    public String asyncMailSubject = "elnetor";
    public String asyncMailMessage = "Publish Ok";
    public String asyncMailErrorMessage = "Publish error";

    /* Methode metadata */
    public String metadataPubStart;
    public String metadataPubEnd;
    public String servletUrl;

    /* Methode linked files recursion */
    public int maxDepth = 10;   /* arbitrary default limit */

    /* Scheduled publication */
    public String jobsFilePath;
    public String webTypesDbPath;
    /* Cache manager */
    public String cacheRoot = CACHE_ROOT;
    public boolean useTransformCache = USE_TRANSFORM_CACHE;
    public boolean useXslCache = USE_XSL_CACHE;
    public int cacheMaxFiles = CACHE_MAX_FILES;
    public long cacheMaxSize = CACHE_MAX_SIZE;
    public String xslProcessor = XSL_PROCESSOR;
    public boolean noTransaction = NO_TRANSACTION;

    /* Javascript processing */
    public String channels;
    public String pageAccessories;

    /**
     * Written by ContentFormatsH from the <contentFormats> children, not by a plain field handler.
     */
    public Destination.ContentFormat[] contentFormats;

    /**
     * Set by EndEmbargoAlertH only when the element carries a groovyTemplateFile attribute;
     * otherwise it keeps its earlier value.
     */
    public EndEmbargoAlert endEmbargoAlert;
    
    //resolves embargo links in dwps in web designer output
    public boolean processDwpEmbargoLinks;
    
    // don't generate automatic pages at all
    public boolean noAutomaticPages;

    /**
     * Filled from <cookieGenerator class method>: an instance made with the class's no-argument
     * constructor and a public no-argument method. addAuthenticationCookie calls the method only
     * when both are set.
     */
    Object cookieGeneratorObject;
    Method cookieGeneratorMethod;

    /**
     * Set from the text of <maxConcurrentJobs> only when it is between 1 and 100; otherwise it
     * stays 1.
     */
    int maxConcurrentJobs = 1;
    /**
     * 5 * 60 * 1000 = 300000 milliseconds. The timeout attribute of <maxConcurrentJobs>, given in
     * minutes from 1 to 60, replaces it.
     */
    int jobTimeout = 5 * 60 * 1000; //default timeout is 5 minutes

    /**
     * Created by openCaches only when cacheRoot is non-empty. Every destination is attached to it,
     * and clearCaches clears it.
     */
    CacheMngr cacheMngr;
    // cache options being used (when this configuration was loaded)
    boolean cacheEnabled;
    boolean xslCacheToggle;	// used also at runtime to toggle

    /**
     * destArray starts empty, gets 20 slots on the first add, then doubles; destCount counts the
     * used slots. After a successful parse, init cuts the array to destCount.
     */
    private int destCount = 0;
    private Destination[] destArray = new Destination[0];
    /**
     * Keyed by Destination.name. A later destination with the same name replaces the earlier one
     * here, while both stay in destArray.
     */
    private HashMap destinations = new HashMap();
    /**
     * Keys are "{namespace}localName" element names. Values are arrays that alternate a namespace
     * and a local attribute name, as LinkElementH and the name and attribute handlers build them.
     */
    private HashMap linkElements = new HashMap();
    /**
     * Parsed web type tables keyed by repository path. getWebTypes fills it, including null
     * entries for files that could not be loaded.
     */
    private Map webTypesMap = new HashMap();
    private ServletConfig servletConfig;

    /**
     * Filled by RepositoryH, keyed by the name attribute. openRepositories initialises each entry
     * and registers its session pool with loginContext.
     */
    private Map<String, Repository> repositoryMap = new HashMap();
    private LoginContext loginContext = new LoginContext();
    private SessionPool sessionPool;
    
    protected boolean filterDtx;    //filter out ephemeral duplicates in content dtx 

    /**
     * Returns null for a name that no <repository> element declared.
     */
    public Repository getRepository(String name) {
        return repositoryMap.get(name);
    }

    public LoginContext getLoginContext() {
        return loginContext;
    }

    public SessionPool getSessionPool() {
        return sessionPool;
    }

    public GroovyTemplate getNormalTerminationMessageTemplate() {
        // A null source gives null on every call. Once an object is built it is returned even if
        // the source string changes later.
        if (normalTerminationMessageTemplateObj == null && normalTerminationMessageTemplate != null) {
            normalTerminationMessageTemplateObj = new GroovyTemplate(normalTerminationMessageTemplate);
        }

        return normalTerminationMessageTemplateObj;
    }

    public GroovyTemplate getErrorTerminationMessageTemplate() {
        if (errorTerminationMessageTemplateObj == null && errorTerminationMessageTemplate != null) {
            errorTerminationMessageTemplateObj = new GroovyTemplate(errorTerminationMessageTemplate);
        }

        return errorTerminationMessageTemplateObj;
    }

    public GroovyTemplate getScheduledMessageTemplate() {
        if (scheduledMessageTemplateObj == null && scheduledMessageTemplate != null) {
            scheduledMessageTemplateObj = new GroovyTemplate(scheduledMessageTemplate);
        }

        return scheduledMessageTemplateObj;
    }

    public GroovyTemplate getAsyncMessageTemplate() {
        if (asyncMessageTemplateObj == null && asyncMessageTemplate != null) {
            asyncMessageTemplateObj = new GroovyTemplate(asyncMessageTemplate);
        }

        return asyncMessageTemplateObj;
    }

    /**
     * Looks the name up first, then falls back to the destination stored under the null key, which
     * exists only if a destination with a null name was added. Returns null when neither is
     * present.
     */
    public Destination getDestination(String destName) {
        Destination dest;
        if ((dest = (Destination) destinations.get(destName)) != null) {
            return dest;
        }

        return (Destination) destinations.get(null);
    }

    public String getWebTypesDbPath() {
        return webTypesDbPath;
    }

    /**
     * Uses the configured webTypesDbPath; when that is null, the overload returns null without
     * touching the repository.
     */
    public WebTypesImpl getWebTypes(EomDb eomDb)
            throws PermissionDenied, ObjectNotFound, RepositoryError {
        return getWebTypes(getWebTypesDbPath(), eomDb);
    }

    /**
     * A double-checked cache. It does a quick lookup under the map lock, then takes a lock on the
     * interned path so only one thread loads a given path while other paths load in parallel. It
     * looks up again before loading. A missing file or a parse error stores null, so later calls
     * for that path return null without retrying. The map lock is never held during repository
     * access.
     */
    public WebTypesImpl getWebTypes(String path, EomDb db)
            throws PermissionDenied, ObjectNotFound, RepositoryError {
        WebTypesImpl webTypesImpl = null;
        if (path != null) {
            synchronized (webTypesMap) {
                if (webTypesMap.containsKey(path)) {
                    webTypesImpl = (WebTypesImpl) webTypesMap.get(path);
                    return webTypesImpl;
                }
            }
            // Interning maps equal path strings to one object, so threads asking for the same path
            // wait on the same lock.
            synchronized (path.intern()) {
                synchronized (webTypesMap) {
                    // Another thread may have loaded this path while the current one waited for
                    // the lock.
                    if (webTypesMap.containsKey(path)) {
                        webTypesImpl = (WebTypesImpl) webTypesMap.get(path);
                        return webTypesImpl;
                    }
                }

                log.debug("loading web types file: " + path);
                File f;
                // When no file is found, nothing is parsed and null is cached for the path.
                if ((f = db.getFileByPath(path, null)) != null) {
                    try {
                        // The stream covers f.get_size() bytes of the repository file. Any failure
                        // while parsing is logged and leaves webTypesImpl null.
                        webTypesImpl = new WebTypesImpl(new InputSource(new EomInputStream(f,
                                f.get_size())), null);
                    } catch (Exception ex) {
                        log.error("getWebTypes: " + EomDb.getError(ex));
                    }
                }
                synchronized (webTypesMap) {
                    webTypesMap.put(path, webTypesImpl);
                }
            }
        }
        return webTypesImpl;
    }

    HashMap getLinkElements() {
        return linkElements;
    }

    /**
     * Steps run in this order: servlet init parameters, an optional default destination, the
     * config file, ConfigCtx, then caches, XSL factories and repositories, and finally publication
     * of this object in the servlet context.
     */
    void init(ServletConfig servletConfig, PublishServletBase serv)
            throws ServletException, Exception {
        this.servletConfig = servletConfig;

        // A missing elnetor.Info class makes init fail. Its manifest version is used only in this
        // log line.
        Class<?> cl = Class.forName("elnetor.Info");
        Package pkg = cl.getPackage();
        String version;
        // A missing package or manifest version logs an empty version string.
        if (pkg == null || (version = pkg.getImplementationVersion()) == null) {
            version = "";
        }
        log.info("Publish servlet " + version + " configuration load");

        ServletContext sc = servletConfig.getServletContext();
        //
        // Get static initialization parameters
        //
        String s;
        // Each init parameter overrides the constant default only when present; the XML file read
        // later can override it again.
        if ((s = servletConfig.getInitParameter("jspRoot")) != null) {
            jspRoot = s;
        }
        if ((s = servletConfig.getInitParameter("objectJspName")) != null) {
            objectJspName = s;
        }
        if ((s = servletConfig.getInitParameter("defaultJspPageName")) != null) {
            defaultJspPageName = s;
        }

        //
        // The default destination can be set by static initialization params
        //
        if ((s = servletConfig.getInitParameter("fileTransferMethod")) != null) {
            fileTransferMethod = s;
        }
        if ((s = servletConfig.getInitParameter("user")) != null) {
            user = s;
        }
        if ((s = servletConfig.getInitParameter("password")) != null) {
            password = s;
        }

        boolean createNullDest;
        // A fileTransferRoot init parameter both sets the root and decides whether the default
        // destination is built below.
        if (createNullDest = ((s = servletConfig.getInitParameter("fileTransferRoot")) != null)) {
            fileTransferRoot = s;
        }

        if ((s = servletConfig.getInitParameter("targetUrlPrefix")) != null) {
            targetUrlPrefix = s;
        }
        // Only a value starting with '1' enables this flag; "true", "0" or an empty value leave it
        // false.
        omitMethodeRootFromPages = (s = servletConfig.getInitParameter("omitMethodeRootFromPages")) != null
                && s.length() > 0
                && s.charAt(0) == '1';

        if (createNullDest) {
            Destination dest = new Destination(this);
            dest.checkValues();
            addDestination(dest);
        }

        //
        // Load the config file
        //
        ConfigCtx xcfg = new ConfigCtx();

        // The key is "elnetor.PublishServletBase.config". A system property under that key gives
        // the config file path directly, which skips ConfigCtx.loadFromContext and the "config"
        // init parameter. The same key later names the servlet-context attribute that holds this
        // object.
        String key = PublishServletBase.class.getName() + ".config";
        String realpath = System.getProperty(key);
        if (realpath == null) {
            xcfg.loadFromContext(sc);

            String cfgfile;
            if ((cfgfile = servletConfig.getInitParameter("config")) != null) {
                cfgfile = cfgfile.trim();
            } else {
                cfgfile = "/WEB-INF/pub.xml";
            }
            // getRealPath can return null when the path cannot be mapped to the file system; that
            // case takes the "not found" branch below.
            realpath = sc.getRealPath(cfgfile);
        }

        if (realpath != null) {
            try {
                log.info("Configuration file: " + realpath);
                // The path becomes a file: URI so the parser can resolve relative references
                // against the config file's location.
                InputSource is = new InputSource(new java.io.File(realpath).toURI().toString());
                parseCfgFile(is);
                // Example: three destinations in a 20-slot array are copied into a 3-slot array,
                // so the loops over destArray that follow meet no empty slots.
                if (destCount != destArray.length) {
                    Destination[] na = new Destination[destCount];
                    System.arraycopy(destArray, 0, na, 0, destCount);
                    destArray = na;
                }
            } catch (Exception ex) {
                // Any parse failure, including a fatal XML error, empties the destination array.
                // Entries already put into the destinations map and repositoryMap stay.
                log.error("elnetor servlet loading file: " + realpath, ex);
                destArray = new Destination[0];
            }
        } else {
            log.error("Configuration file not found");
        }

        xcfg.load(this);

        ContextData.init(sc, xcfg);

        // openCaches assigns cacheMngr only when creation succeeds, so this reset makes a failed
        // creation leave it null and cacheEnabled false.
        cacheMngr = null;	// logically already is, but have to guarantee
        // The runtime XSL switch starts from the configured useXslCache; toggleXslCaches flips it
        // later.
        xslCacheToggle = useXslCache;
        // openCaches and openXslFactories walk destArray, so they must run after the array has
        // been trimmed above.
        openCaches();
        openXslFactories();

        openRepositories();

        // The object is published only after every earlier step has returned; an exception from
        // any of them leaves no attribute.
        sc.setAttribute(key, this);

        // The logged useTransformCache is cacheEnabled, the state after openCaches, not the
        // configured flag.
        StringBuffer sb = new StringBuffer();
        sb.append("\nservletUrl: ");
        sb.append(servletUrl);
        sb.append("\ncacheRoot: ");
        sb.append(cacheRoot);
        sb.append("\nuseTransformCache: ");
        sb.append(cacheEnabled);
        sb.append("\ncacheMaxFiles: ");
        sb.append(cacheMaxFiles);
        sb.append("\ncacheMaxSize: ");
        sb.append(cacheMaxSize);
        sb.append("\nuseXslCache: ");
        sb.append(xslCacheToggle);
        sb.append("\nxslProcessor: ");
        sb.append(xslProcessor);
        log.debug(sb.toString());
    }

    /**
     * destroy must run before close, because it calls loginContext.releaseSessions and close sets
     * loginContext to null.
     */
    public void destroy() {
        destroyRepositories();
    }

    public void close() {
        closeCaches();
        closeXslFactories();

        loginContext = null;
        sessionPool = null;
    }

    /**
     * Each repository is initialised before its pool is registered. A shared pool is added only
     * when ContextData supplies parameters, and it is tagged with the host name and "elnetor".
     */
    private void openRepositories() {
        for (Repository rep : repositoryMap.values()) {
            rep.init();
            loginContext.addSessionPool(rep.getSessionPool());
        }

        SessionPool.Params p = ContextData.getSessionPoolParams();
        if (p != null) {
            loginContext.addSessionPool(sessionPool = new SessionPool(p));
            sessionPool.setClientInfo(ContextData.getHostName(), "elnetor");
        }
    }

    /**
     * Sessions are released through loginContext before the repositories that own the pools are
     * destroyed.
     */
    private void destroyRepositories() {
        loginContext.releaseSessions();
        for (Repository rep : repositoryMap.values()) {
            rep.destroy();
        }

        sessionPool = null;
    }

    /**
     * With cacheRoot null or empty nothing happens, and cacheEnabled keeps its current value.
     */
    public void openCaches() {
        // always enabled unless no directory is configured
        if (cacheRoot != null && cacheRoot.length() > 0) {
            try {
                cacheMngr = CacheMngr.createCacheMngr(cacheRoot);
            } catch (CacheMngr.BadCreation ex) {
                log.error("cache manager creation failed: " + cacheRoot, ex);
            }
            // Destinations are attached to the cache only when the manager was actually created; a
            // creation failure is only logged.
            if (cacheMngr != null) {
                for (int j = 0; j < destArray.length; j++) {
                    destArray[j].openCache(cacheMngr);
                }
            }
            // Example: a non-empty cacheRoot whose manager creation throws BadCreation ends with
            // cacheEnabled false and no destination attached.
            cacheEnabled = cacheMngr != null;
        }
    }

    /**
     * Detaches every destination and reports the cache as off. cacheMngr itself is kept, so
     * clearCaches still reaches it.
     */
    public void closeCaches() {
        for (int j = 0; j < destArray.length; j++) {
            destArray[j].closeCache();
        }
        cacheEnabled = false;
    }

    public void clearCaches() {
        if (cacheMngr != null) {
            cacheMngr.clear();
        }
    }

    public void clearXslCaches() {
        for (int j = 0; j < destArray.length; j++) {
            destArray[j].clearXslCache(xslCacheToggle);
        }
    }

    /**
     * Flips the shared flag and pushes the same value to every destination, so all destinations
     * stay in step with it.
     */
    public void toggleCaches() {
        cacheEnabled = !cacheEnabled;
        for (int j = 0; j < destArray.length; j++) {
            destArray[j].enableCache(cacheEnabled);
        }
    }

    public void toggleXslCaches() {
        xslCacheToggle = !xslCacheToggle;
        for (int j = 0; j < destArray.length; j++) {
            destArray[j].enableXslCache(xslCacheToggle);
        }
    }

    /*
     * 	return files, size
     */
    public long[] getCacheInfo() {
        // Sums {files, size} over all destinations. A destination that returns null adds nothing,
        // so with no caches the result is {0, 0}.
        long[] info = new long[2];
        info[0] = 0;
        info[1] = 0;
        for (int j = 0; j < destArray.length; j++) {
            long[] i = destArray[j].getCacheInfo();
            if (i != null) {
                info[0] += i[0];
                info[1] += i[1];
            }
        }
        return info;
    }

    public void openXslFactories() {
        for (int j = 0; j < destArray.length; j++) {
            destArray[j].openXslFactory(xslCacheToggle);
        }
    }

    public void closeXslFactories() {
        for (int j = 0; j < destArray.length; j++) {
            destArray[j].closeXslFactory();
        }
    }

    /**
     * Growth example: the 21st destination copies 20 entries into a 40-slot array before it is
     * stored.
     */
    private void addDestination(Destination d) {
        if (destCount == destArray.length) {
            if (destArray.length == 0) {
                destArray = new Destination[20];
            } else {
                Destination[] na = new Destination[destArray.length * 2];
                System.arraycopy(destArray, 0, na, 0, destCount);
                destArray = na;
            }
        }

        destArray[destCount++] = d;
        destinations.put(d.name, d);
    }

    /**
     * Returns the backing array itself, not a copy; after a successful init its length equals the
     * number of destinations.
     */
    public Destination[] getDestinationArray() {
        return destArray;
    }

    /**
     * Writes an HTML table of the main settings, the link elements and each destination. Link
     * elements and destinations are hidden blocks opened by buttons that pass their own id and the
     * block id to t.
     */
    public void showAsHtml(PrintWriter w) {
        w.println("<table>");

        w.println("<tr><td><h2>Current configuration:</h2></td></tr>");

        if (servletUrl != null) {
            w.println("<tr><td><table cellpadding=3>");
            w.println("<tr><td><b>servletUrl:</b></td><td>" + servletUrl + "</td></tr>");
            w.println("</table></td></tr>");
        }
        // This is a reference comparison. Because the default is null, the cache rows appear
        // whenever cacheRoot has been set.
        if (cacheRoot != CACHE_ROOT) {
            w.println("<tr><td><table cellpadding=3>");
            w.println("<tr><td><b>cacheRoot:</b></td><td>" + cacheRoot + "</td></tr>");
            w.println("</table></td></tr>");
            w.println("<tr><td><table cellpadding=3>");
            w.println("<tr><td><b>useTransformCache:</b></td><td>" + cacheEnabled + "</td></tr>");
            w.println("</table></td></tr>");
            if (cacheEnabled) {
                w.println("<tr><td><table cellpadding=3>");
                w.println("<tr><td><b>cacheMaxFiles:</b></td><td>" + cacheMaxFiles + "</td></tr>");
                w.println("</table></td></tr>");
                w.println("<tr><td><table cellpadding=3>");
                w.println("<tr><td><b>cacheMaxSize:</b></td><td>" + cacheMaxSize + "</td></tr>");
                w.println("</table></td></tr>");
            }
        }
        w.println("<tr><td><table cellpadding=3>");
        w.println("<tr><td><b>useXslCache:</b></td><td>" + xslCacheToggle + "</td></tr>");
        w.println("</table></td></tr>");
        // The row appears once xslProcessor holds any object other than the default constant.
        if (xslProcessor != XSL_PROCESSOR) {
            w.println("<tr><td><table cellpadding=3>");
            w.println("<tr><td><b>xslProcessor:</b></td><td>" + xslProcessor + "</td></tr>");
            w.println("</table></td></tr>");
        }

        Set entrySet = linkElements.entrySet();

        if (entrySet.size() > 0) {
            Iterator it = entrySet.iterator();

            w.println("<tr><td><p><strong>Link elements:</strong> ");
            w.println("<button id='linkeb' onclick=\"t('linkeb','linke')\">Show</button></p>");
            w.println("</td></tr>");

            w.println("<tr><td><table style='display:none' id='linke' frame=box>");
            w.println("<tr><th>Element name</th><th>Attribute name</th></tr>");
            while (it.hasNext()) {
                Map.Entry kv = (Map.Entry) it.next();

                String[] sa = (String[]) kv.getValue();
                String key = (String) kv.getKey();
                // Keys in the empty namespace are stored as "{}name", and the prefix is dropped
                // for display, so "{}img" shows as "img". A key of just "{}" is shown as it is.
                if (key.length() > 2 && key.startsWith("{}")) {
                    key = key.substring(2);
                }

                w.print("<tr><td><b>" + key + "</b></td><td>");
                // The array holds pairs: the even index is the namespace and the odd index the
                // local name. The pair ("urn:x", "href") prints as "{urn:x}href", and ("", "src")
                // prints as "src".
                for (int j = 0; j < sa.length; j += 2) {
                    w.print((sa[j].length() > 0 ? ('{' + sa[j] + '}') : "") + sa[j + 1]);
                }
                w.println("</td><tr>");
            }
            w.println("</table></td></tr>");
            w.println("<tr><td>&nbsp;</td></tr>");
        }

        Destination[] dests = getDestinationArray();

        if (dests != null && dests.length > 0) {
            w.println("<tr><td><table>");
            w.println("<tr><td><h3>Destinations:</h3></td></tr>");

            for (int j = 0; j < dests.length; j++) {
                // Ids such as 'b0' and 'd0' tie each Show button to its hidden block; the index
                // keeps them unique per destination.
                String bid = "'b" + j + "'";
                String did = "'d" + j + "'";

                w.println("<tr><td>");

                w.println("<p>Destination: <strong>"
                        + dests[j].name
                        + "</strong>&nbsp;&nbsp;");
                w.println("<button id=" + bid + " onclick=\"t(" + bid + "," + did + ")\">Show</button></p>");

                w.println("<div style='display:none' id=" + did + ">");
                dests[j].showAsHtml(w, this);
                w.println("</div>");

                w.println("</td></tr>");
            }

            w.println("</table></td></tr>");
        }

        w.println("</table>");
    }

    /**
     * Writes only settings that differ from their defaults. Booleans appear only in their
     * non-default state; for example, useTmpFile is written only when it is false.
     */
    public void showAsXml(PrintWriter w) {
        if (servletUrl != null) {
            w.print("<servletUrl>");
            w.print(servletUrl);
            w.println("</servletUrl>");
        }
        if (cacheRoot != CACHE_ROOT) {
            w.print("<cacheRoot>");
            w.print(cacheRoot);
            w.println("</cacheRoot>");
        }
        if (cacheMaxFiles != CACHE_MAX_FILES) {
            w.print("<cacheMaxFiles>");
            w.print(cacheMaxFiles);
            w.println("</cacheMaxFiles>");
        }
        if (cacheMaxSize != CACHE_MAX_SIZE) {
            w.print("<cacheMaxSize>");
            w.print(cacheMaxSize);
            w.println("</cacheMaxSize>");
        }
        // Written only when the effective cache state is off, which is the opposite of the
        // configured default.
        if (!cacheEnabled) {
            w.print("<useTransformCache>");
            w.print(cacheEnabled);
            w.println("</useTransformCache>");
        }
        if (xslCacheToggle) {
            w.print("<useXslCache>");
            w.print(xslCacheToggle);
            w.println("</useXslCache>");
        }
        if (xslProcessor != XSL_PROCESSOR) {
            w.print("<xslProcessor>");
            w.print(xslProcessor);
            w.println("</xslProcessor>");
        }
        if (jspRoot != JSP_ROOT) {
            w.print("<jspRoot>");
            w.print(jspRoot);
            w.println("</jspRoot>");
        }
        if (objectJspName != OBJECT_JSP_NAME) {
            w.print("<objectJspName>");
            w.print(objectJspName);
            w.println("</objectJspName>");
        }
        if (objHtmlExt != OBJ_HTML_EXT) {
            w.print("<objHtmlExt>");
            w.print(objHtmlExt);
            w.println("</objHtmlExt>");
        }
        if (defaultJspPageName != DEFAULT_JSP_PAGE_NAME) {
            w.print("<defaultJspPageName>");
            w.print(defaultJspPageName);
            w.println("</defaultJspPageName>");
        }
        if (targetUrlPrefix != TARGET_URL_PREFIX) {
            w.print("<targetUrlPrefix>");
            w.print(targetUrlPrefix);
            w.println("</targetUrlPrefix>");
        }
        if (hostUrl != HOST_URL) {
            w.print("<hostUrl>");
            w.print(hostUrl);
            w.println("</hostUrl>");
        }
        if (fileTransferMethod != FILE_TRANSFER_METHOD) {
            w.print("<fileTransferMethod>");
            w.print(fileTransferMethod);
            w.println("</fileTransferMethod>");
        }
        if (fileTransferRoot != FILE_TRANSFER_ROOT) {
            w.print("<fileTransferRoot>");
            w.print(fileTransferRoot);
            w.println("</fileTransferRoot>");
        }
        if (fileTransferCmd != FILE_TRANSFER_CMD) {
            w.print("<fileTransferCmd>");
            w.print(fileTransferCmd);
            w.println("</fileTransferCmd>");
        }
        if (!useTmpFile) {
            w.print("<useTmpFile>");
            w.print(useTmpFile);
            w.println("</useTmpFile>");
        }
        if (fileTransferAsync) {
            w.print("<fileTransferAsync>");
            w.print(fileTransferAsync);
            w.println("</fileTransferAsync>");
        }
        if (user != USER) {
            w.print("<user>");
            w.print(user);
            w.println("</user>");
        }
        // The password is masked with one '*' per character, so "secret" prints as "******".
        if (password != PASSWORD) {
            char[] pass = new char[password.length()];
            Arrays.fill(pass, '*');
            w.print("<password>");
            w.print(new String(pass));
            w.println("</password>");
        }
        if (!removePathPrefix) {
            w.print("<removePathPrefix>");
            w.print(removePathPrefix);
            w.println("</removePathPrefix>");
        }
        if (indexEnginePostPattern != null) {
            w.print("<indexEnginePostPattern>");
            w.print(indexEnginePostPattern);
            w.println("</indexEnginePostPattern>");
        }
        if (indexEnginePostPatternDelete != null) {
            w.print("<indexEnginePostPatternDelete>");
            w.print(indexEnginePostPatternDelete);
            w.println("</indexEnginePostPatternDelete>");
        }
        if (expirationDays != EXPIRATION_DAYS) {
            w.print("<expirationDays>");
            w.print(expirationDays);
            w.println("</expirationDays>");
        }
        if (dateChangeDelay != DATE_CHANGE_DELAY) {
            w.print("<dateChangeDelay>");
            w.print(dateChangeDelay);
            w.println("</dateChangeDelay>");
        }
        if (ignoreDelete) {
            w.print("<ignoreDelete>");
            w.print(ignoreDelete);
            w.println("</ignoreDelete>");
        }
        if (pageBeforeObjects) {
            w.print("<pageBeforeObjects>");
            w.print(pageBeforeObjects);
            w.println("</pageBeforeObjects>");
        }
        if (pathSelectsADestination) {
            w.print("<pathSelectsADestination>");
            w.print(pathSelectsADestination);
            w.println("</pathSelectsADestination>");
        }
        if (metadataCompatibleMode) {
            w.print("<metadataCompatibleMode>");
            w.print(metadataCompatibleMode);
            w.println("</metadataCompatibleMode>");
        }
        if (jspProcessAll) {
            w.print("<jspProcessAll>");
            w.print(jspProcessAll);
            w.println("</jspProcessAll>");
        }
        if (metadataContextNode != METADATA_CONTEXT_NODE) {
            w.print("<metadataContextNode>");
            w.print(metadataContextNode);
            w.println("</metadataContextNode>");
        }
        if (metadataPredicate != METADATA_PREDICATE) {
            w.print("<metadataPredicate>");
            w.print(metadataPredicate);
            w.println("</metadataPredicate>");
        }
        if (metadataPubStart != null) {
            w.print("<metadataPubStart>");
            w.print(metadataPubStart);
            w.println("</metadataPubStart>");
        }
        if (metadataPubEnd != null) {
            w.print("<metadataPubEnd>");
            w.print(metadataPubEnd);
            w.println("</metadataPubEnd>");
        }
        if (metadataWebPagesNodeSet != METADATA_WEB_PAGES_NODE_SET) {
            w.print("<metadataWebPagesNodeSet>");
            w.print(metadataWebPagesNodeSet);
            w.println("</metadataWebPagesNodeSet>");
        }

        Destination[] dests = getDestinationArray();

        // Each destination writes its own body between the <destination> tags.
        if (dests != null && dests.length > 0) {
            w.println("<destinations>");
            w.println();
            for (int j = 0; j < dests.length; j++) {
                w.println("<destination>");
                w.println();
                dests[j].showAsXml(w, this);
                w.println();
                w.println("</destination>");
                w.println();
            }
            w.println("</destinations>");
        }

        Set entrySet = linkElements.entrySet();

        if (entrySet.size() > 0) {
            Iterator it = entrySet.iterator();

            w.println();
            w.println("<linkElements>");
            w.println();

            while (it.hasNext()) {
                Map.Entry kv = (Map.Entry) it.next();

                String[] sa = (String[]) kv.getValue();
                String key = (String) kv.getKey();
                // The same "{}" stripping as in showAsHtml; each attribute pair becomes one
                // <attribute> element.
                if (key.length() > 2 && key.startsWith("{}")) {
                    key = key.substring(2);
                }

                w.print("<linkElement><name>" + key + "</name>");
                for (int j = 0; j < sa.length; j += 2) {
                    w.print("<attribute>");
                    w.print((sa[j].length() > 0 ? ('{' + sa[j] + '}') : "") + sa[j + 1]);
                    w.print("</attribute>");
                }
                w.println("</linkElement>");
            }

            w.println();
            w.println("</linkElements>");
            w.println();
        }
    }

    /**
     * Only destinations with asynchronous transfer are asked to show queues.
     */
    void showFtpQueues(PrintWriter w, String requestURL) {
        Destination[] dests = getDestinationArray();

        for (int j = 0; j < dests.length; j++) {
            if (dests[j].fileTransferAsync) {
                dests[j].showFtpQueues(w, requestURL);
            }
        }
    }

    /**
     * Goes through getDestination, so an unknown name resets the fallback destination when one
     * exists. Returns false when there is none.
     */
    boolean resetAsync(String destName) {
        Destination dest;

        if ((dest = getDestination(destName)) != null) {
            return dest.resetAsync();
        }
        return false;
    }

//	Parse the configuration for elnetor

    void parseCfgFile(InputSource is)
            throws Exception {
        // Asks for the Xerces SAX parser by class name. ContentH serves as both content handler
        // and error handler, so only fatal errors stop the parse. Both catch blocks log and
        // rethrow, which leaves the outcome to init's catch.
        try {
            XMLReader xr = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
            if (xr == null) {
                throw new Exception("cannot find a SAX parser");
            }

            ContentH h = new ContentH();
            xr.setContentHandler(h);
            xr.setErrorHandler(h);
            xr.parse(is);
        } catch (SAXException e) {
            log.error(e.getMessage());
            throw e;
        } catch (Exception e) {
            log.error(e);
            throw e;
        }
    }

    /**
     * Tracks the element path and hands each element to the handler registered for it in ehmap.
     * obj is the object that field handlers write to: this Config at the top level, the
     * Destination being parsed inside <destination>, and a LinkElementH inside <linkElement>.
     * Handlers that change obj save the old value and restore it at their end tag.
     */
    class ContentH extends DefaultHandler {

        /**
         * Cleared at every start tag, so at an end tag it holds only the text since the last start
         * tag; for a leaf element that is its whole text.
         */
        StringBuffer sb = new StringBuffer();
        /**
         * eh is the handler for the current element, or null. ehstack keeps the parents' handlers
         * so endElement can restore them.
         */
        ElementH eh;
        Stack<ElementH> ehstack = new Stack<ElementH>();
        Object obj;
        HashMap<String, ElementH> ehmap = new HashMap<String, ElementH>();
        private Stack<String> pathstack = new Stack<String>();
        String path = "";

        /**
         * Later puts replace earlier ones under the same key, so the field handlers for
         * contentFormats, endEmbargoAlert and repository are overridden below. An exception during
         * registration is only logged, and whatever was registered before it stays.
         */
        ContentH() {
            NopH noph = new NopH();
            // NopH accepts the root and the destinations wrapper and ignores their text, since
            // neither maps to a field.
            ehmap.put("/{}elnetor", noph);
            ehmap.put("/{}elnetor/{}destinations", noph);

            Class cl;
            Field[] fields;

            try {
                obj = Config.this;
                cl = Class.forName("elnetor.Config");
                fields = cl.getDeclaredFields();
                for (int j = 0; j < fields.length; j++) {
                    int m = fields[j].getModifiers();
                    // Only public instance fields of Config become elements; static constants and
                    // package-private fields such as maxConcurrentJobs do not.
                    if (!Modifier.isStatic(m) && Modifier.isPublic(m)) {
                        ehmap.put("/{}elnetor/{}" + fields[j].getName(),
                                new ElementH(fields[j]));
                    }
                }

                ContentFormatsH cfh = new ContentFormatsH();
                ehmap.put("/{}elnetor/{}contentFormats", cfh);
                ehmap.put("/{}elnetor/{}contentFormats/{}contentFormat", cfh);

                EndEmbargoAlertH eeah = new EndEmbargoAlertH();
                ehmap.put("/{}elnetor/{}endEmbargoAlert", eeah);

                // One anonymous handler serves every destination. Its startElement swaps obj for a
                // fresh Destination and keeps the old obj in next, so nested field handlers write
                // into the new destination.
                ehmap.put("/{}elnetor/{}destinations/{}destination", new ElementH(null) {
                    Object next;

                    @Override
                    public void startElement(String namespaceURI, String localName, String qName,
                            Attributes atts) {
                        next = obj;
                        obj = new Destination(Config.this);
                    }

                    @Override
                    public void endElement(String namespaceURI, String localName, String qName) {
                        Destination dest;
                        // The destination is registered first, then checked and logged; the
                        // default destination built in init is checked before it is added.
                        if ((dest = (Destination) obj) != null) {
                            addDestination(dest);
                            dest.checkValues();
                            dest.logValues(Config.this);
                        }
                        obj = next;
                    }
                });

                cl = Class.forName("elnetor.Destination");
                fields = cl.getDeclaredFields();
                for (int j = 0; j < fields.length; j++) {
                    // Unlike Config, every non-static Destination field gets a handler, whatever
                    // its access modifier.
                    if (!Modifier.isStatic(fields[j].getModifiers())) {
                        ehmap.put("/{}elnetor/{}destinations/{}destination/{}" + fields[j].getName(),
                                new ElementH(fields[j]));
                    }
                }

                ehmap.put("/{}elnetor/{}destinations/{}destination/{}contentFormats", cfh);
                ehmap.put("/{}elnetor/{}destinations/{}destination/{}contentFormats/{}contentFormat", cfh);

                ehmap.put("/{}elnetor/{}destinations/{}destination/{}endEmbargoAlert", eeah);

                ehmap.put("/{}elnetor/{}linkElements", new ElementH(null) {
                    @Override
                    public void startElement(String namespaceURI, String localName, String qName,
                            Attributes atts) {
                        // Any value other than exactly "true", including a missing attribute, sets
                        // filterDtx to false.
                        filterDtx = "true".equals(atts.getValue("filterDtx"));          
                    }

                    @Override
                    public void endElement(String namespaceURI, String localName, String qName) {
                    }
                });

                ehmap.put("/{}elnetor/{}linkElements/{}linkElement", new LinkElementH());

                ehmap.put("/{}elnetor/{}linkElements/{}linkElement/{}name", new ElementH(null) {
                    @Override
                    public void endElement(String namespaceURI, String localName, String qName) {
                        LinkElementH leh;

                        // obj here is the enclosing LinkElementH. An empty name leaves its default
                        // key "{}".
                        if ((leh = (LinkElementH) obj) != null) {
                            String s = sb.toString().trim();
                            if (s.length() > 0) {
                                // A name without a namespace gets the empty one, so "img" becomes
                                // "{}img", the form showAsHtml strips again.
                                if (s.charAt(0) != '{') {
                                    s = "{}" + s;
                                }
                                leh.key = s;
                            }
                        }
                    }
                });

                ehmap.put("/{}elnetor/{}linkElements/{}linkElement/{}attribute", new ElementH(null) {
                    @Override
                    public void endElement(String namespaceURI, String localName, String qName) {
                        LinkElementH leh;
                        if ((leh = (LinkElementH) obj) != null) {
                            // Splits "{urn:x}href" into the namespace "urn:x" and the local name
                            // "href". Plain "href" gives the namespace "" and "href". Blank text
                            // adds nothing.
                            String s = sb.toString().trim(), ns = "";
                            if (s.length() > 0) {
                                int pos = 0;
                                if (s.charAt(0) == '{') {
                                    if ((pos = s.indexOf('}', 1)) > 0) {
                                        ns = s.substring(1, pos);
                                        ++pos;
                                    }
                                }
                                leh.v.add(ns);
                                leh.v.add(s.substring(pos));
                            }
                        }
                    }
                });

                // One shared handler takes the whole automaticPages subtree and tells the elements
                // apart by name and depth.
                AutomaticPagesH autoh = new AutomaticPagesH();
                ehmap.put("/{}elnetor/{}destinations/{}destination/{}automaticPages", autoh);
                ehmap.put("/{}elnetor/{}destinations/{}destination/{}automaticPages/{}page", autoh);
                ehmap.put("/{}elnetor/{}destinations/{}destination/{}automaticPages/{}page/{}metadataNodeValue", autoh);
                ehmap.put("/{}elnetor/{}destinations/{}destination/{}automaticPages/{}page/{}metadataNode", autoh);
                ehmap.put("/{}elnetor/{}destinations/{}destination/{}automaticPages/{}page/{}pageZones", autoh);
                ehmap.put("/{}elnetor/{}destinations/{}destination/{}automaticPages/{}page/{}pageZones/{}pageZone", autoh);
                ehmap.put("/{}elnetor/{}destinations/{}destination/{}automaticPages/{}page/{}pageZones/{}pageZone/{}name", autoh);
                ehmap.put("/{}elnetor/{}destinations/{}destination/{}automaticPages/{}page/{}pageZones/{}pageZone/{}metadataPageZonePredicate", autoh);
                ehmap.put("/{}elnetor/{}destinations/{}destination/{}automaticPages/{}page/{}pageZones/{}pageZone/{}sortKeys", autoh);
                ehmap.put("/{}elnetor/{}destinations/{}destination/{}automaticPages/{}page/{}pageZones/{}pageZone/{}sortKeys/{}sortKey", autoh);
                ehmap.put("/{}elnetor/{}destinations/{}destination/{}automaticPages/{}page/{}pageZones/{}pageZone/{}sortKeys/{}sortKey/{}metadataNode", autoh);
                ehmap.put("/{}elnetor/{}destinations/{}destination/{}automaticPages/{}page/{}pageZones/{}pageZone/{}sortKeys/{}sortKey/{}type", autoh);
                ehmap.put("/{}elnetor/{}destinations/{}destination/{}automaticPages/{}page/{}pageZones/{}pageZone/{}sortKeys/{}sortKey/{}descending", autoh);
                ehmap.put("/{}elnetor/{}destinations/{}destination/{}automaticPages/{}page/{}methodeDwp", autoh);

                PathMapsH pathMapsH = new PathMapsH();
                ehmap.put("/{}elnetor/{}destinations/{}destination/{}pathMaps", pathMapsH);
                ehmap.put("/{}elnetor/{}destinations/{}destination/{}pathMaps/{}map", pathMapsH);

                FileTransferH fth = new FileTransferH();
                ehmap.put("/{}elnetor/{}destinations/{}destination/{}fileTransfer", fth);
                ehmap.put("/{}elnetor/{}destinations/{}destination/{}backupFileTransfer", fth);

                WebPubCopyH wprh = new WebPubCopyH();
                ehmap.put("/{}elnetor/{}destinations/{}destination/{}webPubCopyConfigFile", wprh);
                ehmap.put("/{}elnetor/{}destinations/{}destination/{}webPubRepository", wprh);
                ehmap.put("/{}elnetor/{}destinations/{}destination/{}webPubRepository/{}nameService", wprh);
                ehmap.put("/{}elnetor/{}destinations/{}destination/{}webPubRepository/{}repositoryBindingPath", wprh);
                ehmap.put("/{}elnetor/{}destinations/{}destination/{}webPubRepository/{}loginName", wprh);
                ehmap.put("/{}elnetor/{}destinations/{}destination/{}webPubRepository/{}loginPassword", wprh);
                ehmap.put("/{}elnetor/{}destinations/{}destination/{}webPubRepository/{}channels", wprh);
                ehmap.put("/{}elnetor/{}destinations/{}destination/{}webPubRepository/{}notificationURL", wprh);
                ehmap.put("/{}elnetor/{}destinations/{}destination/{}webPubRepository/{}dbSessions", wprh);

                // RepositoryH replaces the field handler registered for the public repository
                // field, so this element no longer sets that field.
                ehmap.put("/{}elnetor/{}repository", new RepositoryH());
                ehmap.put("/{}elnetor/{}cookieGenerator", new CookieGeneratorH());
                ehmap.put("/{}elnetor/{}maxConcurrentJobs", new ConcurrentJobsH());

            } catch (Exception ex) {
                log.error("ContentH init exception: " + ex.toString());
            }
        }

        /**
         * Each start tag clears the text buffer, pushes the current path and handler, and extends
         * the path with "/{namespace}localName". For example, <elnetor><destinations><destination>
         * with no namespace gives "/{}elnetor/{}destinations/{}destination". Every key in ehmap
         * uses the empty namespace, so a namespaced config file matches nothing.
         */
        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
            sb.setLength(0);
            pathstack.push(path);
            ehstack.push(eh);
            path += "/{" + namespaceURI + '}' + localName;

            ElementH neh;
            // A registered path always wins over an owning handler, so a registered child switches
            // to its own handler.
            if ((neh = (ElementH) ehmap.get(path)) != null) {
                eh = neh;
                neh.startElement(namespaceURI, localName, qName, atts);
            }
            //	If a previous element has an extended scope, it may
            //	still be able to process this element properly
            else if (eh != null && eh.isPathOwner(path)) {
                eh.startElement(namespaceURI, localName, qName, atts);
            } else {
                // With eh null, endElement skips this element. Its children are reported as
                // unknown too, unless their own paths are registered.
                eh = null;
                log.error("unknown configuration element: " + qName + ", path: " + path);
            }
        }

        @Override
        public void endElement(String namespaceURI, String localName, String qName) {
            // The handler runs before the stacks pop, so it still sees this element's obj and
            // text.
            if (eh != null) {
                eh.endElement(namespaceURI, localName, qName);
            }

            path = pathstack.pop();
            eh = ehstack.pop();
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // SAX may deliver one text node in several pieces, so the pieces are appended.
            sb.append(ch, start, length);
        }

        /**
         * The base handler writes the element's trimmed text into field f of obj at the end tag.
         * Because isPathOwner returns false, unregistered children are reported as unknown.
         */
        public class ElementH {

            Field f;

            public ElementH() {
            }

            public ElementH(Field f) {
                this.f = f;
            }

            public boolean isPathOwner(String path) {
                return false;
            }

            public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
            }

            public void endElement(String namespaceURI, String localName, String qName) {
                if (obj != null) {
                    String v = sb.toString().trim();
                    try {
                        Class cl = f.getType();
                        // An empty boolean element means true, so <ignoreDelete/> sets
                        // ignoreDelete. Other text goes through Boolean, which gives true only for
                        // "true" in any letter case, so "yes" gives false.
                        if (cl.isPrimitive()) {
                            if (cl == boolean.class) {
                                if (v.isEmpty()) {
                                    v = "true";
                                }
                                f.set(obj, new Boolean(v));
                            } else if (cl == int.class) {
                                // The trimmed text must parse as a whole: " 12 " gives 12, while
                                // "12px" fails and is logged.
                                f.set(obj, new Integer(v));
                            } else {
                                log.error("not supported type: " + cl.getName());
                            }
                        } else {
                            // Other field types need a public constructor that takes one String,
                            // as String itself has. The String class is looked up through the
                            // field type's class loader.
                            ClassLoader loader = cl.getClassLoader();
                            Class[] pars = new Class[1];
                            pars[0] = Class.forName("java.lang.String", false, loader);
                            Object[] obja = new Object[1];
                            obja[0] = v;
                            f.set(obj, cl.getConstructor(pars).newInstance(obja));
                        }
                    } catch (Exception ex) {
                        // The failure is logged with field, target and value; parsing goes on, and
                        // the field keeps its previous value.
                        log.error("field set exception: " + ex.toString());
                        log.error("field set error: "
                                + "field: " + f.getName()
                                + " object: " + obj
                                + " value: " + sb.toString().trim());
                    }
                }
            }
        }   // class ContentH.ElementH

        /**
         * Accepts an element and ignores its text.
         */
        public class NopH extends ElementH {

            public NopH() {
            }

            @Override
            public void endElement(String namespaceURI, String localName, String qName) {
            }
        }   // class ContentH.NopH

        /**
         * Becomes obj for its children so the name and attribute handlers can fill key and v. The
         * previous obj is saved in next and restored at the end tag.
         */
        public class LinkElementH extends ElementH {

            Object next;
            String key;
            Vector v;

            public LinkElementH() {
            }

            @Override
            public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
                next = obj;
                v = new Vector();
                // Without a <name> child the entry is stored under "{}".
                key = "{}";
                obj = this;
            }

            @Override
            public void endElement(String namespaceURI, String localName, String qName) {
                String[] sa = new String[v.size()];
                v.toArray(sa);
                // A later linkElement with the same key replaces the earlier one.
                linkElements.put(key, sa);
                obj = next;
            }
        }   // class ContentH.LinkElementH

        /**
         * st is the depth inside <automaticPages>, which itself is depth 0. page is 1; pageZones,
         * methodeDwp, metadataNode and metadataNodeValue are 2; pageZone is 3; name,
         * metadataPageZonePredicate and sortKeys are 4; sortKey is 5; and its metadataNode, type
         * and descending are 6. startElement tests st before incrementing and endElement after
         * decrementing, so both see the same depth for one element.
         */
        public class AutomaticPagesH extends ElementH {

            int st = 0;
            ArrayList pages = new ArrayList();
            ArrayList zones = new ArrayList();
            ArrayList sortKeys = new ArrayList();
            Destination.AutomaticPage page = null;
            PageZone zone = null;
            SortKey sortKey = null;

            public AutomaticPagesH() {
            }

            @Override
            public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
                // New page, zone and sort key objects start at their own start tags. The
                // collections start afresh at sortKeys, pageZones and automaticPages.
                if (st == 4 && qName.equals("sortKeys")) {
                    sortKeys.clear();
                } else if (st == 5 && qName.equals("sortKey")) {
                    sortKey = new SortKey();
                } else if (st == 3 && qName.equals("pageZone")) {
                    zone = new PageZone(page);
                    String s;
                    // A non-numeric maxObjects attribute sets 0.
                    if (atts != null && (s = atts.getValue("maxObjects")) != null) {
                        try {
                            zone.maxObjects = Integer.parseInt(s);
                        } catch (NumberFormatException ex) {
                            zone.maxObjects = 0;
                        }
                    }
                } else if (st == 2 && qName.equals("pageZones")) {
                    zones.clear();
                } else if (st == 1 && qName.equals("page")) {
                    page = new Destination.AutomaticPage();
                } else if (st == 0 && qName.equals("automaticPages")) {
                    pages.clear();
                }
                ++st;
            }

            @Override
            public void endElement(String namespaceURI, String localName, String qName) {
                --st;
                // Depth 4 separates a zone's name from other elements called name.
                if (st == 4 && qName.equals("name")) {
                    if (zone != null) {
                        zone.name = sb.toString().trim();
                    }
                } else if (st == 4 && qName.equals("metadataPageZonePredicate")) {
                    if (zone != null) {
                        zone.metadataPageZonePredicate = sb.toString().trim();
                    }
                } else if (st == 4 && qName.equals("maxObjects")) {
                    if (zone != null) {
                        try {
                            zone.maxObjects = Integer.parseInt(sb.toString().trim());
                        } catch (NumberFormatException ex) {
                            zone.maxObjects = 0;
                        }
                    }
                } else if (st == 6 && qName.equals("metadataNode")) {
                    // At depth 6 metadataNode belongs to a sort key; at depth 2 it belongs to the
                    // page. Blank text leaves the sort key without a node, so it is dropped at its
                    // end tag.
                    String s = sb.toString().trim();
                    if (sortKey != null && s.length() > 0) {
                        sortKey.metadataNode = sb.toString().trim();
                    }
                } else if (st == 6 && qName.equals("type")) {
                    if (sortKey != null) {
                        sortKey.setType(sb.toString().trim());
                    }
                } else if (st == 6 && qName.equals("descending")) {
                    if (sortKey != null) {
                        // The element's presence alone reverses the order; its text is ignored.
                        sortKey.ascending = false;
                    }
                } else if (st == 5 && qName.equals("sortKey")) {
                    // Sort keys without a metadataNode are discarded here, and zones without a
                    // name at their own end tag.
                    if (sortKey != null && sortKey.metadataNode != null) {
                        sortKeys.add(sortKey);
                    }
                    sortKey = null;
                } else if (st == 4 && qName.equals("sortKeys")) {
                    if (zone != null && sortKeys.size() > 0) {
                        // An empty sortKeys element leaves the zone's sortKeys untouched.
                        zone.sortKeys = new SortKey[sortKeys.size()];
                        zone.sortKeys = (SortKey[]) sortKeys.toArray(zone.sortKeys);
                    }
                } else if (st == 3 && qName.equals("pageZone")) {
                    if (zone != null && zone.name != null) {
                        zones.add(zone);
                    }
                    zone = null;
                } else if (st == 2 && qName.equals("pageZones")) {
                    if (page != null) {
                        // toArray reuses page.pageZones when it has room for all zones; otherwise
                        // it returns a new array of the same type.
                        page.pageZones = (PageZone[]) zones.toArray(page.pageZones);
                    }
                } else if (st == 2 && qName.equals("methodeDwp")) {
                    if (page != null) {
                        page.methodeDwp = sb.toString().trim();
                    }
                } else if (st == 2 && qName.equals("metadataNodeValue")) {
                    if (page != null) {
                        page.metadataNodeValue = sb.toString().trim();
                    }
                } else if (st == 2 && qName.equals("metadataNode")) {
                    if (page != null) {
                        page.metadataNode = sb.toString().trim();
                    }
                } else if (st == 1 && qName.equals("page")) {
                    if (page != null) {
                        // A page joins the list only at </page>; its zones are those collected
                        // since the last <pageZones> start.
                        pages.add(page);
                    }
                } else {
                    Destination dest;
                    if (st == 0 && qName.equals("automaticPages")) {
                        // Pages reach the destination only at </automaticPages>; the next
                        // automaticPages start clears the shared list.
                        if ((dest = (Destination) obj) != null) {
                            dest.automaticPages = (Destination.AutomaticPage[]) pages.toArray(dest.automaticPages);
                        }
                    }
                }
            }
        }   // class ContentH.AutomaticPagesH

        /**
         * Builds a destination's list of path maps. isPathOwner lets unregistered children of a
         * map, such as <input>, reach this handler. st is 0 at pathMaps, 1 at map and 2 at its
         * children, tested the same way as in AutomaticPagesH.
         */
        public class PathMapsH extends ElementH {

            int st = 0;
            /**
             * One Perl5Compiler compiles the input patterns of every map.
             */
            Perl5Compiler compiler = new Perl5Compiler();
            ArrayList pathMaps = new ArrayList();
            Destination.PathMap map;

            public PathMapsH() {
            }

            @Override
            public boolean isPathOwner(String path) {
                return path.startsWith("/{}elnetor/{}destinations/{}destination/{}pathMaps/{}map/");
            }

            @Override
            public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
                String s = null;
                if (st == 1 && qName.equals("map")) {
                    map = new Destination.PathMap();

                    try {
                        // The other attributes are read only when input is present; a map without
                        // an input attribute takes its values from child elements instead.
                        if ((s = atts.getValue("input")) != null) {
                            map.input = (Perl5Pattern) compiler.compile(s);
                            if ((s = atts.getValue("metadataFilter")) != null && s.length() > 0) {
                                map.metadataFilter = s;
                            }
                            if ((s = atts.getValue("jsp")) != null) {
                                // INTERPOLATE_ALL makes group references such as $1 in the jsp and
                                // output templates expand from each match.
                                map.jsp = new Perl5Substitution(s, Perl5Substitution.INTERPOLATE_ALL);
                            }
                            if ((s = atts.getValue("output")) != null) {
                                map.output = new Perl5Substitution(s, Perl5Substitution.INTERPOLATE_ALL);
                            }
                            if ((s = atts.getValue("outputFilterClass")) != null) {
                                map.outputFilterClass = s;
                            }
                            // Only "true", in any letter case, sets skip or nullFileTransfer; any
                            // other value leaves them at their default.
                            if ((s = atts.getValue("skip")) != null
                                    && s.compareToIgnoreCase("true") == 0) {
                                map.skip = true;
                            }
                            if ((s = atts.getValue("nullFileTransfer")) != null
                                    && s.compareToIgnoreCase("true") == 0) {
                                map.nullFileTransfer = true;
                            }
                            if ((s = atts.getValue("params")) != null) {
                                URI uri = new URI(s);
                                try {
                                    map.params = uri.getQueryParamsMap();
                                } catch (URI.NotHierachicalException ex) {
                                }
                            }
                        }
                    } catch (MalformedPatternException ex) {
                        // A malformed pattern is logged, and the map is still added with whatever
                        // was set before the failure.
                        log.error("malformed pattern: " + s);
                        log.error(ex.toString());
                    }

                    // Maps keep document order in the list.
                    pathMaps.add(map);
                } else if (st == 0 && qName.equals("pathMaps")) {
                    pathMaps.clear();
                }
                ++st;
            }

            @Override
            public void endElement(String namespaceURI, String localName, String qName) {
                --st;
                if (st == 0 && qName.equals("pathMaps")) {
                    Destination dest;
                    if ((dest = (Destination) obj) != null) {
                        // The array is sized to the list, so toArray fills it in place.
                        dest.pathMaps = new Destination.PathMap[pathMaps.size()];
                    }
                    dest.pathMaps = (Destination.PathMap[]) pathMaps.toArray(dest.pathMaps);
                } else if (st == 2 && qName.equals("metadataFilter")) {
                    if (map != null) {
                        map.metadataFilter = sb.toString().trim();
                    }
                } else if (st == 2 && qName.equals("input")) {
                    // Child elements override attributes because they end after the map's start
                    // tag has read them. Example: <map input="a"><input>b</input></map> ends with
                    // pattern b.
                    String s = sb.toString().trim();
                    if (map != null) {
                        try {
                            map.input = (Perl5Pattern) compiler.compile(s);
                        } catch (MalformedPatternException ex) {
                            log.error("malformed pattern: " + s);
                            log.error(ex.toString());
                        }
                    }
                } else if (st == 2 && qName.equals("jsp")) {
                    String s = sb.toString().trim();
                    if (map != null) {
                        map.jsp = new Perl5Substitution(s, Perl5Substitution.INTERPOLATE_ALL);
                    }
                } else if (st == 2 && qName.equals("output")) {
                    String s = sb.toString().trim();
                    if (map != null) {
                        map.output = new Perl5Substitution(s, Perl5Substitution.INTERPOLATE_ALL);
                    }
                } else if (st == 2 && qName.equals("outputFilterClass")) {
                    if (map != null) {
                        map.outputFilterClass = sb.toString().trim();
                    }
                } else if (st == 2 && qName.equals("skip")) {
                    if (map != null && (sb.toString().trim().compareToIgnoreCase("true") == 0)) {
                        map.skip = true;
                    }
                } else if (st == 2 && qName.equals("nullFileTransfer")) {
                    if (map != null && (sb.toString().trim().compareToIgnoreCase("true") == 0)) {
                        map.nullFileTransfer = true;
                    }
                }
            }
        }   // class ContentH.PathMapsH

        /**
         * Handles fileTransfer and backupFileTransfer elements. st is 0 for the element itself and
         * 1 for its children, which this handler owns through isPathOwner.
         */
        public class FileTransferH extends ElementH {

            int st = 0;
            boolean isdetached;
            boolean isbackup;
            Destination.FtpParams ftpParams;

            public FileTransferH() {
            }

            @Override
            public boolean isPathOwner(String path) {
                return path.startsWith("/{}elnetor/{}destinations/{}destination/{}fileTransfer/")
                        || path.startsWith("/{}elnetor/{}destinations/{}destination/{}backupFileTransfer/");
            }

            @Override
            public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
                // At depth 0 the attributes give the name, the backup name and the detached flag,
                // and the element's own name tells a backup from a normal transfer.
                if (st == 0) {
                    ftpParams = new Destination.FtpParams(Config.this);
                    ftpParams.name = atts.getValue("name");
                    ftpParams.backupName = atts.getValue("backup");
                    isbackup = "backupFileTransfer".equals(qName);
                    isdetached = "true".equals(atts.getValue("detached"));
                }

                ++st;
            }

            @Override
            public void endElement(String namespaceURI, String localName, String qName) {
                --st;
                if (st == 1 && qName.equals("fileTransferMethod")) {
                    ftpParams.fileTransferMethod = sb.toString().trim();
                } else if (st == 1 && qName.equals("fileTransferRoot")) {
                    ftpParams.fileTransferRoot = sb.toString().trim();
                } else if (st == 1 && qName.equals("fileTransferCmd")) {
                    ftpParams.fileTransferCmd = sb.toString().trim();
                } else if (st == 1 && qName.equals("user")) {
                    ftpParams.user = sb.toString().trim();
                } else if (st == 1 && qName.equals("password")) {
                    ftpParams.password = sb.toString().trim();
                } else if (st == 1 && qName.equals("useTmpFile")) {
                    // Anything other than "true", in any letter case, turns useTmpFile off, so an
                    // empty element disables it.
                    if (sb.toString().trim().compareToIgnoreCase("true") == 0) {
                        ftpParams.useTmpFile = true;
                    } else {
                        ftpParams.useTmpFile = false;
                    }
                } else if (st == 1 && qName.equals("retryCount")) {
                    ftpParams.retryCount = Integer.parseInt(sb.toString().trim());
                } else if (st == 0) {
                    Destination dest;
                    if ((dest = (Destination) obj) != null) {
                        // Named transfers can also be looked up by name; unnamed ones are
                        // reachable only through the list or the backup map.
                        if (ftpParams.name != null && ftpParams.name.length() > 0) {
                            if (dest.ftpNameMap == null) {
                                dest.ftpNameMap = new HashMap();
                            }
                            dest.ftpNameMap.put(ftpParams.name, ftpParams);
                        }
                        if (isbackup) {
                            if (dest.ftpBackupMap == null) {
                                dest.ftpBackupMap = new HashMap();
                            }
                            // Backup entries are keyed by name, which is null when the name
                            // attribute is absent.
                            dest.ftpBackupMap.put(ftpParams.name, ftpParams);
                        } else if (!isdetached) {
                            // Prepending reverses document order: transfers A then B leave
                            // dest.ftpParams at B, with B.next at A. Detached transfers stay out
                            // of this list.
                            ftpParams.next = dest.ftpParams;
                            dest.ftpParams = ftpParams;
                        }
                    }
                    ftpParams = null;
                }
            }
        }

        /**
         * Gives a destination a copy configuration, built either from a file named by
         * webPubCopyConfigFile or from the connection values inside webPubRepository.
         */
        public class WebPubCopyH extends ElementH {

            int st = 0;
            com.evmefen.wa.webpub.Config.WebPubRepository webPubRepository;
            com.evmefen.wa.webpub.Config webPubConfig;

            public WebPubCopyH() {
            }

            @Override
            public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
                // Dropping any earlier config here means the end of this repository element always
                // builds its own.
                if (st == 0 && qName.equals("webPubRepository")) {
                    webPubRepository = new com.evmefen.wa.webpub.Config.WebPubRepository();
                    webPubConfig = null;
                }
                ++st;
            }

            @Override
            public void endElement(String namespaceURI, String localName, String qName) {
                --st;
                if (st == 1 && qName.equals("nameService")) {
                    // These values go into the webPubRepository created at the repository start
                    // tag.
                    webPubRepository.params.nameService = sb.toString().trim();
                } else if (st == 1 && qName.equals("repositoryBindingPath")) {
                    webPubRepository.params.repositoryBindingPath = sb.toString().trim();
                } else if (st == 1 && qName.equals("loginName")) {
                    webPubRepository.params.loginName = sb.toString().trim();
                } else if (st == 1 && qName.equals("loginPassword")) {
                    webPubRepository.params.loginPassword = sb.toString().trim();
                } else if (st == 1 && qName.equals("dbSessions")) {
                    webPubRepository.params.setSessionsParams(sb.toString().trim());
                } else if (st == 1 && qName.equals("channels")) {
                    webPubRepository.channels = sb.toString().trim();
                } else if (st == 1 && qName.equals("notificationURL")) {
                    webPubRepository.notificationURL = sb.toString().trim();
                } else if (st == 0 && qName.equals("webPubCopyConfigFile")) {
                    String s = sb.toString().trim();
                    URL url = null;
                    try {
                        // The name is resolved with getRealPath against the web application. A
                        // file config replaces any copy config already set, while a repository
                        // config is taken only when none is set, so the file wins in either order
                        // once it loads.
                        webPubConfig = new com.evmefen.wa.webpub.Config(
                                new InputSource(servletConfig.getServletContext().getRealPath(s)));
                        Destination dest;
                        if ((dest = (Destination) obj) != null) {
                            dest.webPubCopyConfig = webPubConfig;
                        }
                    } catch (Exception e) {
                        log.error("Config webPubCopyConfigFile: ", e);
                    }
                } else if (st == 0 && qName.equals("webPubRepository")) {
                    // Each repository element builds its own copy config. The destination takes it
                    // only when all four connection values are
                    // set and it has no copy config already.
                    if (webPubConfig == null) {
                        webPubConfig = new com.evmefen.wa.webpub.Config(webPubRepository);
                        Destination dest;
                        if ((dest = (Destination) obj) != null
                                && webPubRepository.params.nameService != null
                                && webPubRepository.params.repositoryBindingPath != null
                                && webPubRepository.params.loginName != null
                                && webPubRepository.params.loginPassword != null
                                && dest.webPubCopyConfig == null) {
                            dest.webPubCopyConfig = webPubConfig;
                        }
                        webPubRepository = null;
                    }
                }
            }
        }

        /**
         * Collects contentFormat entries. At </contentFormats> it writes them as an array into the
         * contentFormats field of obj, which is this Config at the top level or the current
         * Destination.
         */
        public class ContentFormatsH extends ElementH {

            int st = 0;
            List contentFormatList = new ArrayList();

            public ContentFormatsH() {
            }

            @Override
            public void startElement(String namespaceURI, String localName, String qName,
                    Attributes atts) {
                String s = null;
                if (st == 1 && qName.equals("contentFormat")) {

                    Destination.ContentFormat cf = new Destination.ContentFormat();
                    cf.objectTypeName = atts.getValue("objectType");
                    cf.formatName = atts.getValue("formatName");
                    // Without formatName the formatAlias attribute is used and the entry is marked
                    // as an alias, even when that attribute is absent too.
                    if (cf.formatName == null) {
                        cf.formatName = atts.getValue("formatAlias");
                        cf.isAlias = true;
                    }
                    contentFormatList.add(cf);
                }
                ++st;
            }

            @Override
            public void endElement(String namespaceURI, String localName, String qName) {
                --st;

                // st returns to 0 only at </contentFormats>; the contentFormat children end at
                // depth 1.
                if (st == 0) {
                    try {
                        Class c = obj.getClass();
                        // getDeclaredField finds only fields declared by obj's own class, which
                        // here is Config or Destination.
                        Field f = c.getDeclaredField(localName);

                        f.set(obj,
                                contentFormatList.toArray(new Destination.ContentFormat[contentFormatList.size()])
                        );

                        // Cleared after the store, so the next contentFormats element starts with
                        // an empty list.
                        contentFormatList.clear();
                    } catch (Exception ex) {
                        log.error("content formats endElement: " + ex);
                    }
                }
            }
        }

        /**
         * Builds the alert from attributes at the start tag; the end tag does nothing.
         */
        public class EndEmbargoAlertH extends ElementH {

            public EndEmbargoAlertH() {
            }

            @Override
            public void startElement(String namespaceURI, String localName, String qName,
                    Attributes atts) {
                EndEmbargoAlert endEmbargoAlert = new EndEmbargoAlert();
                endEmbargoAlert.advanceIntervalXPathStr = atts.getValue("advanceIntervalXPath");
                // Only the exact string "true" enables these flags.
                endEmbargoAlert.immediate = "true".equals(atts.getValue("immediate"));
                endEmbargoAlert.notifyDefaultTeam = "true".equals(atts.getValue("notifyDefaultTeam"));
                endEmbargoAlert.subject = atts.getValue("subject");
                endEmbargoAlert.groovyTemplateFile = atts.getValue("groovyTemplateFile");
                endEmbargoAlert.mailPropertiesFile = atts.getValue("mailPropertiesFile");
                // A missing XPath is only logged; the alert is still stored when a template file
                // is given.
                if (endEmbargoAlert.advanceIntervalXPathStr == null
                        || endEmbargoAlert.advanceIntervalXPathStr.length() == 0) {
                    log.error("No advanceInterval XPath");
                }
                // Stored into the field named by the element, endEmbargoAlert, of obj, which is
                // this Config or the current Destination.
                if (endEmbargoAlert.groovyTemplateFile != null) {
                    try {
                        obj.getClass().getDeclaredField(localName).set(obj, endEmbargoAlert);
                    } catch (Exception ex) {
                        log.error("endEmbargoAlert element: ", ex);
                    }
                } else {
                    log.error("No groovyTemplateFile for endEmbargoAlert");
                }
            }

            @Override
            public void endElement(String namespaceURI, String localName, String qName) {
            }
        }

        /**
         * Builds one Repository per <repository name> element and stores it in repositoryMap at
         * the end tag. Children at depth 1 are prefixMap entries, the useFormatsLocationURI flag,
         * or session pool parameters bound by element name.
         */
        public class RepositoryH extends ElementH {

            int st = 0;
            List<Repository.PrefixMap> al = new ArrayList();
            Repository rep;

            public RepositoryH() {
            }

            @Override
            public boolean isPathOwner(String path) {
                return path.startsWith("/{}elnetor/{}repository/");
            }

            @Override
            public void startElement(String namespaceURI, String localName, String qName,
                    Attributes atts) {
                if (st == 0) {
                    rep = new Repository(atts.getValue("name"));
                } else if (st == 1 && qName.equals("prefixMap")) {
                    String in = atts.getValue("in");
                    String out = atts.getValue("out");
                    // A prefixMap without both in and out is skipped without any log entry.
                    if (in != null && out != null) {
                        al.add(new Repository.PrefixMap(in, out));
                    }
                }
                ++st;
            }

            @Override
            public void endElement(String namespaceURI, String localName, String qName) {
                --st;
                // The element's presence alone sets the flag; its text is ignored.
                if (st == 1 && qName.equals("useFormatsLocationURI")) {
                    rep.useFormatsLocationURI = true;
                } else if (st == 1 && !qName.equals("prefixMap")) {
                    // Any other child names a field of SessionPool.Params: <X>v</X> sets field X
                    // of rep.params to v. An unknown name is only logged.
                    bindValue(rep.params, SessionPool.Params.class,
                            qName,
                            sb.toString().trim());
                } else if (st == 0) {
                    if (al.size() > 0) {
                        // al is shared by all repository elements, so it is cleared here and the
                        // next repository starts empty.
                        al.toArray(rep.prefixMaps = new Repository.PrefixMap[al.size()]);
                        al.clear();
                    }
                    // A repository with the same name as an earlier one replaces it.
                    repositoryMap.put(rep.getName(), rep);
                    rep = null;
                }
            }
        }

        /**
         * st makes sure the class is loaded only for the outer element; nested elements are owned
         * by this handler and ignored.
         */
        public class CookieGeneratorH extends ElementH {

            int st = 0;

            public CookieGeneratorH() {
            }

            @Override
            public boolean isPathOwner(String path) {
                return path.startsWith("/{}elnetor/{}cookieGenerator/");
            }

            @Override
            public void startElement(String namespaceURI, String localName, String qName,
                    Attributes atts) {
                if (st == 0) {
                    Class<?> cl;
                    Method m;
                    String cname = atts.getValue("class");
                    String mname = atts.getValue("method");
                    if (cname != null && mname != null) {
                        try {
                            cl = Class.forName(cname);
                            try {
                                // The method must be public and take no arguments; getMethod also
                                // finds inherited public methods.
                                m = cl.getMethod(mname, (Class[]) null);
                                try {
                                    // newInstance needs an accessible no-argument constructor. The
                                    // object and the method are stored only after both lookups
                                    // succeed.
                                    cookieGeneratorObject = cl.newInstance();
                                    cookieGeneratorMethod = m;
                                } catch (InstantiationException ex) {
                                    log.error("cookieGenerator newInstance exception: ", ex);
                                } catch (IllegalAccessException ex) {
                                    log.error("cookieGenerator newInstance exception: ", ex);
                                }
                            } catch (SecurityException ex) {
                                log.error("cookieGenerator exception, method : " + mname, ex);
                            } catch (NoSuchMethodException ex) {
                                log.error("cookieGenerator exception, method not found: " + mname, ex);
                            }
                        } catch (ClassNotFoundException ex) {
                            log.error("cookieGenerator, class not found : " + cname, ex);
                        } catch (Throwable t) {
                            // Catching Throwable also covers errors raised while loading or
                            // initialising the class.
                            log.error("cookieGenerator, class: " + cname
                                    + " method : " + mname, t);
                        }
                    }
                    if (cname == null) {
                        log.error("cookieGenerator : missing class name");
                    } else if (mname == null) {
                        log.error("cookieGenerator : missing method name");
                    }
                }
                ++st;
            }

            @Override
            public void endElement(String namespaceURI, String localName, String qName) {
                --st;
            }
        }

        /**
         * The timeout attribute is in minutes, so timeout="10" gives 600000 ms. Values outside 1
         * to 60 keep the current timeout.
         */
        public class ConcurrentJobsH extends ElementH {

            public ConcurrentJobsH() {
            }

            @Override
            public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
                String s = atts.getValue("timeout");
                int n;
                try {
                    // Integer.parseInt(null) throws NumberFormatException, so a missing attribute
                    // is logged here and keeps the timeout.
                    n = Integer.parseInt(s);
                } catch (NumberFormatException ex) {
                    log.error("maxConcurrentJobs timeout: " + s);
                    n = 0;
                }

                if (n > 0 && n <= 60) {
                    jobTimeout = n * 60 * 1000;
                }
            }

            @Override
            public void endElement(String namespaceURI, String localName, String qName) {
                String s = sb.toString().trim();
                int n;
                try {
                    n = Integer.parseInt(s);
                } catch (NumberFormatException ex) {
                    log.error("maxConcurrentJobs: " + s);
                    n = 0;
                }

                // Example: <maxConcurrentJobs>4</maxConcurrentJobs> allows 4 jobs, while 0 or 101
                // keep the previous value.
                if (n > 0 && n <= 100) {
                    maxConcurrentJobs = n;
                }
            }
        }

        @Override
        public void warning(SAXParseException ex)
                throws SAXException {
            // Warnings are written only when debug logging is on, and then at warn level.
            if (log.isDebugEnabled()) {
                log.warn(ex + " line: " + ex.getLineNumber());
            }
        }

        @Override
        public void error(SAXParseException ex)
                throws SAXException {
            // Recoverable errors are logged and parsing continues.
            log.error(ex + " line: " + ex.getLineNumber());
        }

        @Override
        public void fatalError(SAXParseException ex)
                throws SAXException {
            log.error(ex + " line: " + ex.getLineNumber());
            // Throwing stops the parse; init's catch then empties the destination array.
            throw new SAXException(ex + " line: " + ex.getLineNumber());
        }

    }   // class Config.ContentH

//	Check whether name is a key of a field of object obj of class cls.
//	If so set the field.

    private static void bindValue(Object obj, Class<?> cls, String name, String value) {
        // Empty text means true for a boolean field and is ignored for an int field. String fields
        // take the text as it is; other types need a String constructor. Any failure, such as an
        // unknown field name or a non-numeric int, is logged and skipped.
        try {
            Field f = cls.getDeclaredField(name);
            Class<?> fcl = f.getType();

            if (fcl.isPrimitive()) {
                if (fcl == boolean.class && value.length() == 0) {
                    value = "true";
                }

                if (value.length() > 0) {
                    if (fcl == boolean.class) {
                        f.set(obj, new Boolean(value));
                    } else if (fcl == int.class) {
                        f.set(obj, new Integer(value));
                    } else {
                        log.error("internal error: not supported type: " + fcl.getName());
                    }
                }
            } else {
                if (fcl.equals(String.class)) {
                    f.set(obj, value);
                } else {
                    f.set(obj, fcl.getConstructor(String.class).newInstance(value));
                }
            }
        } catch (Exception ex) {
            log.error("setting field: " + name + " class: " + cls + " : " + ex);
        }
    }

    /**
     * The generator method runs on every call, so each connection gets a freshly computed value. A
     * null or empty result sends no Cookie header, and any exception is logged without changing
     * the connection.
     */
    public void addAuthenticationCookie(HttpURLConnection ic) {
        if (cookieGeneratorMethod != null && cookieGeneratorObject != null) {
            try {
                // Passing a null argument array calls the no-argument method.
                String s = (String) cookieGeneratorMethod.invoke(cookieGeneratorObject, (Object[]) null);
                if (s != null && s.length() > 0) {
                    ic.setRequestProperty("Cookie", s);
                }
            } catch (Throwable t) {
                log.error("addAuthenticationCookie: ", t);
            }
        }
    }
}   // class Config
