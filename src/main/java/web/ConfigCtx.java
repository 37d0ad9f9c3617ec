/*
 * Carries the repository and site settings handed to ContextData.init. loadFromContext fills them
 * from servlet context init parameters first; load then overwrites each with the same-named field
 * of another object, here Config, whenever that field is non-null.
 */
package web;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

public class ConfigCtx {
  
  private static final Logger log = Logger.getLogger(ConfigCtx.class);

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
  
  public ConfigCtx() {
    
  }
    
  /**
   * Only non-static fields declared here are copied. A field the source class lacks is skipped, a
   * null value keeps the current one, and access or type errors are logged per field without
   * stopping the rest.
   */
  public void load(Object config) {
    Class mycl = ConfigCtx.class;
    Class ccl = config.getClass();
    Field[] fields = mycl.getDeclaredFields();
    for(int j = 0; j < fields.length; j++) {
      Field myf = fields[j];
      int m = myf.getModifiers(); 
      if(Modifier.isStatic(m)) {
        continue;
      } 
      String fname = myf.getName();
      try {
        Field f;
        try {
          f = ccl.getDeclaredField(fname);          
        } catch(NoSuchFieldException ex) { 
          continue; 
        }
        try {
          Object of;
          if((of = f.get(config)) != null) {
            myf.set(this, of);
          }
        } catch(IllegalAccessException ex) {
          Logger.getLogger(ConfigCtx.class).error("get/set: " + fname + " : ", ex);
        }
      } catch(Exception ex) {
        Logger.getLogger(ConfigCtx.class).error("config field set: " + fname + " : ", ex);
      }
    }        
  }
  
  public void loadFromContext(ServletContext sc) {
    // Parameters that are not set become null, which load then lets the source object replace.
    logFileName = sc.getInitParameter("logFileName");
    debug = sc.getInitParameter("debug");
    nameService = sc.getInitParameter("nameService");
    orbPoolParams = sc.getInitParameter("orbPoolParams");
    repositoryBindingPath = sc.getInitParameter("repositoryBindingPath");
    notificationChannelBindingPath = sc.getInitParameter("notificationChannelBindingPath");
    repository = sc.getInitParameter("repository");
    dbIor = sc.getInitParameter("dbIor");
    sessionTimeout = sc.getInitParameter("sessionTimeout");
    loginName = sc.getInitParameter("loginName");
    loginPassword = sc.getInitParameter("loginPassword");
  
    authorizationMode = sc.getInitParameter("authorizationMode");
    eventsAppletServerAddress = sc.getInitParameter("eventsAppletServerAddress");
    xmlDefaultToSource = sc.getInitParameter("xmlDefaultToSource");
    siteConfig = sc.getInitParameter("siteConfig");
    pageAccessories = sc.getInitParameter("pageAccessories");
  }
}
