/*
 * Serves each request by getting a database session, building a RequestContextImpl, then either
 * forwarding to the interpreter's JSP path or streaming the stored object's bytes to the client. A
 * session comes from a session IOR that the fallback interpreter supplies, or else from a pool.
 * The pool keeps free sessions on stack and in-use ones on activeStack, with openSessions counting
 * both, all guarded by the servlet's monitor. pop blocks when the maximum is reached, and push
 * returns a session and wakes a waiter. A Cleaner thread closes idle sessions down to the minimum
 * and closes everything once destroy sets exiting.
 */
package com.evmefen.wa.render;

import EOM.ReadFormat;
import EOM.ReadFormatHelper;
import EOM.Repository;
import EOM._Object;

import com.evmefen.eom.EomInputStream;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.OrbHelper;
import com.evmefen.wa.util.OrbPool;

import elnetor.Config;
import elnetor.PublishServletBase;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;

import web.ConfigCtx;
import web.ContextData;

/* log level
  0: no log
  1: error
  2: error, debug
  3: error, all trace errors
  4: error, trace, all trace errors
*/
/**
 * servlet rendering web objects, either through a JSP or by streaming the DB object content
 */
public class RenderServlet extends HttpServlet
{
	private static final byte LL_NONE = 0;			// no log
	private static final byte LL_ERROR = 1;			// error
	private static final byte LL_DEBUG = 2;			// error, debug
	private static final byte LL_TRACE_ERROR = 3;	// error, trace errors
	private static final byte LL_TRACE = 4;			// error, trace errors, trace

	/**
	 * Fixed at LL_DEBUG, so LOG_ERROR and LOG_DEBUG are true while both trace flags are false.
	 */
	private static final byte LL = LL_DEBUG;

	private static final boolean LOG_ERROR = LL >= LL_ERROR;
	private static final boolean LOG_DEBUG = LL >= LL_DEBUG;
	private static final boolean LOG_TRACE_ERROR = LL >= LL_TRACE_ERROR;
	private static final boolean LOG_TRACE = LL >= LL_TRACE;

	static final Logger log = Logger.getLogger("render");

	/**
	 * The timeout and interval are in seconds here and are turned into milliseconds at the end of
	 * init.
	 */
	private static final int MIN_SESSIONS = 0;
	private static final int MAX_SESSIONS = 10;
	private static final int EXPIRABLE_SESSIONS_TIMEOUT = 30;
	private static final int CLEANER_PAUSE_TIME = 15;

	/**
	 * stack holds free sessions and activeStack holds sessions in use, each a singly linked list
	 * through Stack.next, pushed at the head; every read or write happens while holding this
	 * servlet's monitor.
	 */
	OrbPool orbPool;
	Stack stack;
	Stack activeStack;
	int openSessions;
	int waitingThreads;
	/**
	 * One pool node: a session helper, its configuration, the time it was last popped or pushed,
	 * and the name of the thread that popped it.
	 */
	class Stack
	{
		Stack next;
		EomDbHelperImpl dbh;
		Configuration config;
		long timestamp;
		String threadName;

		Stack(EomDbHelperImpl dbh, Configuration config)
		{
			this.dbh = dbh;
			this.config = config;
		}
	}

	int minOpenSessions = MIN_SESSIONS;
	int maxOpenSessions = MAX_SESSIONS;
	int expirableSessionsTimeout = EXPIRABLE_SESSIONS_TIMEOUT;
	int checkInterval = CLEANER_PAUSE_TIME;

	/**
	 * Once true, pop throws, push drops its item and the cleaner loop ends.
	 */
	boolean exiting;
	Cleaner cleaner;
	String requestInterpreterClassName;
	String urlGeneratorClassName;

