package com.evmefen.wa.util;

import java.nio.charset.StandardCharsets;

import org.omg.CORBA.ORB;

/**
 * A stringified object reference ("IOR:" + hex of the object key) that can be read and rewritten:
 * the session id inside the key can be replaced, so that the same object is reached through
 * another session.
 */
public class IOR {
  private static final String PREFIX = "IOR:";

  private EomObjectId id;

  /**
   * Parses an "IOR:" string.
   */
  public IOR(String ior) {
    if (ior == null || !ior.regionMatches(true, 0, PREFIX, 0, PREFIX.length()))
      throw new IllegalArgumentException("not an IOR: " + ior);
    byte[] key = Hex.fromhex(ior.substring(PREFIX.length()).trim());
    id = new EomObjectId(new String(key, StandardCharsets.UTF_8));
  }

  /**
   * Parses an "IOR:" string; other forms ("corbaloc:", "corbaname:") are resolved by the ORB and
   * stringified again first.
   */
  public IOR(String ref, ORB orb) {
    this(toIORString(ref, orb));
  }

  private static String toIORString(String ref, ORB orb) {
    if (ref != null && !ref.regionMatches(true, 0, PREFIX, 0, PREFIX.length()) && orb != null)
      return orb.object_to_string(orb.string_to_object(ref));
    return ref;
  }

  public EomObjectId getEomObjectId() {
    return id;
  }

  /**
   * Makes the reference name the same object seen through session sessionId.
   */
  public void replaceEomSessionId(int sessionId) {
    id.setSessionId(sessionId);
  }

  /**
   * Appends the reference as a corbaloc URL.
   */
  public void getCorbalocURL(StringBuffer sb) {
    sb.append("corbaloc:iiop:localhost:0/").append(id.toString());
  }

  /**
   * The "IOR:" string.
   */
  @Override
  public String toString() {
    byte[] key = id.toString().getBytes(StandardCharsets.UTF_8);
    StringBuffer sb = new StringBuffer(PREFIX.length() + key.length * 2);
    sb.append(PREFIX);
    return Hex.tohex(key, sb).toString();
  }
}
