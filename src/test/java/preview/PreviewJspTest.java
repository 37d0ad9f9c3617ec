package preview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import support.Webapp;

/**
 * A story previewed through the render tags: ?ag=br on a type with a previewJsp
 * (StoryPreviewTag2), ?jsp= (StoryPreviewTag); then channel, edition and style from the request.
 */
class PreviewJspTest {

    static final String A = "Only in the Daily, edition A.", B = "Only in the Daily, edition B.", WEB = "Only on the web.";

    static String cookie(HttpResponse<byte[]> r) {
        String c = r.headers().firstValue("Set-Cookie").orElseThrow();
        return c.substring(0, c.indexOf(';'));
    }

    @Test
    void previewJspOfTheTypeWithStoryPreviewTag2() throws Exception {
        HttpResponse<byte[]> r = Webapp.send("GET", "/Preview/story.xml?ag=br", null);
        String t = Webapp.text(r);
        assertEquals(200, r.statusCode(), t);
        // the story's own channel and edition (productInfo Daily/A)
        assertTrue(t.contains("<h1>Preview story</h1>") && t.contains(A) && !t.contains(B) && !t.contains(WEB), t);
        assertTrue(t.contains("<option value=\"Daily\" selected>") && t.contains("<option value=\"A\" selected>"), t);
        assertFalse(t.contains("uppercase"), t); // the web channel's internal style
        String session = cookie(r);

        r = Webapp.send("GET", "/jsp/preview/story2.jsp?channel=web&edition=_none&style=Web", null, "Cookie", session);
        t = Webapp.text(r);
        assertEquals(200, r.statusCode(), t);
        assertTrue(t.contains(WEB) && !t.contains(A) && !t.contains(B), t);
        assertTrue(t.contains("<option value=\"web\" selected>") && t.contains("<option value=\"Web\" selected>"), t);
        assertTrue(t.contains("p.lead { text-transform: uppercase }"), t);
        Matcher m = Pattern.compile("<link rel=\"stylesheet\" type=\"text/css\" href=\"([^\"]+)\" title=\"Web\">").matcher(t);
        assertTrue(m.find(), t);

        r = Webapp.send("GET", m.group(1), null, "Cookie", session);
        assertEquals(200, r.statusCode());
        assertTrue(r.headers().firstValue("Content-Type").orElse("").startsWith("text/css"));
        assertTrue(r.headers().firstValue("Last-Modified").isPresent());
    }

    @Test
    void specifiedJspWithStoryPreviewTag() throws Exception {
        HttpResponse<byte[]> r = Webapp.send("GET", "/Preview/story.xml?jsp=/jsp/preview/story.jsp", null);
        String t = Webapp.text(r);
        assertEquals(200, r.statusCode(), t);
        // channel Daily without edition: only the text of every channel
        assertTrue(t.contains("Text of every channel.") && !t.contains(A) && !t.contains(B) && !t.contains(WEB), t);

        r = Webapp.send("GET", "/jsp/preview/story.jsp?channel=Daily&edition=B&style=Daily%20article", null, "Cookie", cookie(r));
        t = Webapp.text(r);
        assertEquals(200, r.statusCode(), t);
        assertTrue(t.contains(B) && !t.contains(A) && !t.contains(WEB), t);
        assertTrue(t.contains("<link rel=\"stylesheet\" type=\"text/css\" href=\"") && t.contains("title=\"Daily article\">"), t);
        assertTrue(t.contains("<option value=\"B\" selected>"), t);
    }

    @Test
    void errors() throws Exception {
        // a preview page without a preview in the session; an object or a page that is not there
        assertEquals(404, Webapp.send("GET", "/jsp/preview/story2.jsp?channel=web", null).statusCode());
        assertEquals(404, Webapp.send("GET", "/jsp/preview/story.jsp?channel=web", null).statusCode());
        assertEquals(404, Webapp.send("GET", "/Preview/none.xml?ag=br", null).statusCode());
        assertEquals(404, Webapp.send("GET", "/Preview/story.xml?jsp=/jsp/preview/none.jsp", null).statusCode());
        // highlight words that are no valid pattern: the preview is shown unmarked
        HttpResponse<byte[]> r = Webapp.send("GET", "/Preview/story.xml?ag=br&hl=edition%28", null);
        assertEquals(200, r.statusCode());
        assertTrue(Webapp.text(r).contains(A), Webapp.text(r));
    }
}
