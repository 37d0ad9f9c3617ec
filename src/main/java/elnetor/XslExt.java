package elnetor;

import EOM.InvalidPath;
import EOM.ObjectNotFound;
import EOM.PermissionDenied;
import EOM.RepositoryError;

import com.evmefen.css.StyleConverterForWeb;
import com.evmefen.wa.render.ConfigurationImpl;
import com.evmefen.wa.render.DestinationImpl;
import com.evmefen.wa.render.RequestContextImpl;
import com.evmefen.wa.render.RequestInterpreter;
import com.evmefen.wa.render.URLGenerator;
import com.evmefen.wa.render.WebObjectImpl;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.MethodeURL;
import com.evmefen.wa.util.URI;

import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Keeps the "#id { ... }" rulesets of a stylesheet by id and resolves content URLs for the current
 * request. The scanner state below is reset by each load call.
 */
public class XslExt {
    private static final Logger log = Logger.getLogger("xslext");
    private static final boolean TRACE = false;
    private static final int ungetLen = 1;
    RequestContextImpl rctx;
    boolean isExternal;
    StringBuffer out;
    char buf[];
    /**
     * Scan window into buf: start is the next character to read, end is one past the last.
     */
    int start, end;
    int line;
    /**
     * Set after getc returns a high surrogate, so the next call requires a low surrogate.
     */
    boolean returnedFirstHalf;

    /**
     * A node of the publication queue built by resolve; outputPath stays null until setOutputPath
     * is called.
     */
    public static class Queued {

        Destination destination;
        String path, outputPath;
        public EomDbObject obj;
        /**
         * Points to the item queued before this one, so the list runs newest first.
         */
        public Queued next;

        public Queued(EomDbObject obj, String path, Destination destination, Queued next) {
            this.obj = obj;
            this.path = path;
            this.destination = destination;
            this.next = next;
        }

        public void setOutputPath(String outputPath) {
            this.outputPath = outputPath;
        }
    }
    /**
     * Maps an id, without its '#', to its declarations, which always end with ';'. Entries survive
     * later load calls; a repeated id keeps the last body.
     */
    Hashtable rules = new Hashtable();
    String idKey;
    public Queued queued;
    StyleConverterForWeb sconv;
    private boolean useUrlContentId;
    private EomDbObject obj;

    public XslExt(RequestContextImpl rctx, StyleConverterForWeb sconv, EomDbObject obj) {
        this.rctx = rctx;
        this.sconv = sconv;

        this.obj = obj;

        if (rctx != null) {
            // Only the attribute's presence matters; it decides whether resolve passes the URL's
            // contentId parameter on.
            this.useUrlContentId = (rctx.getAttribute("useUrlContentId") != null);
        }
    }

    public XslExt(RequestContextImpl rctx, StyleConverterForWeb sconv) {
        this(rctx, sconv, null);
    }

    public XslExt(RequestContextImpl rctx) {
        this(rctx, null, null);
    }

    public EomDbObject getEomDbObject() {
        return obj;
    }

    public Document getTopicItemsDbMetadata() {
        if (obj != null) {
            return obj.getTopicItemsDbMetadata();
        }
        return null;
    }

    /**
     * Cuts s to at most (int) maxd characters, backing off to the last non-letter-or-digit so a
     * word is not split; that separator is dropped. E.g. "hello world" with 8 gives "hello". With
     * no separator, or one only at index 0, the cut is hard at maxLen.
     */
    public static String truncate(String s, double maxd) {
        int length = s.length();
        int maxLen = (int) maxd;
        if (length > maxLen) {
            length = maxLen;
            length--;
            // Starts at the last kept position, so a separator there also counts.
            while (length >= 0 && Character.isLetterOrDigit(s.charAt(length))) {
                length--;
            }
            if (length > 0) {
                return s.substring(0, length);
            }
            return s.substring(0, maxLen);
        }
        return s;
    }

    /**
     * Returns "" rather than null for a null or unknown id.
     */
    public String getRuleset(String id) {
        String value, result = "";

        if (id != null) {
            if ((value = (String) rules.get(id)) != null) {
                result = value;
            }
        }

        return result;
    }

