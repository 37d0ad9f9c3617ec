/*
 * Loads publishing settings from an XML document and keeps per-type assertion tables. The
 * InputSource constructor runs a Xerces SAX parse with the inner ContentH handler. Assertion maps
 * and repository descriptors are gathered on the handler and copied over after the parse.
 * Messages, flags, limits, action class names and unpublish assertions are written straight into
 * the enclosing Config, and copy and unpublish actions are then created by reflection. Subtypes
 * get no inherited assertions from getWebTypeAssertions or getZoneAssertions until completeMaps
 * has copied supertype tables into types that define none.
 */
package com.evmefen.wa.webpub;

import com.evmefen.wa.render.WebType;
import com.evmefen.wa.render.WebTypes;
import com.evmefen.wa.util.SessionPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;
import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.jaxen.dom.DOMXPath;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class Config {
  static final Logger log = Logger.getLogger("wpcfg");

  /**
   * Connection parameters filled from nested elements during the parse; sessionPool is not
   * assigned in this class.
   */
  public static class Repository {
    public SessionPool.Params params = new SessionPool.Params();
    public SessionPool        sessionPool;
  }

  public static class WebPubRepository extends Repository {
    public String channels;
    public String notificationURL;
  }

  /**
   * One XPath check: predicate holds the source text and xpath its compiled form, which stays null
   * when compilation failed; message starts empty so a missing message element never leaves it
   * null.
   */
  static class Assertion {
    public String predicate;
    public String message = "";
    public boolean forContent;      // else for object
    public boolean abortOnFailure;
    public XPath xpath;
  }

  static class ZoneAssertion {
    public String zoneName;
    public Assertion[] assertions;

    /**
     * The zone name is interned so getZoneAssertions can compare it with ==; a null zone name
     * matches only a null lookup name.
     */
    ZoneAssertion(String zoneName, Assertion[] assertions) {
      if (zoneName != null) zoneName = zoneName.intern();
      this.zoneName = zoneName;
      this.assertions = assertions;
    }
  }

  static class CorrelationFilter {
    public String linkName;
    public String reverseLinkName;
    public String objectType;
    public String reverseObjectType;

    /**
     * Built from the four attributes of a correlation element; absent attributes stay null and
     * present ones are interned.
     */
    CorrelationFilter(String linkName, String reverseLinkName, String objectType, String reverseObjectType) {
      if (linkName != null) linkName = linkName.intern();
      if (reverseLinkName != null) reverseLinkName = reverseLinkName.intern();
      if (objectType != null) objectType = objectType.intern();
      if (reverseObjectType != null) reverseObjectType = reverseObjectType.intern();
      this.linkName = linkName;
      this.reverseLinkName = reverseLinkName;
      this.objectType = objectType;
      this.reverseObjectType = reverseObjectType;
    }
  }

  //webType name -> Assertions
  public HashMap webTypeToAssertions = new HashMap();
  //containerWebType name -> ZoneAssertion[]
  public HashMap containerWebTypeToZoneAssertions = new HashMap();

  public Config.Repository sourceRepository;
  public Config.WebPubRepository webPubRepository;

  public String notPubMessage;
  public String pubMessage;
  public String abortMessage;
  public String correlationsOnlyMessage;
  public String noChangeMessage;
  public String unpublishAbortMessage;
  public String unpublishItemMessage;
  public String [] copyActionNames;    // classes for copy post-processing
  /**
   * Parallel to copyActionNames; a slot stays null when its class could not be loaded or
   * instantiated.
   */
  public CopyAction[] copyActions;
  public String unpublishActionName;   // class invoked on unpublish
  public UnpublishAction unpublishAction;

  public Assertion unpublishAssertion;
  /**
   * Holds the negation of the unpublish predicate with abortOnFailure set, or stays null when no
   * unpublishAssert had a predicate or the negation failed to compile.
   */
  public Assertion[] negatedUnpublishAssertion;

  public CorrelationFilter[] correlationFilters;

  public boolean dblockObjects;
  public boolean copyActionsConcurrency;
  public boolean removeDeletePermission;
  /**
   * Milliseconds, converted from minutes in the maxRunTime element; 0 when the element is absent.
   */
  public long maxRunTime;
  public long notificationTimeout = 30000;// default 30 seconds
  public int maxConcurrentSessions;

  public boolean visitAllContainers;
  public boolean includeStoryFamilies;

  /**
   * Only the publishing repository is set; the tables stay empty and every other setting keeps its
   * default.
   */
  public Config(Config.WebPubRepository webPubRepository) {
    this.webPubRepository = webPubRepository;
  }

  public Config(InputSource is) throws Exception {
    log.debug("new Config");

    try {

    // Xerces SAX parser
    XMLReader xr = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
    if (xr == null) throw new Exception("cannot find a SAX parser");

    // do not resolve external entities or DTDs
    xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
    xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    xr.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

    // ContentH is an inner class, so its assignments to messages, flags and action names land
    // directly on this Config.
    ContentH h = new ContentH();
    xr.setContentHandler(h);

    xr.parse(is);

    webTypeToAssertions = h.webTypeToAssertions;
    containerWebTypeToZoneAssertions = h.containerWebTypeToZoneAssertions;
    webPubRepository = h.webPubRepository;
    sourceRepository = h.sourceRepository;

    // Copy action classes are instantiated in document order through their no-argument
    // constructors; a failure is logged and leaves a null at that index instead of aborting the
    // load.
    copyActionNames = new String[h.copyActionClassNameAL.size()];
    h.copyActionClassNameAL.toArray(copyActionNames);
    copyActions = new CopyAction[copyActionNames.length];
    for (int j = 0; j < copyActionNames.length; ++j) {
      try {
        copyActions[j] = (CopyAction)Class.forName(copyActionNames[j]).newInstance();
      } catch (Exception ex) {
        log.error("CopyAction newInstance for: " + copyActionNames[j] + ": " + ex);
      }
    }

    // unpublishActionName was filled by the handler during the parse, so this check must follow
    // it.
    if (unpublishActionName != null) {
      try {
        unpublishAction = (UnpublishAction)Class.forName(unpublishActionName).newInstance();
      } catch (Exception ex) {
        log.error("UnpublishAction newInstance for: " + unpublishActionName + ": " + ex);
      }
    }

    } catch (SAXException ex) {
      throw ex;
    } catch (Exception ex) {
      throw ex;
    }

  }

  /**
   * Looks up by type name, or under the null key when webType is null; that key holds asserts
   * elements whose webType attribute was present but empty.
   */
  Assertion[] getWebTypeAssertions(WebType webType) {
    String n = null;
    if (webType != null) {
      n = webType.getName();
    }
    return (Assertion[])(Assertion[])webTypeToAssertions.get(n);
  }

  /**
   * Interning the zone name lets it match the interned ZoneAssertion names by identity. The first
   * entry with that name wins, and a null zone name matches an entry declared without a zone
   * attribute.
   */
  Assertion[] getZoneAssertions(WebType containerWebType, String zoneName) {
    String n = null;
    if (containerWebType != null) {
      n = containerWebType.getName();
    }
    if (zoneName != null)
      zoneName = zoneName.intern();
    ZoneAssertion[] za = (ZoneAssertion[])(ZoneAssertion[])containerWebTypeToZoneAssertions.get(n);
    if (za != null) {
      for (int j = 0; j < za.length; ++j)
        if (za[j].zoneName == zoneName)
          return za[j].assertions;
    }
    
    return null;
  }

  public void completeMaps(WebTypes webTypes) {
    if (webTypes != null) {
      WebType[] wts = webTypes.getWebTypes();
      // Sized so wts.length names fit under the default 0.75 load factor, e.g. 6 types give
      // (int)(8.0 + 0.5) = 8.
      HashSet visited = new HashSet((int)((float)wts.length/0.75+0.5));
      if (wts != null) {
        for (int j = 0; j < wts.length; ++j)
          inheritObjectAssertions(wts[j], visited);
        // The zone pass needs a fresh visited set because the object pass has already marked every
        // type.
        visited.clear();
        for (int j = 0; j < wts.length; ++j)
          inheritZoneAssertions(wts[j], visited);
      }
    }
  }

  /**
   * A type with its own assertions keeps only those. A type without any gets its supertypes'
   * resolved lists concatenated in supertype order, stored back into the map for later lookups:
   * supertypes A with [a1] and B with [b1, b2] give [a1, b1, b2]. A type reached again returns
   * whatever the map holds, which is null while that type is still being resolved, so cycles end.
   */
  Assertion[] inheritObjectAssertions(WebType wt, HashSet visited) {
    String wtname = wt.getName(); 
    Assertion[] a, total = (Assertion[])webTypeToAssertions.get(wtname);
    if (visited.contains(wtname))  
      return total;   // già valutato
    visited.add(wtname);  // evita cicli
    if (total != null)
      return total;   // già con asserzioni
    WebType[] superTypes = wt.getSuperTypes();
    if (superTypes != null) {
      for (int j = 0; j < superTypes.length; ++j) {
        if ((a = inheritObjectAssertions(superTypes[j], visited)) != null) {
          if (total == null) {
            total = a;
          } else {
            Assertion[] newtot = new Assertion[total.length + a.length];
            System.arraycopy(total, 0, newtot, 0, total.length);
            System.arraycopy(a, 0, newtot, total.length, a.length);
            total = newtot;
          }
        }
      }
      if (total != null) {
        webTypeToAssertions.put(wtname, total);  // inherited asserts
      }
    }
    return total;
  }

  /**
   * Resolves zone tables by the same rules as inheritObjectAssertions. A container type without
   * zone assertions gets all of its supertypes' ZoneAssertion entries, and getZoneAssertions then
   * takes the first match, so a zone declared on two supertypes resolves to the first supertype's
   * entry.
   */
  ZoneAssertion[] inheritZoneAssertions(WebType wt, HashSet visited) {
    String wtname = wt.getName(); 
    ZoneAssertion[] a, total = (ZoneAssertion[])containerWebTypeToZoneAssertions.get(wtname);
    if (visited.contains(wtname))  
      return total;   // già valutato
    visited.add(wtname);  // evita cicli
    if (total != null)
      return total;  // già con asserzioni 
    WebType[] superTypes = wt.getSuperTypes();
    if (superTypes != null) {
      for (int j = 0; j < superTypes.length; ++j) {
        if ((a = inheritZoneAssertions(superTypes[j], visited)) != null) {
          if (total == null) {
            total = a;
          } else {
            ZoneAssertion[] newtot = new ZoneAssertion[total.length + a.length];
            System.arraycopy(total, 0, newtot, 0, total.length);
            System.arraycopy(a, 0, newtot, total.length, a.length);
            total = newtot;
          }
        }
      }
      if (total != null) {
        containerWebTypeToZoneAssertions.put(wtname, total);  // inherited asserts
      }
    }
    return total;
  }

  /**
   * st counts open elements. startElement tests it before incrementing and endElement after
   * decrementing, so direct children of the root are seen with st == 1 and their children with st
   * == 2. sb holds the text since the last element boundary, so only the text of leaf elements is
   * meaningful.
   */
  class ContentH extends DefaultHandler {
    int st = 0;
    StringBuffer sb = new StringBuffer();
    Config.Assertion assertion;
    ArrayList assertionsAL = new ArrayList();
    String webTypeName;
    boolean forObject;
    String zoneName;

    HashMap webTypeToAssertions = new HashMap(); // stored assertions filter
    HashMap containerWebTypeToZoneAssertions = new HashMap(); // stored zones filter
    Config.WebPubRepository webPubRepository;
    Config.Repository sourceRepository;
    Config.Repository repository;
    ArrayList copyActionClassNameAL = new ArrayList();
    ArrayList correlationFiltersAL = new ArrayList();

    public void characters(char[] ch, int start, int length) {
      sb.append(ch, start, length);
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
      sb.setLength(0);
      // assert and assertContent are read only inside asserts, while unpublishAssert may sit under
      // the root or one level deeper.
      if (st == 2 && qName.equals("assert")) {
        assertion = new Config.Assertion();
      } else if (st == 2 && qName.equals("assertContent")) {
        assertion = new Config.Assertion();
        assertion.forContent = true;
      } else if ((st == 1 || st == 2) && qName.equals("unpublishAssert")) {
        assertion = new Config.Assertion();
      } else if (st == 1 && qName.equals("correlation")) {
        correlationFiltersAL.add(
          new Config.CorrelationFilter(
            atts.getValue("linkName"),
            atts.getValue("reverseLinkName"),
            atts.getValue("objectType"),
            atts.getValue("reverseObjectType")));
      } else if (st == 1 && qName.equals("asserts")) {
        forObject = true;
        webTypeName = null;
        String s;
        // A non-empty webType makes an object block. containerWebType is read only when webType is
        // absent, and then makes a zone block. An empty webType keeps forObject true with a null
        // name.
        if ((s = atts.getValue("webType")) != null && s.length() > 0) {
          webTypeName = s;
        } else if (s == null && (s = atts.getValue("containerWebType")) != null) {
          forObject = false;
          if (s.length() > 0) {
            webTypeName = s;
          }
          // An absent or empty zone attribute leaves zoneName null, which ZoneAssertion keeps as
          // null.
          if ((s = atts.getValue("zone")) != null && s.length() > 0) {
            zoneName = s;
          } else {
            zoneName = null;
          }
        }
      } else if (st == 1 && qName.equals("webPubRepository")) {
        webPubRepository = new Config.WebPubRepository();
        repository = webPubRepository;
      } else if (st == 1 && qName.equals("sourceRepository")) {
        sourceRepository = new Config.Repository();
        repository = sourceRepository;
      }

      st++;
    }

    public void endElement(String namespaceURI, String localName, String qName) {

      st--;
      String s;

      // A predicate sits at st 3 inside asserts/assert and at st 2 inside a root-level
      // unpublishAssert. An XPath that fails to compile is logged, leaving xpath null while the
      // predicate text is kept.
      if ((st == 3 || st == 2) && qName.equals("predicate")) {
        if (assertion != null && (s = sb.toString().trim()).length() > 0) {
          assertion.predicate = s;

          try {
            assertion.xpath = new DOMXPath(s);
          } catch (JaxenException ex) {
            log.error("xpath: " + s + '\n' + ex);
          }
        }
      } else if ((st == 3 || st == 2) && qName.equals("message")) {
        if (assertion != null && (s = sb.toString().trim()).length() > 0) {
          assertion.message = s;
        }
      } else if ((st == 3 || st == 2) && qName.equals("abortOnFailure")) {
        if (assertion != null && (s = sb.toString().trim()).length() > 0 && s.equals("true"))
          assertion.abortOnFailure = true;
      } else if (st == 2 && (qName.equals("assert") || qName.equals("assertContent"))) {
        if (assertion.predicate != null)  // skip assertions without predicate
          assertionsAL.add(assertion);
        assertion = null;
      } else if ((st == 1 || st == 2) && qName.equals("unpublishAssert")) {
        if (assertion.predicate != null) {  // skip assertions without predicate
          // The positive predicate goes to unpublishAssertion as a fresh Assertion with no message
          // and abortOnFailure false. The parsed object, with any message it had, becomes the
          // negated check.
          Config.Assertion a = new Config.Assertion();
          a.predicate = assertion.predicate;
          a.xpath = assertion.xpath;
          unpublishAssertion = a;

          // negation of removed assertion
          assertion.predicate = "not(" + a.predicate + ")";
          try {
            assertion.xpath = new DOMXPath(assertion.predicate);
            // The negated check aborts on failure whatever abortOnFailure element was given.
            assertion.abortOnFailure = true;
            negatedUnpublishAssertion = new Config.Assertion[1];
            negatedUnpublishAssertion[0] = assertion;
          } catch (JaxenException ex) {
            log.error("negatedUnpublishAssertion: " + assertion.predicate + '\n' + ex);
          }
        }
        assertion = null;
      } else if (st == 1 && qName.equals("asserts")) {
        // A later asserts element for the same webType replaces the object list. Zone blocks for
        // one container type accumulate instead: a second block grows that container's array from
        // 1 to 2 entries.
        if (forObject) {
          webTypeToAssertions.put(webTypeName, assertionsAL.toArray(new Config.Assertion[assertionsAL.size()]));
        } else {
          Config.ZoneAssertion zoneAssertion = new Config.ZoneAssertion(zoneName, (Config.Assertion[])(Config.Assertion[])assertionsAL.toArray(new Config.Assertion[assertionsAL.size()]));
          Config.ZoneAssertion[] zoneAssertions = (Config.ZoneAssertion[])(Config.ZoneAssertion[])containerWebTypeToZoneAssertions.get(webTypeName);
          if (zoneAssertions == null) {
            zoneAssertions = new Config.ZoneAssertion[1];
            zoneAssertions[0] = zoneAssertion;
          } else {
            Config.ZoneAssertion[] za = new Config.ZoneAssertion[zoneAssertions.length+1];
            System.arraycopy(zoneAssertions, 0, za, 0, zoneAssertions.length);
            za[zoneAssertions.length] = zoneAssertion;
            zoneAssertions = za;
          }
          containerWebTypeToZoneAssertions.put(webTypeName, zoneAssertions);
        }
        // assertionsAL is shared across asserts elements, so it must be emptied before the next
        // block.
        assertionsAL.clear();
      } else if (st == 2 && qName.equals("nameService")) {
          // repository points at a descriptor only while a webPubRepository or sourceRepository
          // element is open.
          repository.params.nameService = sb.toString().trim();
      } else if (st == 2 && qName.equals("repositoryBindingPath")) {
          repository.params.repositoryBindingPath = sb.toString().trim();
      } else if (st == 2 && qName.equals("loginName")) {
          repository.params.loginName = sb.toString().trim();
      } else if (st == 2 && qName.equals("loginPassword")) {
          repository.params.loginPassword = sb.toString().trim();
      } else if (st == 2 && qName.equals("dbSessions")) {
          repository.params.setSessionsParams(sb.toString().trim());
      } else if (st == 2 && qName.equals("channels")) {
          webPubRepository.channels = sb.toString().trim();
      } else if (st == 2 && qName.equals("notificationURL")) {
          webPubRepository.notificationURL = sb.toString().trim();
      } else if (st == 1 && qName.equals("webPubRepository")) {
        // A repository missing any of the four connection parameters is discarded, leaving the
        // field null.
        if (webPubRepository.params.nameService == null ||
            webPubRepository.params.repositoryBindingPath == null ||
            webPubRepository.params.loginName == null ||
            webPubRepository.params.loginPassword == null)
          webPubRepository = null;
        repository = null;
      } else if (st == 1 && qName.equals("sourceRepository")) {
        if (sourceRepository.params.nameService == null ||
            sourceRepository.params.repositoryBindingPath == null ||
            sourceRepository.params.loginName == null ||
            sourceRepository.params.loginPassword == null)
          sourceRepository = null;
        repository = null;
      } else if (st == 1 && qName.equals("copyActionClass")) {
        if ((s = sb.toString().trim()).length() > 0) {
          copyActionClassNameAL.add(s);
        }
      } else if (st == 1 && qName.equals("unpublishActionClass")) {
        if ((s = sb.toString().trim()).length() > 0) {
          unpublishActionName = s;
        }
      } else if (st == 1 && qName.equals("notPubMessage")) {
        if ((s = sb.toString().trim()).length() > 0) {
          notPubMessage = s;
        }
      } else if (st == 1 && qName.equals("pubMessage")) {
        if ((s = sb.toString().trim()).length() > 0) {
          pubMessage = s;
        }
      } else if (st == 1 && qName.equals("abortMessage")) {
        if ((s = sb.toString().trim()).length() > 0) {
          abortMessage = s;
        }
      } else if (st == 1 && qName.equals("correlationsOnlyMessage")) {
        if ((s = sb.toString().trim()).length() > 0) {
          correlationsOnlyMessage = s;
        }
      } else if (st == 1 && qName.equals("noChangeMessage")) {
        if ((s = sb.toString().trim()).length() > 0) {
          noChangeMessage = s;
        }
      } else if (st == 1 && qName.equals("unpublishAbortMessage")) {
        if ((s = sb.toString().trim()).length() > 0) {
          unpublishAbortMessage = s;
        }
      } else if (st == 1 && qName.equals("unpublishItemMessage")) {
        if ((s = sb.toString().trim()).length() > 0) {
          unpublishItemMessage = s;
        }
      } else if (st == 1 && qName.equals("removeDeletePermission")) {
        // removeDeletePermission, visitAllContainers and includeStoryFamilies turn on by the
        // element's presence alone, whereas lockObjects and copyActionsConcurrency need the text
        // true.
        removeDeletePermission = true;
      } else if (st == 1 && qName.equals("lockObjects")) {
        if ((s = sb.toString().trim()).length() > 0 && s.equals("true")) {
          dblockObjects = true;
        }
      } else if (st == 1 && qName.equals("copyActionsConcurrency")) {
        if ((s = sb.toString().trim()).length() > 0 && s.equals("true")) {
          copyActionsConcurrency = true;
        }
      } else if (st == 1 && qName.equals("visitAllContainers")) {
        visitAllContainers = true;
      } else if (st == 1 && qName.equals("includeStoryFamilies")) {
        includeStoryFamilies = true;
      } else if (st == 1 && qName.equals("maxRunTime")) {
        if ((s = sb.toString().trim()).length() > 0) {
          try {
            // The value is in minutes and may be fractional: 1.5 gives 1.5 × 60 × 1000 = 90000 ms.
            // Negative values become 0, and unparsable text keeps the previous value.
            maxRunTime = (long)(Float.parseFloat(s) * 60 * 1000);
            if (maxRunTime < 0) maxRunTime = 0;
          } catch (Exception ex) {}
        }
      } else if (st == 1 && qName.equals("notificationTimeout")) {
        if ((s = sb.toString().trim()).length() > 0) {
          try {
            // Same minutes-to-milliseconds rule; without a valid element the 30-second default
            // remains.
            notificationTimeout = (long)(Float.parseFloat(s) * 60 * 1000);
            if (notificationTimeout < 0) notificationTimeout = 0;
          } catch (Exception ex) {}
        }
      } else if (st == 1 && qName.equals("maxConcurrentSessions")) {
        if ((s = sb.toString().trim()).length() > 0) {
          try {
            // Unparsable text keeps the default 0.
            maxConcurrentSessions = Integer.parseInt(s);
          } catch (Exception ex) {}
        }
      } else if (st == 0 && correlationFiltersAL.size() > 0) {
        correlationFilters = new Config.CorrelationFilter[correlationFiltersAL.size()];
        correlationFiltersAL.toArray(correlationFilters);
      }

      sb.setLength(0);
    }

    public void warning(SAXParseException ex) throws SAXException {
        System.err.println(" line: " + ex.getLineNumber());
    }

    public void error(SAXParseException ex) throws SAXException {
        System.err.println(" line: " + ex.getLineNumber());
    }
  
    public void fatalError(SAXParseException ex) throws SAXException {
      // Turns the parse error into a SAXException whose message ends with the line number.
      throw new SAXException(ex + " line: " + ex.getLineNumber());
    }
  }
}
