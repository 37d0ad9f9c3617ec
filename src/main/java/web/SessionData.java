/*
 * Wraps an EOM repository session in a reference-counted object that servlet requests share
 * through an HTTP session attribute, cookies or request parameters. Each instance borrows an ORB
 * from a shared pool, holds an EOM session plus the repository, file-system and admin references
 * resolved from it, and is registered in a static map under a random key when it is first
 * acquired. The getSessionData family picks or creates the instance for a request, trying an IOR
 * parameter, a key or bound attribute, a token, an aggregation id, cookies, and then Basic or
 * default login. The last release destroys an owned EOM session, unregisters the key and returns
 * the ORB, while a background thread started with the first instance pings owned sessions every
 * five minutes and tears down the ones that fail or stay unheld.
 */
package web;

import EOM.FileSystemAdmin;
import EOM.FileSystemAdminHelper;
import EOM.Folder;
import EOM.ObjectNotFound;
import EOM.PermissionDenied;
import EOM.Repository;
import EOM.RepositoryAdmin;
import EOM.RepositoryAdminHelper;
import EOM.RepositoryError;
import EOM.RepositoryHelper;
import EOM.Session;
import EOM.SessionHelper;
import EOM.SessionItem;

import com.evmefen.wa.util.Base64;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.Locker;
import com.evmefen.wa.util.OrbHelper;
import com.evmefen.wa.util.OrbPool;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.log4j.Logger;
import org.omg.CORBA.Environment;
import org.omg.CORBA.Request;
import org.omg.CORBA.WrongTransaction;

/*****************************************************************************
 ** SessionData
 **
 ** Encapsulate methods to interract with Methode
 **
 *****************************************************************************/

public class SessionData implements HttpSessionBindingListener
{
	/**
	 * Shared by the nested refresher thread, which logs through SessionData.log.
	 */
	static final Logger log = Logger.getLogger("sdata");
	
	/**
	 * Names of the two cookies that carry a map key back to the server; the fat one lives a day,
	 * the thin one lasts the configured session timeout.
	 */
	public static final String FAT_COOKIE = "emfat";
	public static final String THIN_COOKIE = "emthin";
	/**
	 * 24 * 60 * 60 = 86400 seconds, used both as the fat cookie's max age and as the HTTP session
	 * timeout for objects that carry a token.
	 */
	public static final int A_DAY_SECONDS = 24 * 60 * 60;
	/**
	 * Five minutes in milliseconds (300000), used both as the refresher's sleep period and as the
	 * idle time after which an unheld object is torn down.
	 */
	public static final long CHECK_INTERVAL = 5 * 60 * 1000;
	public static final String APP_CONTROLLED = "app_controlled";

	/*
	 * Public domain 
	 */
	public String token;
	/**
	 * Wall-clock milliseconds of the last use; the refresher compares it with CHECK_INTERVAL, and
	 * cookie lookup prefers the most recent one.
	 */
	public long lastAccess;
	/**
	 * Only checked when authorizationMode is non-zero, where an unauthorized object is released
	 * and its HTTP session invalidated.
	 */
	public boolean authorized;
	/**
	 * Null means no live repository session; most lookups skip or discard objects in that state.
	 */
	public Session eomSession;
	public RepositoryAdmin repositoryAdmin;
	public FileSystemAdmin fileSystemAdmin;
	public Folder fsRoot;
	public Repository repository;

	/*
	 * Private domain 
	 */
	private OrbHelper orbh;
	/**
	 * Random 8-character key under which this object sits in sdataMap; it is also the value
	 * written into the cookies and accepted as the skey parameter.
	 */
	private String key;
	/**
	 * Created lazily, so the attribute getters must handle a null map.
	 */
	private HashMap attributes;
	/**
	 * Cached stringified reference of eomSession, filled on demand by getSourceIOR and reset when
	 * the session is destroyed.
	 */
	private String sourceIOR;
	/**
	 * Holder count: HTTP session bindings, cookie lookups and temporary holds each add one, and
	 * release tears the object down when the count reaches zero.
	 */
	private int shareCount;
	/**
	 * False for objects built on a session that belongs to someone else (IOR parameter or EomDb),
	 * so release leaves that session alive and the refresher does not probe it.
	 */
	private boolean isOwner = true;
	/**
	 * Credentials used to match pooled objects in userMap; they are only set for objects logged in
	 * with Basic or default credentials.
	 */
	private String user, passwd;
	/**
	 * Built lazily by getEomDb, or handed in by the EomDb constructor.
	 */
	private EomDb eomDb;
	/**
	 * Cached key returned by the remote SessionControl servlet; null until a prepareSession call
	 * returns a non-blank reply.
	 */
	private String remoteServletKey;
	private String methodeServletBaseURI;
	/**
	 * Matched against the wagid request parameter; a mismatch makes getSessionData drop this
	 * object and build one for the new id.
	 */
	private String aggregationId;
	/**
	 * Marks objects that may be handed to other HTTP sessions presenting the same credentials
	 * through userMap.
	 */
	private boolean toBeKeptInUserMap;

    /**
     * Set once by init from ContextData; every constructor except the EomDb one borrows an ORB
     * from it.
     */
    private static OrbPool orbPool;
    /**
     * Single probing thread, started by init and stopped by destroy.
     */
    private static SessionsRefresher sessionRefresher;
 	/**
 	 * Registry from key to instance; every read and write is done while holding its monitor.
 	 */
 	private static Map<String, SessionData> sdataMap =
		new HashMap<String, SessionData>();	
 	/**
 	 * Maps a user name to a LinkedList of logged-in instances that can be reused for the same user
 	 * and password.
 	 */
 	private static Map userMap = new HashMap();

	/**
	 * Bits of flags that make the repository version and the name/base URI be logged only once per
	 * class load.
	 */
	private static final byte F_VERSION = 1;
	private static final byte F_NAME_AND_BASE_URI = 2;
	private static byte flags;
	/**
	 * Source of the random bytes for map keys.
	 */
	private static final SecureRandom secureRandom = new SecureRandom();

	/*****************************************************************************
	 * HttpSessionBindingListener implementation
	 *****************************************************************************/
	public void valueBound(HttpSessionBindingEvent event)
	{
		// The servlet container calls this when the object is stored as a session attribute, so
		// each binding counts as one holder.
		if (log.isDebugEnabled())
			log.debug("SessionData bound");
		acquire();
	}

	/**
	 * Counterpart of valueBound: removing the attribute or invalidating the HTTP session drops
	 * that holder.
	 */
	public void valueUnbound(HttpSessionBindingEvent event)
	{
		if (log.isDebugEnabled())
			log.debug("SessionData unbound");
		release();
	}

	/*****************************************************************************
	 * static initialization
	 *****************************************************************************/
    private static void init()
    {
    	// Double-checked so that only the first constructor to arrive fetches the pool and starts
    	// the refresher thread.
    	if (orbPool == null)
	    synchronized(SessionData.class)
	    {
	    	if (orbPool == null)
	    	{
	    		orbPool = ContextData.getOrbPool();
	    		sessionRefresher = new SessionsRefresher();
	    		sessionRefresher.start();
	    	}
	    }	    
    }

	/*****************************************************************************
	 * instance 
	 *****************************************************************************/
	public SessionData()
	{
		super();

		if (orbPool == null)
			init();

		// Each instance keeps its own pooled ORB until release or a failed openEomSession hands it
		// back.
		orbh = new OrbHelper(orbPool.acquireORB());
		try
		{
			repository = ContextData.createRepository(orbh);
			// Only the first successfully created instance logs the repository version; later ones
			// return here. A failure is only logged, leaving repository null.
			if ((flags & F_VERSION) != 0)
				return;
			flags |= F_VERSION;
			log.info("repository version: " + EomDb.getRepositoryVersion(repository));
		}
		catch (Exception ex)
		{
			log.error("SessionData: " + ex);
		}
	}

