package com.evmefen.wa.util;

/**
 * Helpers on '/'-separated paths.
 */
public class Path {
  private Path() {
  }

  /**
   * The part before the last '/', without it: "/a/b/c.xml" gives "/a/b", "/c.xml" gives "", and a
   * path without '/' gives "".
   */
  public static String getFolderPath(String path) {
    int j = path.lastIndexOf('/');
    return j < 0 ? "" : path.substring(0, j);
  }

  /**
   * The part after the last '/'.
   */
  public static String getName(String path) {
    int j = path.lastIndexOf('/');
    return j < 0 ? path : path.substring(j + 1);
  }

  /**
   * The extension of the name with its dot, case kept ("a.JPG" gives ".JPG"). A leading or
   * trailing dot, or none, gives "".
   */
  public static String getNameExtension(String name) {
    name = getName(name);
    int j = name.lastIndexOf('.');
    return j > 0 && j + 1 < name.length() ? name.substring(j) : "";
  }
}
