/* Stand-in for the maker's library class com.evmefen.eom.query.Sorter (can't be had): sorts the
 * links of a zone by metadata sort keys. */
package com.evmefen.eom.query;

import java.util.Arrays;
import java.util.Comparator;

import com.evmefen.wa.render.WebLink;

/**
 * Sorts links in place by the keys, the first key first. The sort is stable, each key has its own
 * direction, and values of different kinds (e.g. a date and a string that did not convert) are
 * compared as strings.
 */
public class Sorter {

  public static void sort(WebLink[] links, SortKey[] keys, SortKeysResolver resolver) {
    if (links == null || links.length < 2 || keys == null || keys.length == 0)
      return;
    final int nk = keys.length;
    final Object[][] rows = new Object[links.length][];
    for (int j = 0; j < links.length; j++) {
      Object[] row = new Object[nk + 1];
      row[0] = links[j];
      for (int k = 0; k < nk; k++)
        row[k + 1] = links[j] != null ? resolver.getComparable(links[j], keys[k]) : "";
      rows[j] = row;
    }
    final SortKey[] ks = keys;
    Arrays.sort(rows, new Comparator<Object[]>() {
      @Override
      public int compare(Object[] a, Object[] b) {
        for (int k = 0; k < nk; k++) {
          int c = compareValues(a[k + 1], b[k + 1]);
          if (c != 0)
            return ks[k].isDescending() ? -c : c;
        }
        return 0;
      }
    });
    for (int j = 0; j < links.length; j++)
      links[j] = (WebLink)rows[j][0];
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  static int compareValues(Object a, Object b) {
    if (a == null)
      a = "";
    if (b == null)
      b = "";
    // an empty value sorts first
    boolean ea = "".equals(a), eb = "".equals(b);
    if (ea || eb)
      return ea == eb ? 0 : (ea ? -1 : 1);
    if (a.getClass() == b.getClass() && a instanceof Comparable)
      return ((Comparable)a).compareTo(b);
    return a.toString().compareTo(b.toString());
  }
}
