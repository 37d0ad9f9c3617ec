/* Stand-in for the maker's CSS library: InternalStyles, the style rules embedded in story content
 * (and those of the standard styles file, CSL), per publication channel. */
package com.evmefen.css;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.evmefen.siteconfig.Property;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.PropertyCache;
import com.evmefen.wa.util.PubChannel;

/**
 * Style rules collected from the <code>style</code> elements of a content document:
 * <pre>
 * &lt;style&gt;.headline { font-size: 24pt; -eom-tracking: 50 }&lt;/style&gt;
 * &lt;style channel="web, print/A"&gt;p.lead { color: "Brand Red" }&lt;/style&gt;
 * </pre>
 * The optional channel attribute lists the channels ("product" or "product/edition") a block is
 * for. The standard styles file (CSL) has the same blocks under its root element
 * (<code>&lt;csl&gt;&lt;style&gt;..&lt;/style&gt;&lt;/csl&gt;</code>); its rules come before the
 * content's own, so the content's win.
 */
public class InternalStyles
{
    static final class Entry
    {
        final String selector;
        final String declarations;
        final String[] channels; // null: every channel

        Entry(String selector, String declarations, String[] channels)
        {
            this.selector = selector;
            this.declarations = declarations;
            this.channels = channels;
        }
    }

    private final List<Entry> csl = new ArrayList<Entry>();
    private final List<Entry> rules = new ArrayList<Entry>();

    private InternalStyles()
    {
    }

    /**
     * Collects the style elements of doc and removes them from it. With channelAware false the
     * channel attributes are ignored and every rule applies to every channel.
     */
    public InternalStyles(Document doc, boolean channelAware)
    {
        if (doc == null)
            return;
        List<Element> found = new ArrayList<Element>();
        NodeList nl = doc.getElementsByTagName("*");
        for (int i = 0; i < nl.getLength(); i++)
        {
            Element e = (Element)nl.item(i);
            if ("style".equals(localName(e)))
                found.add(e);
        }
        for (Element e : found)
        {
            String ch = e.hasAttribute("channel") ? e.getAttribute("channel") : null;
            addCss(rules, e.getTextContent(), channelAware ? parseChannels(ch) : null);
            if (e.getParentNode() != null)
                e.getParentNode().removeChild(e);
        }
    }

    private static void addCss(List<Entry> to, String css, String[] channels)
    {
        if (css == null)
            return;
        for (CssStylesheet.Rule r : CssStylesheet.parse(css).getRules())
            to.add(new Entry(r.selector, r.declarations, channels));
    }

    static String[] parseChannels(String s)
    {
        if (s == null || s.trim().length() == 0)
            return null;
        List<String> l = new ArrayList<String>();
        for (String p : s.split("[\\s,]+"))
            if (p.length() > 0)
                l.add(p);
        return l.isEmpty() ? null : l.toArray(new String[l.size()]);
    }

    /**
     * Loads the standard styles file (CSL) at cslPath through the property cache. Only rules that
     * can match an element of doc are kept, so the merged sheet stays small. A null path loads
     * nothing.
     */
    public void loadCslStyles(Document doc, PropertyCache propcache, EomDb db, String cslPath) throws Exception
    {
        csl.clear();
        if (cslPath == null || cslPath.length() == 0)
            return;
        Property root = propcache.getProperty(cslPath, db);
        if (root == null)
            throw new Exception("standard styles not found: " + cslPath);
        List<Entry> all = new ArrayList<Entry>();
        for (Property st : root.getProperties("style"))
            addCss(all, st.getElement().getTextContent(), parseChannels(st.getAttribute("channel")));
        DocSummary sum = doc != null ? new DocSummary(doc) : null;
        for (Entry e : all)
            if (sum == null || e.declarations == null || e.selector.startsWith("@") || sum.mayMatch(e.selector))
                csl.add(e);
    }

    /** A copy with every declaration block converted for the web. */
    public InternalStyles convertForWeb(StyleConverterForWeb sconv)
    {
        InternalStyles out = new InternalStyles();
        for (Entry e : csl)
            out.csl.add(convert(e, sconv));
        for (Entry e : rules)
            out.rules.add(convert(e, sconv));
        return out;
    }

    private static Entry convert(Entry e, StyleConverterForWeb sconv)
    {
        return new Entry(e.selector, sconv.convertBlock(e.selector, e.declarations), e.channels);
    }

    /**
     * The applicable rules (standard ones first) as one style sheet. Null or empty channels: all
     * rules.
     */
    public CssStylesheet getMergedCss(PubChannel[] channels, boolean acceptMoreSpecificChannels)
    {
        CssStylesheet css = new CssStylesheet();
        for (Entry e : all())
            if (applies(e, channels, acceptMoreSpecificChannels))
                css.addRule(e.selector, e.declarations);
        return css;
    }

