/* Stand-in for the maker's library class com.evmefen.eom.EomIterator (can't be had): walks an
 * object-role listing of the repository server, first batch then the server iterator. */
package com.evmefen.eom;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.log4j.Logger;

import EOM.ObjectRoleExItem;
import EOM.ObjectRoleExItemIterator;
import EOM.ObjectRoleExItemIteratorHolder;
import EOM.ObjectRoleExItemsHolder;

/**
 * Iterates the items of a list_ex answer: the first batch held in the items holder, then further
 * batches pulled from the server iterator. The server iterator works on absolute positions over
 * the whole list, so each batch is fetched from the position after the items already returned.
 * {@link #destroy()} releases the server iterator.
 */
public class EomIterator implements Iterator<Object> {

  static Logger log = Logger.getLogger(EomIterator.class);

  static final int BATCH = 50;

  private final ObjectRoleExItemsHolder h;
  private ObjectRoleExItemIterator it;
  private ObjectRoleExItem[] batch;
  private int idx;
  private int returned;
  private boolean more;

  public EomIterator(ObjectRoleExItemsHolder h, ObjectRoleExItemIteratorHolder ith) {
    this.h = h;
    this.batch = h.value != null ? h.value : new ObjectRoleExItem[0];
    this.it = ith != null ? ith.value : null;
    this.more = it != null;
  }

  @Override
  public boolean hasNext() {
    if (idx < batch.length)
      return true;
    while (more) {
      try {
        it.set_current(returned);
        more = it.next_n(BATCH, h);
        batch = h.value != null ? h.value : new ObjectRoleExItem[0];
        idx = 0;
        if (batch.length == 0)
          more = false;
        else
          return true;
      }
      catch (Exception ex) {
        log.error("hasNext: " + ex);
        more = false;
      }
    }
    return false;
  }

  @Override
  public Object next() {
    if (!hasNext())
      throw new NoSuchElementException();
    returned++;
    return batch[idx++];
  }

  /**
   * Releases the server iterator; further calls of hasNext only see the current batch.
   */
  public void destroy() {
    more = false;
    if (it != null) {
      destroyQuietly(it::destroy, log);
      it = null;
    }
  }

  /**
   * Runs a server iterator's destroy; a failure is only logged (debug) on log. Shared with
   * {@link com.evmefen.eom.query.ResultsIterator}.
   */
  public static void destroyQuietly(Runnable destroy, Logger log) {
    try {
      destroy.run();
    }
    catch (Exception ex) {
      log.debug("destroy: " + ex);
    }
  }
}
