/*
 * Answers PROPFIND by parsing the body into namesOnly and propns, the state that response and
 * wanted then read, so each request needs its own instance. go looks up the object and builds a
 * multistatus in an XmlBuf, with one response for the object and, for a folder with depth other
 * than 0, one response for each child. In each response, EomObject.propResponse writes the DAV:
 * part. The propstats for the attribute properties are then spliced in before that response's
 * closing tag. startMultistatus, send and propstat are static so that Proppatch can build its
 * reply with them too.
 */
package web;

import EOM.ObjectItem;
import EOM.ObjectItemIteratorHolder;
import EOM.ObjectItemsHolder;

import com.evmefen.wa.util.URI;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * PROPFIND method: a multistatus with the properties of the object and, for Depth 1 on a
 * folder, of its children. The DAV: properties come from EomObject.propResponse; the other ones
 * are the children of the object's attributes root (see Proppatch).
 */
public class Propfind {
    static final Logger log = Logger.getLogger("propfind");
    static final String pre = Dav.davPrefix;

    /**
     * Set by a propname request, so that attribute properties are written without their text.
     */
    boolean namesOnly;
    /** Namespace to the set of names asked for; null for allprop. */
    HashMap propns;

    public void go(Dav dav, HttpServletRequest req, HttpServletResponse res, SessionData sdata) throws Exception {
        // Depth infinity is answered as Depth 1.
        String depth = req.getHeader("Depth");
        // A missing Depth header counts as depth 1, and only a trimmed "0" turns the children off.
        boolean children = depth == null || !depth.trim().equals("0");
        // The body is parsed before the object is looked up, so a malformed body gives 400 even
        // for a path that does not exist.
        if (!parseBody(Dav.readContent(req))) {
            res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        EomObject o = Dav.getEomObject(null, sdata, req);
        if (o.fso == null) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // Each folder href gets a trailing slash, so a child href is base plus the encoded name,
        // plus one more slash when the child is itself a folder.
        String base = SkeyFilter.appendSkeyRoot(req, req.getContextPath()) + URI.encodePath(o.getPath());
        if (o.folder != null && !base.endsWith("/"))
            base += '/';

        XmlBuf xb = startMultistatus();
        response(o, base, xb, dav);
        if (children && o.folder != null) {
            ObjectItemsHolder items = new ObjectItemsHolder();
            o.folder.list(0, items, new ObjectItemIteratorHolder());
            for (int i = 0; i < items.value.length; i++) {
                ObjectItem item = items.value[i];
                EomObject c = new EomObject(item);
                String href = base + URI.encodePathUtf8(item.info.name);
                if (c.folder != null)
                    href += '/';
                response(c, href, xb, dav);
            }
        }
        send(res, xb);
    }

    /**
     * The answer for a path with no object behind it: one empty collection, e.g. the root that a
     * WebDAV redirector asks for before logging in.
     */
    public void fakeResponse(HttpServletRequest req, HttpServletResponse res, String relpath) throws java.io.IOException {
        // Returns a fixed set of properties: an empty displayname, the current time in seconds as
        // getlastmodified, and a collection resourcetype, all under one 200 propstat.
        XmlBuf xb = startMultistatus();
        xb.start(pre, "response");
        xb.start(pre, "href");
        xb.text(req.getContextPath() + URI.encodePath(relpath));
        xb.end(pre, "href");
        XmlBuf props = new XmlBuf();
        props.start(pre, "displayname");
        props.end(pre, "displayname");
        props.start(pre, "getlastmodified");
        props.text(Dav.formatDateTimeSecHTTP((int) (System.currentTimeMillis() / 1000)));
        props.end(pre, "getlastmodified");
        props.start(pre, "resourcetype");
        props.empty(pre, "collection");
        props.end(pre, "resourcetype");
        propstat(xb.sb, props, "200 OK");
        xb.end(pre, "response");
        send(res, xb);
    }

    /**
     * The multistatus start tag is left open; the caller must pass the XmlBuf to send, which
     * writes the closing tag.
     */
    static XmlBuf startMultistatus() {
        XmlBuf xb = new XmlBuf();
        xb.sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        xb.openStart(pre, "multistatus");
        xb.nsdecl(pre, Dav.davNamespace);
        xb.closeStart();
        return xb;
    }

    static void send(HttpServletResponse res, XmlBuf xb) throws java.io.IOException {
        xb.end(pre, "multistatus");
        // The content length is taken from the encoded byte array, not from the string length.
        byte[] body = xb.toString().getBytes("ISO-8859-1");
        res.setStatus(Dav.SC_MULTI_STATUS);
        res.setContentType("text/xml; charset=\"utf-8\"");
        res.setContentLength(body.length);
        OutputStream os = res.getOutputStream();
        os.write(body);
        os.flush();
    }

    /**
     * An empty body is allprop; otherwise propfind holds allprop, propname or prop.
     */
    boolean parseBody(byte[] body) {
        // With no body, both fields keep their defaults, namesOnly false and propns null, which
        // together mean allprop.
        if (body == null || body.length == 0)
            return true;
        try {
            Element root = Proppatch.parse(new InputSource(new ByteArrayInputStream(body))).getDocumentElement();
            // Only direct element children of the root are examined, and the root's own name is
            // not checked. An allprop element changes nothing, so it also ends in allprop.
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() != Node.ELEMENT_NODE)
                    continue;
                if (n.getLocalName().equals("propname"))
                    namesOnly = true;
                else if (n.getLocalName().equals("prop")) {
                    propns = new HashMap();
                    for (Node p = n.getFirstChild(); p != null; p = p.getNextSibling()) {
                        if (p.getNodeType() != Node.ELEMENT_NODE)
                            continue;
                        // Names are grouped by namespace, with "" for none. For example, <a
                        // xmlns="urn:x"/> and <b xmlns="urn:x"/> give {"urn:x": {a, b}}.
                        String ns = Proppatch.ns(p);
                        HashSet names = (HashSet) propns.get(ns);
                        if (names == null)
                            propns.put(ns, names = new HashSet());
                        names.add(p.getLocalName());
                    }
                }
            }
            return true;
        } catch (Exception ex) {
            log.error("propfind body: " + ex);
            // Any parse failure returns false, and go then answers 400.
            return false;
        }
    }

    /**
     * One response element: the DAV: properties, then a propstat with the attribute properties
     * found and, for a prop request, one with those not found (404).
     */
    void response(EomObject o, String href, XmlBuf xb, Dav dav) {
        o.propResponse(href, xb, dav, namesOnly, propns);
        XmlBuf found = new XmlBuf(), missing = new XmlBuf();
        HashSet seen = new HashSet();
        Document attrs = Proppatch.attributes(o);
        if (attrs != null) {
            for (Node n = attrs.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() != Node.ELEMENT_NODE)
                    continue;
                String ns = Proppatch.ns(n);
                String name = n.getLocalName();
                // DAV: properties are live and come from propResponse, so stored copies of them
                // are never reported here.
                if (ns.equals(Dav.davNamespace) || !wanted(ns, name))
                    continue;
                // seen records namespace and name joined by a space, to tell found names from
                // missing ones below. With propns {"urn:x": {a, b}} and stored <a
                // xmlns="urn:x">1</a>, a is found with value 1 and b is listed as missing.
                seen.add(ns + " " + name);
                found.start("x", name, ns);
                if (!namesOnly)
                    found.text(n.getTextContent());
                found.end("x", name);
            }
        }
        if (propns != null) {
            for (Object e : propns.entrySet()) {
                String ns = (String) ((java.util.Map.Entry) e).getKey();
                // DAV: names are answered by propResponse, so they are never reported here as 404.
                if (ns.equals(Dav.davNamespace))
                    continue;
                for (Object name : (HashSet) ((java.util.Map.Entry) e).getValue())
                    if (!seen.contains(ns + " " + name))
                        missing.empty("x", (String) name, ns);
            }
        }
        StringBuffer extra = new StringBuffer();
        // propstat adds nothing for an empty buffer, so an allprop request never gets a 404 block.
        propstat(extra, found, "200 OK");
        propstat(extra, missing, "404 Not Found");
        // The extra propstats are inserted just before the last closing response tag, which puts
        // them inside the response propResponse has just written.
        int end = xb.sb.lastIndexOf("</" + pre + ":response>");
        xb.sb.insert(end, extra);
    }

    boolean wanted(String ns, String name) {
        // With allprop or propname, propns is null and every attribute property qualifies.
        if (propns == null)
            return true;
        HashSet names = (HashSet) propns.get(ns);
        return names != null && names.contains(name);
    }

    static void propstat(StringBuffer sb, XmlBuf props, String status) {
        // An empty props buffer yields no propstat at all.
        if (props.sb.length() == 0)
            return;
        XmlBuf xb = new XmlBuf();
        xb.start(pre, "propstat");
        xb.start(pre, "prop");
        xb.sb.append(props.sb);
        xb.end(pre, "prop");
        xb.start(pre, "status");
        xb.text("HTTP/1.1 " + status);
        xb.end(pre, "status");
        xb.end(pre, "propstat");
        sb.append(xb.sb);
    }
}
