/*
 * Drives the webapp in its start configuration through plain HTTP, with every request running as
 * the default user, and checks the answers against the stub repository files on disk. The tests
 * cover browsing and downloads (listings, conditional and ranged GETs, formats), the XSL views,
 * WebDAV reads, writes and locks, SessionControl with a desktop client's session taken from the
 * repository over CORBA, and the two upload servlets. Several tests create paths under /Web in the
 * shared repository and assume these are still missing or empty at their first request. The
 * helpers b and header only shorten request bodies and header lookups.
 */
package web;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.Webapp.send;
import static support.Webapp.text;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.OrbHelper;

import EOM.RepositoryHelper;

/**
 * Web access with the start configuration (WEB-INF/dav.xml, login mode none: every request runs
 * as the default user guest; XSL processor xt): browsing, the XSL views, WebDAV, session keys,
 * the upload servlets.
 */
class WebTest {
    /**
     * Content files of the stub repository; downloads are compared byte for byte with these.
     */
    static final Path TREE = Path.of("stubs/repository/Repository/tree");
    /**
     * Stored formats of the stub repository, such as the lowres rendition of photo.png kept as
     * photo-lowres.png.
     */
    static final Path META = Path.of("stubs/repository/Repository/meta");

    static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns null when the header is absent, so a missing header fails an assertEquals cleanly
     * but throws if a caller chains a method on it.
     */
    static String header(HttpResponse<?> res, String name) {
        return res.headers().firstValue(name).orElse(null);
    }

