package com.evmefen.wa.pub;

/**
 * Forwards each call unchanged to elnetor.Log.log at the same level.
 */
public class Log {
	public void fatal(Object message) {
		elnetor.Log.log.fatal(message);
	}
	public void error(Object message) {
		elnetor.Log.log.error(message);
	}
	public void warn(Object message) {
		elnetor.Log.log.warn(message);
	}
	public void info(Object message) {
		elnetor.Log.log.info(message);
	}
	public void debug(Object message) {
		elnetor.Log.log.debug(message);
	}
}
