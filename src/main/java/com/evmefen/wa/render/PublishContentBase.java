/*
 * Shared publishing step for the publish tags. publishContent resolves where the object goes and
 * builds a PublishContent job. It can add XMP metadata made by an XSL transform of the object's
 * metadata, then chooses the read format and publishes. Attribute setters fill the protected
 * fields before the call. Afterwards the render context records the published path, and the page
 * may receive it in a variable.
 */
package com.evmefen.wa.render;

import EOM.PermissionDenied;
import EOM.RepositoryError;

import com.evmefen.crop.CropData;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.Path;
import com.evmefen.xsl.XslProcessorFactoryXalan;

import elnetor.PubContext;
import elnetor.PublishContent;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;

/**
* PublishAssociated content tag
*/
public class PublishContentBase extends TagSupport 
{
    /**
     * Created on first XMP use from the destination's XSL processor, then kept for the life of
     * this tag instance.
     */
    protected TransformerFactory transformerFactory; 
    
    protected String destinationPath;
    protected String format;
    protected String formatAlias;
    protected Boolean useOriginalVersion;
    protected String[] script;
    protected Object metadataObj;
    protected String destinationPathVar;
    protected String xmpXsl;
    protected boolean xmpReplace;
    /**
     * The path actually used for the last publish, whether given or computed.
     */
    protected String resolvedDestinationPath;
    
    /**
    * Set destination path used to publish the object
    */
    public void setDestinationPath (String destinationPath)
    {
        this.destinationPath = destinationPath;
    }
    
    /**
    * Set the name of afs format used to read the object
    */
    public void setFormat (String format)
    {
        this.format = format;
    }
    
    /**
    * Set the name of the alias format used to read the object
    */
    public void setFormatAlias (String formatAlias)
    {
        this.formatAlias = formatAlias;
    }
    
    /**
    * Set a flag to use the original version of the object
    */
    public void setUseOriginalVersion (Boolean useOriginalVersion)
    {
        this.useOriginalVersion = useOriginalVersion;
    }
    
    /**
    * Set the CS script names and args 
    */ 
    public void setScript (String[] script)
    {
        this.script = script;
    }

    /**
    * Set the metadata object
    */ 
    public void setMetadata (Object o)
    {
        this.metadataObj = o;
    }

    /**
    * Set the JSTL variable to receive the resolved destination path
    */ 
    public void setDestinationPathVar (String destinationPathVar)
    {
        this.destinationPathVar = destinationPathVar;
    }

    /**
    * Set the xsl filename used to create the metadata merged with XMP
    */ 
    public void setXmpXsl (String xmpXsl)
    {
        this.xmpXsl = xmpXsl;
    }

    /**
    * Set whether the transformed metadata replaces the existing XMP
    */ 
    public void setXmpReplace (Boolean xmpReplace)
    {
        this.xmpReplace = xmpReplace;
    }
    
    /**
    * Common publish code
    */
    protected void publishContent (
        EomDbObject obj, 
        CropData cd, 
        String encoding,
        RequestContextImpl rctx,
        PubContext pubc,
        Logger log,
        PageContext pageContext)
        throws Exception
    {
        // With no destination path given, the destination computes one from the object's path and
        // metadata, whether its name marks an XML type, and the crop suffix when crop data is
        // present.
        if ((destinationPath == null) || (destinationPath.length () == 0))
            resolvedDestinationPath = pubc.dest.getObjectDestinationPath (
                obj.getPath (), obj.getDbMetadata (), WebObjectImpl.isXmlDbType (obj.getName ()), cd != null ? cd.getCropAndHashSuffix () : null);
        else resolvedDestinationPath = destinationPath;
        
        PublishContent poc = new PublishContent (
            null,
            resolvedDestinationPath,
            pubc.dest,
            pubc,
            script,
            cd);
        
        // XMP merging runs only when an XSL file is configured and the object's name has one of
        // the image extensions listed below.
        if (
            (xmpXsl != null) && (xmpXsl.length () > 0) &&
            acceptsXmp (obj))
        {
            // The lock makes the lazy creation of the factory happen once, even if two threads
            // reach it on the same instance.
            synchronized (this)
            {
                if (transformerFactory == null)
                    transformerFactory = XslProcessorFactoryXalan.createTransformerFactory (
                        pubc.dest.getXslProcessor ());  
            }
            try
            {
                // The XSL path is resolved against the web application to a file on disk; the
                // branches below log why a file could not be used.
                String path = pageContext.getServletContext ().getRealPath (xmpXsl);
                File f;

                if ((f = new File (path)).exists () && f.isFile ())
                {
                    Transformer transformer = transformerFactory.newTransformer (new StreamSource (f));
                    if (transformer != null)
                    {
                        DOMResult r = new DOMResult ();

                        // The object's metadata DOM is the transform input, and the resulting node
                        // becomes the XMP payload, handled according to xmpReplace.
                        transformer.transform (new DOMSource (obj.getDbMetadata ()), r);
                        
                        poc.setXmpMetadata (r.getNode (), encoding, xmpReplace);
                    }
                    else log.error ("null transformer for: " + path);
                } else if (!f.exists ())
                    log.error ("XSLT file not found: " + path);
                else log.error ("not a file: " + path);
            } catch (Exception e)
            {
                // XMP errors are only logged, so the object is still published without the
                // transformed metadata.
                log.error ("cannot do xmp transformation: ", e);
            }
        }
        
        String fmt;
        boolean isAlias;
        
        // An alias format, when set, wins over format and is flagged so the read selects by alias.
        if (isAlias = formatAlias != null)
            fmt = formatAlias;
        else fmt = format;
            
        poc.selectReadFormat (
            obj.getFile (), 
            useOriginalVersion != null ? useOriginalVersion : false, 
            fmt, isAlias);

        if (metadataObj != null)
            poc.setMetadata (metadataObj, encoding);
                
        // The context records the path only after publish returns, so a publish that throws leaves
        // nothing recorded.
        poc.publish ();
        
        rctx.setPublished (resolvedDestinationPath);
        
        if (destinationPathVar != null)
            pageContext.setAttribute (destinationPathVar, resolvedDestinationPath, PageContext.PAGE_SCOPE);
    }

    /**
     * Lower-case extensions, dot included, of the file names that get XMP metadata.
     */
    private static final Set<String> imageExtensions = new HashSet<String>();
    static
    {
        imageExtensions.add (".jpg");
        imageExtensions.add (".jpeg");
        imageExtensions.add (".tif");
        imageExtensions.add (".tiff");
        imageExtensions.add (".psd");
    }

    private boolean acceptsXmp (EomDbObject obj) throws PermissionDenied, RepositoryError
    {
        // Lower-casing makes the match case-insensitive, so ".JPG" is accepted like ".jpg".
        String ext = Path.getNameExtension (obj.getName ()).toLowerCase ();
        return imageExtensions.contains (ext);
    }

}
