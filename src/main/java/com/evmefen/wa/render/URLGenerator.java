/*
 * Builds URLs for web objects, given a template and destination. init stores request context and
 * returns the generator to use, which callers such as URLGeneratorFactory return.
 */
package com.evmefen.wa.render;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

public interface URLGenerator
{
    public URLGenerator init(HttpServletRequest req, HttpServlet servlet,
            Configuration config, EomDbHelper dbh, RequestInterpreter ri);
    public String generateURL(WebObject wo, String template, Destination dest,
            boolean absurl, java.util.Map params) 
            throws EOM.PermissionDenied, EOM.RepositoryError;
    public String generateFileTransferURL(WebObject wo, String template,
            Destination dest, java.util.Map params);
}