	/**
	 * Binding through the HTTP session makes the session attribute the first holder, so the new
	 * object is already mapped under a key.
	 */
	public SessionData(HttpSession session)
	{
		this();
		bind(session);
	}

    /**
     * Reuses the session, repository and ORB of an existing EomDb instead of borrowing a pool ORB,
     * so orbh stays null and getOrbHelper builds a helper from the EomDb.
     */
    public SessionData(EomDb db) throws PermissionDenied, ObjectNotFound, RepositoryError
    {
        eomDb = db;
        eomSession = eomDb.getSession();
        repository = eomDb.getRepository();
        isOwner = false;
        sourceIOR = eomDb.getIOR();
        authorized = true;
        getInitialReferences();
    }

	/**
	 * Attaches to a repository session given as a stringified object reference; the object does
	 * not own that session, so releasing it leaves the session alive.
	 */
	protected SessionData(String sessionIOR) throws Exception
	{
		super();

		if (orbPool == null)
			init();

		orbh = new OrbHelper(orbPool.acquireORB());

		try
		{
			// The first attempt gets the repository through the session itself; any failure falls
			// back to the shared repository lookup below.
			eomSession = SessionHelper.narrow(orbh.orb.string_to_object(sessionIOR));
			repository = RepositoryHelper.narrow(eomSession.resolve_initial_references("Repository"));
		}
		catch (Exception ex)
		{
			// The session reference is narrowed again here because the failure above may have come
			// from either the narrow or the resolve call.
			try
			{
				eomSession = SessionHelper.narrow(orbh.orb.string_to_object(sessionIOR));
			}
			catch (Exception ex1)
			{
				// An invalid or stale IOR: the ORB goes back to the pool.
				orbPool.releaseORB(orbh.orb);
				throw ex1;
			}
			// Fallback when the session could not resolve its own Repository reference.
			repository = ContextData.createRepository(orbh);
		}
		isOwner = false;
		sourceIOR = sessionIOR;
		authorized = true;
		getInitialReferences();
	}