	public void init(ServletConfig servletConfig) throws ServletException
	{
		super.init(servletConfig);
		if (ContextData.contextData == null)
		{
			ServletContext sc = servletConfig.getServletContext();
			ConfigCtx xcfg = new ConfigCtx();
			xcfg.loadFromContext(sc);
			ContextData.init(sc, xcfg);
		}
		if (LOG_DEBUG)
			log.debug("init");
		orbPool = ContextData.getOrbPool();

		// request interpreter
		requestInterpreterClassName = servletConfig.getInitParameter("requestInterpreter");
		if (requestInterpreterClassName == null || requestInterpreterClassName.length() == 0)
		{
			if (LOG_DEBUG)
				log.warn("no valid value for init param: requestInterpreter");
			requestInterpreterClassName = null;
		}
		else
		{
			if (LOG_DEBUG)
				log.info("requestInterpreter: " + requestInterpreterClassName);
	    }

		// url generator
		urlGeneratorClassName = servletConfig.getInitParameter("URLGenerator");
		if (urlGeneratorClassName == null || urlGeneratorClassName.length() == 0)
		{
			if (LOG_DEBUG)
				log.warn("no valid value for init param: URLGenerator");
			urlGeneratorClassName = null;
		}
		else
		{
			if (LOG_DEBUG)
				log.info("URLGenerator: " + urlGeneratorClassName);
	    }

		// sessions management
		String s = servletConfig.getInitParameter("dbSessions");
		// Reads up to four integers: min, max, timeout and interval, split by any listed
		// character. "2,5,60,10" gives min 2, max 5, 60 s and 10 s; "5,2" keeps max at 10 because
		// it is below min; a bad token leaves 0 in its slot but still counts toward tokens.
		if (s != null && s.length() > 0)
		{
			int[] n = new int[]{0, 0, 0, 0};
			StringTokenizer t = new StringTokenizer(s, ",;:+-_=!/\\| @#\t\n\r");
			int tokens = t.countTokens();
			for (int j = 0; j < n.length && t.hasMoreTokens(); j++)
				try
				{
					n[j] = Integer.parseInt(t.nextToken());
				}
				catch (Exception ex)
				{
				}
			if (tokens > 0 && n[0] >= 0)
				minOpenSessions = n[0];
			if (tokens > 1 && n[1] >= minOpenSessions)
				maxOpenSessions = n[1];
			if (tokens > 2)
				expirableSessionsTimeout = n[2];
			// The interval is only taken when exactly four tokens are present.
			if (tokens == 4)
				checkInterval = n[3];
			if (maxOpenSessions == 0)
				maxOpenSessions = 1;
			if (checkInterval < 1)
				checkInterval = 1;
		}
		log.info("minOpenSessions: " + minOpenSessions +
				", maxOpenSessions: " + maxOpenSessions +
				", expirableSessionsTimeout: " + expirableSessionsTimeout + " sec." +
				", checkInterval: " + checkInterval + " sec.");
		// Converted after logging, so the log shows seconds.
		expirableSessionsTimeout *= 1000;
		checkInterval *= 1000;
		cleaner = new Cleaner();
		cleaner.start();
	}

	public void destroy()
	{
		// Set before waking anyone, so threads woken inside pop throw instead of waiting again.
		exiting = true;
		synchronized(this)
		{
			notifyAll();
		}
		if (cleaner != null)
		{
			synchronized (cleaner)
			{
				// Cuts the cleaner's timed wait short; the join then makes all sessions close
				// before ContextData is torn down.
				cleaner.notify();
			}
			try
			{
				cleaner.join();
			}
			catch (Exception ex)
			{
				log.error("cleaner.join(): " + ex);
			}
			cleaner = null;
		}
		if (LOG_DEBUG)
			log.debug("destroy end");
		ContextData.destroy();
		super.destroy();
	} // destroy

