/* Stand-in for the maker's library class com.evmefen.eom.tickets.UsageTicketsFactory (can't be
 * had): reads the server's usage-ticket list and formats ticket dates. */
package com.evmefen.eom.tickets;

import java.io.StringReader;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.evmefen.wa.util.Dom;

/**
 * The server's ticket list (_Object.get_usage_tickets, ObjectInfo.usage_tickets) reads
 * <pre>
 * &lt;usageTickets&gt;
 *   &lt;ticket id="3" type="WebPub"&gt;&lt;data&gt;&lt;channel&gt;web&lt;/channel&gt;&lt;last&gt;20240101120000&lt;/last&gt;&lt;/data&gt;&lt;/ticket&gt;
 * &lt;/usageTickets&gt;
 * </pre>
 * Ticket dates are yyyyMMddHHmmss in UTC.
 */
public class UsageTicketsFactory {

  static Logger log = Logger.getLogger(UsageTicketsFactory.class);

  static final String DATE_FORMAT = "yyyyMMddHHmmss";

  public UsageTicketsFactory() {
  }

  /**
   * An empty ticket list.
   */
  public UsageTickets create() {
    return new UsageTickets();
  }

  /**
   * The tickets of a server ticket list; null or blank text gives an empty list, unreadable text
   * gives null.
   */
  public UsageTickets create(String xml) {
    UsageTickets ts = new UsageTickets();
    if (xml == null || xml.trim().length() == 0)
      return ts;
    try {
      javax.xml.parsers.DocumentBuilder db = Dom.getDocumentBuilderFactory().newDocumentBuilder();
      db.setErrorHandler(new org.xml.sax.helpers.DefaultHandler() {
        @Override
        public void fatalError(org.xml.sax.SAXParseException e) throws org.xml.sax.SAXException {
          throw e;
        }
      });
      Element root = db.parse(new InputSource(new StringReader(xml))).getDocumentElement();
      for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
        if (n.getNodeType() != Node.ELEMENT_NODE || !"ticket".equals(n.getNodeName()))
          continue;
        Element te = (Element)n;
        int id = 0;
        try {
          id = Integer.parseInt(te.getAttribute("id").trim());
        }
        catch (NumberFormatException ex) {
          log.warn("ticket without id: " + te.getAttribute("id"));
        }
        Element data = null;
        for (Node c = te.getFirstChild(); c != null; c = c.getNextSibling()) {
          if (c.getNodeType() == Node.ELEMENT_NODE) {
            data = (Element)c;
            break;
          }
        }
        ts.add(new UsageTicket(te.getAttribute("type"), id, data));
      }
      return ts;
    }
    catch (Exception ex) {
      log.error("create: " + ex);
      return null;
    }
  }

  /**
   * A new ticket of that type with empty data and id 0.
   */
  public UsageTicket createTicket(String type) {
    return new UsageTicket(type, 0, null);
  }

  /**
   * The ticket form of a date (now when null).
   */
  public String formatDate(Date d) {
    SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
    df.setTimeZone(TimeZone.getTimeZone("UTC"));
    return df.format(d != null ? d : new Date());
  }

  /**
   * The date of a ticket date string, null when it is not one.
   */
  public Date parseDate(String s) {
    if (s == null)
      return null;
    s = s.trim();
    if (s.length() != DATE_FORMAT.length())
      return null;
    SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
    df.setTimeZone(TimeZone.getTimeZone("UTC"));
    df.setLenient(false);
    ParsePosition pp = new ParsePosition(0);
    Date d = df.parse(s, pp);
    if (d == null || pp.getIndex() != s.length())
      return null;
    return d;
  }
}
