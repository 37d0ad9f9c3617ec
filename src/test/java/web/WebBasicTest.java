package web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.Webapp.basic;
import static support.Webapp.send;
import static support.Webapp.text;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Login mode basic with the XSL processor xalan. A test cannot change web.xml's context params, so
 * it names a config file through the system property web.Dav.config, which web.Config reads
 * instead of both the init param and the context params: the start's WEB-INF/dav.xml plus the
 * name service, authorizationMode basic and xslProcessor xalan.
 */
class WebBasicTest {
    static final String EDITOR = basic("editor", "editor");
    static final String ADMIN = basic("admin", "admin");

    @BeforeAll
    static void basicMode() throws Exception {
        String dav = Files.readString(Path.of("src/main/webapp/WEB-INF/dav.xml"));
        dav = dav.replace("</dav>", "<nameService>localhost:2809</nameService><authorizationMode>basic</authorizationMode>"
            + "<xslProcessor>xalan</xslProcessor></dav>");
        Path cfg = Files.createTempFile("dav", ".xml");
        Files.writeString(cfg, dav);
        System.setProperty("web.Dav.config", cfg.toString());
    }

    static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** HTTP Basic; no or wrong credentials get the challenge, the right ones the content. */
    @Test
    void basicLogin() throws Exception {
        HttpResponse<byte[]> res = send("GET", "/Projects/Sample/", null);
        assertEquals(401, res.statusCode());
        assertTrue(res.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Basic realm="));
        assertEquals(401, send("PROPFIND", "/Projects/Sample/", null, "Depth", "1", "Authorization", basic("editor", "wrong")).statusCode());
        assertEquals(451, send("GET", "/Projects/Sample/?ag=br", null).statusCode());
        res = send("GET", "/Projects/Sample/", null, "Authorization", EDITOR);
        assertEquals(200, res.statusCode());
        assertTrue(text(res).contains("story.xml"));
    }

    /** A WebDAV redirector's first PROPFIND of the root is answered without a session. */
    @Test
    void redirectorRoot() throws Exception {
        HttpResponse<byte[]> res = send("PROPFIND", "/", null, "Depth", "0", "User-Agent", "Microsoft-WebDAV-MiniRedir/10.0.19045");
        assertEquals(207, res.statusCode());
        assertTrue(text(res).contains("<d:collection/>"), text(res));
        assertEquals(401, send("PROPFIND", "/", null, "Depth", "0").statusCode());
    }

    /** A second user meets the first one's lock (423) until it is released. */
    @Test
    void secondUserMeetsLock() throws Exception {
        assertEquals(201, send("PUT", "/Web/shared.txt", b("v1"), "Content-Type", "text/plain", "Authorization", EDITOR).statusCode());
        String lockinfo = "<?xml version='1.0'?><d:lockinfo xmlns:d='DAV:'><d:lockscope><d:exclusive/></d:lockscope><d:locktype><d:write/></d:locktype><d:owner>editor</d:owner></d:lockinfo>";
        HttpResponse<byte[]> res = send("LOCK", "/Web/shared.txt", b(lockinfo), "Content-Type", "text/xml", "Authorization", EDITOR);
        String token = res.headers().firstValue("Lock-Token").orElseThrow();

        assertEquals(423, send("PUT", "/Web/shared.txt", b("admin"), "Content-Type", "text/plain", "Authorization", ADMIN).statusCode());
        assertEquals(423, send("LOCK", "/Web/shared.txt", b(lockinfo), "Content-Type", "text/xml", "Authorization", ADMIN).statusCode());
        assertEquals(412, send("DELETE", "/Web/shared.txt", null, "Authorization", ADMIN).statusCode());
        assertEquals(423, send("UNLOCK", "/Web/shared.txt", null, "Lock-Token", token, "Authorization", ADMIN).statusCode());

        assertEquals(204, send("PUT", "/Web/shared.txt", b("v2"), "Content-Type", "text/plain", "If", "(" + token + ")", "Authorization", EDITOR).statusCode());
        assertEquals(204, send("UNLOCK", "/Web/shared.txt", null, "Lock-Token", token, "Authorization", EDITOR).statusCode());
        assertEquals(204, send("PUT", "/Web/shared.txt", b("v3"), "Content-Type", "text/plain", "Authorization", ADMIN).statusCode());
        assertEquals("v3", text(send("GET", "/Web/shared.txt", null, "Authorization", EDITOR)));
    }

    /** The XSL view through xalan. */
    @Test
    void xslViewXalan() throws Exception {
        String html = text(send("GET", "/Projects/Sample/story.xml?ag=br&hl=sample", null, "Authorization", EDITOR)).replaceAll(">\\s+<", "><");
        assertTrue(html.contains("<h1><span class=\"hl_\">Sample</span> story</h1>"), html);
        assertTrue(html.contains("<td>author</td><td>guest</td>"), html);
    }
}
