/*
 * Opens a page publication scope for the JSP it encloses. doStartTag resets the per-run state and
 * fetches the PubContext. It exposes a PublishContext bean when pubContextName is set. When a
 * methodePage path is given, it loads that WEB_PAGE and pushes it as the current object; otherwise
 * it falls back to pubc.firstPageData. Nested tags such as PageCallTag locate this tag through the
 * parent chain. getPlacedObjects lists manually placed objects, then automatic ones, filtered by
 * zone. getZoneCount keeps per-zone counters for the run. doEndTag pops any object this tag pushed
 * and records automatically published objects in pubc.autoPubMap.
 */
package elnetor;

import EOM._Object;

import com.evmefen.wa.pub.PlacedObject;
import com.evmefen.wa.pub.PublishContext;
import com.evmefen.wa.render.RequestContextImpl;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;

import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class PagePubTag extends TagSupport {
    /**
     * A mutable holder, so callers can update a zone's count in place through the object
     * getZoneCount returns.
     */
    public static class ZoneCount {
        public int value;
    }

    private String pubContextName = null;

    String methodePage = null;
    boolean emitMethodePath = true;

    /**
     * True only while this tag has pushed its own CurrentObject; the stack is popped only under
     * this flag, so an object pushed elsewhere stays put.
     */
    boolean currObjectOwner = false;
    // loaded tag data---------------------------------
    // PagePublication data
    PubContext pubc = null;
    PageData methodePageData;
    /**
     * Zone name to ZoneCount; recreated on every doStartTag, so counts never carry over between
     * runs.
     */
    HashMap zoneCounts;
    AutomaticObjects automaticObjects;

    HashMap manualPublishedObjects; // currently published by manual (in jsp) placement
    HashMap automaticPublishedObjects; // currently published by empty (for some web types) method zone
    PublishContext pubcBean;

    CurrentObject currObj;
    ArrayList placedObjects;
    HttpServletRequest req; // needed to get webapp context
    String requestURL; // request url

    ServletContext sc;

    /**
     * Failures reading the render context are logged and leave pubc null, which makes doStartTag
     * skip the body.
     */
    public void getPubc() {
        req = (HttpServletRequest) pageContext.getRequest();
        requestURL = req.getRequestURL().toString();

        sc = pageContext.getServletContext();
        try {
            RequestContextImpl rctx = (RequestContextImpl) pageContext.getAttribute(
                    "com.evmefen.wa.render.renderContext", PageContext.REQUEST_SCOPE);
            pubc = ((RequestContextImpl) rctx).getPubContext();
        }
        catch (Exception ex) {
            Log.logger.error("pagePub: ", ex);
            pubc = null;
        }

        if (pubc == null)
            Log.logger.error("pagePub: no publish context");
    }

    public int doEndTag() throws JspException {
        CurrentObject currObj;
        // release the owned current object and register automatically published objects
        if (pubc != null) {
            currObj = (CurrentObject) pubc.objectsStack.peek();
            if (currObjectOwner)
                pubc.objectsStack.pop();
            currObjectOwner = false;
        }

        if (automaticPublishedObjects != null && automaticPublishedObjects.size() > 0)
            try {
                Iterator it = automaticPublishedObjects.values().iterator();
                while (it.hasNext()) {
                    EomDbObject obj = (EomDbObject) it.next();

                    String loid = obj.getLoid();
                    // Objects without a loid are not recorded in the auto-publish map.
                    if (loid != null)
                        pubc.autoPubMap.put(obj.getLoid(), obj.getEomObject());
                }
            }
            catch (Exception ex) {
                throw new JspException(ex);
            }

        return EVAL_PAGE;
    }

    /**
     * Returns null without a current object or publish context. Filter rule: an empty zone literal
     * matches everything; a zone literal alone matches that zone; both literals must match zone
     * and element together. For example, ("main", "") selects every object in zone "main", while
     * ("", "x") selects everything.
     */
    public PlacedObject[] getPlacedObjects(String ppLiteral, String ppeLiteral) throws Exception {
        if (currObj == null || pubc == null)
            return null;

        if (placedObjects.size() > 0)
            if ((ppLiteral == null || ppLiteral.length() == 0)
                    && (ppeLiteral == null || ppeLiteral.length() == 0))
                return (PlacedObject[]) placedObjects.toArray(new PlacedObject[placedObjects.size()]);
            else {
                ArrayList po = new ArrayList();
                for (int j = 0; j < placedObjects.size(); j++) {
                    PlacedObject o = (PlacedObject) placedObjects.get(j);

                    //TODO: i parametri ppLiteral e ppeLiteral sono usati con doppio significato (PP e Slot / PPE e Zone). Attenzione.

                    if ((ppLiteral == null
                            || ppLiteral.length() <= 0
                            || ppeLiteral == null
                            || ppeLiteral.length() <= 0
                            || (ppLiteral.equals(o.getZoneName()) && ppeLiteral.equals(o.getZoneElementName())))
                            &&
                            (ppLiteral == null || ppLiteral.length() <= 0 || ppLiteral.equals(o.getZoneName())))
                        po.add(o);
                }
                return (PlacedObject[]) po.toArray(new PlacedObject[po.size()]);
            }

        // Not used at this scope 'placedObjects' since objects contained in it are the one placed into article page.
        // So in order to get 'automatic' objects , we should access directly the WEB_PAGE content.

        ArrayList po = new ArrayList();

        // first manual append
        if (methodePageData != null && methodePageData.partPageElements != null)
            for (int j = 0; j < methodePageData.partPageElements.length; j++) {
                // Manual objects come from the page's part page elements, using the same zone and
                // element filter as above.
                PartPageElement ppe = methodePageData.partPageElements[j];

                if ((ppLiteral == null
                        || ppLiteral.length() <= 0
                        || ppeLiteral == null
                        || ppeLiteral.length() <= 0
                        || (ppLiteral.equals(ppe.partPageName) && ppeLiteral.equals(ppe.name)))
                        && (ppLiteral == null || ppLiteral.length() <= 0 || ppLiteral.equals(ppe.partPageName))) {
                    for (int k = 0; k < ppe.objects.length; k++) {
                        Obj o = ppe.objects[k];
                        EomDbObject obj = null;
                        // Each object is located by loid first, then by path, then by the dwp
                        // link's object reference; entries with none of these are left out.
                        if (o.loid != null)
                            obj = new EomDbObject(pubc.eomDb, EomDb.deserialiseLoid(o.loid));
                        else if (o.path != null)
                            obj = new EomDbObject(pubc.eomDb, o.path);
                        else if (o.dwpLink != null && o.dwpLink.objRef != null)
                            obj = new EomDbObject(pubc.eomDb, (_Object) o.dwpLink.objRef);

                        if (obj != null)
                            po.add(new PlacedObject(true, ppe.partPageName, ppe.name, k, obj, pubc));
                    }
                }
            }

        // then automatic append

        AutomaticObjects ao = getAutomaticObjects(pubc.dest, pubc.eomDb);

        // Automatic zones are filtered by zone name only and are added with an empty element name,
        // after all manual entries.
        if (ao != null)
            for (int j = 0; j < ao.automaticZones.length; j++) {
                AutomaticObjects.AutomaticZone az = ao.automaticZones[j];

                if (ppLiteral != null && ppLiteral.length() > 0 && !ppLiteral.equals(az.name))
                    continue;
                for (int k = 0; k < az.loids.length; k++) {
                    EomDbObject obj = az.objects[k];
                    if (obj != null && az.loids[k] != null)
                        obj = new EomDbObject(pubc.eomDb, EomDb.deserialiseLoid(az.loids[k]));

                    po.add(new PlacedObject(false, az.name, "", k, obj, pubc));
                }
            }

        return (PlacedObject[]) po.toArray(new PlacedObject[po.size()]);
    }

    /**
     * Computed at most once per doStartTag, since doStartTag resets the cache to null.
     */
    AutomaticObjects getAutomaticObjects(Destination dest, EomDb db) throws Exception {
        if (automaticObjects == null)
            automaticObjects = AutomaticPub.getAutomaticObjects(methodePageData, dest, db);

        return automaticObjects;
    }

    /**
     * Creates a zero counter the first time a zone is asked for; it relies on doStartTag having
     * created the map.
     */
    public ZoneCount getZoneCount(String zone) {
        ZoneCount zc = (ZoneCount) zoneCounts.get(zone);

        if (zc == null)
            zoneCounts.put(zone, zc = new ZoneCount());

        return zc;
    }

    public void setPubContextName(String pubContextName) {
        this.pubContextName = pubContextName;
    }

    public void setEmitMethodePath(String value) {
        // Same rule as embed elsewhere: only a value starting with 'n' turns the path comment off.
        if (value != null && value.length() > 0 && value.charAt(0) == 'n')
            emitMethodePath = false;
        else
            emitMethodePath = true;
    }

    public void setMethodePage(String methodePage) {
        if (Log.logger.isDebugEnabled())
            Log.logger.debug("methodePage: " + methodePage);
        // Changing the page clears the cached page data so it is loaded again; the same value
        // keeps it.
        if (methodePage == null) {
            this.methodePage = null;
            methodePageData = null;
        }
        else if (this.methodePage == null || !this.methodePage.equals(methodePage)) {
            this.methodePage = methodePage;
            this.methodePageData = null;
        }
    }

    public int doStartTag() throws JspException {
        getPubc();

        methodePageData = null;

        zoneCounts = new HashMap();

        automaticObjects = null;
        manualPublishedObjects = new HashMap();
        automaticPublishedObjects = new HashMap();

        placedObjects = new ArrayList();

        if (pubc == null) {
            return SKIP_BODY;
        }

        if (pubContextName != null) {
            pubcBean = new PublishContext(pubc, this);
            pageContext.setAttribute(pubContextName, pubcBean);
        }

        // currObjectOwner check is needed for inner pagePub tags
        if (currObjectOwner) {
            pubc.objectsStack.pop();
            currObjectOwner = false;
        }

        currObj = (CurrentObject) pubc.objectsStack.peek();

        // Process oddity - if the process is bound to the arrival of an WEB_PAGE, but the user has specified a WEB_PAGE to be used aside the standard one, then load the methodePageData
        // with the processed WEB_PAGE.
        try {
            // Loads the explicitly named WEB_PAGE and makes it the current object for the tag
            // body.
            if (methodePage != null && methodePageData == null) {
                EomDbObject obj = new EomDbObject(pubc.eomDb, methodePage);
                CurrentObject co = new CurrentObject(obj, methodePage, obj.buildDbMetadata(), null, pubc);

                // keep the new content
                byte[] content = co.getContent();

                // The object is pushed only after its PageData is built; a failure here is
                // swallowed and leaves the fallback below in effect.
                if (content != null && content.length > 0) {
                    try {
                        methodePageData = new PageData(pubc.eomDb, co.eomDbObject, co.path, content);

                        pubc.objectsStack.push(co);
                        currObjectOwner = true;
                        currObj = co;
                    }
                    catch (Exception ex) {
                    }
                }
            }
        }
        catch (Exception ex) {
            throw new JspException(ex);
        }

        // Without an explicit, loadable page, the first page data of the publication is used.
        if (methodePageData == null)
            methodePageData = pubc.firstPageData;

        // Writes the current object's path into the output as an HTML comment.
        if (emitMethodePath)
            emitMethodeFilePath(pageContext.getOut(), currObj.path);

        return EVAL_BODY_INCLUDE;
    }

    /**
     * Write errors are ignored, so a failed comment never stops publishing.
     */
    public static void emitMethodeFilePath(Writer writer, String path) {
        try {
            writer.write("\n<!-- Methode filePath: \"" + path + "\"-->\n");
        }
        catch (Exception ex) {
        }
    }

}
