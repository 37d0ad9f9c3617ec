/*
 * Plain holder pairing a loid and EomDbObject with Comparable values.
 */
package elnetor;

import com.evmefen.wa.util.EomDbObject;

class ComparableObject {

  String loid;
  EomDbObject obj;
  Comparable[] comparables;

}
