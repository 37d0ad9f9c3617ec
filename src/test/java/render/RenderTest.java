package render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import support.Webapp;

/**
 * The render servlet at /render/ and the render tags in the templates under /jsp, on the
 * start content under /Render (a container linking four stories, a stored query, a story with
 * channels correlated to an image with XMP).
 */
class RenderTest {

    static String get(String path, int status) throws Exception {
        HttpResponse<byte[]> r = Webapp.send("GET", path, null);
        String t = Webapp.text(r);
        assertEquals(status, r.statusCode(), t);
        return t;
    }

    static String group(String regex, String text) {
        Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
        assertTrue(m.find(), regex + " in " + text);
        return m.group(1);
    }

    /** An object by path, loid or uuid, through a named JSP, its type's template or tn; a file streamed. */
    @Test
    void rendersAnObject() throws Exception {
        String t = get("/render/?path=/Render/stories/bravo.xml&dest=render&t=object.jsp", 200);
        assertTrue(t.contains("<h1 class=\"object\">/Render/stories/bravo.xml</h1>"), t);
        String loid = group("loid ([0-9.]+)<", t), uuid = group("uuid: \"([0-9a-f]{32})\"", t);

        t = get("/render/?loid=" + loid, 200);
        assertTrue(t.contains("<h2>Story: Bravo</h2><p>Bravo text.</p><p class=\"status\">Published</p>"), t);
        t = get("/render/?uuid=" + uuid + "&tn=teaser", 200);
        assertTrue(t.contains("<div class=\"teaser\"><h3>Bravo</h3><p>Bravo text.</p></div>"), t);

        HttpResponse<byte[]> r = Webapp.send("GET", "/render/?path=/Render/images/photo.jpg", null);
        assertEquals(200, r.statusCode());
        assertEquals("image/jpeg", r.headers().firstValue("Content-Type").orElse(""));
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/repository/Repository/tree/Render/images/photo.jpg")), r.body());
    }

    @Test
    void unknownObjectOrTemplate() throws Exception {
        // no object: the servlet answers with an empty page
        assertEquals("", get("/render/?path=/Render/none.xml", 200));
        assertEquals("", get("/render/?uuid=00000000000000000000000000000000", 200));
        // a JSP that is not there, and one outside the JSP root (the type's default instead)
        assertTrue(get("/render/?path=/Render/stories/bravo.xml&dest=render&t=none.jsp", 404).contains("/jsp/none.jsp"));
        String t = get("/render/?path=/Render/stories/bravo.xml&dest=render&t=../WEB-INF/web.xml", 200);
        assertTrue(t.contains("<h2>Story: Bravo</h2>") && !t.contains("web-app"), t);
    }

    /** The zones of a container through its web type's template, links in position order, then sorted. */
    @Test
    void rendersZonesAndLinks() throws Exception {
        String t = get("/render/?path=/Render/home.dwc&dest=render", 200);
        assertTrue(t.contains("<div class=\"zone\" id=\"main\">\n"
            + "<p class=\"link\">1 /Render/stories/bravo.xml /site/stories/bravo-teaser.html</p>"
            + "<p class=\"link\">2 /Render/stories/alpha.xml /site/stories/alpha-teaser.html</p>"
            + "<p class=\"link\">3 /Render/stories/charlie.xml /site/stories/charlie-teaser.html</p>\n</div>"), t);
        assertTrue(t.contains("<div class=\"zone\" id=\"side\">\n<p class=\"link\">1 /Render/stories/delta.xml"), t);
        // main by title descending, the loop broken after two
        assertTrue(t.contains("<ol class=\"sorted\">\n<li>placed 3 <h3>Charlie</h3><p>Charlie text.</p></li>"
            + "<li><b>top</b> <h3>Bravo</h3><p>Bravo text.</p></li>\n</ol>"), t);
    }

    /** A stored query sorted by priority and capped at 3; a compact query sorted by name; a stored query joined by a nested one. */
    @Test
    void runsQueries() throws Exception {
        String t = get("/render/?path=/Render/home.dwc&dest=render&t=query.jsp&q=*r*", 200);
        assertEquals("<li>1 /Render/stories/charlie.xml</li><li>2 /Render/stories/alpha.xml</li><li>3 /Render/stories/bravo.xml</li>",
            group("<ul class=\"stored\">\\s*(.*?)\\s*</ul>", t));
        assertEquals("<li>/Render/stories/charlie.xml</li><li>/Render/stories/bravo.xml</li>",
            group("<ul class=\"compact\">\\s*(.*?)\\s*</ul>", t));
        assertEquals("<li>/Render/stories/alpha.xml</li><li>/Render/stories/bravo.xml</li><li>/Render/stories/charlie.xml</li><li>/Render/stories/delta.xml</li><li>/Render/home.dwc</li>",
            group("<ul class=\"joined\">\\s*(.*?)\\s*</ul>", t));
    }

