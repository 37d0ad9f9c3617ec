package web;

import EOM.ObjectInfo;

import com.evmefen.wa.util.HttpServlet;
import com.evmefen.wa.util.URI;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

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
            Element root = parse(new ByteArrayInputStream(Dav.readContent(req))).getDocumentElement();
            for (Node op = root.getFirstChild(); op != null; op = op.getNextSibling())
                for (Node prop = op.getFirstChild(); prop != null; prop = prop.getNextSibling())
                    for (Node p = prop.getFirstChild(); p != null; p = p.getNextSibling())
                        if (p.getNodeType() == Node.ELEMENT_NODE) {
                            ops.add(new Object[] { op.getLocalName(), p });
                            live |= Dav.davNamespace.equals(p.getNamespaceURI());
                        }
        } catch (Exception ex) {
            log.error("proppatch body: " + ex);
            res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        ObjectInfo oi = o.getObjectInfo();
        if (oi.locker.length() > 0) {
            String myname = sdata.eomSession.myself().get_name();
            if (!oi.locker.equals(myname)) {
                res.setStatus(Dav.SC_LOCKED);
                return;
            }
            Lock.DavXLock xlock = Lock.DavXLock.getDavXLock(o.fso, oi);
            String ifstr = req.getHeader("If");
            if (xlock != null && (ifstr == null || !new IfHeader(ifstr).matchStateToken(HttpServlet.getURL(req), xlock.token))) {
                res.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
                return;
            }
        }

        if (!live) {
            Document attrs = attributes(o);
            if (attrs == null) {
                attrs = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                attrs.appendChild(attrs.createElement("props"));
            }
            Element root = attrs.getDocumentElement();
            for (int i = 0; i < ops.size(); i++) {
                Object[] op = (Object[]) ops.get(i);
                Element p = (Element) op[1];
                for (Node n = root.getFirstChild(); n != null;) {
                    Node next = n.getNextSibling();
                    if (same(n, p))
                        root.removeChild(n);
                    n = next;
                }
                if ("set".equals(op[0]))
                    root.appendChild(attrs.importNode(p, true));
            }
            o.obj.set_attributes(serialise(attrs));
        }

        XmlBuf xb = Propfind.startMultistatus();
        xb.start(pre, "response");
        xb.start(pre, "href");
        xb.text(SkeyFilter.appendSkeyRoot(req, req.getContextPath()) + URI.encodePath(o.getPath()));
        xb.end(pre, "href");
        for (int i = 0; i < ops.size(); i++) {
            Element p = (Element) ((Object[]) ops.get(i))[1];
            XmlBuf one = new XmlBuf();
            one.empty("x", p.getLocalName(), p.getNamespaceURI() == null ? "" : p.getNamespaceURI());
            String status = !live ? "200 OK" : Dav.davNamespace.equals(p.getNamespaceURI()) ? "403 Forbidden" : "424 Failed Dependency";
            Propfind.propstat(xb.sb, one, status);
        }
        xb.end(pre, "response");
        Propfind.send(res, xb);
    }

    static boolean same(Node n, Element p) {
        if (n.getNodeType() != Node.ELEMENT_NODE)
            return false;
        String ns = p.getNamespaceURI() == null ? "" : p.getNamespaceURI();
        String nns = n.getNamespaceURI() == null ? "" : n.getNamespaceURI();
        String name = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
        return ns.equals(nns) && p.getLocalName().equals(name);
    }

    static Document parse(InputStream in) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(in);
    }

    /**
     * The object's attributes as a document, or null when it has none or they don't parse.
     */
    static Document attributes(EomObject o) {
        try {
            String s = o.obj.get_attributes();
            if (s == null || s.trim().length() == 0)
                return null;
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(s)));
        } catch (Exception ex) {
            log.error("attributes: " + ex);
            return null;
        }
    }

    static String serialise(Document doc) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter sw = new StringWriter();
        t.transform(new DOMSource(doc), new StreamResult(sw));
        return sw.toString();
    }
}
