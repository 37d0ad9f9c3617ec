/*
 * Lends logged-in repository sessions, each on its own ORB from a private OrbPool, wrapped as
 * EomDbHelpers. Pooled sessions of the configured login come from pop and go back through push
 * onto a newest-first linked stack; sessions opened for a named user are kept apart and closed on
 * release. All of this shares openSessions and the stack under the pool's monitor. A Cleaner
 * thread closes idle sessions older than the timeout, but only down to the minimum. destroy stops
 * the cleaner, closes the idle sessions and makes later returns close theirs.
 */
package com.evmefen.wa.util;

import EOM.PermissionDenied;
import EOM.Repository;
import EOM.RepositoryError;
import EOM.RepositoryHelper;
import EOM.Session;

import com.evmefen.wa.render.EomDbHelper;
import com.evmefen.wa.render.EomDbHelperImpl;
import com.evmefen.wa.render.WebTypes;

import java.util.IdentityHashMap;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.omg.CORBA.ORB;

/**
 * A pool of logged-in sessions of one repository, handed out as EomDbHelpers. The repository is
 * found through the naming service; idle sessions above the minimum are closed by a cleaner
 * thread after the idle timeout.
 */
public class SessionPool {
  static final Logger log = Logger.getLogger("sessionpool");

  private static final int MIN_SESSIONS = 0;
  private static final int MAX_SESSIONS = 5;
  private static final int EXPIRABLE_SESSIONS_TIMEOUT = 30;
  private static final int CLEANER_PAUSE_TIME = 15;

  /**
   * Where the repository is and who logs in; dbSessions is "min,max,timeoutSec,intervalSec".
   */
  public static class Params {
    public String nameService;
    public String repositoryBindingPath;
    public String loginName;
    public String loginPassword;
    public String dbSessions;

    public Params() {
    }

    public Params(String nameService, String repositoryBindingPath, String loginName,
        String loginPassword, String sessionsParams) {
      this.nameService = nameService;
      this.repositoryBindingPath = repositoryBindingPath;
      this.loginName = loginName;
      this.loginPassword = loginPassword;
      this.dbSessions = sessionsParams;
    }

    public void setSessionsParams(String sessionsParams) {
      this.dbSessions = sessionsParams;
    }
  }

  /**
   * Node of the idle stack; timestamp is set by push and read by the Cleaner to find expired
   * sessions.
   */
  class Stack {
    Stack next;
    EomDbHelperImpl dbh;
    long timestamp;

    Stack(EomDbHelperImpl dbh) {
      this.dbh = dbh;
    }
  }

  private final Params params;
  private final WebTypes webTypes;
  private final OrbPool orbPool;

  private Stack stack;
  /**
   * Counts idle pooled sessions, pooled sessions in use and slots reserved by pop while a session
   * opens; user sessions from acquireEomDbHelperSetUser are not counted.
   */
  private int openSessions;
  /**
   * Helpers handed out from the pool, and helpers of sessions opened for one user.
   */
  private final IdentityHashMap<EomDbHelper, Boolean> pooled = new IdentityHashMap<EomDbHelper, Boolean>();
  private final IdentityHashMap<EomDbHelper, Boolean> userOwned = new IdentityHashMap<EomDbHelper, Boolean>();

  private int minOpenSessions = MIN_SESSIONS;
  private int maxOpenSessions = MAX_SESSIONS;
  /**
   * Seconds until the constructor multiplies this and checkInterval by 1000.
   */
  private long expirableSessionsTimeout = EXPIRABLE_SESSIONS_TIMEOUT;
  private long checkInterval = CLEANER_PAUSE_TIME;

  private String clientHost = "";
  private String applicationName = "";

  private String repositoryId;
  private String repositoryName;

  /**
   * Volatile because the Cleaner loop reads it outside any lock.
   */
  private volatile boolean exiting;
  private Cleaner cleaner;

  public SessionPool(Params params) {
    this(params, null);
  }

  /**
   * webTypes (may be null) is set on every helper handed out.
   */
  public SessionPool(Params params, WebTypes webTypes) {
    this.params = params;
    this.webTypes = webTypes;
    OrbPool.Params op = new OrbPool.Params();
    op.setNameServiceAddress(params.nameService);
    orbPool = new OrbPool(op);
    parseSessionsParams(params.dbSessions);
    log.info("repository: " + params.repositoryBindingPath + ", minOpenSessions: " + minOpenSessions
        + ", maxOpenSessions: " + maxOpenSessions + ", expirableSessionsTimeout: "
        + expirableSessionsTimeout + " sec., checkInterval: " + checkInterval + " sec.");
    // Converted to milliseconds only after parsing and logging, so the log line shows seconds.
    expirableSessionsTimeout *= 1000;
    checkInterval *= 1000;
    cleaner = new Cleaner();
    // A daemon thread, so the cleaner alone does not keep the JVM running.
    cleaner.setDaemon(true);
    cleaner.start();
  }