    /** Xform of a story for channels with a parameter; resolved, merged and selected channel content; a format. */
    @Test
    void transformsForChannels() throws Exception {
        // the destination's channel (Web)
        String t = get("/render/?path=/Render/stories/alpha.xml&dest=render", 200);
        String ch = group("<div class=\"channels\">(.*?)</div></div>", t);
        assertTrue(ch.contains("<h2>Story: Alpha</h2>") && ch.contains("Alpha on the web.") && !ch.contains("Daily"), ch);
        String resolved = group("<div class=\"resolved\">(.*?)</div></div>", t);
        assertTrue(resolved.contains("Alpha in the morning edition.") && resolved.contains("Alpha in every Daily edition.")
            && !resolved.contains("on the web"), resolved);
        String merged = group("<div class=\"merged\">(.*?)</div></div>", t);
        assertTrue(merged.contains("Alpha on the web.") && !merged.contains("Daily"), merged);
        // the request's channel and heading
        t = get("/render/?path=/Render/stories/alpha.xml&dest=render&ch=Daily/Morning&heading=Today", 200);
        ch = group("<div class=\"channels\">(.*?)</div></div>", t);
        assertTrue(ch.contains("<h2>Today: Alpha</h2>") && ch.contains("Alpha in the morning edition.") && !ch.contains("on the web"), ch);
        // a compound story: its part and its web variant merged; the web variant selected alone
        t = get("/render/?path=/Render/compound/echo&dest=render", 200);
        assertEquals("<h2>Story: Echo</h2><p>Echo for every channel.</p><p>Echo told for the web.</p>",
            group("<div class=\"channels\"><div class=\"story\">(.*?)<p class", t));
        assertEquals("<h2>Story: Echo</h2><p>Echo told for the web.</p>",
            group("<div class=\"selected\"><div class=\"story\">(.*?)<p class", t));
        // a named format instead of the content
        t = get("/render/?path=/Render/stories/bravo.xml&dest=render&t=summary.jsp", 200);
        assertTrue(t.contains("<div class=\"summary\"><h3>Bravo in brief</h3><p>The short Bravo.</p></div>"), t);
    }

    /** The objects a story is correlated to, and those correlated to an image. */
    @Test
    void findsCorrelations() throws Exception {
        String t = get("/render/?path=/Render/stories/alpha.xml&dest=render", 200);
        assertTrue(t.contains("<ul class=\"correlated\"><li>/Render/images/photo.jpg /site/images/photo.jpg</li></ul>"), t);
        assertTrue(t.contains("<ul class=\"correlating\"></ul>"), t);
        // the URL names the request's template, that request's only
        assertTrue(get("/render/?path=/Render/stories/alpha.xml&dest=render&tn=story", 200).contains("<li>/Render/images/photo.jpg /site/images/photo-story.jpg</li>"));
        assertTrue(get("/render/?path=/Render/stories/alpha.xml&dest=render", 200).contains("<li>/Render/images/photo.jpg /site/images/photo.jpg</li>"));
        t = get("/render/?path=/Render/images/photo.jpg&dest=render&t=image.jsp", 200);
        assertTrue(t.contains("<ul class=\"correlating\"><li>/Render/stories/alpha.xml</li></ul>"), t);
    }

    /** Publishing a story through its template copies its image with XMP, its cropped link target and its text. */
    @Test
    void publishesContentFromATemplate() throws Exception {
        Path root = Path.of("/tmp/elnetor/render");
        if (Files.exists(root))
            try (var s = Files.walk(root)) {
                s.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        HttpResponse<byte[]> r = Webapp.send("POST", "/servlet/elnetor?type=object", new byte[0],
            "X-EomPath", "/Render/stories/alpha.xml", "X-EomDestination", "render");
        assertEquals("0", Webapp.text(r).trim());
        assertEquals("/site/stories/alpha.html", r.headers().firstValue("Content-Location").orElse(""));

        // the correlated image, its XMP merged with the metadata
        String img = new String(Files.readAllBytes(root.resolve("images/photo.jpg")), StandardCharsets.ISO_8859_1);
        assertTrue(img.contains("<dc:creator>Studio</dc:creator>"), img);
        assertTrue(img.contains("Harbour at dawn") && img.contains("A. Photographer"), img);
        // the link's target under its crop name, and the link rewritten to its URL
        String page = Files.readString(root.resolve("stories/alpha.html"));
        String url = group("<a class=\"link\" href=\"(/site/images/photo-_c[0-9a-f]+\\.jpg)\">the photo</a>", page);
        assertTrue(Files.exists(root.resolve(url.substring("/site/".length()))), url);
        assertTrue(page.contains("<img class=\"correlated\" src=\"/images/photo.jpg\"/>"), page);
        // redirect: the story's text written next to the page and embedded in it
        String text = Files.readString(root.resolve("stories/alpha-text.html"));
        assertTrue(text.contains("<h2>Story: Alpha</h2>") && text.contains("Alpha on the web.") && page.contains(text.trim()), text);
    }
}
