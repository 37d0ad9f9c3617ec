/*
 * Serves as configuration, destination, request interpreter and URL generator for rendering a
 * preview JSP of one repository object. The constructor wraps the request's Get.Work object in a
 * WebObjectImpl. It also stores a RequestContextImpl built around this helper as a request
 * attribute, from which the JSP side obtains it. Configuration values come from dav.config, while
 * destination and URL methods return empty strings or null. xform, called from the JSP, prepares a
 * Get.Work for the previewed object or another one and hands it to dav.xform.
 */
package web;

import EOM.InvalidPath;
import EOM.ObjectInfo;
import EOM.ObjectNotFound;
import EOM.PermissionDenied;
import EOM.RepositoryError;
import EOM._Object;

import com.evmefen.wa.render.Configuration;
import com.evmefen.wa.render.Destination;
import com.evmefen.wa.render.EomDbHelper;
import com.evmefen.wa.render.EomDbHelperImpl;
import com.evmefen.wa.render.RequestContextImpl;
import com.evmefen.wa.render.RequestInterpreter;
import com.evmefen.wa.render.URLGenerator;
import com.evmefen.wa.render.WebObject;
import com.evmefen.wa.render.WebObjectImpl;
import com.evmefen.wa.util.EomDb;

import elnetor.FileTransfer;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;

public class PreviewJspHelper implements Configuration, Destination, RequestInterpreter, URLGenerator {
    static final Logger log = Logger.getLogger(PreviewJspHelper.class);

    // "<_></_>": placeholder document used when the xml content is empty
    static final byte[] DUMMY_DOC = {60, 95, 62, 60, 47, 95, 62};
    
    Dav dav;
    Get.Work worig;
    WebObjectImpl wo;
    String jspPath;
    EomDbHelperImpl dbh;
    Config config;

    public Config getPreviewConfig() {return config;}

    /**
     * If a read format was already chosen it is applied to the web object. Plain-text content is
     * preprocessed into the work buffer and set as content; a failure there is only logged, and
     * construction continues.
     */
    PreviewJspHelper(Dav dav, Get.Work w, String jspPath)
        throws PermissionDenied, ObjectNotFound, RepositoryError, InvalidPath, Exception
    {
        this.dav = dav;
        this.worig = w;
        _Object o = worig.o.obj;
        ObjectInfo info = worig.info;
        EomDb db = worig.db;
        HttpServletRequest req = worig.request;

        dbh = new EomDbHelperImpl(db);
        wo = new WebObjectImpl(dbh, o, info);

        if (null != worig.readFormat) {
            wo.setContentFormat(worig.readFormat);
        }

        if (worig.mimeType == "text/plain") {
            try {
                worig.processTextPlain();
                wo.setContent(worig.buf);
            } catch (Exception ex) {
                log.error("processTextPlain: " + ex);
            }
        }

        this.jspPath = jspPath;

        config = dav.config;

        RequestContextImpl rctx = new RequestContextImpl(dbh, this, this, this);

        // Render code reads the context from the request under this attribute name.
        req.setAttribute("com.evmefen.wa.render.renderContext", rctx);
    }

    //Destination
    public Destination getDestination(String destinationName) { return null; }

    public String getWebTypesDbPath() { return config.webTypesDbPath; }
    public String getJspRoot() { return ""; }
    public String getUrlPrefix() { return ""; }
    public String getHostUrl() { return ""; }
    public String getFileTransferMethod() { return null; }
    public String getFileTransferRoot() { return null; }
    public String getFileTransferCmd() { return null; }
    public String getUser() { return null; }
    public String getPassword() { return null; }

    //RequestInterpreter
    public RequestInterpreter init(HttpServletRequest request, HttpServlet servlet, Configuration config, EomDbHelper dbh) { return this; }

    public WebObject getWebObject() { return wo; }
    public String getJspPath() { return jspPath; }
    public WebObject getParentObject() { return null; }
    public String getDestinationName() { return ""; }
    public String getTemplateName() { return ""; }

