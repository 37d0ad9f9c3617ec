/*
 * Builds and holds one process-wide ContextData for a servlet web application. init creates it
 * once, sets up log4j logging to a rolling file, then loadConfig reads a ConfigCtx: it creates an
 * ORB pool and records how to reach the repository (name service path, direct address or IOR file)
 * plus login, timeout, authorization and cache settings. Static accessors delegate to the
 * singleton and lazily create a shared OrbHelper, a cached Repository, an events manager and an
 * events applet server. destroy stops the events objects, releases the shared ORB, destroys the
 * pool and clears the singleton. Several accessors return null before init, while others
 * dereference contextData directly and need init to have run.
 */
package web;

import EOM.Repository;
import EOM.RepositoryHelper;

import com.evmefen.css.PageAccessories;
import com.evmefen.eom.events.EventsAppletServer;
import com.evmefen.eom.events.EventsManager;
import com.evmefen.siteconfig.Property;
import com.evmefen.siteconfig.SiteConfig;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.IOR;
import com.evmefen.wa.util.OrbHelper;
import com.evmefen.wa.util.OrbPool;
import com.evmefen.wa.util.PageAccessoriesCache;
import com.evmefen.wa.util.PropertyCache;
import com.evmefen.wa.util.SessionPool;
import com.evmefen.wa.util.SiteConfigCache;
import com.evmefen.wa.util.SystemMetadata;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import javax.servlet.ServletContext;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.omg.CORBA.ORB;

public class ContextData {

	static final Logger log = Logger.getLogger("ctxdata");
	
	/**
	 * No authorization mechanism.
	 */
	public static final short AUTHORIZATION_NONE = 0;

	/**
	 * Basic mode of authorization.
	 */
	public static final short AUTHORIZATION_BASIC = 1;

	/**
	 * Form-based mode of authorization (i.e. login/password form)
	 */
	public static final short AUTHORIZATION_FORM = 2;

	
	/**
	 * Name of the login information cookie.
	 */
	public static final String 	LOGIN_INFO_COOKIE 	    	= "loginInfo";

	/**
	 * Default log file name when the configuration gives none; a relative name is resolved against
	 * the web application's real path.
	 */
	public static final String	LOG_FILE					= "log.txt";

	private static final int NAME_SERVICE_PORT	 			= 4000;

	/**
	 * Default for sessionTimeout, replaced only when the configuration supplies a sessionTimeout
	 * value.
	 */
	private static final int SESSION_TIMEOUT_VALUE	 		= -36000;
	
	// Context parameter names
	static final String AUTHORIZATION_MODE					= "authorizationMode";
	static final String LOGIN_NAME							= "loginName";
	static final String LOGIN_PASSWORD						= "loginPassword";
	static final String PORT_NAME							= "nameServicePort";
	static final String IOR_NAME							= "dbIor";
	static final String REPOSITORY_NAME						= "repository";
	static final String NAMESERVICE_NAME					= "nameService";
	static final String PRIORITY_NAME 						= "debug";
	static final String SESSION_TIMEOUT						= "sessionTimeout";
	static final String REPOSITORY_BINDING_PATH_PARAM		= "repositoryBindingPath";
	static final String NOTIFICATION_CHANNEL_BINDING_PATH_PARAM = "notificationChannelBindingPath";

	/**
	 * Default naming path for the Repository; xcfg.repositoryBindingPath overrides it only when a
	 * name service address is configured.
	 */
	private static final String REPOSITORY_BINDING_PATH	 	= "EOM/Repositories/Repository";
	private static final String NOTIFICATION_CHANNEL_BINDING_PATH = 
														"EOM/Notifiers/Notifier";
	static final String ORB_POOL_PARAMS						= "orbPoolParams";
	
	/**
	 * The servlet context
	 */
	public static ServletContext context = null;

	/**
	 * Session timeout interval
	 */
	public int sessionTimeout = SESSION_TIMEOUT_VALUE;
	
