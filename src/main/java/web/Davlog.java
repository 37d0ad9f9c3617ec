/*
 * Holds the shared "dav" logger and reads or sets the root logger's level by name; an unset level
 * reads as empty.
 */
package web;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Davlog {
   public static final Logger log = Logger.getLogger("dav");
   public static String getLogLevel(){
      Level l=Logger.getRootLogger().getLevel();
      return (l!=null)?l.toString():"";
   }
   public static void setLogLevel(String lvl){
      Logger.getRootLogger().setLevel(Level.toLevel(lvl));
   }
}