	/**
	 * Generates a unique key and registers this object in sdataMap; the key is returned only by
	 * the call that creates it, and null is returned when a key already exists.
	 */
	public String map()
	{
		if (key == null)
		{
			synchronized(sdataMap)
			{
				// Rechecked under the map lock so that two threads cannot both generate a key for
				// the same object.
				if (key == null)
				{
					/*
					 * generate key
					 */
					final byte KEY_ALPHABET[] = {
						'_', '-', 
						'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', 
						'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 
						'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
					// Two cycles turn 3 source bytes into 4 output characters each: SEED_LEN = (2
					// * 4) / 3 * 3 = 6 random bytes, giving an 8-character key.
					final int SRCINCR = 3, DSTINCR = 4, CYCLES = 2, SEED_LEN = (CYCLES * DSTINCR) / SRCINCR * SRCINCR;
					byte[] seed = new byte[SEED_LEN];
					int clashes = 0;

					for(;;)
					{
						byte[] dest = new byte[CYCLES * DSTINCR];
						// A fresh seed is drawn on each pass, so after a clash the next key is
						// independent of the previous one.
						secureRandom.nextBytes(seed);
						for(int srci = 0, dsti = 0; srci < SEED_LEN; srci += SRCINCR, dsti += DSTINCR)
						{
							// Packs three unsigned bytes into a 24-bit value. For example, bytes
							// 0x01, 0x02, 0x03 give c = 0x010203, whose 6-bit groups are 0, 16, 8
							// and 3.
							int c = ((seed[srci] & 0xff) << 16) | ((seed[srci + 1] & 0xff) << 8) | (seed[srci + 2] & 0xff);
							// c has at most 24 bits, so c >> 18 is already 0..63 and needs no
							// mask, while the lower groups are masked with 0x3f to stay inside the
							// 64-entry alphabet.
							dest[dsti] = KEY_ALPHABET[c >> 18];
							dest[dsti + 1] = KEY_ALPHABET[(c >> 12) & 0x3f];
							dest[dsti + 2] = KEY_ALPHABET[(c >> 6) & 0x3f];
							dest[dsti + 3] = KEY_ALPHABET[c & 0x3f];
						}
						key = new String(dest);
						// Clashes with a live key are retried without limit; the counter only
						// feeds the debug log.
						if (sdataMap.containsKey(key))
						{
							log.debug("clash generating key - " + clashes);
							clashes++;
						}
						else
							break;
					}
				}
				// Registration and the first lastAccess stamp happen under the same lock as key
				// generation, so the refresher never sees a mapped object that has a zero
				// lastAccess.
				sdataMap.put(key, this);			
				lastAccess = System.currentTimeMillis();
			}
		}
		else
			return null;
		return key;
	}

	public int acquire()
	{
		synchronized (this)
		{
			// Only the transition from zero to one maps the object. After a full release,
			// shareCount is a large negative number, so a late acquire cannot bring it back to one
			// and re-register it.
			if (++shareCount == 1)
			{
				if (key == null)
					map();
			}
			return shareCount;
		}
	}

	public int release()
	{
		synchronized (this)
		{	
			// The last holder destroys the repository session, but only when this object owns it.
			if (--shareCount == 0)
			{
				if (eomSession != null)
				{
					boolean locked = false;
				    if (isOwner)
				    {
				    	String sior;
					    // When a source IOR is available, the session destruction is wrapped in
					    // Locker.lock on that string, and unlocking only happens if the lock call
					    // returned true.
					    if ((sior = getSourceIOR()) != null)
					  		locked = Locker.lock(sior);
						try
					    {
					    	// A failure to destroy the session is only logged; the references are
					    	// cleared below either way.
					    	EomDb.release(eomSession);
							log.debug("session destroyed");
						}
				        catch (Exception ex)
				        {
			            	log.error("session destroy: " + ex);
				        }
				        finally
				        {
				        	if (locked)
				        		Locker.unlock(sior);
				        }
					}
					eomSession = null;
					sourceIOR = null;
					authorized = false;
				}
			}
			
			if (shareCount == 0)
			{
				// A large negative sentinel marks the object as dead: later releases keep it below
				// zero so this teardown runs once, and acquire cannot reach one again.
				shareCount = -1073741824;
				// Unregisters the key, and for pooled objects also takes the user's head entry off
				// userMap.
				removeSessionDataImpl(key);
				token = null;
				eomSession = null;
				eomDb = null;
				repositoryAdmin = null;
				fileSystemAdmin = null;
				fsRoot = null;
				repository = null;
				sourceIOR = null;
				attributes = null;
				// The ORB goes back to the pool only once, because orbh is nulled here and
				// openEomSession nulls it the same way on failure.
				if (orbh != null)
				{
					if (orbh.orb != null && orbPool != null)
						orbPool.releaseORB(orbh.orb);
					orbh = null;
				}
			}
			
			return shareCount;
		}
	}

	/* 
	 * sdata.release() until session is terminated (used when self destroying)
	 */	
	public void releaseAll()
	{
		// The extra acquire makes the loop work from any count. For example, a count of 2 becomes
		// 3, then release returns 2, 1 and finally the negative sentinel, which stops the loop; an
		// already dead object just moves its sentinel up and down by one.
		acquire();
		while (release() > 0);
	}

	/**
	 * Shuts the class down: the refresher is stopped first, then every registered object is fully
	 * released.
	 */
	public static void destroy()
	{
		if (sessionRefresher != null)
		{
		    synchronized(SessionData.class)
		    {
			    if (sessionRefresher != null)
				{
					// The flag is set before the interrupt so that the thread, when woken from its
					// five-minute sleep, exits instead of probing again.
					sessionRefresher.terminated = true;
					sessionRefresher.interrupt();
					sessionRefresher = null;
				}
		    }
		}
	    
 		synchronized(sdataMap)
		{
			int count = 0;
			Set <Map.Entry <String, SessionData>> entries = sdataMap.entrySet();
			if (entries.size() > 0)
			{
				Iterator it = entries.iterator();
				while (it.hasNext())
				{
					Map.Entry<String, SessionData> kv = (Map.Entry<String, SessionData>)it.next();
					// The entry is removed through the iterator before releaseAll, because
					// release's own removeSessionDataImpl would otherwise change the map in the
					// middle of the iteration; the nested remove then finds nothing, so userMap is
					// left untouched.
					it.remove();
					SessionData sdata = kv.getValue();
					if (sdata != null)
						sdata.releaseAll();
				}
			}
		}
		
	}

	/**
	 * Tries only the head of the user's pool per call, and returns an object that is no longer
	 * held in userMap; the caller binds it to its HTTP session.
	 */
	protected static SessionData popFromUserMap(String user, String passwd)
	{
		synchronized (userMap)
		{
			LinkedList ll = (LinkedList)userMap.get(user);
			if (ll != null && ll.size() > 0)
			{
				SessionData sd = (SessionData)ll.removeFirst();
				// A head whose key is no longer registered has been torn down, so it is dropped
				// from the list and nothing is returned.
				if (getSessionDataImpl(sd.key) != sd)
					return null;
				// A password mismatch rotates the head to the tail, so a different entry is tried
				// on the next call.
				if (sd.passwd.equals(passwd))
					return sd;
				ll.add(sd);
			}
			return null;
		}
	}

	/**
	 * Appends this object to its user's pool; nothing happens unless the object was marked
	 * poolable at login.
	 */
	void pushToUserMap()
	{
		if (toBeKeptInUserMap)
		{
			synchronized (userMap)
			{
				LinkedList ll = (LinkedList)userMap.get(user);
				if (ll == null)
					ll = new LinkedList();
				/* TODO: check for clashes (duplicates) due to concurrency and release this in case */
				ll.add(this);
				userMap.put(user, ll);
			}
		}
	}
	
	/**
	 * The map removal happens under the lock, but the userMap step is done outside it, after the
	 * entry is already gone.
	 */
	protected static void removeSessionDataImpl(String key)
	{
		SessionData sdata;
		
		synchronized (sdataMap)
		{
			sdata = sdataMap.remove(key);
		}
		// popFromUserMap only checks the list head, and since this key is now unregistered, the
		// object is dropped from the list if it sits at the head.
		if (sdata != null && sdata.toBeKeptInUserMap)
			popFromUserMap(sdata.user, sdata.passwd); /* erase sdata from user map */
	}
	
	protected static SessionData getSessionDataImpl(String key)
	{
		synchronized (sdataMap)
		{
			return sdataMap.get(key);
		}
	}

	/* public access methods */
	public synchronized void setAttribute(String key, Object val)
	{
		if (attributes == null)
			attributes = new HashMap();
		// A null value removes the key instead of storing null.
		if (val != null)
			attributes.put(key, val);
		else
			attributes.remove(key);
	}

	/**
	 * Merges into the existing attributes instead of replacing them; a null map only forces the
	 * attributes map to be created.
	 */
	public synchronized void setAttributes(Map map)
	{
		if (attributes == null)
			attributes = new HashMap();
		if (map != null)
			attributes.putAll(map);
	}

	public synchronized Object getAttribute(String key)
	{
		if (attributes != null)
			return attributes.get(key);
		else
			return null;
	}

	public synchronized String getStringAttribute(String key) 
	{
		if (attributes != null)
		{
			Object o = attributes.get(key);
			if (o != null && o instanceof String)
				return (String)o;
			// A String[] value (the shape of request parameter values) yields its first element,
			// and any other type yields null.
			if (o != null && o instanceof String[])
				return ((String[])o)[0];
		}
		return null;		
	}

	/**
	 * Returns a snapshot array, so later attribute changes do not affect it; the result is empty
	 * when no attribute was ever set.
	 */
	public synchronized String[] getAttributeNames()
	{
		if (attributes != null)
		{
			Set set = attributes.keySet();
			return (String[])set.toArray(new String[set.size()]);
		}
		else
			return new String[0];
	}

	public String getKey()
	{
		return key;
	}
	
	public String getSourceIOR()
	{
		// Stringifies the session reference once and caches it. The result is null when there is
		// no session or no ORB, for example after release or for objects built from an EomDb.
		if (sourceIOR != null)
			return sourceIOR;
		else if (eomSession != null && orbh != null && orbh.orb != null)
			return sourceIOR = orbh.orb.object_to_string(eomSession);
		else
			return null;
	}

	public void setSourceIOR(String ior)
	{
		sourceIOR = ior;
	}

	public OrbHelper getOrbHelper()
	{
		// Objects built from an EomDb have no pooled ORB, so a new helper around the EomDb's ORB
		// is built on every call.
		if (orbh != null)
			return orbh;
		else if (eomDb != null)
			return new OrbHelper(eomDb.getOrb(), null); 
		return null;
	}

	public Session getSession()
	{
		return eomSession;
	}
	
	/*
	 * Utilities
	 */

	public static String sidToSkey(String sid)
	{
		// Tokens are compared by reference below, so the lookup only matches a stored token that
		// is the same interned String instance.
		sid = sid.intern();
 		synchronized(sdataMap)
		{
			Set <Map.Entry <String, SessionData>> entries = sdataMap.entrySet();
			if (entries.size() > 0)
			{
				Iterator it = entries.iterator();
				while (it.hasNext())
				{
					Map.Entry<String, SessionData> kv = (Map.Entry<String, SessionData>)it.next();
					SessionData sd = kv.getValue();
					// This is a linear scan over every registered object while holding the map
					// lock.
					if (sd.token == sid)
						return sd.key;
				}
			}
		}
		return null;
	}
	
	/**
	 * Yields null for an unknown or null key, otherwise the object's lazily built EomDb.
	 */
	public static EomDb skeyToEomDb(String skey)
	{
		SessionData sd;
		
		if ((sd = getSessionDataImpl(skey)) != null)
			return sd.getEomDb();
		else
			return null;
	}
	
	public static EomDb sidToEomDb(String sid)
	{
		return skeyToEomDb(sidToSkey(sid));
	}
	
	/**
	 * Masks a string with one '*' per character, for example "abc" becomes "***", so only its
	 * length shows.
	 */
	static String hide(String s)
	{
		char[] stars = new char[s.length()];
		Arrays.fill(stars, '*');
		return new String(stars);
	}

	/* escapes text taken from the repository before it is written into the HTML report */
	private static String escapeHtml(Object o)
	{
		// Null stays null, so StringBuffer.append writes "null" for a missing value; every other
		// value is converted with String.valueOf before the five HTML-special characters are
		// replaced.
		if (o == null)
			return null;
		String s = String.valueOf(o);
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);
			switch (ch)
			{
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '&': out.append("&amp;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(ch);
			}
		}
		return out.toString();
	}

	/**
	 * Counts only registered objects that still hold a live repository session.
	 */
	public static int getSessionsCount()
	{
 		synchronized(sdataMap)
		{
			int count = 0;
			Set <Map.Entry <String, SessionData>> entries = sdataMap.entrySet();
			if (entries.size() > 0)
			{
				Iterator it = entries.iterator();
				while (it.hasNext())
				{
					Map.Entry<String, SessionData> kv = (Map.Entry<String, SessionData>)it.next();
					SessionData sdata = kv.getValue();
					if (sdata.eomSession != null)
						count++;
				}
			}
			return count;
		}
	}
    
