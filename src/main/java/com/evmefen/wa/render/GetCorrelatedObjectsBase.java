/*
 * Shared lookup for the correlation tags: it resolves a target object, reads its outgoing or
 * ingoing correlations of one name, and places the objects they point to in a page-scope list.
 * Subclasses call getObjects from doStartTag with the direction. The render context in request
 * scope supplies the current object, lookups by string and the login context.
 */
package com.evmefen.wa.render;

import com.evmefen.correlation.Correlation;
import com.evmefen.correlation.Correlations;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.LoginContext;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;

import web.PreviewJspHelper;

/**
* Base class of the correlation lookup tags
*/
public class GetCorrelatedObjectsBase extends TagSupport 
{ 
    private static final Logger log = Logger.getLogger (GetCorrelatedObjectsBase.class);
    
    private RequestContextImpl rctx;
    
    Object obj;
    String correlationName;
    String var;
    
    private LoginContext loginContext;
    
    /**
    * set the object (WebObject or UUID) to find the correlations
    */
    public void setObj (Object obj)
    {
        this.obj = obj;
    }
    
    /**
    * set the name of correlation requested
    */
    public void setCorrelationName (String correlationName)
    {
        this.correlationName = correlationName;
    }
    
    /**
    * set the name of page variable to preceive the results
    */
    public void setVar (String var)
    {
        this.var = var;
    }
    
    protected void getObjects (boolean outgoing)
    {
        List<WebObject> wolist = new ArrayList<WebObject> ();
        
        try
        {
        
            rctx = (RequestContextImpl) pageContext.getAttribute (
                "com.evmefen.wa.render.renderContext",
                PageContext.REQUEST_SCOPE);
                
            if (rctx == null)
                throw new Exception ("no RequestContextImpl");
            
            // The login context comes from whichever configuration type is active; any other kind
            // gets a fresh default one and an error is logged.
            Configuration c = rctx.getConfiguration ();
            if (c instanceof ConfigurationImpl)
            {
                loginContext = ((ConfigurationImpl) c).getLoginContext ();
            }
            else if (c instanceof PreviewJspHelper)
                loginContext = ((PreviewJspHelper) c).getPreviewConfig ().getLoginContext ();
            else {
                loginContext = new LoginContext ();
                log.error ("no login context");
            }
            
            String cname;
            
            // A null correlationName becomes "*", which is then passed as the name to the
            // correlation lookup.
            if (correlationName != null)
                cname = correlationName;
            else cname = "*";
            
            WebObject wo;
            
            // A null obj means the current object, and a String is looked up through the context;
            // any other type aborts with an empty list.
            if (obj == null)
                wo = rctx.getCurrentObject ();
            else if (obj instanceof WebObject)
                wo = (WebObject) obj;
            else if (obj instanceof String)
                wo = rctx.getWebObject ((String) obj);
            else throw new Exception ("no object");
            
            EomDbObject o = wo.getEomDbObject ();
            
            Correlation[] corrs;
            
            if (outgoing)
                corrs = o.getOutgoingCorrelations (cname);
            else corrs = o.getIngoingCorrelations (cname);
            

            // A failure to load indirect objects is only logged, so the correlations already read
            // are still listed.
            try
            {
                Correlations.loadIndirectObjects (corrs, loginContext);
            } 
            catch (Exception e)
            {
                log.error (e);
            }
            
            for (Correlation corr: corrs)
            {
                EomDbObject ro = corr.getRightObject ();
                // Correlations with no right object are skipped rather than added as null.
                if (ro != null)
                     wolist.add (new WebObjectImpl (ro));
            }             
        }
        catch (Exception ex)
        {
            log.error ("getObjects", ex);
        }
        
        // The variable is set even after a failure, so the page then sees an empty list rather
        // than a stale value.
        if (var != null)
            pageContext.setAttribute (var, wolist, PageContext.PAGE_SCOPE);        
    }
}
