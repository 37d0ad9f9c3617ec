/* Stand-in for the maker's library interface com.evmefen.eom.query.SortKeysResolver (can't be
 * had): turns a link and a sort key into a comparable value. */
package com.evmefen.eom.query;

import com.evmefen.wa.render.WebLink;

/**
 * Gives the value a link sorts by for one key; never null ("" when there is no value).
 */
public interface SortKeysResolver {
  Comparable<?> getComparable(WebLink link, SortKey key);
}