	static class Counter
	{
		/**
		 * Starts at one because a Counter is only created when its name is first seen.
		 */
		int count = 1;		
	}
	
	/**
	 * Writes two reports: a count of local objects, then a listing of every repository session,
	 * which is fetched through a temporary admin login. If the admin part fails, it is logged and
	 * whatever was built up to that point is still printed.
	 */
	public static void showSessionsAsHtml(PrintWriter w)
	{
		int win = 0, other = 0, nullsess = 0, pos = 0;
 		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		StringBuffer sb = new StringBuffer();
		
		sb.append("<table>");
 		synchronized(sdataMap)
		{
			Set <Map.Entry <String, SessionData>> entries = sdataMap.entrySet();
			if (entries.size() > 0)
			{
				Map perapp = new HashMap();
				Map peruser = new HashMap();
				Iterator it = entries.iterator();
				while (it.hasNext())
				{
					Map.Entry<String, SessionData> kv = (Map.Entry<String, SessionData>)it.next();
					SessionData sdata = kv.getValue();
					// Objects without a live session are tallied in nullsess but are not printed.
					if (sdata.eomSession != null)
					{
						// Objects that carry a token are reported as preview sessions, and all
						// others as web sessions.
						if (sdata.token != null)
							win++;
						else
							other++;
					}
					else
						nullsess++;
				}
				sb.append("<tr><td><b>Preview sessions:</b></td><td>" + win + "</td></tr>");
				sb.append("<tr><td><b>Web sessions:</b></td><td>" + other + "</td></tr>");
			}
			else
				sb.append("<tr><td colspan=2><b>No servlet sessions</b></td></tr>");
		}
		sb.append("</table>");

		SessionData sdataAdmin = null;

		try
		{
			// The temporary instance borrows its own ORB. The acquire brings its count to one, so
			// the release in the finally block destroys the admin session it owns and returns that
			// ORB.
			sdataAdmin = new SessionData();
			sdataAdmin.acquire();
			// Logs in with the configured default credentials, regardless of who is viewing the
			// report.
			sdataAdmin.eomSession = EomDb.login(sdataAdmin.repository, ContextData.contextData.loginName, ContextData.contextData.loginPassword);
			EomDb.setClientInfo(sdataAdmin.eomSession, "", "AdminServlet");
			RepositoryAdmin ra = RepositoryAdminHelper.narrow(sdataAdmin.eomSession.resolve_initial_references("RepositoryAdmin"));
			SessionItem[] items = ra.list_sessions();
			
			// Sorts newest-modified first, with ties broken by name.
			Arrays.sort(items, new SessionItemsComparator());
			
			sb.append("<table>");
		    sb.append("<tr><td>&nbsp;</td></tr>\n");    
		    sb.append("<tr><td colspan=2><strong>All db sessions (").append(items.length).append("):</strong></td></tr>");
		    sb.append("<tr><td>&nbsp;</td></tr>\n");
			sb.append("<tr>\n");
			sb.append("<th align=left>&nbsp;Id&nbsp;</th>\n");
			sb.append("<th align=left>&nbsp;Created&nbsp;</th>\n");
			sb.append("<th align=left>&nbsp;Modified&nbsp;</th>\n");
			sb.append("<th align=left>&nbsp;User&nbsp;</th>\n");
			sb.append("<th align=left>&nbsp;Application&nbsp;</th>\n");
			sb.append("<th align=left>&nbsp;Computer&nbsp;</th>\n");
			sb.append("<th align=left>&nbsp;In transaction&nbsp;</th>\n");
		    sb.append("</tr>\n");
		    Map perapp = new HashMap();
		    Map peruser = new HashMap();
			for (int j = 0; j < items.length; j++)
			{
				SessionItem item = items[j];
				String sname = item.info.name;
				String user = item.info.creator;
				String app = item.session_info.application_name;
				// Per-user and per-application tallies are collected in the same pass as the rows;
				// an empty or null application name is counted as "Unknown".
				Counter c = (Counter)peruser.get(user);
				if (c != null)
					c.count++;
				else
					peruser.put(user, new Counter());
				if (app == null || app.equals(""))
					app = "Unknown";
				c = (Counter)perapp.get(app);
				if (c != null)
					c.count++;
				else
					perapp.put(app, new Counter());
				sb.append("<tr>\n");
				sb.append("<td>&nbsp;").append(escapeHtml(sname)).append("&nbsp;</td>\n");
				// The repository timestamps are in seconds, so they are scaled by 1000L into
				// milliseconds; the long literal keeps the product from overflowing an int.
				sb.append("<td>&nbsp;").append(df.format(new Date(item.info.created * 1000L))).append("&nbsp;</td>\n");
				sb.append("<td>&nbsp;").append(df.format(new Date(item.info.modified * 1000L))).append("&nbsp;</td>\n");
				sb.append("<td>&nbsp;").append(escapeHtml(user)).append("&nbsp;</td>\n");
				sb.append("<td>&nbsp;").append(escapeHtml(app)).append("&nbsp;</td>\n");
				sb.append("<td>&nbsp;").append(escapeHtml(item.session_info.computer_name)).append("&nbsp;</td>\n");
				sb.append("<td>&nbsp;").append(item.session_info.transaction_active ? "true" : "").append("&nbsp;</td>\n");
				sb.append("</tr>\n");
			}
			
			sb.append("</table>");
			
			sb.append("<table>");
			
			// The summary keys are sorted by their natural String order before printing.
			Object[] keys = perapp.keySet().toArray();
			if (keys.length > 0)
			{
				Arrays.sort(keys);
			    sb.append("<tr><td>&nbsp;</td></tr>\n");    
			    sb.append("<tr><td colspan=2><strong>All sessions per application:</strong></td></tr>");
			    sb.append("<tr><td>&nbsp;</td></tr>\n");
				for (int j = 0; j < keys.length; j++)
				{
					Counter c = (Counter)perapp.get(keys[j]);
					sb.append("<tr><td>").append(escapeHtml(keys[j])).append(":</td><td>").append(c.count).append("</td></tr>");
				}
			}
			
			keys = peruser.keySet().toArray();
			if (keys.length > 0)
			{
				Arrays.sort(keys);
			    sb.append("<tr><td>&nbsp;</td></tr>\n");    
			    sb.append("<tr><td colspan=2><strong>All sessions per user:</strong></td></tr>");
			    sb.append("<tr><td>&nbsp;</td></tr>\n");
				for (int j = 0; j < keys.length; j++)
				{
					Counter c = (Counter)peruser.get(keys[j]);
					sb.append("<tr><td>").append(escapeHtml(keys[j])).append(":</td><td>").append(c.count).append("</td></tr>");
				}
			}
			
			sb.append("</table>");
		}
		catch (Exception ex)
		{
			log.error("showSessionsAsHtml: " + ex);
		}
		finally
		{
			if (sdataAdmin != null)
				sdataAdmin.release();
		}
		
    	w.print(sb.toString());
	}
	
	/**
	 * Orders session items by modified time descending, then by name ascending.
	 */
	static class SessionItemsComparator implements Comparator
	{
	    public int compare(Object o1, Object o2)
	    {
	    	SessionItem item1 = (SessionItem)o1;
	    	SessionItem item2 = (SessionItem)o2;
	    	int diff;
	    	
	        // Subtracting item1 from item2 makes newer items sort first. For example, modified
	        // values 100 and 200 give diff = 100 > 0, so item1 goes after item2.
	        if ((diff = item2.info.modified - item1.info.modified) != 0)
	        		return diff;

	        return item1.info.name.compareTo(item2.info.name);
	    }

