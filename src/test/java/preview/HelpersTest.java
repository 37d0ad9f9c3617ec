/*
 * Tests three JSP helpers over HTTP: paged, sorted folder listing, object metadata, and the SVG
 * size of a print plan. Each test also checks that a missing path answers 404.
 */
package preview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import support.Webapp;

/** The JSP helpers over beans.ListFolder, beans.GetMetadata and web.svg.PrpMain. */
class HelpersTest {

    @Test
    void listsAFolderPagedAndSorted() throws Exception {
        // /Projects/Sample holds "images" and "story.xml": by name descending, story.xml first
        HttpResponse<byte[]> r = Webapp.send("GET", "/jsp/helpers/listFolder.jsp?path=/Projects/Sample&sort=name&order=desc&count=1", null);
        // count=1 shows one entry per page while total still counts both entries of the folder.
        String t = Webapp.text(r);
        assertEquals(200, r.statusCode(), t);
        assertTrue(t.contains("<p id=\"total\">2</p>"), t);
        assertTrue(t.contains(">story.xml</a> EOM::CompoundStory</li>") && !t.contains(">images<"), t);
        assertTrue(t.contains("id=\"next\""), t);
        // the second page of the same listing, kept in the session
        r = Webapp.send("GET", "/jsp/helpers/listFolder.jsp?path=/Projects/Sample&sort=name&order=desc&count=1&start=1", null);
        // start=1 gives the second and last page, so prev appears and next does not.
        t = Webapp.text(r);
        assertTrue(t.contains(">images</a> EOM::Folder</li>") && !t.contains(">story.xml<"), t);
        assertTrue(t.contains("id=\"prev\"") && !t.contains("id=\"next\""), t);

        assertEquals(404, Webapp.send("GET", "/jsp/helpers/listFolder.jsp?path=/Projects/none", null).statusCode());
    }

    @Test
    void readsMetadata() throws Exception {
        HttpResponse<byte[]> r = Webapp.send("GET", "/jsp/helpers/metadata.jsp?path=/Projects/Sample/story.xml", null);
        String t = Webapp.text(r);
        assertEquals(200, r.statusCode(), t);
        assertTrue(t.contains("<dt>title</dt><dd>Sample story</dd>"), t);
        assertTrue(t.contains("<dt>author</dt><dd>guest</dd>"), t);
        assertTrue(t.contains("<dt>section</dt><dd>News</dd>"), t);
        // The escaped ø checks that non-ASCII metadata is encoded correctly.
        assertTrue(t.contains("<dt>dateline</dt><dd>Troms\u00f8</dd>"), t);

        assertEquals(404, Webapp.send("GET", "/jsp/helpers/metadata.jsp?path=/Projects/none.xml", null).statusCode());
    }

    @Test
    void sizesAPrintPlan() throws Exception {
        HttpResponse<byte[]> r = Webapp.send("GET", "/jsp/helpers/prpSize.jsp?path=/Preview/daily.prp", null);
        String t = Webapp.text(r);
        assertEquals(200, r.statusCode(), t);
        // grid 289 x 380 mm in PostScript points, scale 0.2; edition A: books of 4 and 2 pages
        float w = 289 / 25.4f * 72 * 0.2f, h = 380 / 25.4f * 72 * 0.2f;
        // w works out to about 163.84 and h to about 215.43, so width comes to about 736.97 and
        // height to 2 × (215.43 + 56) = 542.87, within 0.05.
        float width = 25 + 35 + 6 + 4 * w + 6 + 1.8f + 6 + 1.8f;
        float height = 2 * (h + 35 + 2 + 12 + 2 + 5);
        Matcher m = Pattern.compile("<svg [^>]*width=\"([0-9.]+)\" height=\"([0-9.]+)\"").matcher(t);
        assertTrue(m.find(), t);
        assertEquals(width, Float.parseFloat(m.group(1)), 0.05);
        assertEquals(height, Float.parseFloat(m.group(2)), 0.05);

        assertEquals(404, Webapp.send("GET", "/jsp/helpers/prpSize.jsp?path=/Preview/none.prp", null).statusCode());
    }
}