  /**
   * "min,max,timeout,interval" as web.SessionPool reads dbSessions.
   */
  private void parseSessionsParams(String dbSessions) {
    if (dbSessions == null || dbSessions.length() == 0)
      return;
    // A token that does not parse stays 0, so "x,4" gives min 0 and max 4.
    int[] n = {0, 0, 0, 0};
    StringTokenizer t = new StringTokenizer(dbSessions, ",;:+-_=!/\\| @#\t\n\r");
    int tokens = t.countTokens();
    for (int j = 0; j < n.length && t.hasMoreTokens(); j++) {
      try {
        n[j] = Integer.parseInt(t.nextToken());
      } catch (Exception ex) {
        /* stays 0 */
      }
    }
    // Example "2,8,60,30": min 2, max 8, timeout 60 s, interval 30 s; with "3,1" the max 1 is
    // below min 3 and the default 5 stays.
    if (tokens > 0 && n[0] >= 0)
      minOpenSessions = n[0];
    if (tokens > 1 && n[1] >= minOpenSessions)
      maxOpenSessions = n[1];
    if (tokens > 2)
      expirableSessionsTimeout = n[2];
    // The interval is only taken when there are exactly four tokens.
    if (tokens == 4)
      checkInterval = n[3];
    // A max of 0 (e.g. "0,0") would let pop wait forever, so it becomes 1.
    if (maxOpenSessions == 0)
      maxOpenSessions = 1;
    if (checkInterval < 1)
      checkInterval = 1;
  }

  public OrbPool getOrbPool() {
    return orbPool;
  }

  public void setApplicationName(String app) {
    applicationName = app == null ? "" : app;
  }

  public void setClientInfo(String host, String app) {
    clientHost = host == null ? "" : host;
    setApplicationName(app);
  }

  /**
   * The repository, resolved through the naming service of the given ORB.
   */
  private Repository resolveRepository(ORB orb) {
    return RepositoryHelper.narrow(
        new OrbHelper(orb, params.nameService).resolveNamingPath(params.repositoryBindingPath));
  }

  /**
   * A session of the pool's user (or of user when not null) on its own ORB, as a helper.
   */
  private EomDbHelperImpl open(String user) throws PermissionDenied, RepositoryError {
    // Each session gets its own ORB; on success the EomDb holds it and close hands it back, on
    // failure the finally returns it here.
    ORB orb = orbPool.acquireORB();
    boolean opened = false;
    try {
      Repository rep = resolveRepository(orb);
      Session s = user == null ? EomDb.login(rep, params.loginName, params.loginPassword)
          : rep.login_as(user);
      EomDb db = new EomDb(s);
      db.setOrb(orb);
      db.setClientInfo(clientHost, applicationName);
      EomDbHelperImpl dbh = new EomDbHelperImpl(db);
      if (webTypes != null)
        dbh.setWebTypes(webTypes);
      opened = true;
      return dbh;
    } finally {
      if (!opened)
        orbPool.releaseORB(orb);
    }
  }

  private void close(EomDbHelper dbh) {
    EomDb db = dbh.getEomDb();
    try {
      db.release();
    } catch (Exception ex) {
      log.error("session destroy: " + ex);
    }
    // The ORB goes back even when release fails.
    orbPool.releaseORB(db.getOrb());
  }

  /**
   * A helper over a pooled session of the configured user; null when none can be had.
   */
  public EomDbHelper acquireEomDbHelper() {
    try {
      EomDbHelperImpl dbh = pop();
      synchronized (this) {
        pooled.put(dbh, Boolean.TRUE);
      }
      return dbh;
    } catch (Exception ex) {
      // Any failure, including an exiting pool, is turned into a null return.
      log.error("acquireEomDbHelper: " + EomDb.getError(ex));
      return null;
    }
  }

  /**
   * A helper over a new session acting for user (no password asked); with user null, a pooled
   * session of the configured user.
   */
  public EomDbHelper acquireEomDbHelperSetUser(String user) throws PermissionDenied, RepositoryError {
    if (user == null || user.length() == 0) {
      EomDbHelper dbh = acquireEomDbHelper();
      if (dbh == null)
        throw new RepositoryError("no session", 0);
      return dbh;
    }
    EomDbHelperImpl dbh = open(user);
    synchronized (this) {
      userOwned.put(dbh, Boolean.TRUE);
    }
    return dbh;
  }

  /**
   * Gives a helper back: a pooled session becomes idle again, a user's session is closed.
   */
  public void releaseEomDbHelper(EomDbHelper dbh) {
    if (dbh == null)
      return;
    boolean own;
    boolean pool;
    synchronized (this) {
      // A helper is in at most one map; one found in neither is logged and left open.
      own = userOwned.remove(dbh) != null;
      pool = pooled.remove(dbh) != null;
    }
    if (own)
      close(dbh);
    else if (pool)
      push(new Stack((EomDbHelperImpl) dbh));
    else
      log.error("releaseEomDbHelper: helper not from this pool");
  }

  /**
   * True when the repository answers within a second.
   */
  public boolean isRepositoryActive() {
    ORB orb = orbPool.acquireORB();
    try {
      return EomDb.pingRepository(resolveRepository(orb), 1000L, false);
    } catch (Exception ex) {
      log.debug("isRepositoryActive: " + ex);
      return false;
    } finally {
      orbPool.releaseORB(orb);
    }
  }

