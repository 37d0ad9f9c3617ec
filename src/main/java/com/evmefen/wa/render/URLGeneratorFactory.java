/*
 * Creates a URLGenerator from a class name by reflection, using its no-argument constructor, and
 * returns what init returns. If the name is null, or loading, instantiating, casting or init
 * throws, it returns an initialized URLGeneratorFallback instead; the error is logged only when
 * something throws.
 */
package com.evmefen.wa.render;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

public class URLGeneratorFactory
{
    static final org.apache.log4j.Logger log = 
            org.apache.log4j.Logger.getLogger("ugf");

    public URLGeneratorFactory()
    {
    }

    public static URLGenerator create(
            String urlgeneratorclassname,
            HttpServletRequest req, HttpServlet servlet,
            Configuration config, EomDbHelper dbh, RequestInterpreter ri)
    {
        try
        {
            if (urlgeneratorclassname != null)
            {
                Class c = Class.forName(urlgeneratorclassname);
                URLGenerator ugf = (URLGenerator) c.newInstance();
                return ugf.init(req, servlet, config, dbh, ri);
            }
        }
        catch (Exception ex)
        {
            log.error("createURLGenerator: ", ex);
        }
        return (new URLGeneratorFallback()).init(req, servlet, config, dbh, ri);
    }

}