	    public boolean equals(Object o)
	    {
	    	return super.equals(o);    	
	    }
	}
	
	/**
	 * Looks at every fat or thin cookie and returns the best live object they point to, held by
	 * one extra acquire that the caller must release. The others are held only while they are
	 * compared, and then released.
	 */
	protected static SessionData getValidSdataFromCookies(HttpServletRequest req)
	{
		SessionData sdata, validsdata = null;
		Cookie[] cookies = req.getCookies();
		if (cookies != null)
		{
			for (int j = 0; j < cookies.length; j++)
			{
				if (cookies[j].getName().equals(FAT_COOKIE) || cookies[j].getName().equals(THIN_COOKIE))
				{
					if ((sdata = getSessionDataImpl(cookies[j].getValue())) != null)
					{
						// Each candidate is held while it is inspected, so it cannot be torn down
						// before a decision is made.
						sdata.acquire();
						boolean valid = sdata.eomSession != null;
						// A candidate replaces the current pick when there is no pick yet, when it
						// has a token and the pick does not, or when both have the same token
						// presence and it is at least as recent. For example, a token holder with
						// lastAccess 1000 is kept over a tokenless one with 2000.
						if (valid && (validsdata == null
								|| (validsdata.token == null && sdata.token != null)
								|| ((validsdata.token == null && sdata.token == null) || (validsdata.token != null && sdata.token != null))
								&& validsdata.lastAccess <= sdata.lastAccess))
						{
							// The hold on the displaced pick is dropped so that only the returned
							// object keeps an extra count.
							if (validsdata != null)
								validsdata.release();
							validsdata = sdata;
						}
						else
							sdata.release();
					}
				}
			}
		}
		return validsdata;
	}

	/**
	 * Path "/" makes the cookie visible to every servlet in the application; a null key writes
	 * nothing.
	 */
	public static void addFatCookie(HttpServletResponse res, String key)
	{
        if (key != null)
        {
	        Cookie c = new Cookie(FAT_COOKIE, key);
	        c.setMaxAge(A_DAY_SECONDS);
	        c.setPath("/");
	        res.addCookie(c);
        }
	}
	
	/**
	 * Renews the fat cookie (another day) when the request already carries one that points to this
	 * object; otherwise issues a thin cookie.
	 */
	public void refreshCookies(HttpServletRequest req, HttpServletResponse res)
	{
		boolean foundFat = false;

        Cookie[] cookies = req.getCookies();
		for (int j = 0; cookies != null && j < cookies.length; j++)
		{
			if (cookies[j].getName().equals(FAT_COOKIE)
					&& this == getSessionDataImpl(cookies[j].getValue()))
			{
				foundFat = true;
				break;
			}
		}
		if (foundFat)
			addFatCookie(res, key);
		else
		{
			// A negative or zero sessionTimeout disables thin cookies here, while refresh still
			// uses its absolute value as the HTTP session timeout.
			int to = ContextData.contextData.sessionTimeout;
			if (to > 0)
			{
				Cookie c = new Cookie(THIN_COOKIE, key);
				c.setMaxAge(to);
				c.setPath("/");
				res.addCookie(c);
			}
		}
	}
	
	/**
	 * Objects with a token always get a fat cookie. A forced call writes a thin cookie even when
	 * the timeout is not positive; per the servlet Cookie API, a max age of zero deletes it and a
	 * negative one limits it to the browser session.
	 */
	public void addSdataCookie(HttpServletRequest req, HttpServletResponse res, boolean forced)
	{
		if (token != null)
			addFatCookie(res, key);
		else
		{
			int to = ContextData.contextData.sessionTimeout;
			if (to > 0 || forced)
			{
				Cookie c = new Cookie(THIN_COOKIE, key);
				c.setMaxAge(to);
				c.setPath("/");
				res.addCookie(c);
			}
		}
	}
	
	public static void removeFatCookie(HttpServletRequest req, HttpServletResponse res, String value)
	{
		removeSdataCookie(req, res, FAT_COOKIE, value);
	}
	
	public static void removeSdataCookie(HttpServletRequest req, HttpServletResponse res, String name)
	{
		removeSdataCookie(req, res, name, null);
	}
	
	/**
	 * Deletes cookies by sending them back with max age 0 and path "/"; a null value matches every
	 * cookie with that name.
	 */
	public static void removeSdataCookie(HttpServletRequest req, HttpServletResponse res, String name, String value)
	{
		Cookie[] cookies = req.getCookies();
		if (cookies != null)
		{
			for (int j = 0; j < cookies.length; j++)
			{
				Cookie c = cookies[j];
				if (c.getName().equals(name))
				{
					if (value == null || (value.equals(c.getValue())))
					{
						c.setMaxAge(0);
						c.setPath("/");
						res.addCookie(c);
					}
				}
			}
		}
	}

	public EomDb getEomDb()
	{
		// Built only while eomDb is null, so it keeps the repository, session and root folder that
		// were current at that time.
		if (eomDb == null && eomSession != null)
		{	
			eomDb = new EomDb(repository, eomSession, fsRoot);
			eomDb.setOrb(orbh.orb);
		}
		return eomDb;		
	}

	/**
	 * Resolves the file-system admin, its root folder and the repository admin through the EomDb;
	 * the first success in the class also logs the repository name and base URI once. Any failure
	 * returns false and is only logged at debug level.
	 */
	boolean getInitialReferences()
	{
		// Ensures eomDb exists before it is used for the resolve calls.
		getEomDb();
		try
		{
			fileSystemAdmin = FileSystemAdminHelper.narrow(eomDb.resolve("FileSystemAdmin"));
			fsRoot = fileSystemAdmin.get_root();
			repositoryAdmin = RepositoryAdminHelper.narrow(eomDb.resolve("RepositoryAdmin"));
			if ((flags & F_NAME_AND_BASE_URI) != 0)
				return true;
			flags |= F_NAME_AND_BASE_URI;
			StringBuffer sb = new StringBuffer();
			sb.append("repository name: ");
			sb.append(EomDb.getRepositoryName(repositoryAdmin));
			sb.append(", base uri: ");
			sb.append(getMethodeServletBaseURI());
			log.info(sb.toString());
		}
		catch (Exception e)
		{
			if (log.isDebugEnabled())
				log.debug("getInitialReferences: " + e);
			return false;
		}
		return true;
	}

	public boolean openEomSession()
	{
		return openEomSession(null, null);
	}
	