  String getRepositoryId() {
    if (repositoryId == null)
      readIds();
    return repositoryId;
  }

  String getRepositoryName() {
    if (repositoryName == null)
      readIds();
    return repositoryName;
  }

  private void readIds() {
    ORB orb = orbPool.acquireORB();
    try {
      Repository rep = resolveRepository(orb);
      repositoryId = rep.get_property("System/RepositoryId");
      repositoryName = rep.get_property("System/Name");
    } catch (Exception ex) {
      log.error("repository ids: " + EomDb.getError(ex));
    } finally {
      orbPool.releaseORB(orb);
    }
  }

  /**
   * Stops the cleaner and closes the idle sessions; sessions in use are closed when given back.
   */
  public void destroy() {
    Cleaner c;
    synchronized (this) {
      if (exiting)
        return;
      exiting = true;
      // Wakes callers waiting in pop so they see exiting and throw.
      notifyAll();
      c = cleaner;
      cleaner = null;
    }
    if (c != null) {
      synchronized (c) {
        // The Cleaner waits on its own monitor, so it is notified there to skip the rest of its
        // pause before join.
        c.notify();
      }
      try {
        c.join();
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
      }
    }
    Stack s;
    synchronized (this) {
      s = stack;
      stack = null;
    }
    // Only idle sessions are closed here; sessions in use are closed by push once it sees exiting.
    for (; s != null; s = s.next) {
      synchronized (this) {
        openSessions--;
      }
      close(s.dbh);
    }
    // Busy ORBs are destroyed by the ORB pool when they come back.
    orbPool.destroy();
  }

  /**
   * The newest idle session (checked alive first), else a new one below the maximum, else waits.
   */
  private EomDbHelperImpl pop() throws Exception {
    for (;;) {
      Stack s = null;
      synchronized (this) {
        // Takes the newest idle session first; else reserves a slot by raising openSessions before
        // opening, so concurrent callers cannot exceed the maximum; else waits for push, destroy
        // or a failed open to notify.
        while (s == null) {
          if (exiting)
            throw new Exception("exiting");
          if (stack != null) {
            s = stack;
            stack = stack.next;
            s.next = null;
          } else if (openSessions < maxOpenSessions) {
            openSessions++;
            break;
          } else {
            wait();
          }
        }
      }
      if (s == null) {
        try {
          return open(null);
        } catch (Exception ex) {
          // The reserved slot is given back and one waiter is woken so it can try to open in its
          // place.
          synchronized (this) {
            openSessions--;
            notify();
          }
          throw ex;
        }
      }
      boolean alive;
      try {
        // The session is polled with a 1000 ms limit; a poll that throws counts as dead.
        alive = EomDb.pollSession(s.dbh.getSession(), 1000);
      } catch (Exception ex) {
        alive = false;
      }
      if (alive)
        return s.dbh;
      log.info("pooled session no longer valid");
      // A dead session frees its slot and is closed; the loop then tries again.
      synchronized (this) {
        openSessions--;
      }
      close(s.dbh);
    }
  }

  private void push(Stack s) {
    boolean closeIt = false;
    synchronized (this) {
      if (exiting) {
        openSessions--;
        closeIt = true;
      } else {
        // Newest on top keeps timestamps falling toward the bottom, which the Cleaner relies on.
        s.timestamp = System.currentTimeMillis();
        s.next = stack;
        stack = s;
        // Wakes one caller waiting in pop for an idle session.
        notify();
      }
    }
    if (closeIt)
      close(s.dbh);
  }

  class Cleaner extends Thread {
    @Override
    public void run() {
      setName("EvmeFen-SessionPool-Cleaner-" + Rt.getThreadId(this));
      while (!exiting) {
        Stack n = null;
        synchronized (SessionPool.this) {
          // openSessions also counts sessions in use, so it is what is measured against the
          // minimum.
          if (openSessions > minOpenSessions) {
            long ct = System.currentTimeMillis();
            Stack prev = null;
            // newest first: the first expired entry starts the expired tail
            for (n = stack; n != null && ct - n.timestamp <= expirableSessionsTimeout; n = n.next)
              prev = n;
            if (n != null) {
              int count = 0;
              for (Stack s = n; s != null; s = s.next)
                count++;
              // Example: open 5, min 3, with 3 expired idle entries: delta 2, so the newest
              // expired entry is kept and the 2 oldest are cut off and closed.
              int delta = openSessions - minOpenSessions;
              for (; n != null && count > delta; n = n.next) {
                count--;
                prev = n;
              }
              if (prev != null)
                prev.next = null;
              else
                stack = null;
              // The cut tail leaves the count here; the sessions are closed outside the lock.
              openSessions -= count;
            }
          }
        }
        for (; n != null; n = n.next)
          close(n.dbh);
        synchronized (this) {
          try {
            // Sleeps checkInterval milliseconds or until destroy notifies; an interrupt ends the
            // thread.
            wait(checkInterval);
          } catch (InterruptedException ex) {
            break;
          }
        }
      }
    }
  }
}
