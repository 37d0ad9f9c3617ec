/* Stand-in for the maker's library class com.evmefen.eom.query.ResultsIterator (can't be had):
 * walks the results of a repository query, fetching them from the server in batches. */
package com.evmefen.eom.query;

import org.apache.log4j.Logger;

import com.evmefen.eom.EomIterator;

import EOM.ResultSetItem;
import EOM.ResultSetItemIterator;
import EOM.ResultSetItemsHolder;

/**
 * The first batch comes with the query answer; the rest is read from the server iterator, which
 * works on absolute positions over the whole result list. {@link #destroy()} releases the server
 * iterator and, for a query made by {@link QueryHelper} from text, nothing else is left behind.
 */
public class ResultsIterator {

  static Logger log = Logger.getLogger(ResultsIterator.class);

  static final int BATCH = 50;

  private ResultSetItem[] batch;
  private int idx;
  private int returned;
  private ResultSetItemIterator it;
  private boolean more;
  private final ResultSetItemsHolder h = new ResultSetItemsHolder();

  ResultsIterator(ResultSetItem[] first, ResultSetItemIterator it) {
    this.batch = first != null ? first : new ResultSetItem[0];
    this.it = it;
    this.more = it != null;
  }

  /**
   * The next result, or null at the end.
   */
  public ResultSetItem next() {
    while (idx >= batch.length) {
      if (!more)
        return null;
      try {
        it.set_current(returned);
        more = it.next_n(BATCH, h);
        batch = h.value != null ? h.value : new ResultSetItem[0];
        idx = 0;
        if (batch.length == 0)
          more = false;
      }
      catch (Exception ex) {
        log.error("next: " + ex);
        more = false;
        batch = new ResultSetItem[0];
        idx = 0;
      }
    }
    returned++;
    return batch[idx++];
  }

  /**
   * The total number of results of the query.
   */
  public int size() {
    if (it != null) {
      try {
        return it.get_size();
      }
      catch (Exception ex) {
        log.error("size: " + ex);
      }
    }
    return returned - idx + batch.length;
  }

  /**
   * Releases the server iterator; next then returns what is left of the current batch.
   */
  public void destroy() {
    more = false;
    if (it != null) {
      EomIterator.destroyQuietly(it::destroy, log);
      it = null;
    }
  }
}