	/**
	 * Logs two durations: total time, and time since the database session was obtained.
	 */
	public void doGet( HttpServletRequest req, HttpServletResponse res ) throws IOException, ServletException
	{
		long startMillis = 0;
		long startWithDbMillis = 0;
		if (log.isDebugEnabled())
		{
			startMillis = startWithDbMillis = System.currentTimeMillis();
			StringBuffer sb = new StringBuffer();
			sb.append("***** start RenderServlet: request: ");
			com.evmefen.wa.util.HttpServlet.getFullURL(req, sb);
			log.debug(sb);
		}
		else
		{
			startMillis = System.currentTimeMillis();
			log.info("***** start RenderServlet");
		}
		Stack stackItem = null;
		RequestContextImpl rctx = null;
		RequestInterpreter ri = null;
		EomDbHelperImpl dbh = null;
		Configuration config = null;
		try
		{
			try
			{
				// A context stored by an earlier pass through this servlet in the same request is
				// reused, and no session is taken for it.
				rctx = (RequestContextImpl) req.getAttribute("com.evmefen.wa.render.renderContext");
			}
			catch (Exception ex)
			{
			}

			WebObject wo = null;
			if (rctx == null)
			{
				/*******
				get render context
				check if current session is remote or local, then get a session from the pool
				*******/
				// remote session
				if (requestInterpreterClassName == null ||
						requestInterpreterClassName.equals("com.evmefen.wa.render.RequestInterpreterFallback"))
				{
					Config hc;
					if ((hc = PublishServletBase.getLastConfig()) == null)
					{
						if (LOG_DEBUG)
							log.warn("no configuration");
					}
					// The fallback interpreter is created without configuration or helper; it is
					// given them below once a session exists.
					ri = RequestInterpreterFactory.create(requestInterpreterClassName, req, this, null, null);

					// Any failure here, including a cast failure when the interpreter is not the
					// fallback one, is swallowed and leaves dbh null.
					try
					{
						RequestInterpreterFallback rif = (RequestInterpreterFallback) ri;
						String sior = rif.getSessionIOR();

						// remote session
						if (sior != null)
						{
							// create new session, loading webtypes to be used later
							ORB sorb = orbPool.acquireORB();
							EomDb db;
							try
							{
								db = new EomDb(sorb, sior);
							}
							catch (Exception ex)
							{
								// The ORB goes back to the pool when the session cannot be opened,
								// since the finally block only finds it through dbh.
								orbPool.releaseORB(sorb);
								throw ex;
							}
							dbh = new EomDbHelperImpl(db);
							config = ConfigurationFactory.create();
							dbh.loadWebTypes(config.getWebTypesDbPath());
							rif.setEomDbHelper(dbh);
							rif.setConfiguration(config);
						}
						else
						{
							stackItem = pop(); // get a session
							dbh = stackItem.dbh;
							config = stackItem.config;
							rif.setEomDbHelper(dbh);
							rif.setConfiguration(config);
						}
					}
					catch (Exception ex)
					{
						// ignored: a local session is used below when none was set
					}
				}
				if (dbh == null)
				{
					/*******
					local session
					*******/
					stackItem = pop(); // get a session
					dbh = stackItem.dbh;
					config = stackItem.config;
				}
				// Reset so the second logged figure leaves out the time spent getting a session.
				startWithDbMillis = System.currentTimeMillis();

				URLGenerator urlgen = null;
				if (ri == null)
					ri = RequestInterpreterFactory.create(requestInterpreterClassName, req, this, config, dbh);

				urlgen = URLGeneratorFactory.create(urlGeneratorClassName, req, this, config, dbh, ri);

				rctx = new RequestContextImpl(dbh, config, ri, urlgen);
				rctx.setTemplateName(ri.getTemplateName());

				wo = ri.getWebObject();
				// Returning here still runs the finally block, which gives the session back.
				if (wo == null)
				{
					// situazione di errore
					if (LOG_ERROR)
						log.error("no db object");
					return;
				}

				// save context in request as an attribute
				req.setAttribute("com.evmefen.wa.render.renderContext", rctx);
			}

			// if jspPath contains a valid string, forward request dispatcher
			String jspPath = ri.getJspPath();
			if (log.isDebugEnabled() && jspPath != null)
				log.debug(" jsp path: " + jspPath);
			if (jspPath != null)
			{
				// Expires is set to the current moment, so the response counts as already expired.
				res.addHeader("Expires", formatDateHTTP(new Date()));
				RequestDispatcher disp = req.getRequestDispatcher(jspPath);
				if (disp != null)
				{
					disp.forward(req, res);
				}
				else
				{
					if (LOG_ERROR)
						log.error("no dispatcher for jsp: \"" + jspPath + "\"");
				}
			}
			// else get DB object stream and pipe it to servlet output stream
			else if (wo != null)
			{
				// Streams the object through its ReadFormat in chunks of at most 64000 bytes,
				// using Content-Length from get_size. A 10-byte object gets a 10-byte buffer; a
				// read error stops the loop and is logged, and the stream is still flushed.
				try
				{
					WebObjectImpl woimpl = (WebObjectImpl)wo;
					_Object o;
					ReadFormat rf = ReadFormatHelper.narrow(o = woimpl.obj.getEomObject());
					int readFormatSize =  o.get_size();
					EomInputStream is = new EomInputStream(rf, readFormatSize);
					int buflen = 64000;
					if (buflen > readFormatSize)
						buflen = readFormatSize;
					byte[] buf = new byte[buflen];
					res.setContentType(getContentType(woimpl.getPath()));
					res.setContentLength(readFormatSize);
					ServletOutputStream os = res.getOutputStream();
					int len;
					try
					{
						while((len = is.read(buf, 0, buf.length))>0)
							os.write(buf, 0, len);
					}
					catch (Exception exx)
					{
						if (LOG_ERROR)
							log.error("read: " + exx);
					}
					os.flush();
				}
				catch (Exception ex)
				{
					if (LOG_ERROR)
						log.error("binary output: ", ex);
				}
			} // wo != null
		}
		catch (ServletException ex)
		{
			if (LOG_ERROR)
			{
				log.error("ServletException: ", ex);
				if (ex.getRootCause() != null)
					log.error("root cause: ", ex.getRootCause());
			}
		}
		catch (Exception ex)
		{
			if (LOG_ERROR)
			{
				log.error("", ex);
				if (ex.getCause() != null)
					log.error("cause: ", ex.getCause());
			}
		}
		finally
		{
			// A pooled session goes back on the free list; otherwise only the ORB of a session
			// opened from an IOR is returned. When a stored context was reused, dbh is null and
			// nothing is released.
			if (stackItem != null)
				push(stackItem);
			else
			{
				EomDb db;
				ORB orb;
				if (dbh != null && (db = dbh.getEomDb()) != null &&
					(orb = db.getOrb()) != null)
					orbPool.releaseORB(orb);
			}
			StringBuffer sb = new StringBuffer();
			sb.append("***** end RenderServlet ms: ");
			long nowtMillis;
			sb.append((nowtMillis = System.currentTimeMillis()) - startMillis);
			sb.append(" / ");
			sb.append(nowtMillis - startWithDbMillis);
			if (log.isDebugEnabled())
				log.debug(sb);
			else
				log.info(sb);
		}
	} // doGet

