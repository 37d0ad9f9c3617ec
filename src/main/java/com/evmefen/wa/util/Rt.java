/*
 * Gives the numeric id of a thread, for use in thread names.
 */
package com.evmefen.wa.util;

/**
 * Runtime helpers.
 */
public class Rt {
  private Rt() {
  }

  public static long getThreadId(Thread t) {
    return t.getId();
  }
}
