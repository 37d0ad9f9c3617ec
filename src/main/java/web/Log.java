/*
 * Holds one shared log4j logger named "webapp".
 */
package web;

import org.apache.log4j.Logger;

public class Log {
	public static final Logger log = Logger.getLogger("webapp");

}