    /**
     * Writes the applicable rules into the style attributes of the elements they match, ahead of
     * the element's own style, in the order of CSS specificity. Rules with pseudo-classes,
     * sibling combinators and at-rules cannot be inlined and are skipped.
     */
    public void toStyleAttribute(Document doc, PubChannel[] channels, boolean acceptMoreSpecificChannels)
    {
        if (doc == null || doc.getDocumentElement() == null)
            return;
        List<Sel> sels = new ArrayList<Sel>();
        int order = 0;
        for (Entry e : all())
        {
            if (e.declarations == null || e.selector.startsWith("@") || e.declarations.trim().length() == 0
                    || !applies(e, channels, acceptMoreSpecificChannels))
                continue;
            for (String s : CssStylesheet.splitCommas(e.selector))
            {
                Sel sel = Sel.parse(s, e.declarations, order++);
                if (sel != null)
                    sels.add(sel);
            }
        }
        if (sels.isEmpty())
            return;
        NodeList nl = doc.getElementsByTagName("*");
        List<Element> elements = new ArrayList<Element>();
        for (int i = 0; i < nl.getLength(); i++)
            elements.add((Element)nl.item(i));
        for (Element el : elements)
        {
            List<Sel> hits = new ArrayList<Sel>();
            for (Sel s : sels)
                if (s.matches(el))
                    hits.add(s);
            if (hits.isEmpty())
                continue;
            Collections.sort(hits);
            StringBuilder sb = new StringBuilder();
            for (Sel s : hits)
                append(sb, s.declarations);
            if (el.hasAttribute("style"))
                append(sb, el.getAttribute("style"));
            el.setAttribute("style", sb.toString());
        }
    }

    private static void append(StringBuilder sb, String decls)
    {
        decls = decls.trim();
        while (decls.endsWith(";"))
            decls = decls.substring(0, decls.length() - 1).trim();
        if (decls.length() == 0)
            return;
        if (sb.length() > 0)
            sb.append("; ");
        sb.append(decls);
    }

    private List<Entry> all()
    {
        List<Entry> l = new ArrayList<Entry>(csl);
        l.addAll(rules);
        return l;
    }

    /**
     * A rule applies when it names no channel, when no channels are asked for, or when one of its
     * channels and one asked for match (PubChannel.matches): a rule for a product covers all its
     * editions, and a channel asked for without an edition takes rules for any of its editions;
     * acceptMoreSpecificChannels also lets edition "A" take rules for "A.1", "A-x" and the like.
     */
    static boolean applies(Entry e, PubChannel[] channels, boolean acceptMoreSpecificChannels)
    {
        if (e.channels == null || channels == null || channels.length == 0)
            return true;
        for (String spec : e.channels)
        {
            int sl = spec.indexOf('/');
            String prod = sl >= 0 ? spec.substring(0, sl) : spec;
            String ed = sl >= 0 ? spec.substring(sl + 1) : null;
            if (ed != null && (ed.length() == 0 || ed.equals("*")))
                ed = null;
            PubChannel rc = new PubChannel(prod, ed);
            for (PubChannel pc : channels)
                if (pc != null && (rc.matches(pc, false) || pc.matches(rc, acceptMoreSpecificChannels)))
                    return true;
        }
        return false;
    }

    static String localName(Node n)
    {
        String s = n.getLocalName();
        return s != null ? s : n.getNodeName();
    }

    /** Names, classes and ids present in a document, to tell whether a selector may match. */
    private static final class DocSummary
    {
        final Set<String> names = new HashSet<String>();
        final Set<String> classes = new HashSet<String>();
        final Set<String> ids = new HashSet<String>();

        DocSummary(Document doc)
        {
            NodeList nl = doc.getElementsByTagName("*");
            for (int i = 0; i < nl.getLength(); i++)
            {
                Element e = (Element)nl.item(i);
                names.add(localName(e));
                if (e.hasAttribute("class"))
                    for (String c : e.getAttribute("class").trim().split("\\s+"))
                        classes.add(c);
                if (e.hasAttribute("id"))
                    ids.add(e.getAttribute("id"));
            }
        }

        boolean mayMatch(String selectorGroup)
        {
            for (String s : CssStylesheet.splitCommas(selectorGroup))
            {
                String[] parts = s.trim().split("[\\s>+~]+");
                Compound c = Compound.parse(parts[parts.length - 1]);
                if (c == null)
                    return true; // not understood: keep it
                if ((c.name == null || names.contains(c.name)) && (c.id == null || ids.contains(c.id))
                        && classes.containsAll(c.classes))
                    return true;
            }
            return false;
        }
    }

    /** One simple selector: [name|*][#id][.class]*[[attr]|[attr=value]]*. */
    private static final class Compound
    {
        String name;
        String id;
        final List<String> classes = new ArrayList<String>();
        final List<String[]> attrs = new ArrayList<String[]>();

