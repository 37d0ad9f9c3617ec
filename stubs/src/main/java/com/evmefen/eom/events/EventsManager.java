/* Stand-in for the maker's library class com.evmefen.eom.events.EventsManager (can't be had):
 * the thread that watches the repository server's notification channel, in its plainest form. */
package com.evmefen.eom.events;

import org.apache.log4j.Logger;

import com.evmefen.wa.util.OrbHelper;

/**
 * A daemon-able thread bound to the notification channel named by a naming path. It looks the
 * channel up once when it starts and then waits until {@link #shutdown()}. Nothing registers
 * listeners, so no event is dispatched.
 */
public class EventsManager extends Thread {

  static Logger log = Logger.getLogger(EventsManager.class);

  private final OrbHelper orbh;
  private final String channelBindingPath;
  private volatile boolean running = true;

  public EventsManager(OrbHelper orbh, String notificationChannelBindingPath) {
    super("EventsManager");
    this.orbh = orbh;
    this.channelBindingPath = notificationChannelBindingPath;
  }

  @Override
  public void run() {
    try {
      org.omg.CORBA.Object channel = null;
      if (orbh != null && channelBindingPath != null)
        channel = orbh.resolveNamingPath(channelBindingPath);
      log.info("notification channel " + channelBindingPath
          + (channel != null ? " found" : " not found"));
    }
    catch (Exception ex) {
      log.info("notification channel " + channelBindingPath + " not available: " + ex);
    }
    synchronized (this) {
      while (running) {
        try {
          wait();
        }
        catch (InterruptedException ex) {
          break;
        }
      }
    }
    log.debug("stopped");
  }

  /**
   * Ends the thread; it does not wait for it.
   */
  public void shutdown() {
    synchronized (this) {
      running = false;
      notifyAll();
    }
  }
}
