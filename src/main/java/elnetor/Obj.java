/*
 * Holds an object reference as either a DwpLink or a loid with an optional path; unset fields stay
 * null.
 */
package elnetor;

import com.evmefen.wa.util.DwpLink;

class Obj {
  public String loid = null;
  public String path = null;
  public DwpLink dwpLink = null;

  public Obj(DwpLink dwpLink)          { this.dwpLink = dwpLink; }
  public Obj(String loid)              { this.loid = loid; }
  public Obj(String loid, String path) { this.loid = loid; this.path = path; }
}
