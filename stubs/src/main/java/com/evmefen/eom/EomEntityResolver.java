/* Stand-in for the maker's library class com.evmefen.eom.EomEntityResolver (can't be had): an
 * EntityResolver that reads "eom:" and scheme-less entities from the repository. */
package com.evmefen.eom;

import com.evmefen.wa.util.EomDb;

import web.Xform;

/**
 * While repository XML is parsed, entities and DTDs named by an "eom:" system id, or by a
 * scheme-less one without an authority, are read from the repository through the EomDb. Anything
 * else, and anything not found, becomes empty input, so parsing never goes to the network. This
 * is the access servlet's resolver for repository XML (DTDs included).
 */
public class EomEntityResolver extends Xform.Resolver {

  public EomEntityResolver(EomDb db) {
    super(null, db, false);
  }
}
