package com.evmefen.wa.pub;

/**
 * Forwards each call unchanged to elnetor.Log.a at the same level.
 */
public class Log {
	public void fatal(Object message) {
		elnetor.Log.a.fatal(message);
	}
	public void error(Object message) {
		elnetor.Log.a.error(message);
	}
	public void warn(Object message) {
		elnetor.Log.a.warn(message);
	}
	public void info(Object message) {
		elnetor.Log.a.info(message);
	}
	public void debug(Object message) {
		elnetor.Log.a.debug(message);
	}
}