    /** The welcome page, listings, content, versions, formats, conditional and ranged GETs. */
    @Test
    void browseAndDownload() throws Exception {
        // The welcome page links to the browse view of the root, ?ag=br.
        assertTrue(text(send("GET", "/", null)).contains("href=\"/?ag=br\""));
        HttpResponse<byte[]> root = send("GET", "/?ag=br", null);
        assertEquals(200, root.statusCode());
        // In the root listing, folder links are absolute URLs carrying the host.
        assertTrue(text(root).matches("(?s).*href=\"http://[^\"]+/Projects\\?ag=br\".*"), text(root));

        String list = text(send("GET", "/Projects/Sample/", null));
        assertTrue(list.contains("/Projects/Sample/story.xml?ag=br\">story.xml</a>"), list);
        // Folders are shown in bold and files plain, each linking to its browse view.
        assertTrue(list.contains("/Projects/Sample/images?ag=br\"><strong>images</strong>"), list);

        byte[] story = Files.readAllBytes(TREE.resolve("Projects/Sample/story.xml"));
        HttpResponse<byte[]> res = send("GET", "/Projects/Sample/story.xml", null);
        assertEquals(200, res.statusCode());
        assertArrayEquals(story, res.body());
        assertEquals("text/xml", header(res, "Content-Type"));
        String lastModified = header(res, "Last-Modified");
        // Sending back the exact Last-Modified value as If-Modified-Since makes the server answer
        // 304 with no body.
        assertEquals(304, send("GET", "/Projects/Sample/story.xml", null, "If-Modified-Since", lastModified).statusCode());

        res = send("GET", "/Projects/Sample/story.xml", null, "Range", "bytes=10-");
        assertEquals(206, res.statusCode());
        // For a story of N bytes, bytes=10- yields "bytes 10-(N-1)/N" and the last N-10 bytes;
        // with N = 500 that is "bytes 10-499/500" and 490 bytes.
        assertEquals("bytes 10-" + (story.length - 1) + "/" + story.length, header(res, "Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(story, 10, story.length), res.body());
        // A range that starts at or past the end gets 416, so this needs the story file to be at
        // most 900 bytes.
        assertEquals(416, send("GET", "/Projects/Sample/story.xml", null, "Range", "bytes=900-").statusCode());
        // a webapp file, resumed with If-Range
        byte[] xsl = Files.readAllBytes(Path.of("src/main/webapp/data/style.xsl"));
        // A HEAD request first supplies the file's Last-Modified, which goes back as If-Range;
        // because the date matches, the range is honoured with 206 and not the whole file.
        res = send("GET", "/data/style.xsl", null, "Range", "bytes=5-", "If-Range", header(send("HEAD", "/data/style.xsl", null), "Last-Modified"));
        assertEquals(206, res.statusCode());
        assertArrayEquals(Arrays.copyOfRange(xsl, 5, xsl.length), res.body());

        // fa=lowres and f=EOM::LowRes pick the same stored format, checked by comparing the two
        // bodies.
        res = send("GET", "/Projects/Sample/images/photo.png?fa=lowres", null);
        assertEquals("image/png", header(res, "Content-Type"));
        assertArrayEquals(Files.readAllBytes(META.resolve("Projects/Sample/images/photo-lowres.png")), res.body());
        assertArrayEquals(res.body(), send("GET", "/Projects/Sample/images/photo.png?f=EOM::LowRes", null).body());
        // source=1 returns the original content as an attachment named after the object.
        res = send("GET", "/Projects/Sample/images/photo.png?source=1", null);
        assertEquals("attachment; filename=\"photo.png\"", header(res, "Content-Disposition"));
        assertArrayEquals(Files.readAllBytes(TREE.resolve("Projects/Sample/images/photo.png")), res.body());

        assertEquals(404, send("GET", "/Projects/Sample/missing.xml", null).statusCode());
    }

    /** An XML story through data/style.xsl (xt) with highlighting, an image through data/image.xsl, a .url shortcut. */
    @Test
    void xslViews() throws Exception {
        // hl=picture marks each match in the transformed page with a span of class hl_.
        HttpResponse<byte[]> res = send("GET", "/Projects/Sample/story.xml?ag=br&hl=picture", null);
        String html = text(res);
        assertTrue(header(res, "Content-Type").startsWith("text/html"));
        assertTrue(html.contains("<h1>Sample story</h1>"), html);
        assertTrue(html.contains("It links the <span class=\"hl_\">picture</span>"), html);
        assertTrue(html.contains("<td>section</td><td>News</td>"), html);

        html = text(send("GET", "/Projects/Sample/images/photo.png?ag=br", null));
        assertTrue(html.contains("src=\"/Projects/Sample/images/photo.png?fa=lowres"), html);
        assertTrue(html.contains("<td>caption</td><td>A red rectangle</td>"), html);

        // A .url shortcut viewed with ag=br answers with a 302 to its target.
        res = send("GET", "/Web/example.url?ag=br", null);
        assertEquals(302, res.statusCode());
        assertEquals("http://www.example.com/", header(res, "Location"));
    }

    /** PROPFIND Depth 1 on a folder and Depth 0 on a file with a named property. */
    @Test
    void propfind() throws Exception {
        HttpResponse<byte[]> res = send("PROPFIND", "/Projects/Sample/", null, "Depth", "1");
        assertEquals(207, res.statusCode());
        String xml = text(res);
        assertTrue(xml.contains("<d:href>/Projects/Sample/images/</d:href>"), xml);
        assertTrue(xml.contains("<d:href>/Projects/Sample/story.xml</d:href>"), xml);
        assertTrue(xml.contains("<d:collection/>"), xml);

        // With a named property in the body, only that property comes back, so displayname must be
        // absent.
        res = send("PROPFIND", "/Projects/Sample/story.xml", b("<?xml version='1.0'?><d:propfind xmlns:d='DAV:'><d:prop><d:getcontentlength/></d:prop></d:propfind>"),
            "Depth", "0", "Content-Type", "text/xml");
        xml = text(res);
        assertEquals(207, res.statusCode());
        assertTrue(xml.contains("<d:getcontentlength>" + Files.size(TREE.resolve("Projects/Sample/story.xml")) + "</d:getcontentlength>"), xml);
        assertTrue(!xml.contains("displayname"), xml);
        // A missing path gets 404, not an empty multistatus.
        assertEquals(404, send("PROPFIND", "/Projects/none", null, "Depth", "0").statusCode());
    }

    /** What a WebDAV client does to make, write, copy, move and delete; OPTIONS and HEAD. */
    @Test
    void davWrites() throws Exception {
        // The first MKCOL makes the folder (201), a second one finds it there (405), and a folder
        // whose parent is missing gets 409.
        assertEquals(201, send("MKCOL", "/Web/d/", null).statusCode());
        assertEquals(405, send("MKCOL", "/Web/d/", null).statusCode());
        assertEquals(409, send("MKCOL", "/Web/none/x/", null).statusCode());

        // PUT answers 201 when it creates the file and 204 when it overwrites it.
        assertEquals(201, send("PUT", "/Web/d/a.txt", b("one"), "Content-Type", "text/plain").statusCode());
        assertEquals(204, send("PUT", "/Web/d/a.txt", b("two"), "Content-Type", "text/plain").statusCode());
        assertEquals("two", text(send("GET", "/Web/d/a.txt", null)));
        assertEquals(409, send("PUT", "/Web/none/a.txt", b("x"), "Content-Type", "text/plain").statusCode());

        // Sets a dead property in a namespace of its own; later steps read it back and test that
        // COPY carries it along.
        String set = "<?xml version='1.0'?><d:propertyupdate xmlns:d='DAV:' xmlns:z='urn:z'><d:set><d:prop><z:color>red</z:color></d:prop></d:set></d:propertyupdate>";
        assertEquals(207, send("PROPPATCH", "/Web/d/", b(set), "Content-Type", "text/xml").statusCode());
        String find = "<?xml version='1.0'?><d:propfind xmlns:d='DAV:' xmlns:z='urn:z'><d:prop><z:color/></d:prop></d:propfind>";
        // The server may choose any prefix for urn:z, so the pattern accepts any word as prefix.
        String red = "(?s).*<\\w+:color xmlns:\\w+='urn:z'>red</\\w+:color>.*";
        String xml = text(send("PROPFIND", "/Web/d/", b(find), "Depth", "0", "Content-Type", "text/xml"));
        assertTrue(xml.matches(red), xml);

        // Destination must be an absolute URL, so the server base is put in front of each target
        // path.
        String base = support.Webapp.base();
        assertEquals(201, send("COPY", "/Web/d/a.txt", null, "Destination", base + "/Web/d/b.txt").statusCode());
        // On an existing target, Overwrite F gives 412 and Overwrite T gives 204; the first COPY
        // had no header and gave 201 only because b.txt was new.
        assertEquals(412, send("COPY", "/Web/d/a.txt", null, "Destination", base + "/Web/d/b.txt", "Overwrite", "F").statusCode());
        assertEquals(204, send("COPY", "/Web/d/a.txt", null, "Destination", base + "/Web/d/b.txt", "Overwrite", "T").statusCode());
        assertEquals(409, send("COPY", "/Web/d/a.txt", null, "Destination", base + "/Web/none/b.txt").statusCode());
        assertEquals("two", text(send("GET", "/Web/d/b.txt", null)));
        // A Depth infinity copy of the folder brings its files and its dead property, both checked
        // below.
        assertEquals(201, send("COPY", "/Web/d/", null, "Destination", base + "/Web/e/", "Depth", "infinity").statusCode());
        assertEquals("two", text(send("GET", "/Web/e/b.txt", null)));
        xml = text(send("PROPFIND", "/Web/e/", b(find), "Depth", "0", "Content-Type", "text/xml"));
        assertTrue(xml.matches(red), xml);
        String remove = "<?xml version='1.0'?><d:propertyupdate xmlns:d='DAV:' xmlns:z='urn:z'><d:remove><d:prop><z:color/></d:prop></d:remove></d:propertyupdate>";
        // Only the source folder loses the property; the PROPFIND must still give 207, just
        // without the value.
        assertEquals(207, send("PROPPATCH", "/Web/d/", b(remove), "Content-Type", "text/xml").statusCode());
        HttpResponse<byte[]> after = send("PROPFIND", "/Web/d/", b(find), "Depth", "0", "Content-Type", "text/xml");
        assertEquals(207, after.statusCode());
        xml = text(after);
        assertTrue(!xml.contains(">red<"), xml);

        // MOVE to a new name gives 201, and the source path answers 404 afterwards.
        assertEquals(201, send("MOVE", "/Web/d/b.txt", null, "Destination", base + "/Web/d/c.txt").statusCode());
        assertEquals(404, send("GET", "/Web/d/b.txt", null).statusCode());
        assertEquals("two", text(send("GET", "/Web/d/c.txt", null)));
        assertEquals(412, send("MOVE", "/Web/d/c.txt", null, "Destination", base + "/Web/d/a.txt", "Overwrite", "F").statusCode());
        assertEquals(409, send("MOVE", "/Web/d/c.txt", null, "Destination", base + "/Web/none/c.txt").statusCode());

        // DELETE answers 200 here, and 404 when the target is already gone.
        assertEquals(200, send("DELETE", "/Web/d/c.txt", null).statusCode());
        assertEquals(404, send("DELETE", "/Web/d/c.txt", null).statusCode());
        assertEquals(200, send("DELETE", "/Web/e/", null).statusCode());
        assertEquals(404, send("PROPFIND", "/Web/e/b.txt", null, "Depth", "0").statusCode());

        // "1,2" announces WebDAV classes 1 and 2, the second being locking.
        HttpResponse<byte[]> res = send("OPTIONS", "/Web/d/", null);
        assertEquals("1,2", header(res, "DAV"));
        assertTrue(header(res, "Allow").contains("PROPPATCH"));
        res = send("HEAD", "/Web/d/a.txt", null);
        assertEquals(200, res.statusCode());
        // HEAD gives the length of "two" (3 bytes) but no body.
        assertEquals("3", header(res, "Content-Length"));
        assertEquals(0, res.body().length);
        assertEquals(404, send("HEAD", "/Web/d/none.txt", null).statusCode());
    }

    /** Lock a file and a folder, write with and without the token, unlock; the check-in makes a version. */
    @Test
    void lockAndUnlock() throws Exception {
        // Setup steps whose status is not checked.
        send("MKCOL", "/Web/l/", null);
        send("PUT", "/Web/l/a.txt", b("first"), "Content-Type", "text/plain");
        String lockinfo = "<?xml version='1.0'?><d:lockinfo xmlns:d='DAV:'><d:lockscope><d:exclusive/></d:lockscope><d:locktype><d:write/></d:locktype><d:owner>tester</d:owner></d:lockinfo>";
        HttpResponse<byte[]> res = send("LOCK", "/Web/l/a.txt", b(lockinfo), "Depth", "0", "Content-Type", "text/xml");
        assertEquals(200, res.statusCode());
        String token = header(res, "Lock-Token");
        // The token comes in angle brackets with the eomlock scheme; the brackets are cut off to
        // find the bare token in the PROPFIND answer.
        assertTrue(token.startsWith("<eomlock:"), token);
        assertTrue(text(res).contains("<d:owner>tester</d:owner>"), text(res));
        String find = text(send("PROPFIND", "/Web/l/a.txt", null, "Depth", "0"));
        assertTrue(find.contains(token.substring(1, token.length() - 1)), find);

        // While the file is locked, a PUT without the token gets 412 even from the same user; with
        // the token in an If header it gets 204.
        assertEquals(412, send("PUT", "/Web/l/a.txt", b("second"), "Content-Type", "text/plain").statusCode());
        assertEquals(204, send("PUT", "/Web/l/a.txt", b("second"), "Content-Type", "text/plain", "If", "(" + token + ")").statusCode());
        // An UNLOCK with a token that does not match the lock gets 412.
        assertEquals(412, send("UNLOCK", "/Web/l/a.txt", null, "Lock-Token", "<eomlock:00-00>").statusCode());
        assertEquals(204, send("UNLOCK", "/Web/l/a.txt", null, "Lock-Token", token).statusCode());
        assertEquals("second", text(send("GET", "/Web/l/a.txt", null)));
        // The content before the locked write stays readable as version 0.
        assertEquals("first", text(send("GET", "/Web/l/a.txt?vn=0", null)));

        // A depth infinity lock on the folder also covers members created later: a new b.txt needs
        // the folder's token.
        res = send("LOCK", "/Web/l/", b(lockinfo), "Depth", "infinity", "Content-Type", "text/xml");
        assertEquals(200, res.statusCode());
        String ftoken = header(res, "Lock-Token");
        assertTrue(text(res).toLowerCase().contains("<d:depth>infinity</d:depth>"), text(res));
        assertEquals(412, send("PUT", "/Web/l/b.txt", b("x"), "Content-Type", "text/plain").statusCode());
        assertEquals(201, send("PUT", "/Web/l/b.txt", b("x"), "Content-Type", "text/plain", "If", "(" + ftoken + ")").statusCode());
        assertEquals(204, send("UNLOCK", "/Web/l/", null, "Lock-Token", ftoken).statusCode());
        // After the unlock, a PUT without a token succeeds, with 204 because b.txt now exists.
        assertEquals(204, send("PUT", "/Web/l/b.txt", b("y"), "Content-Type", "text/plain").statusCode());
    }

    /** SessionControl and URLs under /skey=/KEY/, with the IOR of a desktop client's session. */
    @Test
    void sessionKeys() throws Exception {
        // op=vers answers with the version "1.1".
        assertEquals("1.1", text(send("GET", "/servlet/SessionControl?op=vers", null)).trim());
        OrbHelper orbh = new OrbHelper("localhost:2809");
        // Logs in to the repository found through the name service and turns the resulting session
        // into its IOR string, as a desktop client would pass it.
        String ior = orbh.orb.object_to_string(
            EomDb.login(RepositoryHelper.narrow(orbh.resolveNamingPath("EOM/Repositories/Repository")), "editor", "editor"));

        // prepare / open: the token opens a copy of the session for the cookie session
        HttpResponse<byte[]> res = send("GET", "/servlet/SessionControl?op=prepare&sior=" + ior, null);
        String token = text(res).trim();
        // Keeps only the name=value part of the first Set-Cookie header, which the token's later
        // requests send as their cookie session.
        String cookie = header(res, "Set-Cookie").split(";")[0];
        // check without an id gets 400.
        assertEquals(400, send("GET", "/servlet/SessionControl?op=check", null).statusCode());
        res = send("GET", "/servlet/SessionControl?op=open&id=" + token, null, "Cookie", cookie);
        assertEquals("ok", text(res).trim());
        assertEquals("ok", text(send("GET", "/servlet/SessionControl?op=check&id=" + token, null, "Cookie", cookie)).trim());
        // Writes through the opened session run as editor, which the creator row of the new object
        // shows.
        assertEquals(201, send("PUT", "/Web/by-editor.xml", b("<doc/>"), "Content-Type", "text/xml", "Cookie", cookie).statusCode());
        String html = text(send("GET", "/Web/by-editor.xml?ag=br", null, "Cookie", cookie));
        assertTrue(html.contains("<td>creator</td><td>editor</td>"), html);
        assertEquals("ok", text(send("GET", "/servlet/SessionControl?op=close&id=" + token, null, "Cookie", cookie)).trim());
        // After close, the same token is reported as notFound.
        assertEquals("notFound", text(send("GET", "/servlet/SessionControl?op=check&id=" + token, null, "Cookie", cookie)).trim());

        // prepareSession: a key for URLs under /skey=/KEY/
        String key = text(send("GET", "/servlet/SessionControl?op=prepareSession&nobind=1&sior=" + ior, null)).trim();
        // The key is 8 characters long and is used as a path segment under /skey=/.
        assertEquals(8, key.length());
        res = send("GET", "/skey=/" + key + "/Projects/Sample/story.xml", null);
        assertEquals(200, res.statusCode());
        assertArrayEquals(Files.readAllBytes(TREE.resolve("Projects/Sample/story.xml")), res.body());
        assertTrue(text(send("PROPFIND", "/skey=/" + key + "/Projects/Sample/", null, "Depth", "1")).contains("story.xml"));
        // check and close take the key through the skey parameter instead of a token and cookie.
        assertEquals("ok", text(send("GET", "/servlet/SessionControl?op=check&nobind=1&skey=" + key, null)).trim());
        assertEquals("ok", text(send("GET", "/servlet/SessionControl?op=close&skey=" + key, null)).trim());
        assertEquals("notFound", text(send("GET", "/servlet/SessionControl?op=check&skey=" + key, null)).trim());
        // Once the key is closed, URLs under it answer 404.
        assertEquals(404, send("GET", "/skey=/" + key + "/Projects/Sample/story.xml", null).statusCode());
        // The /skey=/ prefix itself answers a PROPFIND as its own href.
        assertTrue(text(send("PROPFIND", "/skey=/", null, "Depth", "0")).contains("<d:href>/skey=/</d:href>"));
        // An IOR that cannot be used for a session gets 401.
        assertEquals(401, send("GET", "/servlet/SessionControl?op=prepareSession&sior=IOR:00", null).statusCode());
    }

    /** A multipart upload lands in the temp folder; the dump servlet writes the request and says ok. */
    @Test
    void uploads() throws Exception {
        // Output files from earlier runs are removed first, so the reads below see only what this
        // run wrote.
        Path tmp = Path.of(System.getProperty("java.io.tmpdir"));
        for (String f : new String[] { "note.txt.upload", "fileUploadContent.txt", "fileUpload.txt" })
            Files.deleteIfExists(tmp.resolve(f));
        // The part's filename carries a Windows path; the file is stored as note.txt.upload, the
        // last path part plus .upload.
        String body = "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"C:\\docs\\note.txt\"\r\nContent-Type: text/plain\r\n\r\n"
            + "uploaded text\r\n--XyZ--\r\n";
        HttpResponse<byte[]> res = send("POST", "/servlet/FileUpload", b(body), "Content-Type", "multipart/form-data; boundary=XyZ");
        assertEquals(200, res.statusCode());
        assertEquals("uploaded text", Files.readString(tmp.resolve("note.txt.upload")));
        // The same body without a multipart Content-Type gets 400.
        assertEquals(400, send("POST", "/servlet/FileUpload", b(body)).statusCode());

        res = send("POST", "/servlet/FileUploadDump?a=1", b("raw body"), "Content-Type", "application/octet-stream");
        // FileUploadDump writes the raw body to fileUploadContent.txt and a description of the
        // request, with method and parameters, to fileUpload.txt, then answers "ok" twice.
        assertEquals("ok\nok\n", text(res));
        assertEquals("raw body", Files.readString(tmp.resolve("fileUploadContent.txt")));
        String dump = Files.readString(tmp.resolve("fileUpload.txt"));
        assertTrue(dump.contains("HTTP Method: POST") && dump.contains("a = 1"), dump);
    }
}
