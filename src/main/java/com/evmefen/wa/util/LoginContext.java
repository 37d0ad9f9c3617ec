package com.evmefen.wa.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The session pools of one configuration, one per repository.
 */
public class LoginContext {
  static final Logger log = Logger.getLogger(LoginContext.class);

  private final List<SessionPool> pools = new ArrayList<SessionPool>();

  public LoginContext() {
  }

  public synchronized void addSessionPool(SessionPool pool) {
    if (pool != null && !pools.contains(pool))
      pools.add(pool);
  }

  /**
   * The pool of the repository whose id ("System/RepositoryId") or name ("System/Name") is
   * repositoryId; null when none matches.
   */
  public SessionPool getSessionPool(String repositoryId) {
    List<SessionPool> l;
    synchronized (this) {
      l = new ArrayList<SessionPool>(pools);
    }
    for (SessionPool p : l) {
      if (repositoryId == null)
        return p;
      if (repositoryId.equals(p.getRepositoryId()) || repositoryId.equals(p.getRepositoryName()))
        return p;
    }
    return null;
  }

  /**
   * Closes the sessions of every pool and forgets the pools.
   */
  public void releaseSessions() {
    List<SessionPool> l;
    synchronized (this) {
      l = new ArrayList<SessionPool>(pools);
      pools.clear();
    }
    for (SessionPool p : l) {
      try {
        p.destroy();
      } catch (Exception ex) {
        log.error("session pool destroy: " + ex);
      }
    }
  }

  public void destroy() {
    releaseSessions();
  }
}
