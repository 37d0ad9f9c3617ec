/*
 * Supplies mail properties, a message rendered from a Groovy template, and an advance interval
 * read from user metadata, all configured through the package-visible fields. Properties and
 * template are reloaded from their files only when a file's modification time is newer than the
 * last one seen, so edits take effect without a restart. The interval is taken from an XPath
 * expression compiled on first use and returned in milliseconds.
 */
package elnetor;

import groovy.text.SimpleTemplateEngine;
import groovy.text.Template;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Document;

public class EndEmbargoAlert {
  
  String advanceIntervalXPathStr;
  boolean immediate;
  boolean notifyDefaultTeam;
  String subject;
  String groovyTemplateFile;
  String mailPropertiesFile;
  XPath advanceIntervalXPath;

  private Template groovyTemplate;
  private long groovyTemplateLastModified;
  private Properties mailProperties;
  private long mailPropertiesLastModified;

  public Properties getMailProperties() {
    if (mailPropertiesFile != null) {
      File f = new File(mailPropertiesFile);
      long lastModified = f.lastModified();
      // A missing file reports 0 as lastModified, so properties stay null until the file appears;
      // an empty or unreadable file gives an empty Properties object and an error log.
      if (lastModified > mailPropertiesLastModified) {
        mailPropertiesLastModified = lastModified;
        mailProperties = new Properties();
        if (f.isFile() && f.canRead() && f.length() > 0)
          try {
            FileInputStream is = new FileInputStream(f);
            try {
              mailProperties.load(is);
            } finally {
              is.close();
            }
          }
          catch (Exception ex) {
            getlog().error("load mail properties: " 
                + mailPropertiesFile,
                ex);
          }
        else
          getlog().error("No content for mail properties: " 
              + mailPropertiesFile);
      }
    }
    return mailProperties;
  }

  public String resolveTemplate(Map<String, Object> binding) {
    if (groovyTemplateFile != null) {
      File f = new File(groovyTemplateFile);
      long lastModified = f.lastModified();
      if (lastModified > groovyTemplateLastModified) {
        // The time is stored before loading, so a template that fails to compile is not retried
        // until the file changes again, and any earlier template stays in use.
        groovyTemplateLastModified = lastModified;
          if (f.isFile() && f.canRead() && f.length() > 0)
          try {
            groovyTemplate = new SimpleTemplateEngine().createTemplate(f);
          }
          catch (Exception ex) {
            getlog().error("create groovy template: " 
                + groovyTemplateFile, 
                ex);
          }
        else
          getlog().error("No content for groovy template: " 
              + groovyTemplateFile);
      }
    }
    if (groovyTemplate != null) {
      // Each call renders the template anew with the given binding; null when no template was ever
      // loaded.
      return groovyTemplate.make(binding).toString();
    }
    return null;
  }

  private Logger getlog() {
    return Logger.getLogger(EndEmbargoAlert.class);
  }
  
  public long getAdvanceInterval(
      org.w3c.dom.Document userMetadata) {

    long advanceInterval = 0;
    if (advanceIntervalXPath == null
        && advanceIntervalXPathStr != null) {
      try {
        advanceIntervalXPath = new DOMXPath(advanceIntervalXPathStr);
      } catch (JaxenException ex) {
        getlog().error("Invalid advanceIntervalXPath: " 
            + advanceIntervalXPathStr);
        // Clearing the string stops a bad expression from being recompiled on every call; the
        // interval is then always 0.
        advanceIntervalXPathStr = null;
      }
    }
    
    if (advanceIntervalXPath != null) {
      try {
        String advanceIntervalStr = 
          advanceIntervalXPath.stringValueOf(userMetadata);
        // "hh:mm" or "mm"
        String[] parts = advanceIntervalStr.split(":");
        try {
          int scanPartsBase = 0;
          switch (parts.length) {
            case 2:
              // Case 2 falls through into case 1: "1:30" gives 3600 + 1800 = 5400 seconds, then
              // 5400000 milliseconds; "45" alone gives 2700000.
              advanceInterval += 60 * 60 
                * Integer.parseInt(parts[scanPartsBase++]);
            case 1:
              advanceInterval += 60 
                * Integer.parseInt(parts[scanPartsBase]);
              break;
            // Three or more parts leave the interval at 0.
            default: 
              getlog().error("Invalid advanceInterval: " 
                  + advanceIntervalStr);
          }
          advanceInterval *= 1000;
          // Negative input such as "-5" gives -300000 and is clamped to 0.
          if (advanceInterval < 0)
            advanceInterval = 0;
        } catch (NumberFormatException ex) {
          getlog().error("invalid advanceInterval: " 
              + advanceIntervalStr);
          advanceInterval = 0;
        }
      } catch (JaxenException ex) {
        getlog().error("XPath: "
            + advanceIntervalXPathStr
            + " eval exception: "
            + ex);
      }
    }
    return advanceInterval;
  }
}