    //URLGenerator
    public URLGenerator init(HttpServletRequest req, HttpServlet servlet, Configuration config, EomDbHelper dbh, RequestInterpreter ri)
    { return this; }

    public String generateURL(WebObject webObject, String templateName, Destination destination, boolean absolute, Map additionalParameters) { return ""; }
    public String generateFileTransferURL(WebObject webObject, String templateName, Destination destination, Map additionalParameters) { return ""; }

    public Get.Work getWorig() { return worig; }

    public Map getTransliterationMap() { return config.transliterationMap; }

    public boolean getHighlightStemmedWords() { return config.highlightStemmedWords; }

    public String getXslProcessor() { return config.xslProcessor; }

    public Set<String> getTeamProducts(EomDb edb) throws RepositoryError, PermissionDenied { return config.getTeamProducts(edb); }

    //called by jsp
    public void xform(
        WebObject co,
        String versionNumber,
        String formatName,
        boolean isAlias,
        InputSource xslSource,
        OutputStream os,
        Map params,
        HttpServletRequest request,
        HttpServletResponse response)
        throws Exception
    {
        // Without a Dav instance no transformation takes place.
        if (dav == null) {
            return;
        }


        Get.Work w;

        // The previewed object reuses a clone of the original work, so the per-call fields set
        // below are assigned on the clone.
        if (co == wo)//this
        {
            w = (Get.Work) worig.clone();
        }
        else
        {
            if (co == null)
                return; // corrupted object

            // Any other object gets a new work that shares dav, sc, skey and db with the original
            // and is built from co's repository object and info.
            w = new Get.Work();

            w.dav = worig.dav;
            w.sc = worig.sc;
            w.skey = worig.skey;
            w.db = worig.db;
            w.o = new EomObject(co.getEomDbObject().getEomObject(), co.getObjectInfo());
            w.objInfo = w.o.getObjectInfo();
            w.info = w.objInfo;

            w.path = co.getPath();
        }

        w.request = request;
        w.response = response;

        // Version and format are overridden only when given, and isAlias is taken only together
        // with a format name.
        if (versionNumber != null)
            w.vnp = versionNumber;
        if (formatName != null) {
            w.formatName = formatName;
            w.isAlias = isAlias;
        }


        // In-memory content is used directly. Otherwise the read format is chosen again and the
        // buffer cleared, except for the previewed object with no version or format override,
        // which keeps the clone's buffer.
        if (co.isContentInMemory())
        {
            w.buf = co.getContent();
        }
        else
        {
            if (!(co == wo && versionNumber == null && formatName == null))
            {
                w.selectReadFormat();
                w.buf = null;
            }
        }

        w.xslSource = xslSource;
        w.xformos = os;


        // Highlight words come from the hl parameter only for the previewed XML object, and only
        // when none are already set.
        if (co == wo && w.mimeType == "text/xml" && w.highLightWords == null)
            w.highLightWords = w.request.getParameter("hl");

        if (w.buf == null)
        {
            if (w.mimeType == "text/xml")
            {
                // XML is read from offset 0 for readFormatSize bytes, and an empty result is
                // replaced by DUMMY_DOC. Plain text goes through processTextPlain, and any other
                // type gets an empty buffer.
                w.buf = w.readFormat.read(0, (int)w.readFormatSize);
                if (w.buf.length == 0)
                    w.buf = DUMMY_DOC;
            }
            else if (w.mimeType == "text/plain")
                w.processTextPlain();
            else
                w.buf = new byte[0];
        }

        // With no existing parameters the caller's map is used as is. With both present, a copy of
        // the work's map is made and the caller's entries are added to it, so they win on equal
        // keys.
        if (params != null && w.params == null)
            w.params = params;
        else if (params != null && w.params != null) {
            w.params = new HashMap(w.params);
            w.params.putAll(params);
        }

        dav.xform.xform(w);
    }

    public void setContent(byte[] buf) { // to prevent HTML->XML conversion when reloading wo in xsmile bean
    }

    public FileTransfer getElnetorFileTransfer(String fileTransferName) { return null; }
}
