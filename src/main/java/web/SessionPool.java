/*
 * Pools EOM sessions for the web layer in a last-in-first-out linked stack. acquireSessionData
 * pops an idle session, or opens a new one while the open count is below the maximum, and
 * otherwise waits on the pool monitor. releaseSessionData pushes the session back with a timestamp
 * and wakes one waiter and the Cleaner thread. The Cleaner wakes every checkInterval and trims
 * sessions idle longer than the timeout, never going below the minimum count. destroy sets
 * exiting, wakes every waiter and joins the Cleaner, which then releases all idle sessions;
 * sessions returned after that are released at once.
 */
package web;

import EOM.Session;

import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.Rt;

import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class SessionPool {
  private static final byte LL_NONE = 0;
  private static final byte LL_ERROR = 1;
  private static final byte LL_DEBUG = 2;
  private static final byte LL_TRACE_ERROR = 3;
  private static final byte LL_TRACE = 4;

  /**
   * The active level is fixed at debug, so the flags below turn on error and debug logging and
   * leave both trace flags off.
   */
  private static final byte LL = LL_DEBUG;

  private static final boolean LOG_ERROR = LL >= LL_ERROR;
  private static final boolean LOG_DEBUG = LL >= LL_DEBUG;
  private static final boolean LOG_TRACE_ERROR = LL >= LL_TRACE_ERROR;
  private static final boolean LOG_TRACE = LL >= LL_TRACE;

  static final Logger log = Logger.getLogger("sessionpool");

  /**
   * Defaults used when no configuration string is given; the timeout and the pause are in seconds
   * here.
   */
  private static final int MIN_SESSIONS = 0;
  private static final int MAX_SESSIONS = 5;
  private static final int EXPIRABLE_SESSIONS_TIMEOUT = 30;
  private static final int CLEANER_PAUSE_TIME = 15;

  /**
   * Linked-list node for one idle session; timestamp is set when it is pushed, so the head is
   * always the most recently released entry.
   */
  class Stack {
    Stack next;
    SessionData sdata;
    long timestamp;

    Stack(SessionData sdata) {
      this.sdata = sdata;
    }
  }

  Stack stack;
  /**
   * Counts sessions opened by the pool and not yet released, whether idle in the stack or handed
   * out; read and changed only under the pool monitor.
   */
  int openSessions;

  int minOpenSessions;
  int maxOpenSessions;
  int expirableSessionsTimeout;
  int checkInterval;

  boolean exiting;
  Cleaner cleaner;

  SessionPool(String dbSessions) {
    if (LOG_DEBUG)
      log.debug("SessionPool");

    minOpenSessions = MIN_SESSIONS;
    maxOpenSessions = MAX_SESSIONS;
    expirableSessionsTimeout = EXPIRABLE_SESSIONS_TIMEOUT;
    checkInterval = CLEANER_PAUSE_TIME;

    // Example: "2,10,60,15" gives min 2, max 10, timeout 60 s and interval 15 s. A token that does
    // not parse leaves 0 in its slot.
    if (dbSessions != null && dbSessions.length() > 0) {
      int n[] = {0, 0, 0, 0};
      StringTokenizer t = new StringTokenizer(dbSessions, ",;:+-_=!/\\| @#\t\n\r");
      int tokens = t.countTokens();
      for (int j = 0; j < n.length; j++) {
        if (t.hasMoreTokens() == false)
          break;
        try {
          n[j] = Integer.parseInt(t.nextToken());
        } catch (Exception ex) {
          /* NOP */
        }
      }
      if (tokens > 0 && n[0] >= 0)
        minOpenSessions = n[0];
      // The maximum is compared with the minimum that was just applied, so "3,2" keeps the default
      // maximum of 5.
      if (tokens > 1 && n[1] >= minOpenSessions)
        maxOpenSessions = n[1];
      if (tokens > 2)
        expirableSessionsTimeout = n[2];
      // checkInterval is taken only when exactly four tokens are present.
      if (tokens == 4)
        checkInterval = n[3];
      if (maxOpenSessions == 0)
        maxOpenSessions = 1;
      if (checkInterval < 1)
        checkInterval = 1;
    }
    log.info("minOpenSessions: " + minOpenSessions
        + ", maxOpenSessions: " + maxOpenSessions
        + ", expirableSessionsTimeout: " + expirableSessionsTimeout
        + " sec., checkInterval: " + checkInterval + " sec.");
    // Converted to milliseconds after logging, because the Cleaner compares the timeout with
    // currentTimeMillis and uses the interval in wait.
    expirableSessionsTimeout *= 1000;
    checkInterval *= 1000;
    cleaner = new Cleaner();
    cleaner.start();
  }

  /**
   * Returns null when the pool is exiting or a new session fails to log in, so callers must check
   * for null.
   */
  public SessionData acquireSessionData() {
    try {
      Stack stk = pop();
      return stk.sdata;
    } catch (Exception ex) {
      return null;
    }
  }

  public void releaseSessionData(SessionData sdata) {
    push(new Stack(sdata));
  }

  /**
   * exiting is set first so that waiters woken by notifyAll throw instead of waiting again.
   * Joining the Cleaner lets its exit path release the idle sessions before destroy returns.
   */
  public void destroy() {
    exiting = true;
    synchronized (this) {
      notifyAll();
    }
    if (cleaner != null) {
      synchronized (cleaner) {
        cleaner.notify();
      }
      try {
        cleaner.join();
      } catch (Exception ex) {
        log.error("cleaner.join(): " + ex);
      }
      cleaner = null;
    }
    if (LOG_DEBUG)
      log.debug("destroy end");
  }

  void release(Session session) {
    if (session != null) {
      try {
        EomDb.release(session);
        if (log.isDebugEnabled())
          log.debug("session destroyed");
      } catch (Exception ex) {
        log.error("session destroy: ", ex);
      }
    }
  }

  /**
   * Loops under the pool monitor: reuse the head entry, else open a session if below the maximum,
   * else wait for a push or for destroy. openSessions is raised only after a successful login.
   */
  Stack pop() throws Exception {

    synchronized (this) {
      for (;;) {
        if (exiting)
          throw new Exception("exiting");
        if (stack != null) {
          Stack s = stack;
          stack = stack.next;
          s.next = null;
          return s;
        } else if (openSessions < maxOpenSessions) {
          SessionData sdata = new SessionData();
          if (!sdata.openEomSession(ContextData.contextData.loginName,
              ContextData.contextData.loginPassword))
            throw new Exception("no login");
          openSessions++;
          return new Stack(sdata);
        }
        try {
          wait();
        } catch (Exception ex) {
          log.error("pop: " + ex);
        }
        if (exiting)
          throw new Exception("exiting");
      }
    }
  }

  /**
   * During shutdown the session is closed and uncounted instead of pooled, because the Cleaner may
   * already have drained the stack. Otherwise it becomes the new head and wakes one pop waiter and
   * the Cleaner.
   */
  void push(Stack s) {
    synchronized (this) {
      if (exiting) {
        openSessions--;
        release(s.sdata.eomSession);
      } else {
        s.timestamp = System.currentTimeMillis();
        s.next = stack;
        stack = s;
        try {
          notify();
          if (cleaner != null) {
            synchronized (cleaner) {
              cleaner.notify();
            }
          }
        } catch (Exception ex) {
          log.error("push: " + ex);
        }
      }
    }
  }

  /**
   * Runs until exiting, trimming expired idle sessions under the pool monitor and releasing them
   * after leaving it, so EomDb.release never blocks pop or push.
   */
  class Cleaner extends Thread {
    @Override
    public void run() {
      try {
        Thread.currentThread().setName(
            "EvmeFen-SessionPool(Web)-Cleaner-" + Rt.getThreadId(Thread.currentThread()));
        while (!exiting) {
          Stack n = null;
          synchronized (SessionPool.this) {
            if (openSessions > minOpenSessions) {
              long ct = System.currentTimeMillis();
              Stack prev = null;
              // Entries lower in the stack are older, so once one entry has been idle longer than
              // the timeout, every entry below it has been too; prev ends at the last fresh entry.
              for (n = stack; n != null
                  && ct - n.timestamp <= expirableSessionsTimeout; n = n.next)
                prev = n;
              int count = 0;
              if (n != null && openSessions > minOpenSessions) {
                /* count sessions to be removed */
                for (Stack s = n; s != null; s = s.next)
                  count++;
                // Only delta sessions may go. Example: 5 open, minimum 2 and 4 expired entries
                // give delta 3, so the first expired entry is kept and the last 3 are cut off,
                // leaving 2 open.
                int delta = openSessions - minOpenSessions;
                for (; n != null && count > delta; n = n.next) {
                  count--;
                  prev = n;
                }
                /* detach sessions to be removed */
                if (prev != null)
                  prev.next = null;
                else
                  stack = null;
                /* update openSessions */
                openSessions -= count;
              } else {
                /* no sessions to be removed */
                n = null;
              }
            }
          }
          /* release sessions that have been removed */
          for (; n != null; n = n.next) {
            // Walks the detached tail, which no other thread can reach any more.
            release(n.sdata.eomSession);
          }
          synchronized (this) {
            try {
              wait(checkInterval);
            } catch (Exception ex) {
              log.error("cleaner wait: " + ex);
            }
          }
        }
      } catch (Exception ex) {
        log.error("cleaner: ", ex);
      }
      // On shutdown every idle session still in the stack is released and uncounted. Leaving the
      // loop without exiting means an exception ended it.
      if (exiting) {
        synchronized (SessionPool.this) {
          Stack s = stack;
          while (stack != null) {
            openSessions--;
            release(stack.sdata.eomSession);
            stack = stack.next;
          }
        }
      } else {
        log.error("!!!!! cleaner abnormal termination");
      }
      if (LOG_DEBUG)
        log.debug("cleaner end");
    }
  }
}
