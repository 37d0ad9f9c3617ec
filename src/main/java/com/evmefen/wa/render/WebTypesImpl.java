package com.evmefen.wa.render;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.HashSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import com.evmefen.wa.util.Dom;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Web types read from the web types file of the repository:
 * <pre>{@code
 * <webTypes>
 *   <webType name="EOM::Story" superTypes="Base Other" defaultTemplate="full">
 *     <template name="full" jspPath="/jsp/story.jsp">
 *       <zone name="main"/>
 *     </template>
 *   </webType>
 * </webTypes>
 * }</pre>
 * A web type is named after the repository object type it renders. superTypes is a
 * space-separated list of other web type names; defaultTemplate names one of the type's
 * templates and, when absent, the first template is the default. The zones of a template are
 * the zones a web container of that type shows.
 */
public class WebTypesImpl implements WebTypes {
    static final Logger log = Logger.getLogger("webtypes");

    Map<String, WebTypeImpl> types = new LinkedHashMap<String, WebTypeImpl>();

    public WebTypesImpl(InputSource webTypesXml, EntityResolver resolver) throws SAXException, IOException {
        Document doc;
        try {
            DocumentBuilder db = Dom.getDocumentBuilderFactory().newDocumentBuilder();
            if (resolver != null)
                db.setEntityResolver(resolver);
            doc = db.parse(webTypesXml);
        } catch (ParserConfigurationException ex) {
            throw new SAXException(ex);
        }
        Element root = doc.getDocumentElement();
        Map<WebTypeImpl, String> superNames = new LinkedHashMap<WebTypeImpl, String>();
        for (Node wtn : Dom.getNodes(root, "webType")) {
            Element wte = (Element) wtn;
            WebTypeImpl wt = new WebTypeImpl(wte.getAttribute("name"));
            for (Node tn : Dom.getNodes(wte, "template")) {
                Element te = (Element) tn;
                List<String> zones = new ArrayList<String>();
                for (Node zn : Dom.getNodes(te, "zone"))
                    zones.add(((Element) zn).getAttribute("name"));
                WebTypeTemplateImpl t = new WebTypeTemplateImpl(te.getAttribute("name"),
                        attr(te, "jspPath"), zones.toArray(new String[zones.size()]));
                wt.templates.add(t);
            }
            wt.defaultTemplateName = attr(wte, "defaultTemplate");
            if (wt.defaultTemplateName == null && wt.templates.size() > 0)
                wt.defaultTemplateName = wt.templates.get(0).name;
            if (types.put(wt.name, wt) != null)
                log.error("web type defined twice: " + wt.name);
            superNames.put(wt, attr(wte, "superTypes"));
        }
        // Super types are resolved once every type is known, so their order in the file is free.
        for (Map.Entry<WebTypeImpl, String> e : superNames.entrySet()) {
            List<WebType> supers = new ArrayList<WebType>();
            if (e.getValue() != null) {
                for (String n : e.getValue().trim().split("\\s+")) {
                    if (n.length() == 0)
                        continue;
                    WebTypeImpl st = types.get(n);
                    if (st == null)
                        log.error("web type " + e.getKey().name + ": unknown super type: " + n);
                    else
                        supers.add(st);
                }
            }
            e.getKey().superTypes = supers.toArray(new WebType[supers.size()]);
        }
        if (log.isDebugEnabled())
            log.debug("web types loaded: " + types.keySet());
    }

    public WebType[] getWebTypes() {
        return types.values().toArray(new WebType[types.size()]);
    }

    public WebType getWebType(String name) {
        return name == null ? null : types.get(name);
    }

    /** An attribute's value, or null when it is absent or empty. */
    static String attr(Element el, String name) {
        String s = el.getAttribute(name);
        return s.length() == 0 ? null : s;
    }

    static class WebTypeTemplateImpl implements WebTypeTemplate {
        String name;
        String jspPath;
        String[] zoneNames;

        WebTypeTemplateImpl(String name, String jspPath, String[] zoneNames) {
            this.name = name;
            this.jspPath = jspPath;
            this.zoneNames = zoneNames;
        }

        public String getJspPath() {
            return jspPath;
        }

        public String[] getZoneNames() {
            return zoneNames;
        }
    }

    static class WebTypeImpl implements WebType {
        String name;
        WebType[] superTypes = new WebType[0];
        List<WebTypeTemplateImpl> templates = new ArrayList<WebTypeTemplateImpl>();
        String defaultTemplateName;

        WebTypeImpl(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public WebType[] getSuperTypes() {
            return superTypes;
        }

        public WebTypeTemplate getTemplate(String name) {
            return find(name, null, new HashSet<WebType>());
        }

        /**
         * The template whose JSP path is jspPath, or ends with "/" + jspPath, so that a path
         * relative to the JSP root ("story.jsp") finds "/jsp/story.jsp".
         */
        public WebTypeTemplate getTemplateByJspPath(String jspPath) {
            return find(null, jspPath, new HashSet<WebType>());
        }

        public WebTypeTemplate getDefaultTemplate() {
            String n = getDefaultTemplateName();
            return n == null ? null : getTemplate(n);
        }

        /** The type's own default, else the first default found among its super types. */
        public String getDefaultTemplateName() {
            return defaultName(new HashSet<WebType>());
        }

        String defaultName(Set<WebType> visited) {
            if (!visited.add(this))
                return null;
            if (defaultTemplateName != null)
                return defaultTemplateName;
            for (WebType st : superTypes) {
                String n = ((WebTypeImpl) st).defaultName(visited);
                if (n != null)
                    return n;
            }
            return null;
        }

        WebTypeTemplate find(String tname, String jspPath, Set<WebType> visited) {
            if (!visited.add(this))
                return null;
            for (WebTypeTemplateImpl t : templates) {
                if (tname != null && tname.equals(t.name))
                    return t;
                if (jspPath != null && t.jspPath != null
                        && (t.jspPath.equals(jspPath) || t.jspPath.endsWith("/" + jspPath)))
                    return t;
            }
            for (WebType st : superTypes) {
                WebTypeTemplate t = ((WebTypeImpl) st).find(tname, jspPath, visited);
                if (t != null)
                    return t;
            }
            return null;
        }
    }
}
