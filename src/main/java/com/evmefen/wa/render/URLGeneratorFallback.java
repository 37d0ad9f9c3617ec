/*
 * Default URLGenerator that joins the destination's URL prefix with the encoded output path of an
 * object, resolved against the destination's host URL when an absolute URL is asked for. init only
 * records its arguments and returns this instance.
 */
package com.evmefen.wa.render;

import EOM.PermissionDenied;
import EOM.RepositoryError;

import com.evmefen.wa.util.URI;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

public class URLGeneratorFallback implements URLGenerator
{
    HttpServletRequest req;
    Configuration config;
    EomDbHelper dbh;
    RequestInterpreter rr;
    
    public URLGeneratorFallback()
    {
        
    }

    @Override
    public URLGenerator init(HttpServletRequest req, HttpServlet servlet,
            Configuration config, EomDbHelper dbh, RequestInterpreter ri)
    {
        this.req = req;
        this.config = config;
        this.dbh = dbh;
        this.rr = ri;


        return this;
    }

    @Override
    public String generateURL(WebObject webObject, String templateName,
            Destination dest, boolean absUrl, java.util.Map params)
            throws PermissionDenied, RepositoryError
    {
        String outputPath;
        try
        {
            // The path comes from DestinationImpl. If dest is another type or the call throws, the
            // object's own path is used instead.
            outputPath = ((DestinationImpl) dest)
                    .getObjectDestinationPath(webObject, templateName);
        }
        catch (Exception ex)
        {
            outputPath = webObject.getPath();
        }

        URI u = new URI();
        if (outputPath != null)
        {
            // The path is percent-encoded as UTF-8; a null path leaves the URI empty.
            String encodedPath = URI.encodePathUtf8(outputPath);
            u.setEncodedPath(encodedPath);
        }

        String pre = dest.getUrlPrefix();
        String op = u.toString();
        String destUrl;
        // A slash is inserted only when both prefix and path are non-empty and the path doesn't
        // start with one. For example, prefix "/site" with "a/b.html" gives "/site/a/b.html", and
        // with "/a.html" gives "/site/a.html".
        if (pre.length() <= 0 || op.length() <= 0 || op.charAt(0) == '/')
            destUrl = pre + u.toString();
        else
            destUrl = pre + '/' + u.toString();
        String hostUrl;
        // For absolute URLs the prefixed URL is resolved against the host URL. If resolving
        // fails, the prefixed URL is returned.
        if (absUrl && (hostUrl = dest.getHostUrl()).length() > 0)
        {
            try
            {
                return new URI(destUrl).resolve(new URI(hostUrl)).toString();
            }
            catch (Exception ex)
            {
                return destUrl;
            }
        }
        else
        {
            return destUrl;
        }

    }

    @Override
    public String generateFileTransferURL(
            WebObject webObject,
            String templateName,
            Destination destination, 
            java.util.Map additionalParameters)
    {
        return "== not implemented ==";
    }

}