	public void doPost( HttpServletRequest req, HttpServletResponse res )
	  throws IOException, ServletException
	{
		doGet(req, res);
	}

	public String getContentType(String path)
	{
		// Content type comes from the servlet context's MIME mapping for the object's path, with
		// octet-stream as the default.
		String contentType = getServletContext().getMimeType(path);
		if (contentType == null)
			contentType = "application/octet-stream";

		return contentType;
	}

	/**
	 * Acquires an ORB and logs in with the context's credentials. On success the ORB is attached
	 * to the EomDb so release can return it later; otherwise the ORB goes back to the pool and an
	 * exception is thrown.
	 */
	EomDb getEomDb() throws Exception
	{
		ORB orb;
		OrbHelper orbh =	new OrbHelper(orb = orbPool.acquireORB());
		Repository repository = ContextData.createRepository(orbh);
		EomDb eomDb;
		if ((eomDb = new EomDb(repository,
			ContextData.getLoginName(), ContextData.getLoginPassword())).isValid())
		{
			eomDb.setOrb(orb);
			eomDb.setClientInfo("", "renderServlet");
			return eomDb;
		}
		orbPool.releaseORB(orb);
		throw new Exception("no db session");
	}

	/**
	 * The ORB is returned to the pool even when db.release throws.
	 */
	void release(EomDb db)
	{
		if(db!=null)
		{
			try
			{
				db.release();
				if (log.isDebugEnabled())
					log.debug("session destroy");
			}
			catch (Exception ex)
			{
				log.error("release: " + ex);
			}
			orbPool.releaseORB(db.getOrb());
		}
	}