	/**
	 * Servlet context smart session variables
	 */
	public Hashtable sdataTable;
	
	/**
	 * Name service port 
	 */
	public int nameServicePort = NAME_SERVICE_PORT;
	
	/**
	 * Mode of authorization.
	 */
	public short authorizationMode = AUTHORIZATION_NONE;	// default mode of authorization
	
	/**
	 * Name service address; when non-null it takes precedence over repAddr and iorFile, both in
	 * loadConfig and in getRepositoryImpl.
	 */
	private String nsAddr;

	/**
	 * Direct repository reference string given to OrbHelper.deserialize; assigned only when no
	 * name service address is configured.
	 */
	private String repAddr;

	/**
	 * IOR file name; used only when neither nsAddr nor repAddr is set.
	 */
	private String iorFile;

	private String repositoryBindingPath 
				 = REPOSITORY_BINDING_PATH; 
	private String notificationChannelBindingPath 
				 = NOTIFICATION_CHANNEL_BINDING_PATH; 
	
	/**
	 * Cleared only when the configured value trims to exactly "false"; any other text keeps true.
	 */
	public boolean xmlDefaultToSource = true; 
	
	/**
	 * Defaults to "guest" in loadConfig; together with loginPassword it feeds
	 * getSessionPoolParamsImpl.
	 */
	public String loginName; // used by ADMIN session pool
    public String loginPassword; // used by ADMIN session pool
    
	/** 
	 * List of "limbo" sessions.
	 */
	public Hashtable limboSessions;
	
	/**
	 * Internal counter.
	 */
	private int counter;
	
    /**
     * Cached repository reference, filled by the first successful getRepositoryImpl call made with
     * newInstance false.
     */
    private Repository repository;

    /**
     * Shared helper wrapping one ORB borrowed from orbPool on first use; destroyPriv returns that
     * ORB to the pool.
     */
    private OrbHelper	orbh;

    private OrbPool		orbPool;

    private EventsManager		eventsManager;
    /**
     * When non-null after configuration, loadConfig starts the events applet server immediately
     * instead of waiting for first use.
     */
    private String				eventsAppletServerAddress;
    private EventsAppletServer	eventsAppletServer;
    
    /**
     * These three caches are built at the end of loadConfig; the accessors using them assume
     * configuration completed.
     */
    private SiteConfigCache			siteConfigCache;
    private PageAccessoriesCache	pageAccessoriesCache;
    private PropertyCache			propertyCache;
    
	/**
	 * Guarded by synchronizing on the map itself in getAttribute and setAttribute.
	 */
	private HashMap attributeCache = new HashMap();

	public String logFileName;
	
	public File logFile;

	private String hostName;
    