	/**
	 * With no password, the first argument is treated as a session IOR (sourceIOR when null) and
	 * that session is copied; with a password, a login is made. The previous session is released
	 * only after a new one succeeds, and is restored on failure.
	 */
	public boolean openEomSession(String userOrSior, String passwd)
	{
		Session oldSession = eomSession;
		eomSession = null;
		
		boolean ok = false;
		// This defaulting only matters for the copy path, where the login path has a password.
		if (userOrSior == null)
			userOrSior = sourceIOR;
		
		try
		{
			if (passwd == null)
			{
				Session inEomSession = SessionHelper.narrow(orbh.orb.string_to_object(userOrSior));
				// The copy becomes this object's own session, and sourceIOR is switched to point
				// to it below.
				eomSession = inEomSession.copy();
				repository = RepositoryHelper.narrow(eomSession.resolve_initial_references("Repository"));
				
				String app = null;
				try
				{
					app = EomDb.getUri(inEomSession, "eomsessionapp");
				}
				catch (Exception exx)
				{
					log.error("get_uri (eomsessionapp): " + exx);
				}
				if (app != null)
					EomDb.setClientInfo(eomSession, "", app + "(copy)");
				else
					EomDb.setClientInfo(eomSession, "", "(copy)");
				// The repository is resolved through the copy, and the cached IOR is replaced so
				// that later probes and release use the copy.
				sourceIOR = orbh.orb.object_to_string(eomSession);
				if (log.isDebugEnabled())
					log.debug("session copy ok");
				ok = true;
			}
			else
			{
				// A login that returns null counts as refused, and falls into the restore branch
				// below.
				ok = (eomSession = EomDb.login(repository, userOrSior, passwd)) != null;
				if (log.isDebugEnabled())
				{
					if (ok)
						log.debug("login ok");
					else
						log.debug("login refused");
				}
			}
		}
		catch (Exception e)
		{
			if (log.isDebugEnabled())
				log.debug("session copy: " + e);
		}
		
		// The old session is destroyed only once the replacement is in place.
		if (ok && oldSession != null)
		{
			try
			{
				EomDb.release(oldSession);
			}
	        catch (Exception ex)
	        {
            	log.error("old session destroy: " + ex.toString());
	        }
		}
		else if (!ok && eomSession != null)
		{
			// A half-built copy, for example one that failed during client-info setup, is
			// destroyed before the old session is put back.
			try
			{
				EomDb.release(eomSession);
			}
	        catch (Exception ex)
	        {
            	log.error("new session destroy: " + ex.toString());
	        }
			eomSession = oldSession;
		}
		else if (!ok)
			eomSession = oldSession;
		
		if (ok)
			getInitialReferences();
		else
		{
			// A failed open gives back the pooled ORB, so this object cannot open another session
			// afterwards.
			if (orbh != null)
			{
				if (orbh.orb != null && orbPool != null)
					orbPool.releaseORB(orbh.orb);
				orbh = null;
			}
		}		
		return ok;
	}

	public void bind(HttpSession session)
	{
		// The temporary hold keeps the count above zero while setAttribute runs, so an unbind
		// fired during that call cannot tear the object down; the net effect is one holder for the
		// HTTP session.
		acquire();
		session.setAttribute("sessionData", this);
		release();
	}
	
	public boolean isBoundTo(HttpSession session)
	{
		SessionData sdata;
		return (sdata = (SessionData)session.getAttribute("sessionData")) != null && sdata == this;
	}
	
	/**
	 * Stamps lastAccess and sets the HTTP session timeout to the absolute value of sessionTimeout;
	 * for example, -1800 becomes 1800 seconds.
	 */
	public static void refresh(HttpSession session, SessionData sdata)
	{
		if (sdata == null)
			sdata = (SessionData)session.getAttribute("sessionData");
		if (sdata != null) 
			sdata.lastAccess = System.currentTimeMillis();
		
		if (ContextData.contextData != null && ContextData.contextData.sessionTimeout >= 0)
			session.setMaxInactiveInterval(ContextData.contextData.sessionTimeout); 
		else if (ContextData.contextData != null)
			session.setMaxInactiveInterval(-ContextData.contextData.sessionTimeout); 
	}

	/*
	 * static methods to support dynamic session management
	 */
	
	public static SessionData getSessionData(HttpSession session, HttpServletRequest req)
	{
		// The session attribute wins; cookies are only consulted when it is missing.
		SessionData sdata = null;
		
		if (session != null)
			sdata = (SessionData)session.getAttribute("sessionData");
		
		if (sdata == null && req != null)
		{
			sdata = getValidSdataFromCookies(req);
			if (sdata != null && session != null)
			{
				sdata.bind(session);
				// bind added the HTTP session's hold, so the hold taken by the cookie lookup is
				// dropped here.
				sdata.release();
			}
		}
		
		if (sdata != null && session != null)
			refresh(session, sdata);
		
		return sdata;
	}

	public static SessionData getSessionData(HttpSession session)
	{
		SessionData sdata = (SessionData)session.getAttribute("sessionData");

		refresh(session, sdata);

		return sdata;
	}
	
	public static SessionData getSessionData(String key)
	{
		return getSessionDataImpl(key);
	}

	/**
	 * Attribute name used for storing the instance in the HTTP session; the same literal is also
	 * used directly in several methods above.
	 */
	private static final String SESSION_DATA = "sessionData";

	/**
	 * These overloads ignore the servlet context and delegate to the request-driven lookup.
	 */
	public static SessionData getSessionData(HttpServlet servlet, HttpServletRequest req)
	{
		return getSessionData(servlet.getServletContext(), req, null);
	}
	
	public static SessionData getSessionData(ServletContext sc, HttpServletRequest req)
	{
		return getSessionData(sc, req, null);
	}
	
	public static SessionData getSessionData(ServletContext sc, HttpServletRequest req, HttpServletResponse res)
	{
		return getSessionData((SessionData)null, req, res);
	}

