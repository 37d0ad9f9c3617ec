/*
 * Holds what is needed to publish one WEB_PAGE. The constructor parses its Dwp from raw content
 * and picks a template: the explicit output template first, then the web type's default, then the
 * dwp's page template. It also keeps the page name and all loaded links. nextDest is called once
 * per destination: it restores the template and name, applying destination defaults, and rebuilds
 * partPageElements through Visitor only when settings that affect link selection change. Visitor
 * also records the loids of manually placed objects. resolveEntity answers every external entity
 * with a one-space document.
 */
package elnetor;

import com.evmefen.eom.EomEntityResolver;
import com.evmefen.wa.util.Dwp;
import com.evmefen.wa.util.DwpLink;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/*
 * PageData stores data relative to the specific WEB_PAGE being published: - its
 * dwp, the template and page name specified by it, the PPEs and objects
 * published
 */

class PageData implements EntityResolver {
    public String pageTemplate;
    public String pageName;

    public String inputPageTemplate;
    public String inputPageName;

    public PartPageElement[] partPageElements;
    /**
     * Accumulates across every Visitor run, since nextDest never clears it.
     */
    public HashSet manualLoids = new HashSet();

    public Dwp dwp;

    private DwpLink[] allLinks;

    /**
     * Counts nextDest calls; the zero value forces the first rebuild.
     */
    private int destCount;

    /**
     * Receives each part page element from the dwp and turns its links into Obj entries in
     * visiting order.
     */
    class Visitor implements Dwp.PartPageElementVisitor {
        ArrayList ppelist = new ArrayList();

        public void next(String partPageName, int pos, DwpLink[] links) {
            int k;

            // The numeric position becomes the element name, e.g. pos 2 gives "2", which is what
            // getPartPageElement matches against.
            PartPageElement ppe = new PartPageElement(partPageName, Integer.toString(pos));

            if (links != null) {
                ppe.objects = new Obj[links.length];

                for (k = 0; k < links.length; k++) {
                    ppe.objects[k] = new Obj(links[k]);
                    manualLoids.add(links[k].loid);
                }
            }
            else
                ppe.objects = new Obj[0]; // only automatic objects

            ppelist.add(ppe);
        }
    }

    /**
     * If loading fails or throws, the template, name and links stay null; failure is only logged,
     * not thrown.
     */
    PageData(EomDb db, EomDbObject o, String objPath, byte[] cont) {
        try {
            dwp = new Dwp(db, o, db.getWebTypes());

            if (!dwp.load(cont, false, new EomEntityResolver(db))) {
                Log.logger.error("PageData cannot load Dwp");
            }
            else {
                pageTemplate = dwp.outputTemplate;

                if (pageTemplate == null && dwp.getWebType() != null)
                    pageTemplate = dwp.getWebType().getDefaultTemplateName();

                if (pageTemplate == null)
                    pageTemplate = dwp.pageTemplate;

                pageName = dwp.outputPage;

                // The initial choices are kept separately so nextDest can restore them for each
                // destination.
                inputPageTemplate = pageTemplate;
                inputPageName = pageName;

                allLinks = dwp.loadLinks();
            }
        }
        catch (Exception ex) {
            Log.logger.error("PageData cannot load Dwp", ex);
            pageTemplate = null;
            pageName = null;
            inputPageTemplate = null;
            inputPageName = null;
            allLinks = null;
        }
    }

    // The part page elements are only recomputed on the first destination
    // or when the destination settings that affect link selection differ
    // from those currently set on the dwp.

    void nextDest(Destination dest) {
        // A page without its own template takes the destination's default, and a missing page name
        // falls back to the template.
        if (inputPageTemplate != null)
            pageTemplate = inputPageTemplate;
        else
            pageTemplate = dest.defaultJspPageName;

        if (inputPageName != null)
            pageName = inputPageName;
        else
            pageName = pageTemplate;

        // The post-increment makes the first call always rebuild; later calls rebuild only when
        // one of the four destination settings differs from what the dwp holds.
        if (destCount++ == 0 || dwp.getProcessEmbargoLinks() != dest.processDwpEmbargoLinks
                || dwp.getMetadataPubStartXPath() != dest.getMetadataPubStartXPath()
                || dwp.getMetadataPubEndXPath() != dest.getMetadataPubEndXPath()
                || dwp.getMetadataContextNodeXPath() != dest.getMetadataContextNodeXPath()) {
            dwp.setProcessEmbargoLinks(dest.processDwpEmbargoLinks);
            dwp.setMetadataPubStartXPath(dest.getMetadataPubStartXPath());
            dwp.setMetadataPubEndXPath(dest.getMetadataPubEndXPath());
            dwp.setMetadataContextNodeXPath(dest.getMetadataContextNodeXPath());

            // The dwp receives a fresh array copy of the original links on every rebuild, rather
            // than the stored array itself.
            DwpLink[] clonedLinks = (DwpLink[]) allLinks.clone();
            dwp.setLinks(clonedLinks);

            Visitor v;
            dwp.visitPartPageElements(v = new Visitor());
            partPageElements = new PartPageElement[v.ppelist.size()];
            v.ppelist.toArray(partPageElements);
        }
    }

    /**
     * Linear search by part page name and element name; returns null before the first nextDest or
     * when nothing matches.
     */
    public PartPageElement getPartPageElement(String partPageName, String partPageElementName) {

        if (partPageElements != null)
            for (int j = 0; j < partPageElements.length; j++)
                if (partPageElements[j].partPageName.equals(partPageName)
                        && partPageElements[j].name.equals(partPageElementName))
                    return partPageElements[j];

        return null;
    }

    // add entry resolve to manage remote DTDs

    public InputSource resolveEntity(String publicId, String systemId)
            throws SAXException, IOException {
        if (Log.logger.isDebugEnabled())
            Log.logger.debug("resolve: " + systemId);
        // A one-space body means the parser never fetches the external DTD.
        byte[] buf = new byte[1];
        buf[0] = ' ';
        InputSource is = new InputSource(new ByteArrayInputStream(buf));
        is.setSystemId(systemId);
        return is;
    }
}
