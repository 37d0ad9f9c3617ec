package com.evmefen.wa.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;
import org.omg.CORBA.ORB;

/**
 * One ORB plus the naming helpers that reach the repository through it.
 */
public class OrbHelper {
  static final Logger log = Logger.getLogger(OrbHelper.class);

  /**
   * Name-service address of the ORBs made with one (see OrbPool), so that a helper made on such
   * an ORB knows where to look names up.
   */
  private static final Map<ORB, String> nameServices = new WeakHashMap<ORB, String>();

  /**
   * Address used when neither the helper nor its ORB has one.
   */
  private static volatile String defaultNameService;

  public ORB orb;

  private String nsAddr;

  public OrbHelper(ORB orb) {
    this(orb, null);
  }

  /**
   * nsAddr null: the address the ORB was made with, else the last one configured.
   */
  public OrbHelper(ORB orb, String nsAddr) {
    this.orb = orb;
    this.nsAddr = nsAddr;
  }

  /**
   * A helper with its own new ORB that looks names up at nsAddr ("host:port").
   */
  public OrbHelper(String nsAddr) throws Exception {
    this(createOrb(nsAddr), nsAddr);
  }

  /**
   * A new ORB (its class is chosen by ORB.init from the org.omg.CORBA.ORBClass property).
   */
  public static ORB createOrb() {
    return createOrb(null);
  }

  /**
   * A new ORB told the name-service address nsAddr ("host[:port]", may be null).
   */
  public static ORB createOrb(String nsAddr) {
    Properties props = new Properties();
    if (nsAddr != null && nsAddr.length() > 0) {
      int j = nsAddr.lastIndexOf(':');
      props.setProperty("org.omg.CORBA.ORBInitialHost", j < 0 ? nsAddr : nsAddr.substring(0, j));
      if (j >= 0)
        props.setProperty("org.omg.CORBA.ORBInitialPort", nsAddr.substring(j + 1));
    }
    ORB orb = ORB.init(new String[0], props);
    if (nsAddr != null)
      setNameServiceAddress(orb, nsAddr);
    return orb;
  }

  /**
   * Records the name-service address of an ORB; it becomes the default address too.
   */
  static void setNameServiceAddress(ORB orb, String nsAddr) {
    synchronized (nameServices) {
      nameServices.put(orb, nsAddr);
    }
    defaultNameService = nsAddr;
  }

  static void setDefaultNameServiceAddress(String nsAddr) {
    if (nsAddr != null)
      defaultNameService = nsAddr;
  }

  /**
   * The name-service address this helper uses; IllegalStateException when none is known.
   */
  private String getNameServiceAddress() {
    String a = nsAddr;
    if (a == null) {
      synchronized (nameServices) {
        a = nameServices.get(orb);
      }
    }
    if (a == null)
      a = defaultNameService;
    if (a == null)
      throw new IllegalStateException("no name service address");
    return a;
  }

  /**
   * The stringified reference of the naming service.
   */
  public String getNameService() {
    return orb.object_to_string(orb.string_to_object("corbaname::" + getNameServiceAddress()));
  }

  /**
   * The object bound at path ("a/b/c") in the naming service.
   */
  public org.omg.CORBA.Object resolveNamingPath(String path) {
    return orb.string_to_object("corbaname::" + getNameServiceAddress() + "#" + path);
  }

  /**
   * The object named by an "IOR:", "corbaloc:" or "corbaname:" string, or by the name of a file
   * holding one.
   */
  public org.omg.CORBA.Object deserialize(String s) throws IOException {
    String ref = s.trim();
    if (!isReference(ref)) {
      ref = new String(Files.readAllBytes(Paths.get(ref)), StandardCharsets.ISO_8859_1).trim();
      if (!isReference(ref))
        throw new IOException("no object reference in file " + s);
    }
    return orb.string_to_object(ref);
  }

  private static boolean isReference(String s) {
    String l = s.toLowerCase();
    return l.startsWith("ior:") || l.startsWith("corbaloc:") || l.startsWith("corbaname:");
  }
}
