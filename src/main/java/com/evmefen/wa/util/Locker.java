package com.evmefen.wa.util;

import java.util.HashMap;

/**
 * Process-wide named mutexes keyed by a string. A key is held by one thread at a time.
 */
public class Locker {
  private static final HashMap<String, Thread> owners = new HashMap<String, Thread>();

  private Locker() {
  }

  /**
   * Waits until the key is free and takes it. Returns true when this call took the key, false
   * when the current thread already holds it (no wait then).
   */
  public static boolean lock(String key) {
    Thread me = Thread.currentThread();
    boolean interrupted = false;
    synchronized (owners) {
      for (;;) {
        Thread t = owners.get(key);
        if (t == null) {
          owners.put(key, me);
          if (interrupted)
            me.interrupt();
          return true;
        }
        if (t == me)
          return false;
        try {
          owners.wait();
        } catch (InterruptedException ex) {
          interrupted = true;
        }
      }
    }
  }

  /**
   * Takes the key if it is free; returns false at once otherwise.
   */
  public static boolean lockNoWait(String key) {
    synchronized (owners) {
      if (owners.containsKey(key))
        return false;
      owners.put(key, Thread.currentThread());
      return true;
    }
  }

  /**
   * Frees the key; nothing happens when it is not held.
   */
  public static void unlock(String key) {
    synchronized (owners) {
      if (owners.remove(key) != null)
        owners.notifyAll();
    }
  }

  public static boolean isLocked(String key) {
    synchronized (owners) {
      return owners.containsKey(key);
    }
  }
}
