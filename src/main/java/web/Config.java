/*
 * Loads the DAV servlet's settings at startup and serves lookups built from them. init picks a
 * configuration source: a file path from a system property, the file named by the servlet's
 * "config" init parameter, or plain init parameters. An XML file goes through the inner SAX
 * handler, which sets matching Config fields by reflection and collects preview JSP entries and
 * repository session pools; the result then goes to ConfigCtx and ContextData, and the
 * transliteration text becomes a character map. processObjectTypes must run afterwards, with
 * repository type access, before getPreviewJsp can find anything, because it fills the map that
 * lookup reads.
 */
package web;

import EOM.ObjectType;
import EOM.ObjectTypeAdmin;
import EOM.ObjectTypeItem;
import EOM.PermissionDenied;
import EOM.RepositoryError;
import EOM.TypeNotFound;

import com.evmefen.eom.principal.Principal;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.LoginContext;
import com.evmefen.wa.util.SessionPool;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class Config implements ErrorHandler {
  
  public static final Logger log = Logger.getLogger("config");
  
  static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
  
  static final String SAX_PARSER_CLASS = "org.apache.xerces.parsers.SAXParser";


 
  /**
   * Cache entry for one object type: the type itself and its derived types as listed by the
   * repository; both stay null when the lookup failed.
   */
  public static class DerivedTypes {
    String name;
    ObjectType parentType;
    ObjectTypeItem[] items;
    
    public DerivedTypes(String name) {
      this.name = name;
    }
  }  
  
  
  /**
   * Base holding the object type name that unfoldDerivedTypes reads from each array element.
   */
  static class ObjectTypeName {
    String objectTypeName;
  }  
  
  /**
   * One previewJsp element of the configuration file: contextPath is the element's text, the
   * optional suffix and patterns narrow when it applies, and next links further entries for the
   * same object type in file order.
   */
  public static class PreviewJsp extends ObjectTypeName {
    boolean checked;
    String contextPath;
    String realPath;
    String nameSuffix;
    String pathPatternStr;
    Pattern pathPattern;
    String contextPatternStr;
    Pattern contextPattern;
    PreviewJsp next;
  }

  private LoginContext loginContext = new LoginContext();

  public LoginContext getLoginContext(){
	  return loginContext;
  }

  /**
   * Chain heads only, one per configured object type, in order of first appearance; set when the
   * root element of the file closes.
   */
  PreviewJsp[] previewJsps;
  /**
   * Object type name, configured or derived, to chain head; stays empty until processObjectTypes
   * runs.
   */
  Map typeToPreviewJspMap = new HashMap();

  /**
   * A new formatter per call, since SimpleDateFormat instances are not thread-safe and so are not
   * shared.
   */
  public static String currentDate() {
    Date d = new Date();
    SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
    return df.format(d);
  }

  /* find the display JSP for a media object
   */
  PreviewJsp getPreviewJsp(String objectTypeName, String path, String objname, String context) {
    PreviewJsp o;
    // Walks the chain for the type and returns the first entry whose every set condition holds:
    // pathRegex must match the whole path, nameSuffix must end objname, and contextRegex needs a
    // non-null context that matches. An entry with none of them set matches anything and ends the
    // search.
    for (o = (PreviewJsp)typeToPreviewJspMap.get(objectTypeName); o != null; o = o.next) {
      if((o.pathPattern == null || o.pathPattern.matcher(path).matches()) && 
         (o.nameSuffix == null || objname.endsWith(o.nameSuffix)) &&
         (o.contextPattern == null || (context != null && o.contextPattern.matcher(context).matches())))
        return o;
    }
    // Null here, because the loop only finishes once o has become null.
    return o;
  }
  
  /**
   * Marks that processObjectTypes has run.
   */
  boolean typesProcessed;
  /**
   * Type name to DerivedTypes, holding successful lookups only.
   */
  Map derivedTypesMap = new HashMap();
  
  /**
   * Must run after init so previewJsps is filled; ota gives access to the repository's type tree.
   */
  void processObjectTypes(ObjectTypeAdmin ota) {
    typesProcessed = true;
    unfoldDerivedTypes(previewJsps, typeToPreviewJspMap, ota);
  }
    
  /**
   * Maps each entry's own type to it, then each of that type's derived types. A derived type
   * already mapped by another entry is taken over only when the current type is_a the mapped one,
   * so the closest configured ancestor wins in either array order. Example: entries for A and B, B
   * derived from A and C from B; A maps A, B and C to itself, then B maps itself and, since B is_a
   * A, takes C.
   */
  void unfoldDerivedTypes(Object[] array, Map map, ObjectTypeAdmin ota) {
    if(array != null) { 
      for(int j = 0; j < array.length; j++) {
        ObjectTypeName current = (ObjectTypeName)array[j];
        DerivedTypes dt = getDerivedTypes(current.objectTypeName, ota);
        map.put(current.objectTypeName, current);
        // items is null when the type lookup failed; then only the type's own name gets mapped.
        if(dt.items != null) {
          for (int k = 0; k < dt.items.length; k++) {
            ObjectTypeName mapped = (ObjectTypeName)map.get(dt.items[k].object_type_info.name);
            if(mapped == null) {
              map.put(dt.items[k].object_type_info.name, current);
            } else {
              try {
                if(dt.parentType.is_a(mapped.objectTypeName)) {
                  map.put(dt.items[k].object_type_info.name, current);
                }
              } catch(Exception ex) {
                log.error("checking: " + dt.name + " is_a " + mapped.objectTypeName + " : " + ex);
              }
            }
          }
        }
      }
    }
  } 
    
  /**
   * Returns the cached entry or asks the repository. Failures are logged and give an uncached
   * entry with null parentType and items, so the next call retries.
   */
  DerivedTypes getDerivedTypes(String name, ObjectTypeAdmin ota) {
    DerivedTypes derivedTypes;
    if((derivedTypes = (DerivedTypes)derivedTypesMap.get(name)) != null) 
      return derivedTypes;
    derivedTypes = new DerivedTypes(name);
    try {
      derivedTypes.parentType = ota.get_object_type(name);
      derivedTypes.items = derivedTypes.parentType.list_derived_types(false, "");
      derivedTypesMap.put(name, derivedTypes);
    } catch(TypeNotFound ex) {
      Config.log.error("object type not found: " + name);
    } catch(Exception ex) {
      Config.log.error("object type: " + name, ex);
    }
    return derivedTypes;
  }  

  
  
  
  /**
   * Order matters: the file is parsed, or init parameters read, before xcfg.load copies non-null
   * Config values over the context values, and ContextData is initialised only after that.
   */
  void init(ServletConfig servletConfig) throws Exception {
    ServletContext sc = servletConfig.getServletContext();
    Class cl = Class.forName("emwebdav.Info");
    Package pkg = cl.getPackage();
    String version;
    // The version comes from the manifest of the package holding emwebdav.Info and is empty when
    // it is missing.
    if(pkg == null || (version = pkg.getImplementationVersion()) == null) {
      version = "";
    }
    log.info("Methode DAV servlet " + version + " init");
    ConfigCtx xcfg = new ConfigCtx();
    String className = Dav.class.getName();
    String key = className + ".config";
    // A system property named after the Dav class plus ".config" takes priority; only when it is
    // absent are the context init parameters and the servlet's config init parameter read.
    String realpath = System.getProperty(key);
    if (realpath == null) {
      xcfg.loadFromContext(sc);
      String cfgfile;
      if ((cfgfile = servletConfig.getInitParameter("config")) != null) {
        cfgfile = cfgfile.trim();
        realpath = sc.getRealPath(cfgfile);
      }
    }
    if (realpath != null) {
      try {
        log.info("Configuration file: " + realpath);
        InputSource is = new InputSource(new File(realpath).toURI().toString());
        // Parse errors are logged and init carries on with whatever fields were already set.
        parseCfgFile(is);
      } catch (Exception ex) {
        log.error("dav servlet loading file: " + realpath, ex);
      }
    } else {
      // Without a file, five settings come from servlet init parameters instead; useSessionPool is
      // true only for "true" in any letter case.
      log.warn("Configuration file not found");
      String sp;
      publishServletName = servletConfig.getInitParameter("publishServletName");
      specialMediaTypes = servletConfig.getInitParameter("specialMediaTypes");
      useSessionPool = (sp = servletConfig.getInitParameter("useSessionPool")) != null && sp.compareToIgnoreCase("true") == 0;
      dbSessions = servletConfig.getInitParameter("dbSessions");
      xslStylesheet = servletConfig.getInitParameter("xslStylesheet");      
    }
    // Published under the same key so other code can find this Config in the servlet context.
    sc.setAttribute(key, this);
    xcfg.load(this);
    ContextData.context = null;
    ContextData.init(sc, xcfg);
    if (transliterationTable != null) {
      StringBuffer sb = null;
      if (log.isDebugEnabled()) {
        sb = new StringBuffer();
        sb.append("transliteration table:");
      }
    Map m = new HashMap();
    // Each line maps one source character to one or more characters; text after ';' is dropped,
    // and tokens split on runs of whitespace, '=' and ','.
    String[] lines = transliterationTable.split("(\\r|\\n)+");
    for (int j = 0; j < lines.length; j++) {
        String line = lines[j].trim();
        int k = -1;
        if ((k = line.indexOf(';')) >= 0) {
          line = line.substring(0, k);
        }
        String[] sa = line.split("(\\s|=|,)+");
        if (sa.length > 1) {
          try {
            Character c;
            char[] ca;
            // With a comma, target tokens of two or more characters are hex and single characters
            // literal: "c6 = A, E" gives ['A','E']. Without one, a target starting with '0' is one
            // hex code and anything else is literal, so "df = ss" gives ['s','s'].
            if (line.indexOf(',') > 0) {
              ca = new char[sa.length - 1];
              for (int n = 1; n < sa.length; n++) {
                if (sa[n].length() > 1) {
                  ca[n - 1] = (char)Integer.parseInt(sa[n], 16);
                } else {
                  ca[n - 1] = sa[n].charAt(0);
                }
              }
            } else {
              if (sa[1].charAt(0) == '0') {
                ca = new char[1];
                ca[0] = (char)Integer.parseInt(sa[1], 16);
              } else {
                ca = sa[1].toCharArray();
              }
            }
            // A one-character source is literal and a longer one is hex, so "df" means 0xdf.
            if (sa[0].length() == 1) {
              c = new Character(sa[0].charAt(0));
            } else {
              c = new Character((char)Integer.parseInt(sa[0], 16));
            }
            m.put(c, ca);
            if (log.isDebugEnabled()) {
              sb.append('\n');
              sb.append(c);
              sb.append(" (0x");              
              sb.append(Integer.toHexString(c.charValue()));
              sb.append(") => ");
              for (int n = 0; n < ca.length; n++) {
                sb.append(ca[n]);
              }
            }
          } catch (Exception ex) {
            // A line with a bad hex token is logged and skipped; the other lines still load.
            log.error("transliteration: " + line + " : ", ex);
          }
        }
      }
      // An empty result leaves any earlier map in place; the raw text is dropped either way.
      if (m.size() > 0) {
        transliterationMap = m;
      }
      transliterationTable = null;
      if (sb != null) {
        log.debug(sb);
      }
    }
    log.debug("configuration loaded");
  }

  void destroy() {
	  // Hands shutdown to loginContext, which holds the session pools added by parseCfgFile.
	  loginContext.destroy();
  }

  // configurable fields
  String logFileName;
  String debug;
  String nameService;
  String orbPoolParams;
  String repositoryBindingPath;
  String notificationChannelBindingPath;
  String repository;
  String dbIor;
  String sessionTimeout;
  String loginName; 
  String loginPassword;
  
  String authorizationMode;
  String eventsAppletServerAddress;
  String xmlDefaultToSource;
  String siteConfig;
  String pageAccessories;
  boolean useSessionPool;
  boolean filterXmlDocuments;
  /**
   * Stays true unless the file sets it, since empty element text leaves fields alone.
   */
  boolean sendLastModified = true;
  boolean highlightStemmedWords;
  String publishServletName;
  String specialMediaTypes;
  String specialMediaXsl;
  String dbSessions;
  String webTypesDbPath;
  String xslStylesheet;
  String xslProcessor;
  String welcomeFile;
  String notFoundFile;
  String permissionDeniedFile;
  /**
   * Raw text from the file; init turns it into transliterationMap, Character to char[], and then
   * clears it.
   */
  String transliterationTable;
  Map transliterationMap;
  
  /**
   * External general and parameter entities are turned off so entity references are not resolved
   * from outside files. After parsing, each repository element becomes a SessionPool named
   * "preview", plus one more when ContextData supplies pool parameters.
   */
  void parseCfgFile(InputSource is) throws Exception {
    XMLReader xr = XMLReaderFactory.createXMLReader(SAX_PARSER_CLASS);
    if (xr == null) {
      throw new Exception("cannot find a SAX parser");
    }
    xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
    xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    ContentH h = new ContentH();
    xr.setContentHandler(h);
    // Config itself handles parse problems: warnings are logged only at debug level, errors are
    // logged, and fatal errors abort the parse.
    xr.setErrorHandler(this);
    xr.parse(is);
    SessionPool sp;
    for(SessionPool.Params p : h.paramsList){
    	loginContext.addSessionPool(sp = new SessionPool(p)); 
    	sp.setApplicationName("preview");
    }
    SessionPool.Params p = ContextData.getSessionPoolParams();
    if (p != null){
    	loginContext.addSessionPool(sp = new SessionPool(p));
    	sp.setApplicationName("preview");
    }
  }
  
  /**
   * st is the current element depth: the root's children open with st at 1 and close with it back
   * at 1, their children close at 2, and the root closes at 0. sb holds only the text since the
   * last start tag, so values are read from leaf elements.
   */
  class ContentH extends DefaultHandler {
      StringBuffer sb = new StringBuffer();
      int st = 0;
      List previewJspList = new ArrayList();
      PreviewJsp previewJsp;
      Map typeToJspMap = new HashMap();
      SessionPool.Params params;
      
      List<SessionPool.Params> paramsList = new ArrayList<SessionPool.Params>();
      
      Class ccl = Config.class;
  
      public void characters(char ch[], int start, int length){
          sb.append(ch, start, length);
      }
  
      public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
          sb.setLength(0);
          // A previewJsp with no objectType or a bad regex is nulled, so endElement does not
          // record it.
          if(st == 1 && qName.equals("previewJsp")) {
            previewJsp = new PreviewJsp();
            previewJsp.objectTypeName = atts.getValue("objectType");
            previewJsp.nameSuffix = atts.getValue("nameSuffix");
            String s;
            if((s = atts.getValue("pathRegex")) != null) {
              try {
                previewJsp.pathPatternStr = s;
                previewJsp.pathPattern = Pattern.compile(s);
              } catch(PatternSyntaxException ex) {
                log.error("bad pathRegex: " + s);
                previewJsp.objectTypeName = null;
              }
            }
            if((s = atts.getValue("contextRegex")) != null) {
              try {
                previewJsp.contextPatternStr = s;
                previewJsp.contextPattern = Pattern.compile(s);
              } catch(PatternSyntaxException ex) {
                log.error("bad contextRegex: " + s);
                previewJsp.objectTypeName = null;
              }
            }    
            if(previewJsp.objectTypeName == null) {
              previewJsp = null;
            }
          } else if(st == 1 && qName.equals("repository")) {
        	  // nameService, repositoryBindingPath, loginName and loginPassword elements two
        	  // levels deep then fill this params.
        	  params = new SessionPool.Params();
        	  
          }
          st++;        
      }
  
      public void endElement(String namespaceURI, String localName, String qName){
          st--;
          if(st == 1 && qName.equals("previewJsp") && previewJsp != null) {
              previewJsp.contextPath = sb.toString().trim();
              if(log.isDebugEnabled()) {
                StringBuffer sb = new StringBuffer();
                sb.append("previewJsp: object type: ");
                sb.append(previewJsp.objectTypeName);
                sb.append(", contextPath: ");
                sb.append(previewJsp.contextPath);
                if(previewJsp.pathPatternStr != null) {
                  sb.append(", pathRegex: ");
                  sb.append(previewJsp.pathPatternStr);
                } else if(previewJsp.nameSuffix != null) {
                  sb.append(", nameSuffix: ");
                  sb.append(previewJsp.nameSuffix);
                }
                log.debug(sb);
              }
              // The first entry for a type becomes the chain head kept in the list; later ones go
              // on the end, so getPreviewJsp tries them in file order.
              if(previewJsp.contextPath != null) {
                  PreviewJsp p;
                  if((p = (PreviewJsp)typeToJspMap.get(previewJsp.objectTypeName)) == null) {
                      previewJspList.add(previewJsp);
                      typeToJspMap.put(previewJsp.objectTypeName, previewJsp);
                  } else {
                      // append to the chain of entries for the same object type
                      while(p.next != null) {
                          p = p.next;
                      }
                      p.next = previewJsp;
                  }              
                  
              }
              previewJsp = null; 
          } else if(st == 2 && params != null && qName.equals("nameService")) {
              params.nameService = sb.toString().trim();
          } else if(st == 2 && params != null && qName.equals("repositoryBindingPath")) {
              params.repositoryBindingPath = sb.toString().trim();
          } else if(st == 2 && params != null && qName.equals("loginName")) {
              params.loginName = sb.toString().trim();
	      } else if(st == 2 && params != null && qName.equals("loginPassword")) {
	          params.loginPassword = sb.toString().trim();
          } else if(st == 1 && qName.equals("repository")) {
            paramsList.add(params);
          } else if(st == 1) {
              // set the Config field named after the element
              String v = sb.toString().trim();
              // Empty text leaves the field at its default. A boolean is true only for "true" in
              // any case; a non-numeric int or an element with no matching field is logged and
              // skipped; fields of other types, such as Map, are left alone.
              if(v.length() > 0)
                try {
                  Field f;
                  f = ccl.getDeclaredField(qName);
                  Class fcl = f.getType();
                  if(fcl.isPrimitive()) {
                    if(fcl == boolean.class) {
                      f.set(Config.this, new Boolean(v));
                    } else if(fcl == int.class) {
                      f.set(Config.this, new Integer(v));
                    } else {
                      log.error("config internal error: not supported type: " + fcl.getName());
                    }
                  } else if(fcl.equals(String.class)) {
                      f.set(Config.this, v);
                  }
                } catch(Exception ex) {
                  log.error("config field set: " + qName + " : " + ex);
                }
          } else if(st == 0) {
            // Root closed: the collected chain heads become previewJsps.
            previewJsps = new PreviewJsp[previewJspList.size()];
            previewJspList.toArray(previewJsps);
          }
      }
  }

  /**
   * Warnings are logged only when debug is enabled.
   */
  public void warning(SAXParseException ex) throws org.xml.sax.SAXException {
    if(log.isDebugEnabled()) {
      log.warn(ex + " line: " + ex.getLineNumber());
    }
  }

  public void error(SAXParseException ex) throws org.xml.sax.SAXException {
    log.error(ex + " line: " + ex.getLineNumber());
  }

  public void fatalError(SAXParseException ex) throws org.xml.sax.SAXException {
    // Throwing stops the parse; init catches and logs the failure.
    throw new org.xml.sax.SAXException(ex + " line: " + ex.getLineNumber());
  }

  /**
   * User name to team products, created lazily with double-checked locking, hence volatile, and
   * never emptied.
   */
  volatile Map<String, Set<String>> userTeamProducts;
  
  public Set<String> getTeamProducts(EomDb db) throws RepositoryError, PermissionDenied {
    Set<String> tp;
    String name = db.getUserName();
    
    if(userTeamProducts == null) {
      synchronized(this) {
        if(userTeamProducts == null) {
          userTeamProducts = new HashMap<String, Set<String>>();
        }
      }
    }
    // HashMap is not thread-safe, so every read and write locks the map itself.
    synchronized(userTeamProducts) {
      tp = userTeamProducts.get(name);
    }
    if(tp == null){
      // lock per user name
      name = name.intern();
      // intern gives every thread the same String object for a name, so concurrent misses for one
      // user wait on each other while other users go ahead.
      synchronized(name){
        if(tp == null){
          tp = Principal.getTeamProducts(db.getUser());
          synchronized(userTeamProducts){
            userTeamProducts.put(name, tp);
          }
        }
      }
    }
    return tp;            
  } 
}