    public void load(String css) {
        if (css == null || css.length() == 0) {
            return;
        }

        buf = null;
        try {
            if (sconv != null) {
                char[] cssChars;

                cssChars = css.toCharArray();
                // The converter's output replaces the CSS; if the converter is missing, fails or
                // returns null, the raw text is parsed instead.
                buf = sconv.convert(cssChars);
            }
        } catch (Exception ex) {
            log.error("convertRules: " + ex);
        }
        if (buf == null) {
            buf = css.toCharArray();
        }

        isExternal = false;
        out = new StringBuffer();
        start = 0;
        end = buf.length;
        line = 1;
        returnedFirstHalf = false;
        try {
            ws();
            while (!eof()) {
                // The buffer is reused per ruleset, so it must be emptied before each one.
                out.setLength(0);
                if (idRuleset()) {
                    int len;

                    if ((len = out.length()) > 0 && out.charAt(len - 1) != ';') {
                        out.append(';');
                        len++;
                    }
                    // Empty bodies are not stored, so getRuleset returns "" for them.
                    if (len > 0) {
                        rules.put(idKey, out.toString());
                    }
                } else {
                    // Any other ruleset is skipped through its closing brace; resync leaves the
                    // '}' unread for getc.
                    fatal("id rulesetExpected");
                    resync('}');
                    getc(); // skip closing '}'
                }
                ws();
            }
        } catch (Exception e) {
            // Any exception ends the parse; rules stored so far are kept.
            Log.log.error("CssXForm err: " + e.toString() + "\nstart: " + start + "buf " + buf);
        }

    }

    /**
     * Reads "#id { ... }" into out. Whitespace and comments between characters are dropped, so
     * only quoted strings keep their spaces. Returns true even for an unterminated body, which is
     * then stored as read.
     */
    boolean idRuleset() {
        if (!idSelector()) {
            return false;
        }

        ws();
        match('{', "lbraExpected");
        while (true) {
            while (whitespace()) {
            }
            if (comment()) {
                continue;
            }
            if (end <= start) {
                fatal("} expected");
                return true;
            }
            // Reads buf directly, bypassing the character checks of getc.
            char c = buf[start++];
            if (c == '}') {
                break;
            }
            if (c == '\'' || c == '"') {
                out.append(stringLiteral(c).toString());
            } else {
                out.append(c);
            }

        }
        return true;
    }

    /**
     * Consumes one character even when it is not '#'. The name must start with a letter and stops
     * before ':', so "#a:hover" yields the key "a".
     */
    boolean idSelector() {
        char c = getc();
        if (c != '#') {
            return false;
        }
        c = getc();
        if (Character.isLetter(c)) {
            idKey = getName(c).toString();
        } else {
            fatal("identExpected after: " + c);
            return false;
        }
        return true;
    }

    /**
     * Skips to stopc or end of input and leaves stopc unread. Quoted strings are skipped whole, so
     * a stopc inside quotes does not end the skip.
     */
    void resync(char stopc) {
        char c;

        while ((c = getc()) != 0 && c != stopc) {
            if (c == '"' || c == '\'') {
                stringLiteral(c);
                ws();
            }
        }
        ungetc();
    }

    /**
     * On a mismatch the input is skipped through the expected character, which is consumed.
     */
    void match(char character, String err) {
        if (getc() != character) {
            fatal(err);
            resync(character);
            getc();
        }
    }

    boolean ws() {
        boolean found;
        while ((found = whitespace() || comment())) {
        }
        return found;
    }

    boolean comment() {
        char c;

        if (!peek("/*", 2)) {
            return false;
        }

        while (true) {
            while ((c = getc()) != '*') {
                // unterminated comment: stop at end of input
                if (c == 0) {
                    return true;
                }
            }
            // we got a '*'
            c = getc();
            if (c == '/') {
                return true;
            }
            if (c == '*') {
                while ((c = getc()) == '*') {
                }
                if (c == '/') {
                    return true;
                }
            }
        }
    }

