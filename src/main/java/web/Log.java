package web;

import org.apache.log4j.Logger;

public class Log {
	/**
	 * Shared logger named "webapp".
	 */
	public static final Logger a = Logger.getLogger("webapp");

}