	/**
	 * The singleton; created by init or, without configuration, by getOrbPool.
	 */
	public static ContextData contextData = null;
	/**
	 * Runs only while contextData is null, so later calls are ignored even with other arguments;
	 * if getOrbPool already created the singleton, configuration is skipped entirely.
	 */
	public static synchronized void init(ServletContext sc, ConfigCtx xcfg) {
		if ( contextData == null )	{
			contextData = new ContextData();
			contextData.counter = 0;
			contextData.logFileName = xcfg.logFileName;
			if ( contextData.logFileName == null || contextData.logFileName.length() == 0 )	{
					contextData.logFileName = LOG_FILE;
			}
			char c;
			// Treats the name as absolute when it starts with a slash or backslash, or has drive
			// form such as "C:/logs/x.txt" (letter, ':', slash, length over 3); "logs/x.txt" is
			// relative.
			if ( ((c=contextData.logFileName.charAt(0)) == '/' || c == '\\' || ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) && contextData.logFileName.length() > 3 
				&& contextData.logFileName.charAt(1) == ':' && ((c= contextData.logFileName.charAt(2)) == '/' || c == '\\')) )	{
					contextData.logFile = new File(contextData.logFileName);
			}
			else	{
				contextData.logFile = new File(sc.getRealPath(contextData.logFileName));
			}
			// Logging is set up before loadConfig so configuration failures can be recorded; the
			// "ERROR" root level applies only if no appenders exist yet.
			contextData.initLog(contextData.logFile, "ERROR");
			try {
				// Any exception is logged and swallowed, leaving the singleton configured only up
				// to the failing step.
				loadConfig(sc,xcfg);
			} catch (Exception ex) {
				log.error("loadConfig: ", ex);
			}
		}
	}
	
	/**
	 * Stops the events objects before destroying the ORB pool, since the events manager was built
	 * on the shared OrbHelper; the shared ORB is released back before the pool is destroyed.
	 */
	private synchronized void  destroyPriv()	{
		if ( eventsManager != null )	{
			eventsManager.shutdown();
			eventsManager = null;
		}
		if ( eventsAppletServer != null )	{
			eventsAppletServer.stopServer();
			eventsAppletServer = null;
		}
		if ( orbPool != null )	{
	        if(orbh != null) {
	            orbPool.releaseORB(orbh.orb);
	        }
			// close all ORB's and destroy the connection pool
			orbPool.destroy();
			orbPool = null;
			orbh = null;
		}
	}

	public static synchronized void  destroy()	{
		if ( contextData != null )	{
			contextData.destroyPriv();
			// With contextData null, guarded accessors return null and a later init can build a
			// fresh instance.
			contextData = null;
		}
	}
	
	/**
	 * Assumes init has already assigned contextData; every setting is written onto that instance.
	 */
	private static synchronized void loadConfig(ServletContext sc, ConfigCtx xcfg) {
		
		Davlog.setLogLevel(xcfg.debug);
		log.info("Server info: " + sc.getServerInfo());
		log.info("java.runtime.version : " +
					System.getProperty("java.runtime.version"));
		log.info("load context configuration:");
		log.info("debug:  " + Davlog.getLogLevel());
		
		context = sc;			
		
		contextData.nsAddr = xcfg.nameService;

	    // Pool parameters come from xcfg.orbPoolParams plus the name service address; one ORB is
	    // borrowed here only for diagnostic logging and returned in the finally block.
	    OrbPool.Params opara = new OrbPool.Params(xcfg.orbPoolParams);
	    opara.setNameServiceAddress(contextData.nsAddr);
	    contextData.orbPool = new OrbPool(opara);
	    ORB orb = contextData.orbPool.acquireORB();
	    
	    try {
	    	OrbHelper orbh = new OrbHelper(orb);
	    	
	    	StringBuffer sb = new StringBuffer();
	    	sb.append("\n  org.omg.CORBA.ORB implementation class: ").append(orb.getClass().getName());
	    	String s;
	    	// Chooses exactly one repository source: name service, else repository address, else
	    	// IOR file; only the chosen branch assigns its field, so configured alternatives stay
	    	// null.
	    	if ( contextData.nsAddr != null )	{
	    		sb.append("\n  NameService address: ");
				sb.append(contextData.nsAddr);
				if ( (s = xcfg.repositoryBindingPath) != null )	{
					contextData.repositoryBindingPath = s;
				}
				if ( (s = xcfg.notificationChannelBindingPath) != null )	{
					contextData.notificationChannelBindingPath = s;
				}
		    	// Failure to reach the name service is only logged; configuration continues with
		    	// the remaining settings.
		    	try {
		    		IOR nsior = new IOR(orbh.getNameService(), orb);
		    		sb.append("\n  NameService actual corbaloc URL: ");
					nsior.getCorbalocURL(sb);
		    		sb.append("\n  NameService Notification Channel binding path: ");
		    		sb.append(contextData.notificationChannelBindingPath);
		    		sb.append("\n  NameService Repository binding path: ");
		    		sb.append(contextData.repositoryBindingPath);
		    	}
		    	catch( Exception ex )	{
		    		log.error("obtaining NameService: " + ex);
		    	}
		    } else
		    if ( (contextData.repAddr = xcfg.repository) != null )	{
		    	sb.append("\n  Repository address: ");
		    	sb.append(contextData.repAddr);
		    } else
		    if ( (contextData.iorFile = xcfg.dbIor) != null )	{
		    	sb.append("\n  Repository IOR file name: ");
		    	sb.append(contextData.iorFile);
		    }
		    
		    if(sb.length() > 0) {
		        log.info(sb.toString());
		    }
	    }
	    finally {
	    	// Returns the borrowed ORB even if building the diagnostic text throws.
	    	contextData.orbPool.releaseORB(orb);
	    }

	    String s;
	    if ( (s = xcfg.sessionTimeout) != null )	{
			// For example "600" gives 600; a non-numeric value throws NumberFormatException, which
			// init catches, so every later setting keeps its default.
			contextData.sessionTimeout = Integer.valueOf(s);
	    }
		log.info("sessionTimeout: " + contextData.sessionTimeout);
		
	    contextData.loginName = xcfg.loginName;
		if ( contextData.loginName == null )	{
			contextData.loginName = "guest";
		}
		log.info("loginName: " + contextData.loginName);
		
	    contextData.loginPassword = xcfg.loginPassword;
		if ( contextData.loginPassword == null )	{
			contextData.loginPassword = "";
		}
		// Logs one asterisk per character, so "abc" appears as "***" and an empty password as
		// nothing.
		char[] pass = new char[contextData.loginPassword.length()];
		Arrays.fill(pass,'*');
		log.info("loginPassword: " +  new String(pass));

	    // Trimmed, case-insensitive match: " Form " gives AUTHORIZATION_FORM (2); any unrecognised
	    // value leaves AUTHORIZATION_NONE.
	    if ( (s = xcfg.authorizationMode) != null )	{
	    	s = s.trim();
			if ( s.compareToIgnoreCase("basic") == 0 )	{
				contextData.authorizationMode = AUTHORIZATION_BASIC;
			}
			else if ( s.compareToIgnoreCase("form") == 0 )	{
				contextData.authorizationMode = AUTHORIZATION_FORM;
		    }
	    }
	    log.info("authorizationMode: " + contextData.authorizationMode);
	    
	    contextData.eventsAppletServerAddress = xcfg.eventsAppletServerAddress;
	    if ( contextData.eventsAppletServerAddress != null )	{
	    	log.info("eventsAppletServer addr: " + contextData.eventsAppletServerAddress);
	    	// create and start events applet server
	    	contextData.getEventsAppletServerPriv();
	    }
	    
	    if ( (s = xcfg.xmlDefaultToSource) != null && s.trim().equals("false") )	{
	    	contextData.xmlDefaultToSource = false;
	    }
		
	    // Falls back to fixed paths under /SysConfig when site config or page accessories paths
	    // are not configured.
	    if ( (s = xcfg.siteConfig) != null )	{
	    	s = s.trim();
	    }
	    else	{
	    	s = "/SysConfig/siteConfig.cfg";
	    }
	    contextData.siteConfigCache = new SiteConfigCache(s);
	    
	    if ( (s = xcfg.pageAccessories) != null )	{
	    	s = s.trim();
	    }
	    else	{
	    	s = "/SysConfig/pageAccessories.cfg";
	    }
	    contextData.pageAccessoriesCache = new PageAccessoriesCache(s);
	    
	    contextData.propertyCache = new PropertyCache();
 	}


    // generate internal counter value
    
    public static int incrCounter()
    {
        int i;
        // Locking on the singleton makes each returned value unique; the first call returns 1.
        synchronized( contextData )	{
        	i = ++contextData.counter;
        }
        return i;
    }

	/**
	 * Caches the host name on first use; on UnknownHostException it caches "" so the lookup is not
	 * retried. Concurrent first calls may each perform the lookup.
	 */
	public static String getHostName() {
		if ( contextData.hostName != null )	{
			return contextData.hostName;
		}
		try {
			contextData.hostName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException ex) {
			contextData.hostName = "";
		}
		return contextData.hostName;
	}

	public static String getLoginName() {
		return contextData.loginName;
	}

	public static String getLoginPassword() {
		return contextData.loginPassword;
	}
	

	/**
	 * Uses the shared OrbHelper and returns the cached repository when one exists.
	 */
	public static Repository getRepository()	{
		return contextData.getRepositoryImpl(contextData.getOrbHelperImpl(),false);
	}
	
    /**
     * With checkIsActive, returns null when EomDb.pingRepository reports false or anything throws;
     * otherwise behaves like getRepository().
     */
    public static Repository getRepository(boolean checkIsActive)	{
    	if ( checkIsActive )	{
    		try {
				Repository rep = ContextData.getRepository();
				if ( rep != null )	{
					if ( !EomDb.pingRepository(rep,1000L,true) )	{
						rep = null;
					}
				}
				return rep;
			} catch (Exception ex) {
				log.error("getRepository:",ex);
				return null;
			}
		}
    	else	{  
    		return getRepository();
    	}
    }

   
    /**
     * Resolves a reference when newInstance is set or nothing is cached, provided orbh is
     * non-null; otherwise it returns the cache, possibly null. Name service resolution wins, then
     * repAddr, then iorFile. Only results obtained with newInstance false are cached; a null
     * result is not cached, so the next call retries.
     */
    private Repository getRepositoryImpl(OrbHelper orbh, boolean newInstance) {
    	if ( (newInstance || repository == null) && orbh != null ) {
			Repository rep = null;
	    	if ( nsAddr != null && repositoryBindingPath != null )	{
	  			try {
	  				rep = RepositoryHelper.narrow(orbh.resolveNamingPath(repositoryBindingPath));
				} catch (Exception ex) {
					log.error("getRepositoryImpl: " + repositoryBindingPath,ex);
				}
	  		}
	  		else if ( repAddr != null || iorFile != null )	{
	  			String s = repAddr;
	  			if ( s == null )	s = iorFile;
	  			try {
					rep = (Repository)orbh.deserialize(s);
				} catch (Exception ex) {
					log.error("getRepositoryImpl: " + s,ex);
				}
	  		}
	  		if ( rep != null && !newInstance )	{
	  			repository = rep;
	  			log.debug("Repository version: " + EomDb.getRepositoryVersion(rep));
	  		}
	  		return rep;
    	}
    	else	{
    		return repository;
    	}
	}

	/**
	 * Double-checked creation under the instance lock; the manager runs as a daemon thread on the
	 * shared OrbHelper and the notification channel path. Returns null when no OrbHelper can be
	 * made because there is no ORB pool.
	 */
	private EventsManager getEventsManagerPriv() {
    	if ( eventsManager != null )	{
    		return eventsManager;
    	}
    	else if ( getOrbHelperImpl() != null )	{
    		synchronized ( this )	{
		    	if ( eventsManager == null )	{
			    	eventsManager = new com.evmefen.eom.events.EventsManager(getOrbHelperImpl(),notificationChannelBindingPath);
			    	eventsManager.setDaemon(true);
			    	eventsManager.start();
		    	}
		    	return eventsManager;
	    	}
    	}
    	else	{
    		return null;
    	}
	}

	public static EventsManager getEventsManager() {
  		if (contextData != null) {
			return contextData.getEventsManagerPriv();
  		}
  		else	{
  			return null;
  		}
	}

	/**
	 * Same double-checked pattern; the server exists only when an address was configured,
	 * otherwise null.
	 */
	private EventsAppletServer getEventsAppletServerPriv() {
    	if ( this.eventsAppletServer != null )	{
    		return this.eventsAppletServer;
    	}
    	else if ( eventsAppletServerAddress != null )	{
    		synchronized ( this )	{
		    	if ( this.eventsAppletServer == null )	{
			    	this.eventsAppletServer = new EventsAppletServer();
			    	this.eventsAppletServer.start(eventsAppletServerAddress,true);
		    	}
		    	return this.eventsAppletServer;
	    	}
    	}
    	else	{
    		return null;
    	}
	}

	public static EventsAppletServer getEventsAppletServer() {
  		if (contextData != null) {
			return contextData.getEventsAppletServerPriv();
  		}
  		else	{
  			return null;
  		}
	}

	/**
	 * Looks up accessories for the metadata's work folder with help from the site config cache;
	 * exceptions are logged and turned into null.
	 */
	private PageAccessories getPageAccessoriesPriv(SystemMetadata smeta, EomDb db) {
		try {
			return pageAccessoriesCache.getPageAccessories(smeta.getWorkFolder(), siteConfigCache, db);
		} catch (Exception ex) {
			log.error("get page accessories: " + ex);
			return null;
		}
	}

	public static PageAccessories getPageAccessories(SystemMetadata smeta, EomDb db) {
  		if (contextData != null) {
			return contextData.getPageAccessoriesPriv(smeta, db);
  		}
  		else	{
  			return null;
  		}
	}

	/**
	 * Not guarded against a missing singleton, but any exception, including one from that, is
	 * logged and returned as null.
	 */
	public static PageAccessories getPageAccessories(String pageAccessoriesPath, EomDb db) {
		try {
			return contextData.pageAccessoriesCache.getPageAccessories(pageAccessoriesPath,db);
		} catch (Exception ex) {
			log.error("get page accessories: " + ex);
			return null;
		}
	}

	public static Property getProperty(String propertyPath, EomDb db) {
		try {
			return contextData.propertyCache.getProperty(propertyPath,db);
		} catch (Exception ex) {
			log.error("get property: " + ex);
			return null;
		}
	}

	/**
	 * Site config is keyed by the database's user name; exceptions propagate to the caller.
	 */
	private SiteConfig getSiteConfigPriv(EomDb db) throws Exception {
		return siteConfigCache.getSiteConfig(db.getUserName(), db);
	}

	public static SiteConfig getSiteConfig(EomDb db) throws Exception {
		if (contextData != null) {
			return contextData.getSiteConfigPriv(db);
  		}
  		else	{
  			return null;
  		}
	}

	/**
	 * Requires the singleton to exist, since the lock object is read before the try block.
	 */
	public static Object getAttribute(String key) {
		synchronized (contextData.attributeCache)	{
			try {
				return contextData.attributeCache.get(key);
			} catch (Exception ex) {
				log.error("getAttribute: " + ex);
				return null;
			}
		}
	}

	public static void setAttribute(String key, Object value) {
		synchronized (contextData.attributeCache)	{
			try {
				contextData.attributeCache.put(key,value);
			} catch (Exception ex) {
				log.error("setAttribute: " + ex);
			}
		}
	}

	/**
	 * Builds a fresh OrbHelper from nsAddr, separate from the pool and the shared helper; returns
	 * null if construction fails.
	 */
	private OrbHelper createOrbHelperImpl() {
		try {
			return new OrbHelper(nsAddr);
		} catch (Exception ex) {
			log.error("new OrbHelper: " + ex);
			return null;
		}
	}

	/**
	 * Always asks for a new instance, so the result is handed to the caller and never stored in
	 * the repository cache.
	 */
	private Repository createRepositoryImpl(OrbHelper orbh) {
		return getRepositoryImpl(orbh,true);
	}
	
	public static OrbHelper createOrbHelper() {
		if (contextData != null) {
    		return contextData.createOrbHelperImpl();
  		}
  		else	{
  			return null;
  		}
	}

	public static Repository createRepository(OrbHelper orbh) {
		if (contextData != null) {
    		return contextData.createRepositoryImpl(orbh);
  		}
  		else	{
  			return null;
  		}
	}
	
    public static OrbHelper getOrbHelper()	{
    	if ( contextData != null )	{
			return contextData.getOrbHelperImpl();
		}
		else	{
			return null;
		}
	}
    
    /**
     * Get a static reference of the ORB pool (used when loadConfig() is not
     * called).
     */
    public static OrbPool getOrbPool() {
  		// Fast path is unsynchronized; otherwise, under the class lock, creates a bare ContextData
  		// and a default OrbPool. A singleton created here makes a later init skip configuration.
  		if ( contextData != null && contextData.orbPool != null )	{
  			return contextData.orbPool;
  		}
  		else	{
  			synchronized ( ContextData.class ) {
  				if ( contextData == null )	contextData = new ContextData();
  				if ( contextData.orbPool == null ) {
  					contextData.orbPool = new OrbPool();
  				}
  			}
  			return contextData.orbPool;
  		}
    }

    /**
     * Borrows one ORB on first call and keeps it until destroyPriv releases it; returns null while
     * no pool exists.
     */
    private synchronized OrbHelper getOrbHelperImpl() {
    	if ( orbh == null && orbPool != null ) {
    		orbh = new OrbHelper(orbPool.acquireORB()); 
    	}
    	return orbh;
    }

    public static SessionPool.Params getSessionPoolParams()	{
    	if ( contextData != null )	{
			return contextData.getSessionPoolParamsImpl();
		}
		else	{
			return null;
		}
	}

    /**
     * Needs name service configuration and a login name; otherwise null, which lets callers detect
     * a setup without a name service.
     */
    private SessionPool.Params getSessionPoolParamsImpl()	{
    	if ( nsAddr != null && repositoryBindingPath != null && loginName != null )	{
    		return new SessionPool.Params(nsAddr, repositoryBindingPath, loginName, loginPassword, null);
    	}
    	else	{
    		return null;
    	}
	}

	/**
	 * Configures the root logger only when it has no appenders, so an existing log4j setup takes
	 * precedence; a null file logs to the console.
	 */
	@SuppressWarnings("unchecked")
	protected void initLog(File f, String rootLevel)	{
		if ( rootLevel == null )	rootLevel = "debug";
		Logger r = Logger.getRootLogger();
		Enumeration e = r.getAllAppenders();
		if ( !e.hasMoreElements() )	{
			PatternLayout lay = new PatternLayout("%d{ISO8601} %-5p [%t] %c %x - %m%n");
			try {
				if ( f == null )	{
					r.addAppender(new ConsoleAppender(lay));
				}
				else	{
					RollingFileAppender rfa = new RollingFileAppender();
					rfa.setLayout(lay);
					rfa.setFile(f.getAbsolutePath());
					// Five backups and an unbounded size limit mean rollover happens only through
					// the explicit rollOver call below, once per startup, giving each run a fresh
					// file.
					rfa.setMaxBackupIndex(5);
					rfa.setMaximumFileSize(Long.MAX_VALUE);
					rfa.activateOptions();
					rfa.rollOver();
					r.addAppender(rfa);
				}
				// Temporarily uses INFO so the log location message is written before the
				// requested root level applies.
				r.setLevel(Level.INFO);
				if ( f != null )	{
					log.info("Log file canonical path: " + f.getCanonicalPath());
				}
				else	{
					log.info("logging to the console");
				}
				// An unrecognised level name falls back to INFO.
				r.setLevel(Level.toLevel(rootLevel,Level.INFO));
			} catch (Exception ex) {
				// Logging may not work at this point, so the failure goes to standard error.
				if ( f != null )	{
					System.err.println(f.getPath() + " : init log err: " + ex);
				}
				else	{
					System.err.println("init log to console err: " + ex);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	public File getLogFile()	{
		Logger r = Logger.getRootLogger();
		Enumeration e = r.getAllAppenders();
		while ( e.hasMoreElements() )	{
			Object o = e.nextElement();
			if ( o instanceof FileAppender )	{
				return new File(((FileAppender)o).getFile());
			}
		}
		return null;
	}
	
}
