/* Stand-in for the maker's library class com.evmefen.eom.tickets.UsageTickets (can't be had): the
 * usage tickets of one repository object, in server order. */
package com.evmefen.eom.tickets;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of tickets. Lookups return arrays in list order, so the last element is the
 * newest ticket of its kind.
 */
public class UsageTickets {

  private final List<UsageTicket> tickets = new ArrayList<UsageTicket>();

  UsageTickets() {
  }

  /**
   * The tickets of that type, possibly none.
   */
  public UsageTicket[] getByType(String type) {
    List<UsageTicket> l = new ArrayList<UsageTicket>();
    for (UsageTicket t : tickets) {
      if (t.getType().equals(type))
        l.add(t);
    }
    return l.toArray(new UsageTicket[l.size()]);
  }

  /**
   * The tickets of that type whose data root satisfies the XPath, e.g.
   * {@code channel[text() = 'web']}; possibly none.
   */
  public UsageTicket[] getByTypeAndSelector(String type, String xpath) {
    List<UsageTicket> l = new ArrayList<UsageTicket>();
    for (UsageTicket t : tickets) {
      if (t.getType().equals(type) && (xpath == null || t.matches(xpath)))
        l.add(t);
    }
    return l.toArray(new UsageTicket[l.size()]);
  }

  public void add(UsageTicket t) {
    if (t != null)
      tickets.add(t);
  }

  public void remove(UsageTicket t) {
    tickets.remove(t);
  }
}
