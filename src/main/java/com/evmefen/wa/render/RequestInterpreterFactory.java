/*
 * Creates the RequestInterpreter named by class through reflection and initializes it. A null
 * name, or any failure to load, instantiate, cast or initialize, falls back to
 * RequestInterpreterFallback with the same arguments.
 */
package com.evmefen.wa.render;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * RequestInterpreter factory
 */
public class RequestInterpreterFactory
{
	static final Logger log = Logger.getLogger("rif");

	public static RequestInterpreter create(
		String requestInterpreterClassName,
		HttpServletRequest req,
		HttpServlet servlet,
		Configuration config,
		EomDbHelper dbh)
	{
		try
		{
			if(requestInterpreterClassName!=null)
				return ((RequestInterpreter) Class.forName(requestInterpreterClassName).newInstance()).init(req, servlet, config, dbh);
		}
		catch (Exception exc)
		{
			log.error("createRequestInterpreter: ", exc);
		}
		return new RequestInterpreterFallback().init(req, servlet, config, dbh);
	}
}