	/**
	 * Loops under the monitor. It reuses the head free session after a liveness poll with a 1000
	 * limit, opens a new session while openSessions is below maxOpenSessions, and otherwise waits
	 * for push or destroy to notify.
	 */
	Stack pop() throws Exception
	{
		synchronized (this)
		{
			for (;;)
			{
				if (exiting)
					throw new Exception("exiting");
				if (stack != null)
				{
					Stack s = stack;
					stack = stack.next;
					s.next = null;
					try
				  {
					  // A session that fails the poll is dropped and counted out. After a failure
					  // other than OBJECT_NOT_EXIST the thread waits 1 s, which also frees the
					  // monitor, before trying again.
					  if (!EomDb.pollSession(s.dbh.getSession(), 1000))
							throw new Exception("timeout");
				  }
					catch (OBJECT_NOT_EXIST ex)
					{
						if (LOG_DEBUG)
							log.info("session no longer valid");
						openSessions--;
						release(s.dbh.eomDb);
						continue;
					}
					catch (Exception ex)
					{
						if (LOG_DEBUG)
							log.info("pollSession exception: " + ex);
						openSessions--;
						release(s.dbh.eomDb);
						wait(1000);
						continue;
					}
					pushOnActiveStack(s);
					return s;
				}
				if (openSessions < maxOpenSessions)
				{
					Config hc;
					// Only checks that a publish configuration exists; hc itself is not used.
					if ((hc = PublishServletBase.getLastConfig()) == null)
						throw new Exception("no configuration");

					EomDb db;
					Stack s;
					// Opening the session happens while holding the monitor, so other pop and push
					// calls block until it is done.
					EomDbHelperImpl dbh = new EomDbHelperImpl(db = getEomDb());
					Configuration config = ConfigurationFactory.create();
					dbh.loadWebTypes(config.getWebTypesDbPath());
					// Counted only after the session opens and its web types load.
					openSessions++;
					pushOnActiveStack(s = new Stack(dbh, config));
					return s;
				}
				try
				{
					// Used only for the log line.
					waitingThreads++;
					if (LOG_DEBUG)
						log.info("waiting for a session, waiting threads: " + waitingThreads);
					wait();
				}
				catch (Exception ex)
				{
					if (LOG_ERROR)
						log.error("wait: " + ex);
				}
				finally
				{
					waitingThreads--;
				}
			}
		}
	}

	/**
	 * Caller must hold the monitor. The timestamp and thread name feed the age report in
	 * checkActiveStack.
	 */
	void pushOnActiveStack(Stack s)
	{
		s.timestamp = System.currentTimeMillis();
		s.threadName = Thread.currentThread().getName();
		s.next = activeStack;
		activeStack = s;
	}

	/**
	 * Linear search; a node that is not on the list is ignored.
	 */
	void removeFromActiveStack(Stack s)
	{
		Stack n = activeStack, prev = null;
		while (n != null && n != s)
		{
			prev = n;
			n = n.next;
		}
		if (n == null)
			return;
		if (prev != null)
			prev.next = n.next;
		else
			activeStack = n.next;
		n.next = null;
	}

	void push(Stack s)
	{
		// When exiting, the node stays on activeStack, which the cleaner's shutdown pass walks.
		if (exiting)
			return;
		synchronized (this)
		{
			// tolgo la sessione dall'active stack e la rimetto nello stack delle sessioni libere
			removeFromActiveStack(s);

			// Pushing at the head with a fresh timestamp keeps the free list ordered from most
			// recently idle to longest idle, which the cleaner's expiry scan relies on.
			s.next = stack;
			stack = s;
			s.timestamp = System.currentTimeMillis();
			try
			{
				// Wakes one thread blocked in pop, and the cleaner so it can check early.
				notify();
				if (cleaner != null)
				{
					synchronized (cleaner)
					{
						cleaner.notify();
					}
				}
			}
			catch(Exception ex)
			{
				log.error("push: " + ex);
			}
		}
	}

	/**
	 * Each round checks pool consistency, cuts expired idle sessions off the free list under the
	 * monitor, releases them outside it, then waits checkInterval ms on itself.
	 */
	class Cleaner extends Thread
	{