    /**
     * Reads buf directly and counts lines; "\r\n" counts as one line, a lone "\r" or "\n" as one
     * each.
     */
    boolean whitespace() {
        char c;
        boolean found = false, cr = false;

        while (end > start) {
            c = buf[start++];
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
                start--;
                break;
            }
            found = true;
            if (c == '\n' || c == '\r') {
                if (c != '\n' || !cr) {
                    line++;
                }
                if (c == '\r') {
                    cr = true;
                    continue;
                }
            }
            cr = false;
        }
        return found;
    }

    StringBuffer getName(char firstChar) {
        char c;
        StringBuffer s = new StringBuffer();

        s.append(firstChar);
        while ((c = getNameChar()) != 0) {
            s.append(c);
        }
        return s;
    }

    /**
     * Returns 0 and leaves the character unread at a non-name character, a ':' or the end of
     * input.
     */
    char getNameChar() {
        char c;

        if (end > start) {
            c = buf[start++];
            if (isNameChar(c) && c != ':') {
                return c;
            }
            start--;
        }
        return 0;
    }

    /**
     * Returns the literal with its quotes. \A or \a becomes a newline, an escaped quote keeps its
     * backslash, a backslash before a line break joins the lines, and any other escape is kept as
     * written. An unterminated literal ends at the end of input and still gets its closing quote.
     */
    StringBuffer stringLiteral(char quote) {
        StringBuffer lit = new StringBuffer();
        char c;

        lit.append(quote);
        c = getc();
        while (c != 0 && c != quote) {
            if (c == '\\') {
                c = getc();
                switch (c) {
                    case 'A':
                    case 'a':
                        lit.append('\n');
                        break;
                    case '"':
                    case '\'':
                        lit.append('\\');
                        lit.append(c);
                        break;
                    // getc turns "\r" and "\r\n" into '\n', so this covers every line break.
                    case '\n':
                        break;
                    default:
                        lit.append('\\');
                        lit.append(c);
                }
            } else {
                lit.append(c);
            }
            c = getc();
        }
        lit.append(quote);
        return lit;
    }

    boolean peekc(char c) {
        if (end <= start) {
            return false;
        }
        if (buf[start] == c) {
            start++;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Consumes the first len characters of s only if all of them match; otherwise nothing is
     * consumed.
     */
    boolean peek(String s, int len) {
        if (end <= start || end - start < len) {
            return false;
        }

        for (int i = 0; i < len; i++) {
            if (buf[start + i] != s.charAt(i)) {
                return false;
            }
        }
        start += len;
        return true;
    }

    /**
     * Returns 0 only at the end of input. Accepted are tab, U+0020 to U+D7FF, U+E000 to U+FFFD and
     * surrogate pairs; "\r", "\n" and "\r\n" come back as one '\n'. Any other character, or a high
     * surrogate not followed by a low one, drops the rest of its line; the call then returns that
     * line's break, or 0 at end of input.
     */
    char getc() {
        char c;

        if (end <= start) {
            return 0;
        }

        c = buf[start++];
        if (returnedFirstHalf) {
            if (c >= '\uDC00' && c <= '\uDFFF') {
                returnedFirstHalf = false;
                return c;
            }
            returnedFirstHalf = false;
            fatal("badSecondHalf");
            resync('\n');
            return getc();
        } else if ((c >= ' ' && c <= '\ud7FF') || c == '\t' || (c >= '\ue000' && c <= '\uFFFD')) {
            return c;
        } else if (c == '\r' || c == '\n') {
            if (c == '\r') { // look for optional '\n'
                peekc('\n');
            }
            line++;
            return '\n';
        } else if (c >= '\uD800' && c < '\uDC00') {
            returnedFirstHalf = true;
            return c;
        }
        fatal("badChar");
        resync('\n');
        return getc();
    }

    /**
     * Steps back one character and undoes its line count. Clearing the flag lets a re-read high
     * surrogate set it again.
     */
    void ungetc() {
        if (start > end) {
            return;
        }
        if (start == 0) {
            fatal("ungetcNotPossible");
            return;
        }
        start--;
        if (buf[start] == '\n' || buf[start] == '\r') {
            line--;
        } else if (returnedFirstHalf) {
            returnedFirstHalf = false;
        }
    }

    boolean eof() {
        return (start >= end);
    }

    boolean isNameChar(char c) {
        if (Character.isLetterOrDigit(c)
                || c == '.' || c == '-'
                || c == '_' || c == ':') {
            return true;
        } else {
            return false;
        }
    }

    void fatal(String s) {
    }

    /**
     * Replaces only spaces, each with "%20" (0x20 gives hex digits 2 and 0); everything else,
     * including existing escapes, is copied unchanged.
     */
    private static String encodeSpaces(String url) {
        StringBuffer s = new StringBuffer();
        int len = url.length(), i = 0, c, hi, lo;
        while (i < len) {
            c = url.charAt(i++);
            if (c == ' ') {
                hi = (c >> 4) & 0xf;
                lo = c & 0xf;
                if (hi > 9) {
                    hi += -10 + 'a';
                } else {
                    hi += 48;
                }
                if (lo > 9) {
                    lo += -10 + 'a';
                } else {
                    lo += 48;
                }
                s.append('%');
                s.append((char) hi);
                s.append((char) lo);
            } else {
                s.append((char) c);
            }
        }
        return s.toString();
    }

    /** Resolves the URL passed and returns the path of the result.
     * This is a convenience method that calls resolvePath(url, null, false, false).
     *
     * @param url the input URL (INformONE or other Scheme).
     * @return the path of the resolved URL.
     *
     * @see #resolve(String)
     */
    public String resolvePath(String url) throws PermissionDenied, RepositoryError, ObjectNotFound, InvalidPath {
        return resolvePath(url, null, false, false);
    }

    /** Resolves the URL passed using a specific destination and returns the path of the result.
     * This is a convenience method that calls resolvePath(url, destName, absolute, false).
     *
     * @param url the input URL (INformONE or other Scheme).
     * @param destName the output destination name, null means use the request's destination.
     * @param absolute whether an absolute URL is generated.
     * @return the path of the resolved URL.
     *
     * @see #resolve(String, String, boolean)
     */
    public String resolvePath(String url, String destName, boolean absolute) throws PermissionDenied, RepositoryError, ObjectNotFound, InvalidPath {
        return resolvePath(url, destName, absolute, false);
    }

    /** Resolves the URL passed using a specific destination and returns the path of the result.
     *
     * @param url the input URL (INformONE or other Scheme).
     * @param destName the output destination name, null means use the request's destination.
     * @param absolute whether an absolute URL is generated.
     * @param queueForPublication as a side effect queue the referenced object to be published
     *        using the destination passed.
     * @return the path of the resolved URL.
     *
     * @see #resolve(String, String, boolean, boolean)
     */
    public String resolvePath(String url, String destName, boolean absolute, boolean queueForPublication) throws PermissionDenied, RepositoryError, ObjectNotFound, InvalidPath {
        // The path part of the resolved URL, drive included.
        return new URI(resolve(url, destName, absolute, queueForPublication)).getPathWithDrive();
    }

    /** Resolves the URL passed. Resolve means: generate INformONE URL, if the
     * URL refers to a content INformONE is able to publish.
     * This is a convenience method that calls resolve(url, null, false, false).
     *
     * @param url the input URL (INformONE or other Scheme).
     * @return if the URL refers to a content INformONE can publish, the generated URL,
     *         otherwise the input URL with its spaces encoded.
     */
    public String resolve(String url) throws PermissionDenied, RepositoryError, ObjectNotFound, InvalidPath {
        return resolve(url, null, false, false);
    }

    /** Resolves the URL passed using a specific destination. Resolve means: generate INformONE URL, if the
     * URL refers to a content INformONE is able to publish.
     * This is a convenience method that calls resolve(url, destName, absolute, false).
     *
     * @param url the input URL (INformONE or other Scheme).
     * @param destName the output destination name, null means use the request's destination.
     * @param absolute whether an absolute URL is generated.
     * @return if the URL refers to a content INformONE can publish, the generated URL,
     *         otherwise the input URL with its spaces encoded.
     */
    public String resolve(String url, String destName, boolean absolute) throws PermissionDenied, RepositoryError, ObjectNotFound, InvalidPath {
        return resolve(url, destName, absolute, false);
    }

    /** Resolves the URL passed using a specific destination. Resolve means: generate INformONE URL, if the
     * URL refers to a content INformONE is able to publish.
     *
     * @param url the input URL (INformONE or other Scheme).
     * @param destName the output destination name, null means use the request's destination.
     * @param absolute whether an absolute URL is generated.
     * @param queueForPublication as a side effect queue the referenced object to be published
     *        using the destination passed.
     * @return if the URL refers to a content INformONE can publish, the generated URL,
     *         otherwise the input URL with its spaces encoded.
     */
    public String resolve(String url, String destName, boolean absolute, boolean queueForPublication) throws PermissionDenied, RepositoryError, ObjectNotFound, InvalidPath {
        // url must not be null. Any failure to look the object up is logged and treated like an
        // unpublishable URL.
        EomDbObject dbObj;
        String cid;
        char lastChar;
        int urlLen;

        // URLs marked as already resolved are returned without the marker
        if (url.endsWith("resolved")
                && (urlLen = url.length()) > "resolved".length()
                && ((lastChar = url.charAt(urlLen - "resolved".length() - 1)) == '?' || lastChar == '&')) {
            // A trailing "?resolved" or "&resolved" is cut with its separator and no lookup is
            // made, e.g. "a.html?x=1&resolved" gives "a.html?x=1".
            return url.substring(0, urlLen - "resolved".length() - 1);
        }

        MethodeURL u = new MethodeURL(url);
        boolean hasScheme = u.hasScheme();
        int dotIndex;

        if (hasScheme || ((dotIndex = url.indexOf(".")) > 0
                && dotIndex == 3
                && url.substring(0, dotIndex).compareToIgnoreCase("www") == 0
                || url.length() == 0 || url.charAt(0) == '#')) {
            //we cannot resolve this URL at all, life goes on
            return encodeSpaces(url);
        }

        try {
            // The lookup runs inside the try so a failure falls back to encodeSpaces instead of
            // propagating.
            dbObj = new EomDbObject(rctx.getEomDb(), u);
        } catch (Exception ex) {
            log.error("resolve: " + EomDb.getError(ex));
            dbObj = null;
        }

        // Invalid and discarded objects are left unresolved.
        if (dbObj != null && dbObj.isValid() && !dbObj.isDiscarded()) {
            // if we are asked to queue the referenced object...
            Destination dest = null;
            RequestInterpreter rinterp;
            ConfigurationImpl conf;
            URLGenerator urlgen;

            // A null or empty destName means the request interpreter's destination.
            if ((destName == null || destName.length() == 0)
                    && (rinterp = rctx.getRequestInterpreter()) != null) {
                destName = rinterp.getDestinationName();
            }
            // The destination is looked up even without queuing, because the URL is generated for
            // it.
            if ((conf = rctx.getConfigurationImpl()) != null
                    && (dest = conf.getElnetorDestination(destName)) != null
                    && queueForPublication) {
                // Prepends, so several calls build a newest-first list.
                this.queued = new Queued(dbObj, dbObj.getPath(), dest, queued); // this is the class field
            }

            if ((urlgen = rctx.getURLGenerator()) != null) {
                cid = null;
                // A missing or unreadable contentId leaves cid null.
                if (this.useUrlContentId) {
                    try {
                        cid = u.getQueryParam("contentId");
                    } catch (URI.NotHierachicalException ex) {
                    }
                }
                return urlgen.generateURL(new WebObjectImpl(rctx.getEomDbHelperImpl(), dbObj), cid, new DestinationImpl(dest), absolute, null);
            } else {
                // Without a URL generator the parsed URL comes back as is, spaces not encoded.
                return u.toString();
            }
        } else {
            return encodeSpaces(url);
        }
    }
}