	/**
	 * Resolves the instance for a request step by step, each step running only while nothing valid
	 * has been found yet, binds it to the HTTP session when it is found through a parameter, token
	 * or login, and sets timeouts and cookies. Returns null when nothing applies, or when a
	 * default login or authorization fails.
	 */
	public static SessionData getSessionData(SessionData sdata, HttpServletRequest req, HttpServletResponse res)
	{
        // Always creates an HTTP session if none exists, because every later step binds to it or
        // sets its timeout.
        HttpSession session = req.getSession(true);

        /*
         * Check if new SessionData needs to be created
         * [1] through attached iorString.
         * [2] getting a valid user session through cookies
         */
		
			String sior;
		// An sior parameter attaches a new, non-owning instance to that session reference; a
		// failure is logged and the lookup continues.
		if (sdata == null && (sior = req.getParameter("sior")) != null)
		{
			try {
				sdata = new SessionData(sior);
				sdata.bind(session);
			}
			catch (Exception ex)
			{
				log.error("new SessionData using IOR: ", ex);
			}
		}

		if (sdata == null)
		{
	        String skey;
			// An skey parameter selects a registered object directly. Without one, the bound
			// attribute is used, but only while its key is still registered, since torn-down
			// objects keep their attribute until the HTTP session ends.
			if (sdata == null && (skey = req.getParameter("skey")) != null)
			{
				if ((sdata = getSessionDataImpl(skey)) != null)
				{
					sdata.bind(session);
				}
			}
	        else
	        {
	        	sdata = (SessionData)session.getAttribute(SESSION_DATA);
	        	if (sdata != null && getSessionDataImpl(sdata.key) == null)
	        		sdata = null;
	        }
		}

        // Token holders keep their HTTP session for a day, and everything else uses the absolute
        // value of sessionTimeout.
        if (sdata != null && sdata.token != null)
			session.setMaxInactiveInterval(A_DAY_SECONDS); 
        else if (ContextData.contextData.sessionTimeout >= 0)
			session.setMaxInactiveInterval(ContextData.contextData.sessionTimeout); 
        else
			session.setMaxInactiveInterval(-ContextData.contextData.sessionTimeout); 

		String sid;
        if (sdata == null && (sid = req.getParameter("sid")) != null)
		{
        	// Interned so that the reference comparison with stored tokens below can match.
        	sid = sid.intern();
        	
			synchronized(sdataMap)
			{
				Set <Map.Entry <String, SessionData>> entries = sdataMap.entrySet();
				if (entries.size() > 0)
				{
					Iterator it = entries.iterator();
					while (it.hasNext())
					{
						Map.Entry<String, SessionData> kv = (Map.Entry<String, SessionData>)it.next();
						SessionData sd = kv.getValue();
						// Only objects with a live session can be found by token.
						if (sd.eomSession != null && sd.token == sid)
						{
							sd.bind(session);
							sdata = sd;
							break;
						}
					}
				}
			}
			
			if (sdata == null)
				log.error("new SessionData: sid not found");
		}

		String wagid;
        if ((wagid = req.getParameter("wagid")) != null)
		{
			// A wagid parameter for a different aggregation discards the current pick, and a new
			// non-owning instance is built from the AggregationResolver stored in the HTTP
			// session.
			if (sdata != null && (sdata.aggregationId == null || !sdata.aggregationId.equals(wagid)))
				sdata = null;
			try
			{
				AggregationResolver agres;
				if (sdata == null && (agres = (AggregationResolver)session.getAttribute("aggregationResolver")) != null)
				{
					EomDb db = agres.getEomDb(wagid);
					sdata = new SessionData(db);
					sdata.aggregationId = wagid;
					sdata.bind(session);
				}
			}
			catch (Exception ex)
			{
				log.error("new SessionData using IOR: ", ex);
			}
		}
        
        if (sdata == null)
        {
        	// The cookie lookup's hold is dropped right away and the object is not bound, so this
        	// HTTP session only lives for 60 seconds.
        	sdata = getValidSdataFromCookies(req);
        	if (sdata != null)
        	{
        		sdata.release();
                session.setMaxInactiveInterval(60);
        	}
        }
        
        String authorization;
		// Basic authentication is tried when authorization is enabled, no live session has been
		// found yet, and the header is present.
		if ((sdata == null || sdata.eomSession == null) && ContextData.contextData.authorizationMode != 0 && (authorization = req.getHeader("Authorization")) != null)
		{
			String lowerAuth = authorization.toLowerCase();
			if (lowerAuth.startsWith("basic "))
			{
				// The credential part is taken from the original header, not the lowercased copy,
				// so the user name and password keep their case.
				lowerAuth = authorization.substring(6).trim();
				// The decoded text is split at the first ':', so a password may itself contain
				// colons.
				String decoded = Base64.decode(lowerAuth);
				int j = decoded.indexOf(':');
				if (j >= 0)
				{
					String user = decoded.substring(0, j).trim();
					String passwd = decoded.substring(j + 1).trim();
					
					// A pooled instance with the same user and password is reused before a new
					// login is attempted.
					if ((sdata = popFromUserMap(user, passwd)) != null)
					{
						sdata.bind(session);
					}
					else
					{
						// The new instance is bound at construction; if the login fails,
						// authorized stays false and the check near the end releases it and
						// invalidates the HTTP session.
						sdata = new SessionData(session);
						if (sdata.openEomSession(user, passwd))
						{
							// Marked poolable with its credentials, so popFromUserMap can match it
							// later.
							sdata.authorized = true;
							sdata.toBeKeptInUserMap = true;
							sdata.user = user;
							sdata.passwd = passwd;
							try
							{
								EomDb.setClientInfo(sdata.eomSession, "", "MethodeServlet(basic)");
							}
							catch (Exception ex)
							{
							}
						}	
					}
				}
				else if (lowerAuth.startsWith("digest "))
				{
				}
			}
		}

		// With authorization disabled, any request still lacking a live session falls back to the
		// configured default account, pooled the same way.
		if ((sdata == null || sdata.eomSession == null) && ContextData.contextData.authorizationMode == 0)
		{
			if ((sdata = popFromUserMap(ContextData.contextData.loginName, ContextData.contextData.loginPassword)) != null)
			{
				sdata.bind(session);
			}
			else
			{
				sdata = new SessionData(session);
				if (log.isDebugEnabled())
					log.debug("login with default user");
				if (!sdata.openEomSession(ContextData.contextData.loginName, ContextData.contextData.loginPassword))
				{
					log.error("login error");
					// The failed instance has already been bound to the HTTP session at this
					// point.
					return null;
				}
				sdata.toBeKeptInUserMap = true;
				sdata.user = ContextData.contextData.loginName;
				sdata.passwd = ContextData.contextData.loginPassword;
				try
				{
					EomDb.setClientInfo(sdata.eomSession, "", "MethodeServlet(default)");
				}
				catch (Exception ex)
				{
				}
			}
		}

		// Cookies are written only when a response is given and the session is live.
		if (res != null && sdata != null && sdata.eomSession != null)
		{
			sdata.refreshCookies(req, res);
			String userAgent;
			// Clients whose user agent starts with WebDAVFS get a 60-second HTTP session.
			if ((userAgent = req.getHeader("user-agent")) != null && userAgent.startsWith("WebDAVFS"))
				session.setMaxInactiveInterval(60);
		}
		
		// This check only applies when authorization is enabled. The object is fully released,
		// even if other HTTP sessions hold it, and this HTTP session is invalidated.
		if (sdata != null && !sdata.authorized && ContextData.contextData.authorizationMode != 0)
		{
			sdata.releaseAll();
			sdata = null;
			session.invalidate();
		}

		if (sdata != null)
			sdata.lastAccess =  System.currentTimeMillis();

		return sdata;
	}

	/**
	 * Removing the attribute triggers valueUnbound, which drops the HTTP session's hold.
	 */
	public static void clearSessionData(HttpServletRequest req)
	{
		HttpSession session = req.getSession(false);
		if (session != null)
			session.removeAttribute(SESSION_DATA);
	}

	/**
	 * Ends the user's use: the push-pull buffer is terminated, the thin cookie is removed, the
	 * object is fully released and the HTTP session is invalidated.
	 */
	public static void logout(HttpServletRequest req, HttpServletResponse res)
	{
		HttpSession session = req.getSession(false);
		SessionData sdata = null;
		
		if (session != null)
		{
			sdata = (SessionData)session.getAttribute(SESSION_DATA);
			Object ppb;
			// A push-pull buffer stored under "ppb" is terminated before the session is
			// invalidated.
			if ((ppb = session.getAttribute("ppb")) != null) 
				EomDb.terminatePushPullBuffer(ppb);
		}
		
		// Only tokenless objects lose their thin cookie; fat cookies are left in place.
		if (sdata != null && sdata.token == null)
			removeSdataCookie(req, res, THIN_COOKIE);

		// releaseAll tears the object down even if other HTTP sessions still hold it.
		if (sdata != null)
			sdata.releaseAll();

		if (session != null)
			session.invalidate();
	}

	public static EomDb getEomDb(ServletContext sc, HttpServletRequest req)
	{
		SessionData sdata = SessionData.getSessionData(sc, req, null);
		if (sdata != null)
			return sdata.getEomDb();
		else
			return null;
	}

	/**
	 * Fetched from the repository admin and cached; while the fetch fails or the admin is unset,
	 * it stays null and is retried on each call.
	 */
	public String getMethodeServletBaseURI()
	{
		if (methodeServletBaseURI == null && repositoryAdmin != null)
		{
			try
			{
				methodeServletBaseURI = EomDb.getRepositoryBaseUri(repositoryAdmin);
			}
			catch (Exception ex)
			{
				log.error("getMethodeServletBaseURI: " + ex);
			}
		}
		return methodeServletBaseURI;
	}
	
	/**
	 * Asks the remote SessionControl servlet to prepare a session for this object's IOR and caches
	 * the returned key. A blank reply, or a failure before anything was read, leaves the key null,
	 * even when a previous key was replaced by a forced reconnection.
	 */
	public String obtainRemoteMethodeServletConnection(boolean forcedReconnection)
	{
		String sior;
		
		if ((remoteServletKey == null || forcedReconnection) && (sior = getSourceIOR()) != null)
		{			
			StringBuffer sb = new StringBuffer();
			BufferedReader in = null;
			try
			{
				// The IOR is appended to the query string as it is, without URL encoding.
				URLConnection urlConn = new URL(getMethodeServletBaseURI() + "/servlet/SessionControl?op=prepareSession&sior=" + sior).openConnection();
				urlConn.setUseCaches(false);
				urlConn.setAllowUserInteraction(false);
				// Read WA's session data.
				in = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
				// Parse text of response
				String line;
				while ((line = in.readLine()) != null)
				{
					sb.append(line);
				}
				in.close();
			}
			catch (Exception ex)
			{
				log.error("obtainRemoteMethodeServletConnection: " + ex);
			}
			finally
			{
				if (in != null)
					try { in.close(); } catch (Exception ex) { }
			}
			// Response lines are concatenated without separators and then trimmed, so a one-line
			// reply comes back as that line.
			remoteServletKey = sb.toString().trim();
			if (remoteServletKey.length() == 0)
				remoteServletKey = null;
		}
		return remoteServletKey;
	}
	