		public void run()
		{
			try
			{
				while(!exiting)
				{
					Stack n = null;
					synchronized (RenderServlet.this)
					{
						checkActiveStack();

						if (openSessions > minOpenSessions)
						{
							long ct = System.currentTimeMillis();
							Stack prev = null;
							// Stops at the first node idle longer than the timeout; since the list
							// is ordered by idle time, every node after it has expired too.
							for (
								n = stack;
								n != null && ct - n.timestamp <= expirableSessionsTimeout;
								prev = n,
								n = n.next
								)
								;
							// n is the first expirable session
							int count = 0;
							if (n != null && openSessions > minOpenSessions)
							{
								// conto le expirable sessioni
								for (Stack s = n; s != null; s = s.next)
									count++;
								// elimino le sessioni in eccesso
								int delta = openSessions - minOpenSessions;
								// Keeps the newest expired nodes so at most openSessions minus
								// minOpenSessions are removed. With 6 open, min 2 and 5 expired,
								// delta is 4: one is kept, the list is cut after it, 4 are
								// released and openSessions becomes 2.
								for (; n != null && count > delta; prev = n, n = n.next)
									count--;
								if (prev != null)
									prev.next = null;
								else
									stack = null;
								openSessions -= count;
							}
							else
								n = null;
						}
					}
					// Released outside the monitor so slow remote calls do not block pop and push;
					// the detached nodes still link to each other.
					for (; n != null; n = n.next)
						release(n.dbh.eomDb);

					synchronized (this)
					{
						try
						{
							wait(checkInterval);
						}
						catch (Exception ex)
						{
							log.error("cleaner wait: " + ex);
						}
					}
				}
			}
			catch (Exception ex)
			{
				log.error("cleaner: ", ex);
			}

			// Closes every session on both lists, in use or not.
			if (exiting)
			{
				// close open sessions
				if (LOG_DEBUG)
					log.info("closing sessions: count: " + openSessions);
				synchronized (RenderServlet.this)
				{
					while (stack != null)
					{
						openSessions--;
						release(stack.dbh.eomDb);
						stack = stack.next;
					}
					while (activeStack != null)
					{
						openSessions--;
						release(activeStack.dbh.eomDb);
						activeStack = activeStack.next;
					}
				}
				if (LOG_DEBUG)
					log.info("open sessions: " + openSessions);
			}
			else
			{
				// Reached when an exception ended the loop.
				log.error("!!!!! cleaner abnormal termination");
			}
			if (LOG_DEBUG)
				log.debug("cleaner end");
		} // run
	} // class Cleaner

	/**
	 * Runs under the monitor from the cleaner. It logs when the two lists hold fewer nodes than
	 * openSessions. Since activeStack runs from newest to oldest, it reports how many sessions
	 * have been in use for more than 30 s, along with the last one's age and thread.
	 */
	void checkActiveStack()
	{
/*****
		controlla che i session stack siano coerenti

		il session count dichiarato deve coincidere con la somma degli elementi
		nello stack più gli elementi nell'active stack

		per le sessioni dell'active stack in uso da più di 30 secondi viene
		registrato il numero, il tempo in secondi trascorso dall'allocazione
		della più vecchia e il nome del thread che l'ha richiesta.
*****/
		Stack n;
		int tot = 0;
		for (n = activeStack; n != null; n = n.next)
			tot++;
		for (n = stack; n != null; n = n.next)
			tot++;
		if (tot < openSessions)
			log.error("error: openSessions - count > 0: " + (openSessions - tot));
		// in activeStack cerco le sessioni in uso da più di 30 secondi
		if (activeStack != null)
		{
			long ct = System.currentTimeMillis();
			for (n = activeStack; n != null && ct - n.timestamp <= 30000; n = n.next)
				;
			// n is the first session in use for more than 30 seconds
			if (n != null)
			{
				// conto le sessioni over time
				int count = 0;
				Stack s = n;
				for (; s != null; s = s.next)
				{
					count++;
					n = s;
				}
				log.info("sessions active since more than 30 seconds: " + count);
				log.info("older session's elapsed seconds: " + (ct - n.timestamp) / 1000 +
					", thread: " + n.threadName);
			}
		}
	}

	/* caso "Thu, 16 Feb 2006 10:23:46 GMT" */
	static String formatDateHTTP(Date d)
	{
		// A new formatter per call, as SimpleDateFormat is not thread-safe; the US locale and GMT
		// zone give English names and a GMT suffix.
		String DATE_FORMAT_HTTP = "EEE, dd MMM yyyy HH:mm:ss zzz";
		DateFormat df = new SimpleDateFormat(DATE_FORMAT_HTTP, Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		return df.format(d);
	}

} // class RenderServlet
