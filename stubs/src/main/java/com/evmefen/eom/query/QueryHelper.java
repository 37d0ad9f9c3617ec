/* Stand-in for the maker's library class com.evmefen.eom.query.QueryHelper (can't be had): runs
 * queries through the repository server's query operation. */
package com.evmefen.eom.query;

import java.nio.charset.StandardCharsets;

import EOM.PermissionDenied;
import EOM.ReadFormatHelper;
import EOM.RepositoryAdmin;
import EOM.RepositoryError;
import EOM.ResultSetItemIteratorHolder;
import EOM.ResultSetItemsHolder;

import com.evmefen.wa.util.EomDb;

/**
 * Runs a query given as server query XML, as compact query text (root {@code q}), or stored in
 * the repository as a query object whose content (or, without content, whose metadata) holds
 * either form.
 */
public class QueryHelper {

  static final int FIRST_BATCH = 50;

  private final EomDb db;

  public QueryHelper(EomDb db) {
    this.db = db;
  }

  /**
   * Runs a stored query object.
   */
  public ResultsIterator doQuery(EOM.Query q) throws RepositoryError, PermissionDenied {
    String text;
    if (q._is_a(ReadFormatHelper.id()))
      text = new String(ReadFormatHelper.narrow(q).read_all(), StandardCharsets.UTF_8);
    else
      text = q.get_attributes();
    return doQuery(text);
  }

  /**
   * Runs a query given as text: server query XML ({@code <query>}) or compact query text
   * ({@code <q>}).
   */
  public ResultsIterator doQuery(String queryXml) throws RepositoryError, PermissionDenied {
    if (queryXml == null || queryXml.trim().length() == 0)
      throw new RepositoryError("empty query", 0);
    String xml = queryXml.trim();
    if (isCompact(xml)) {
      Parser p = new Parser(null);
      try {
        p.parse(xml.getBytes(StandardCharsets.UTF_8), null);
      }
      catch (Exception ex) {
        throw new RepositoryError("bad query: " + ex.getMessage(), 0);
      }
      xml = p.getQuery().serialise("UTF-8");
    }
    RepositoryAdmin ra = db.getRepositoryAdmin();
    ResultSetItemsHolder items = new ResultSetItemsHolder();
    ResultSetItemIteratorHolder rest = new ResultSetItemIteratorHolder();
    ra.execute_query(xml, FIRST_BATCH, items, rest);
    return new ResultsIterator(items.value, rest.value);
  }

  /**
   * True when the root element is {@code q}.
   */
  static boolean isCompact(String xml) {
    int j = 0;
    while ((j = xml.indexOf('<', j)) >= 0) {
      if (j + 1 < xml.length() && (xml.charAt(j + 1) == '?' || xml.charAt(j + 1) == '!')) {
        j = xml.indexOf('>', j);
        if (j < 0)
          return false;
        continue;
      }
      return xml.startsWith("<q>", j) || xml.startsWith("<q ", j) || xml.startsWith("<q/", j);
    }
    return false;
  }
}