	/**
	 * Checks the cached remote key with op=check; only a trimmed reply of exactly "ok" counts as
	 * alive, and a missing key or any failure yields false.
	 */
	public boolean refreshRemoteMethodeServletConnection()
	{
		if (remoteServletKey != null)
		{
			StringBuffer sb = new StringBuffer();
			BufferedReader in = null;
			try
			{
				URLConnection urlConn = new URL(getMethodeServletBaseURI() + "/servlet/SessionControl?op=check&skey=" + remoteServletKey).openConnection();
				urlConn.setUseCaches(false);
				urlConn.setAllowUserInteraction(false);
				// Read WA's session data.
				in = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
				// Parse text of response
				String line;
				while ((line = in.readLine()) != null)
				{
					sb.append(line);
				}
				in.close();
			}
			catch (Exception ex)
			{
				log.error("refreshRemoteMethodeServletConnection: " + ex);
			}
			finally
			{
				if (in != null)
					try { in.close(); } catch (Exception ex) { }
			}
			String reply = sb.toString().trim();
			return reply.equals("ok");
		}
		return false;
	}

    /**
     * Background prober: each cycle tears down long-unheld objects, sends a deferred here_i_am
     * request to each owned live session in batches, and fully releases any object whose request
     * fails or does not answer within two seconds.
     */
    private static class SessionsRefresher extends Thread 
    {
    	/**
    	 * Set by destroy; each loop checks it so that an interrupt ends the thread promptly.
    	 */
    	boolean terminated;

    	public void run()
    	{
			int i, j, k, ke;
			long timeout = 2 * 1000, sleep = 100;
			SessionData.log.debug("SessionsRefresher: running");

			try
			{
				while (!terminated)
				{
					try
					{
						// The sleep is cut short by destroy's interrupt; the InterruptedException
						// is ignored and the flag is checked next.
						sleep(CHECK_INTERVAL);
					}
					catch (InterruptedException ex)
					{
					}

					if (terminated)
						break;

					/*
					 * check sessions
					 */
					Map.Entry<String, SessionData>[] entries; 
					synchronized(sdataMap)
					{
						// The map is snapshotted under its lock and then worked on without it,
						// because the CORBA calls are slow and releaseAll removes entries from the
						// map.
						entries = (Map.Entry<String, SessionData>[])sdataMap.entrySet().toArray(new Map.Entry[sdataMap.size()]);
					}
					if (entries.length > 0)
					{
						SessionData.log.debug("SessionsRefresher: probing sessions start");
						Request[] requests = new Request[entries.length];
						Map<Request, SessionData> rmap = new HashMap<Request, SessionData>();
						long currt = System.currentTimeMillis();
						for (i = 0; i < entries.length && !terminated; i++)
						{
							Map.Entry<String, SessionData> e = entries[i];
							SessionData sd = e.getValue();
							// A count of zero means the object was mapped but never held. For
							// example, one mapped at t and unused reaches t + 300000 ms and is
							// torn down here.
							if (sd.shareCount == 0 && sd.lastAccess + CHECK_INTERVAL <= currt)
							{
								SessionData.log.debug("unbound SessionData timeout");
								sd.releaseAll();
							}
							else if (sd.isOwner && sd.eomSession != null)
							{
								try
								{
									// Requests are created here but sent in batches below; the
									// array slot matches the snapshot index, and unprobed slots
									// stay null.
									requests[i] = sd.eomSession._request("here_i_am");
									rmap.put(requests[i], e.getValue());
								}
								catch (Exception ex)
								{
									SessionData.log.error("_request(\"here_i_am\") :", ex);
								}
							}
						}
						
					    // Up to 100 requests are in flight at once, each batch is polled every 100
					    // ms, and a batch is given up after 2000 ms.
					    final int BATCHSIZE = 100;
					    final long DELAY = 2000;
					    final long INTERVAL = 100;

						for (k = 0; k < requests.length && !terminated;)
						{
							int tot = 0;
							// The last batch is shortened. For example, 250 slots give the batches
							// [0,100), [100,200) and [200,250).
							ke = (requests.length - k >= BATCHSIZE ? k + BATCHSIZE : requests.length);
							for (j = k; j < ke && !terminated; j++)
							{
								// Empty slots count as already finished, so a batch with no
								// requests skips the wait.
								if (requests[j] != null)
									requests[j].send_deferred();
								else
									tot++;
							}
							/*
							 * set base reference time
							 */
							long delay = 0;
							// Each batch waits until every slot is either answered or failed, or
							// until the polling has added up to DELAY.
							while (tot < ke - k && delay < DELAY && !terminated)
							{
								for (j = k; j < ke; j++)
								{
									Request r = requests[j];
									// An answered request is cleared from its slot; its object
									// leaves rmap only if no exception came back.
									if (r != null && r.poll_response())
									{
										tot++;
										requests[j] = null;
										try
										{
											// get_response completes the deferred call; a
											// WrongTransaction is only logged.
											r.get_response();
										} catch (WrongTransaction ex)
										{
											SessionData.log.error("get_response: ", ex);
										}
										Environment env = r.env();
										if (env != null && env.exception() != null)
										{
											SessionData sd = (SessionData)rmap.get(r);
											if (sd.eomSession != null)
												SessionData.log.error("session here_i_am exception: " + env.exception());
										}
										else
											rmap.remove(r);
									}
									else if (r != null)
									{
										// A request that has not answered but already carries an
										// exception counts as finished, and its object stays in
										// rmap so it is released below.
										Environment env = r.env();
										if (env != null && env.exception() != null)
										{
											tot++;
											requests[j] = null;
											SessionData sd = (SessionData)rmap.get(r);
											if (sd.eomSession != null)
												SessionData.log.error("session here_i_am exception-1: " + env.exception());
										}
									}
								}
								if (tot < ke - k)
								{
									try
									{
										Thread.sleep(INTERVAL);
										delay += INTERVAL;
									}
									catch (InterruptedException ex)
									{
										// An interrupt only ends the wait during shutdown;
										// otherwise the delay is not counted, and polling
										// continues.
										if (terminated)
											break;
									}
								}
							}
							// The next batch starts where this one ended.
							k = ke;
						}
						if (terminated)
							break;
						// Slots still filled at this point never answered within the batch delay,
						// and are only logged here.
						for (i = 0; i < requests.length; i++)
						{
							Request r = requests[i];
							if (r != null)
							{
								SessionData sd = (SessionData)rmap.get(r);
								if (sd.eomSession != null)
									SessionData.log.error("session here_i_am timeout(" + DELAY + "ms)");
							}
						}
						// rmap now holds only the objects whose probe failed or timed out, and
						// those still holding a session are fully released.
						Iterator it = rmap.values().iterator();
						while (it.hasNext())
						{
							SessionData sd = (SessionData)it.next();
							if (sd.eomSession != null)
								sd.releaseAll();
						}
						SessionData.log.debug("SessionsRefresher: probing sessions end");
					}
				}
			}
			catch (Throwable t)
			{
				SessionData.log.error("run: ", t);
			}
			SessionData.log.debug("SessionsRefresher: terminated");
       }
    }
}
