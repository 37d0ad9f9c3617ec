package com.evmefen.wa.util;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.omg.CORBA.ORB;

/**
 * A pool of initialised ORBs. acquireORB hands out an idle ORB or makes a new one; releaseORB
 * takes it back, and idle ORBs above the maximum are destroyed.
 */
public class OrbPool {
  static final Logger log = Logger.getLogger(OrbPool.class);

  /**
   * Pool settings: "min,max" (ORBs made at start, idle ORBs kept), separated by any of the usual
   * separators.
   */
  public static class Params {
    public int minOrbs = 0;
    public int maxIdleOrbs = 10;
    public String nameServiceAddress;

    public Params() {
    }

    public Params(String orbPoolParams) {
      if (orbPoolParams == null)
        return;
      StringTokenizer t = new StringTokenizer(orbPoolParams, ",;:+-_=!/\\| @#\t\n\r");
      int[] n = {minOrbs, maxIdleOrbs};
      for (int j = 0; j < n.length && t.hasMoreTokens(); j++) {
        try {
          n[j] = Integer.parseInt(t.nextToken());
        } catch (NumberFormatException ex) {
          log.error("orbPoolParams: " + orbPoolParams + ": " + ex);
        }
      }
      if (n[0] >= 0)
        minOrbs = n[0];
      if (n[1] >= 1)
        maxIdleOrbs = n[1];
      if (minOrbs > maxIdleOrbs)
        maxIdleOrbs = minOrbs;
    }

    public void setNameServiceAddress(String nsAddr) {
      nameServiceAddress = nsAddr;
    }
  }

  private final Params params;
  private final List<ORB> idle = new ArrayList<ORB>();
  private final IdentityHashMap<ORB, Boolean> busy = new IdentityHashMap<ORB, Boolean>();
  private boolean destroyed;

  public OrbPool() {
    this(new Params());
  }

  public OrbPool(Params params) {
    this.params = params;
    OrbHelper.setDefaultNameServiceAddress(params.nameServiceAddress);
    for (int j = 0; j < params.minOrbs; j++)
      idle.add(OrbHelper.createOrb(params.nameServiceAddress));
  }

  public ORB acquireORB() {
    ORB orb;
    synchronized (this) {
      orb = idle.isEmpty() ? null : idle.remove(idle.size() - 1);
    }
    if (orb == null)
      orb = OrbHelper.createOrb(params.nameServiceAddress);
    synchronized (this) {
      busy.put(orb, Boolean.TRUE);
    }
    return orb;
  }

  public void releaseORB(ORB orb) {
    if (orb == null)
      return;
    boolean drop;
    synchronized (this) {
      if (busy.remove(orb) == null) {
        // not one of ours, or released twice
        return;
      }
      drop = destroyed || idle.size() >= params.maxIdleOrbs;
      if (!drop)
        idle.add(orb);
    }
    if (drop)
      destroyOrb(orb);
  }

  /**
   * Destroys the idle ORBs; ORBs still out are destroyed when they come back.
   */
  public void destroy() {
    List<ORB> l;
    synchronized (this) {
      destroyed = true;
      l = new ArrayList<ORB>(idle);
      idle.clear();
    }
    for (ORB orb : l)
      destroyOrb(orb);
  }

  private static void destroyOrb(ORB orb) {
    try {
      orb.destroy();
    } catch (Exception ex) {
      log.debug("orb destroy: " + ex);
    }
  }
}
