/* Stand-in for the maker's library class com.evmefen.eom.EomEntityResolver (can't be had): an
 * EntityResolver that reads "eom:" and scheme-less entities from the repository. */
package com.evmefen.eom;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.evmefen.wa.util.EomDb;

/**
 * While repository XML is parsed, entities and DTDs named by an "eom:" system id, or by a
 * scheme-less one without an authority, are read from the repository through the EomDb. Anything
 * else, and anything not found, becomes empty input, so parsing never goes to the network.
 */
public class EomEntityResolver implements EntityResolver {

  static Logger log = Logger.getLogger(EomEntityResolver.class);

  private final EomDb db;

  public EomEntityResolver(EomDb db) {
    this.db = db;
  }

  @Override
  public InputSource resolveEntity(String publicId, String systemId)
      throws SAXException, IOException {
    byte[] buf = null;
    String path = getRepositoryPath(systemId);
    if (path != null && db != null) {
      try {
        buf = db.getContentByPath(path);
      }
      catch (Exception ex) {
        log.error("resolveEntity: " + systemId + ": " + ex);
      }
    }
    else if (log.isDebugEnabled()) {
      log.debug("external entity not loaded: " + systemId);
    }
    if (buf == null)
      buf = new byte[0];
    InputSource is = new InputSource(new ByteArrayInputStream(buf));
    is.setPublicId(publicId);
    is.setSystemId(systemId);
    return is;
  }

  /**
   * The decoded repository path named by a system id, or null when the id points outside the
   * repository. "eom:///a/b.dtd", "eom:/a/b.dtd" and "/a/b.dtd" all give "/a/b.dtd".
   */
  static String getRepositoryPath(String systemId) {
    if (systemId == null || systemId.length() == 0)
      return null;
    String s = systemId;
    int colon = s.indexOf(':');
    int slash = s.indexOf('/');
    if (colon > 0 && (slash < 0 || colon < slash)) {
      if (!s.substring(0, colon).equalsIgnoreCase("eom"))
        return null;
      s = s.substring(colon + 1);
      if (s.startsWith("//")) {
        int end = s.indexOf('/', 2);
        // an authority other than empty is not the repository's
        if (end != 2)
          return null;
        s = s.substring(2);
      }
    }
    else if (s.startsWith("//")) {
      return null;
    }
    int q = s.indexOf('?');
    if (q >= 0)
      s = s.substring(0, q);
    int f = s.indexOf('#');
    if (f >= 0)
      s = s.substring(0, f);
    try {
      s = URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8.name());
    }
    catch (Exception ex) {
      // keep the text as it is
    }
    return s.length() > 0 ? s : null;
  }
}