        static Compound parse(String s)
        {
            Compound c = new Compound();
            int n = s.length();
            int i = 0;
            if (n == 0)
                return null;
            if (s.charAt(0) == '*')
                i = 1;
            else if (isIdent(s.charAt(0)))
            {
                int j = identEnd(s, 0);
                c.name = s.substring(0, j);
                i = j;
            }
            while (i < n)
            {
                char ch = s.charAt(i);
                if (ch == '.' || ch == '#')
                {
                    int j = identEnd(s, i + 1);
                    if (j == i + 1)
                        return null;
                    if (ch == '.')
                        c.classes.add(s.substring(i + 1, j));
                    else
                        c.id = s.substring(i + 1, j);
                    i = j;
                }
                else if (ch == '[')
                {
                    int j = s.indexOf(']', i);
                    if (j < 0)
                        return null;
                    String a = s.substring(i + 1, j).trim();
                    int eq = a.indexOf('=');
                    if (eq < 0)
                        c.attrs.add(new String[] {a, null});
                    else if (eq > 0 && "~|^$*".indexOf(a.charAt(eq - 1)) < 0)
                        c.attrs.add(new String[] {a.substring(0, eq).trim(), StyleConverterForWeb.unquote(a.substring(eq + 1))});
                    else
                        return null;
                    i = j + 1;
                }
                else
                    return null; // pseudo-classes and the like
            }
            return c;
        }

        int specificity()
        {
            return (id != null ? 10000 : 0) + 100 * (classes.size() + attrs.size()) + (name != null ? 1 : 0);
        }

        boolean matches(Element e)
        {
            if (name != null && !name.equals(localName(e)))
                return false;
            if (id != null && !id.equals(e.getAttribute("id")))
                return false;
            if (!classes.isEmpty())
            {
                Set<String> have = new HashSet<String>();
                if (e.hasAttribute("class"))
                    Collections.addAll(have, e.getAttribute("class").trim().split("\\s+"));
                if (!have.containsAll(classes))
                    return false;
            }
            for (String[] a : attrs)
                if (!e.hasAttribute(a[0]) || (a[1] != null && !a[1].equals(e.getAttribute(a[0]))))
                    return false;
            return true;
        }

        private static boolean isIdent(char c)
        {
            return Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == ':';
        }

        private static int identEnd(String s, int i)
        {
            while (i < s.length() && isIdent(s.charAt(i)))
                i++;
            return i;
        }
    }

    /** A selector (compounds joined by descendant ' ' or child '>' combinators) with its rule. */
    private static final class Sel implements Comparable<Sel>
    {
        final List<Compound> compounds = new ArrayList<Compound>();
        final List<Character> combinators = new ArrayList<Character>(); // before compound i+1
        final String declarations;
        final int order;
        int specificity;

        Sel(String declarations, int order)
        {
            this.declarations = declarations;
            this.order = order;
        }

        static Sel parse(String s, String declarations, int order)
        {
            Sel sel = new Sel(declarations, order);
            String t = s.trim().replaceAll("\\s*>\\s*", ">");
            if (t.indexOf('+') >= 0 || t.indexOf('~') >= 0 && !t.contains("~="))
                return null;
            int i = 0;
            int n = t.length();
            char comb = 0;
            while (i < n)
            {
                int j = i;
                while (j < n && t.charAt(j) != ' ' && t.charAt(j) != '>')
                {
                    if (t.charAt(j) == '[')
                        j = Math.max(j, t.indexOf(']', j));
                    if (j < 0)
                        return null;
                    j++;
                }
                Compound c = Compound.parse(t.substring(i, j));
                if (c == null)
                    return null;
                if (!sel.compounds.isEmpty())
                    sel.combinators.add(comb);
                sel.compounds.add(c);
                sel.specificity += c.specificity();
                comb = ' ';
                while (j < n && (t.charAt(j) == ' ' || t.charAt(j) == '>'))
                {
                    if (t.charAt(j) == '>')
                        comb = '>';
                    j++;
                }
                i = j;
            }
            return sel.compounds.isEmpty() ? null : sel;
        }

        boolean matches(Element e)
        {
            return matchesFrom(compounds.size() - 1, e);
        }

        private boolean matchesFrom(int k, Element e)
        {
            if (!compounds.get(k).matches(e))
                return false;
            if (k == 0)
                return true;
            char comb = combinators.get(k - 1);
            for (Node p = e.getParentNode(); p instanceof Element; p = p.getParentNode())
            {
                if (matchesFrom(k - 1, (Element)p))
                    return true;
                if (comb == '>')
                    return false;
            }
            return false;
        }

        public int compareTo(Sel o)
        {
            if (specificity != o.specificity)
                return specificity < o.specificity ? -1 : 1;
            return Integer.compare(order, o.order);
        }
    }
}
