/*
 * Builds XML markup step by step in one shared StringBuffer. Each call appends a fragment, so
 * callers must call methods in document order and match every start with an end. A tag with
 * attributes is written by openStart, then any nsdecl calls, then closeStart or closeEmpty. Only
 * text passes through Xml.appendXmlText; element names, prefixes and namespace strings are
 * appended as given. toString renders everything written so far.
 */
package web;

import com.evmefen.wa.util.Xml;

import java.io.UnsupportedEncodingException;

public class XmlBuf {
    /**
     * Holds all markup written so far; it is protected so subclasses can append to it directly.
     */
    protected StringBuffer sb = new StringBuffer();

    public String toString() {
        try {
            // Re-decodes the UTF-8 bytes as ISO-8859-1, so each char of the result stands for one
            // UTF-8 byte; for example "é" comes back as two chars.
            return new String(sb.toString().getBytes("utf-8"), "iso-8859-1");
        } catch (UnsupportedEncodingException ex) {
            return sb.toString();
        }
    }

    public void start(String element) {
        sb.append('<').append(element).append('>');
    }

    public void start(String prefix, String element) {
        sb.append('<');
        if (prefix != null) sb.append(prefix).append(':');
        sb.append(element).append('>');
    }

    public void openStart(String element) {
        sb.append('<').append(element);
    }

    public void openStart(String prefix, String element) {
        sb.append('<');
        if (prefix != null) sb.append(prefix).append(':');
        sb.append(element);
    }

    public void closeStart() {
        sb.append('>');
    }

    public void closeEmpty() {
        // Unlike empty, this adds no newline after the tag.
        sb.append("/>");
    }

    public void nsdecl(String prefix, String namespace) {
        // A null or empty prefix declares the default namespace, and the value is wrapped in
        // single quotes.
        if (prefix != null && prefix.length() > 0) sb.append(" xmlns:").append(prefix).append("='");
        else sb.append(" xmlns='");
        sb.append(namespace).append("'");
    }

    public void start(String prefix, String element, String namespace) {
        // With a null prefix the namespace becomes the default namespace of this element.
        if (prefix != null) {
            sb.append('<').append(prefix).append(':').append(element).append(" xmlns:").append(prefix).append("='");
        } else {
            sb.append('<').append(element).append(" xmlns='");
        }
        sb.append(namespace).append("'>");
    }

    public void end(String element) {
        // Closing tags and empty tags end with a newline, while opening tags do not.
        sb.append("</").append(element).append(">\n");
    }

    public void end(String prefix, String element) {
        sb.append("</");
        if (prefix != null) sb.append(prefix).append(':');
        sb.append(element).append(">\n");
    }

    public void empty(String element) {
        sb.append('<').append(element).append("/>\n");
    }

    public void empty(String prefix, String element) {
        sb.append('<');
        if (prefix != null) sb.append(prefix).append(':');
        sb.append(element).append("/>\n");
    }

    public void empty(String prefix, String element, String namespace) {
        if (prefix != null) {
            sb.append('<').append(prefix).append(':').append(element).append(" xmlns:").append(prefix).append("='");
        } else {
            sb.append('<').append(element).append(" xmlns='");
        }
        sb.append(namespace).append("'/>\n");
    }

    public void text(String s) {
        Xml.appendXmlText(sb, s);
    }

    public static void main(String args[]) throws Exception {
        XmlBuf xb = new XmlBuf();
        xb.start("doc");
        xb.start("d", "img", "html://xxx/yyy");
        xb.text("prova di testo");
        xb.end("d", "img");
        xb.start("y", "zzz");
        xb.end("y", "zzz");
        xb.empty("vvv");
        xb.empty("jj", "vvv");
        xb.empty("w", "qqqq", "html://xxx/qqq");
        xb.start(null, "r", "html://xxx/rrr");
        xb.end("r");
        xb.end("doc");
        System.out.print(xb.toString());
        System.out.println();
    }
}
