/*
 * Applies PROPPATCH to an object's attributes, stored as one XML document whose root children are
 * the properties. go parses the body into an ordered list of (operation name, property element)
 * pairs and checks the lock. If no DAV: property is named, it rewrites the attributes document and
 * stores it back whole. It then answers with one propstat per property, reusing Propfind's
 * multistatus helpers. ns, same, parse and attributes are static, and Propfind reads properties
 * through them.
 */
package web;

import EOM.ObjectInfo;

import com.evmefen.wa.util.Dom;
import com.evmefen.wa.util.HttpServlet;
import com.evmefen.wa.util.URI;
import com.evmefen.wa.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * PROPPATCH method: the set and remove instructions of a propertyupdate are applied, in order,
 * to the children of the root of the object's attributes; a property is the child element with
 * the same namespace and name. DAV: properties are live and can't be changed: a request naming
 * one changes nothing.
 */
public class Proppatch {
    static final Logger log = Logger.getLogger("proppatch");
    static final String pre = Dav.davPrefix;

    public void go(Dav dav, HttpServletRequest req, HttpServletResponse res, SessionData sdata) throws Exception {
        EomObject o = Dav.getEomObject(null, sdata, req);
        if (o.fso == null) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        ArrayList ops = new ArrayList();
        boolean live = false;
        try {
            Element root = parse(new InputSource(new ByteArrayInputStream(Dav.readContent(req)))).getDocumentElement();
            // The walk goes from set or remove, to prop, to the property elements. Only the
            // innermost level filters for elements; whitespace text at the outer levels has no
            // children, so the inner loops do nothing for it.
            for (Node op = root.getFirstChild(); op != null; op = op.getNextSibling())
                for (Node prop = op.getFirstChild(); prop != null; prop = prop.getNextSibling())
                    for (Node p = prop.getFirstChild(); p != null; p = p.getNextSibling())
                        if (p.getNodeType() == Node.ELEMENT_NODE) {
                            ops.add(new Object[] { op.getLocalName(), p });
                            // One DAV: property anywhere in the request marks the whole request as
                            // live.
                            live |= Dav.davNamespace.equals(ns(p));
                        }
        } catch (Exception ex) {
            log.error("proppatch body: " + ex);
            res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        ObjectInfo oi = o.getObjectInfo();
        // The lock is checked only when someone holds the object. A 423 or 412 from checkLock is
        // returned before any change is made.
        if (oi.locker.length() > 0) {
            String ifstr = req.getHeader("If");
            try {
                Put.checkLock(sdata.eomSession.myself().get_name(), ifstr == null ? null : new IfHeader(ifstr),
                    HttpServlet.getURL(req), o.fso, oi);
            } catch (Mkcol.Error ex) {
                res.setStatus(ex.httpCode);
                return;
            }
        }

        // A live request changes nothing at all, so the update is all or nothing.
        if (!live) {
            Document attrs = attributes(o);
            // If the attributes are missing or do not parse, a fresh document with a props root is
            // used, so stored text that does not parse is replaced.
            if (attrs == null) {
                attrs = Dom.getDocumentBuilderFactory().newDocumentBuilder().newDocument();
                attrs.appendChild(attrs.createElement("props"));
            }
            Element root = attrs.getDocumentElement();
            for (int i = 0; i < ops.size(); i++) {
                Object[] op = (Object[]) ops.get(i);
                Element p = (Element) op[1];
                // next is read before removeChild, because a removed node loses its sibling link.
                // Every matching child is removed, so duplicates collapse into the one set
                // appends.
                for (Node n = root.getFirstChild(); n != null;) {
                    Node next = n.getNextSibling();
                    if (same(n, p))
                        root.removeChild(n);
                    n = next;
                }
                // The operations apply in request order. For example, set a then remove a leaves
                // no a, while remove a then set a leaves one new a at the end.
                if ("set".equals(op[0]))
                    root.appendChild(attrs.importNode(p, true));
            }
            // The whole document is serialized and stored in one call, after all the operations.
            o.obj.set_attributes(Xml.toString(attrs, false));
        }

        XmlBuf xb = Propfind.startMultistatus();
        xb.start(pre, "response");
        xb.start(pre, "href");
        xb.text(SkeyFilter.appendSkeyRoot(req, req.getContextPath()) + URI.encodePath(o.getPath()));
        xb.end(pre, "href");
        for (int i = 0; i < ops.size(); i++) {
            Element p = (Element) ((Object[]) ops.get(i))[1];
            XmlBuf one = new XmlBuf();
            one.empty("x", p.getLocalName(), ns(p));
            // Without DAV: properties, every property gets 200. Otherwise DAV: ones get 403 and
            // the rest get 424, because nothing was applied.
            String status = !live ? "200 OK" : Dav.davNamespace.equals(ns(p)) ? "403 Forbidden" : "424 Failed Dependency";
            Propfind.propstat(xb.sb, one, status);
        }
        xb.end(pre, "response");
        Propfind.send(res, xb);
    }

    /** The namespace of n, "" for none. */
    static String ns(Node n) {
        // Returning "" instead of null lets namespaces be compared and used as map keys without
        // null checks.
        return n.getNamespaceURI() == null ? "" : n.getNamespaceURI();
    }

    static boolean same(Node n, Element p) {
        // Two properties are the same when both namespace and local name match; prefixes do not
        // count.
        return n.getNodeType() == Node.ELEMENT_NODE && ns(n).equals(ns(p)) && n.getLocalName().equals(p.getLocalName());
    }

    static Document parse(InputSource in) throws Exception {
        return Dom.getDocumentBuilderFactory().newDocumentBuilder().parse(in);
    }

    /**
     * The object's attributes as a document, or null when it has none or they don't parse.
     */
    static Document attributes(EomObject o) {
        try {
            String s = o.obj.get_attributes();
            // An empty or blank attribute string counts as no attributes, not as a parse error.
            if (s == null || s.trim().length() == 0)
                return null;
            return parse(new InputSource(new StringReader(s)));
        } catch (Exception ex) {
            log.error("attributes: " + ex);
            return null;
        }
    }
}
