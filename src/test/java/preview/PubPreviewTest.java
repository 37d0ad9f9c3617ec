package preview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import support.Webapp;

/**
 * GET op=viewPreview, viewWeb, pubPreview post the object to the publishing servlet and
 * answer 303 to what it made (WEB-INF/pub.xml: destination "web", its preview destination
 * "preview" writes into the repository under /Preview, served here).
 */
class PubPreviewTest {

    static String seeOther(String query) throws Exception {
        HttpResponse<byte[]> r = Webapp.send("GET", "/Publish/news/story.xml?" + query, null);
        assertEquals(303, r.statusCode(), Webapp.text(r));
        return r.headers().firstValue("Location").orElseThrow();
    }

    @Test
    void publicationPreview() throws Exception {
        String loc = seeOther("op=viewPreview");
        assertTrue(loc.startsWith("/Preview/news/story.html?ts="), loc);
        HttpResponse<byte[]> page = Webapp.send("GET", loc, null);
        assertEquals(200, page.statusCode());
        assertTrue(Webapp.text(page).contains("<h1>Harbour reopens</h1>"), Webapp.text(page));
        assertTrue(Webapp.text(page).contains("The harbour reopened on Monday"), Webapp.text(page));

        // pubPreview: the object (here, as the object at another path) and what it links to
        loc = seeOther("pubPreview=/Publish/news/storm.xml");
        assertTrue(loc.startsWith("/Preview/news/storm.html?ts="), loc);
        page = Webapp.send("GET", loc, null);
        assertEquals(200, page.statusCode());
        assertTrue(Webapp.text(page).contains("<h1>Harbour reopens</h1>"), Webapp.text(page)); // this object's content
        loc = seeOther("op=pubPreview");
        assertTrue(loc.startsWith("/Preview/news/story.html?ts="), loc);
        page = Webapp.send("GET", "/Preview/news/storm.html", null);
        assertEquals(200, page.statusCode());
        assertTrue(Webapp.text(page).contains("<h1>Storm closes the harbour</h1>"), Webapp.text(page));

        // viewWeb: the page at the web destination itself
        long before = System.currentTimeMillis() - 1000;
        loc = seeOther("op=viewWeb");
        assertTrue(loc.startsWith("/news/story.html?ts="), loc);
        Path file = Path.of("/tmp/elnetor/web/news/story.html");
        assertTrue(Files.getLastModifiedTime(file).toMillis() >= before);
        assertTrue(Files.readString(file).contains("<h1>Harbour reopens</h1>"));
    }

    @Test
    void missingObject() throws Exception {
        assertEquals(404, Webapp.send("GET", "/Publish/news/none.xml?op=viewPreview", null).statusCode());
    }
}
