package elnetor;

import java.util.Comparator;

// if comparables are null, compare like considering their conditions as same
// order of null and not null depends on ascending order
class ObjectComparator implements Comparator {
  /**
   * The sort direction per key is 1 for ascending and -1 for descending. Keys beyond this array
   * compare ascending.
   */
  int ascending[] = new int[] { 1 };

  // returned value for one key comparison: 
  // negative, 0, positive if objs are different in ascending, equal, descending order
  public int compare(Object o1, Object o2) {
    ComparableObject co1 = (ComparableObject)o1;
    ComparableObject co2 = (ComparableObject)o2;

    if (co1.comparables == null && co2.comparables == null)
      return 0;
    // An object with no comparables sorts first when the first key is ascending, and last when it
    // is descending.
    if (co1.comparables == null && co2.comparables != null)
      return -ascending[0]; // short cut for all-null elements
    if (co2.comparables == null)
      return ascending[0];

    int len = co1.comparables.length;
    if (len > co2.comparables.length)
      len = co2.comparables.length;

    for (int k,j=0; j<len; j++) {
      k = 1;
      if (j < ascending.length)
      k = ascending[j];
      if (co1.comparables[j] != null && co2.comparables[j] != null)
        k *= co1.comparables[j].compareTo(co2.comparables[j]);
      else if (co1.comparables[j] == null && co2.comparables[j] == null)
        k = 0;
      else if (co1.comparables[j] == null)
        k = -k;
      if (k != 0) return k;
    }

    if (co1.comparables.length == co2.comparables.length) return 0;

    // When one list is a prefix of the other, the shorter sorts first, unless the key at index len
    // is descending. For example, lengths 2 and 3 with {1,1,-1} return 1.
    int k = 1;
    if (len < ascending.length)
      k = ascending[len];

    if (co1.comparables.length < co2.comparables.length )
      return -1 * k;

    return k;
  }

  public boolean equals(Object o) {
    return super.equals(o);
  }
}
