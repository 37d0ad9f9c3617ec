package com.evmefen.wa.render;

import com.evmefen.wa.util.DocumentHyperlinkProcessor;
import com.evmefen.wa.util.DocumentHyperlinksVisitor;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.HyperlinkType;
import com.evmefen.wa.util.MethodeURL;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The hyperlinks of a document that point into the repository: the objects they resolve to, and
 * the links that resolve to nothing. Links with a scheme or an authority, and fragments, point
 * elsewhere and are not counted.
 */
public class Hyperlinks {
    static final Logger log = Logger.getLogger("hyperlinks");

    WebObject[] methodeObjects;
    String[] methodeURLsBroken;

    public Hyperlinks(WebObject[] methodeObjects, String[] methodeURLsBroken) {
        this.methodeObjects = methodeObjects;
        this.methodeURLsBroken = methodeURLsBroken;
    }

    /** The linked repository objects, each once. */
    public WebObject[] getMethodeObjects() {
        return methodeObjects;
    }

    /** The links into the repository that name no object. */
    public String[] getMethodeURLsBroken() {
        return methodeURLsBroken;
    }

    /**
     * Visits the links of doc, resolving relative ones against the document's own path.
     */
    static Hyperlinks collect(final EomDbHelperImpl dbh, Document doc, String path) throws Exception {
        final Map<String, WebObject> objects = new LinkedHashMap<String, WebObject>();
        final List<String> broken = new ArrayList<String>();
        if (doc != null) {
            DocumentHyperlinkProcessor p = new DocumentHyperlinkProcessor() {
                public String processHyperlink(String hyperlink, HyperlinkType type, Element el) {
                    if (hyperlink == null || hyperlink.length() == 0 || hyperlink.charAt(0) == '#')
                        return null;
                    try {
                        MethodeURL u = new MethodeURL(hyperlink);
                        if (u.hasScheme() || u.hasAuthority())
                            return null;
                        EomDbObject o = new EomDbObject(dbh.eomDb, u);
                        if (!o.isValidFile()) {
                            broken.add(hyperlink);
                            return null;
                        }
                        String loid = o.getLoid();
                        if (!objects.containsKey(loid))
                            objects.put(loid, new WebObjectImpl(dbh, o));
                    } catch (Exception ex) {
                        log.debug("link " + hyperlink + ": " + EomDb.getError(ex));
                        broken.add(hyperlink);
                    }
                    return null;
                }
            };
            new DocumentHyperlinksVisitor("web").visit(doc, new MethodeURL("eom://" + path), dbh.eomDb, p);
        }
        return new Hyperlinks(objects.values().toArray(new WebObject[objects.size()]),
                broken.toArray(new String[broken.size()]));
    }
}
