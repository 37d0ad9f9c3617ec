/*
 * Integration tests that drive a running webapp through Webapp.send, against a repository reached
 * by CORBA naming on localhost. Each test opens a repository session and turns it into a session
 * key with key, which runs the SessionControl prepare/open exchange. It then posts checkout,
 * checkout2 and checkin operations, passing the key as k. The zip helper builds check-in archives,
 * unzip reads checkout2 replies, and file fetches repository objects so the tests can check
 * versions, attributes, lockers and links.
 */
package editor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.ORB;

import EOM.FileHelper;
import EOM.ObjectItemIteratorHolder;
import EOM.ObjectItemsHolder;
import EOM.RepositoryHelper;
import EOM.Session;
import EOM.Task;
import EOM.TaskHelper;
import EOM.TaskStatus;

import com.evmefen.print.PglImpl;
import com.evmefen.wa.util.EomDb;

import support.Webapp;

/**
 * The desktop editor's check-out and check-in by POST to web.Dav, with the session key k
 * from SessionControl prepare/open on the editor's own repository session.
 */
class CheckoutCheckinTest {

    /**
     * The stub repository's files on disk, used to compare content served by checkout2 and to seed
     * the page.pgl check-in.
     */
    static final Path TREE = Path.of("stubs/repository/Repository/tree/Editor");

    static final ORB orb = ORB.init(new String[0], null);

    /** A repository session, as the desktop editor opens it. */
    static Session login(String user, String pw) throws Exception {
        return EomDb.login(RepositoryHelper.narrow(orb.string_to_object(
            "corbaname::localhost:2809#EOM/Repositories/Repository")), user, pw);
    }

    /**
     * Returns the text between name= and the first semicolon of the matching Set-Cookie header, or
     * null when no header matches. For example, emfat=abc; Path=/ gives abc.
     */
    static String cookie(HttpResponse<?> res, String name) {
        for (String c : res.headers().allValues("Set-Cookie"))
            if (c.startsWith(name + "="))
                return c.substring(name.length() + 1, c.indexOf(';') < 0 ? c.length() : c.indexOf(';'));
        return null;
    }

    /** The session key: prepare with the session's IOR, open with the token; the key comes as cookie emfat. */
    static String key(Session s) throws Exception {
        // The session's IOR is URL-encoded for the query. The token in prepare's reply is passed
        // to open, which must carry the JSESSIONID cookie prepare set.
        String sior = URLEncoder.encode(orb.object_to_string(s), StandardCharsets.UTF_8);
        HttpResponse<byte[]> r = Webapp.send("GET", "/servlet/SessionControl?op=prepare&sior=" + sior, null);
        String token = Webapp.text(r).trim();
        r = Webapp.send("GET", "/servlet/SessionControl?op=open&id=" + token, null,
            "Cookie", "JSESSIONID=" + cookie(r, "JSESSIONID"));
        assertEquals("ok", Webapp.text(r).trim());
        return cookie(r, "emfat");
    }

    static HttpResponse<byte[]> post(String op, String k, String body, String... headers) throws Exception {
        // A null body stays null, so the request goes out with no body.
        return post(op, k, body == null ? null : body.getBytes(StandardCharsets.UTF_8), headers);
    }

    static HttpResponse<byte[]> post(String op, String k, byte[] body, String... headers) throws Exception {
        return Webapp.send("POST", "/?op=" + op + "&k=" + k, body, headers);
    }

    static Map<String, byte[]> unzip(byte[] zip) throws Exception {
        Map<String, byte[]> m = new HashMap<>();
        // Entries are keyed by name, so a repeated name keeps only the last content.
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null;)
                m.put(e.getName(), z.readAllBytes());
        }
        return m;
    }

    /**
     * A check-in zip from name, content pairs; a name ending in .pgx, .msys or .mdat is marked by
     * the extra byte 1, 2 or 3 and belongs to the content entry after it.
     */
    static byte[] zip(String... nc) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bos)) {
            // Arguments come in name, content pairs. For example, zip("/a.mdat", "m", "/a", "c")
            // writes /a.mdat with extra byte 3, then /a with no extra.
            for (int i = 0; i < nc.length; i += 2) {
                ZipEntry e = new ZipEntry(nc[i]);
                int x = nc[i].endsWith(".pgx") ? 1 : nc[i].endsWith(".msys") ? 2 : nc[i].endsWith(".mdat") ? 3 : 0;
                if (x > 0)
                    e.setExtra(new byte[] {(byte) x});
                z.putNextEntry(e);
                z.write(nc[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bos.toByteArray();
    }

    static EOM.File file(EomDb db, String path) throws Exception {
        return FileHelper.narrow(db.getFileSystemAdmin().get_object_with_uri(path));
    }

    @Test
    void checkoutListsTheObjectAndItsLinkTargets() throws Exception {
        // x-emIncludeHyperlinks 1 adds the object's link target to the list, marked ro, after the
        // object itself.
        String k = key(login("editor", "editor"));
        String fa = Webapp.text(post("checkout", k, (String) null, "x-empath", "/Editor/brief.xml", "x-emIncludeHyperlinks", "1"));
        assertTrue(fa.matches("<fa><f ts='\\d+' path='/Editor/brief.xml'/><f ts='\\d+' path='/Editor/photo.png' ro=''/></fa>"), fa);

        // An unknown key is refused with 403.
        assertEquals(403, post("checkout", "nokey", (String) null, "x-empath", "/Editor/brief.xml").statusCode());
    }

    @Test
    void checkout2ZipsContentAndMetadataAndChecksOut() throws Exception {
        String k = key(login("editor", "editor"));
        // The dnl attribute asks for the content, and the zip then also carries the .mdat and
        // .msys entries beside it.
        HttpResponse<byte[]> r = post("checkout2", k, "<fa><f path='/Editor/brief.xml' dnl=''/></fa>");
        assertEquals("application/zip", r.headers().firstValue("Content-Type").orElse(""));
        Map<String, byte[]> zip = unzip(r.body());
        assertArrayEquals(Files.readAllBytes(TREE.resolve("brief.xml")), zip.get("/Editor/brief.xml"));
        assertTrue(new String(zip.get("/Editor/brief.xml.mdat"), StandardCharsets.ISO_8859_1).contains("<title>Brief</title>"));
        assertTrue(new String(zip.get("/Editor/brief.xml.msys"), StandardCharsets.ISO_8859_1).contains("<workFolder>Editor</workFolder>"));

        // checked out by editor: another user is answered locked#path#user
        String k2 = key(login("admin", "admin"));
        // After the check-out, every operation by another user gets the same error naming the path
        // and the holder.
        String locked = "<fa error='locked#/Editor/brief.xml#editor'/>";
        assertEquals(locked, Webapp.text(post("checkout", k2, (String) null, "x-empath", "/Editor/brief.xml")));
        assertEquals(locked, Webapp.text(post("checkout2", k2, "<fa><f path='/Editor/brief.xml' dnl=''/></fa>")));
        assertEquals(locked, Webapp.text(post("checkin", k2, zip("/Editor/brief.xml", "<doc/>"))));
    }

    @Test
    void checkinOfTheTaskStoryWritesANewVersionAndCompletesTheTask() throws Exception {
        Session s = login("editor", "editor");
        String k = key(s);
        EomDb db = new EomDb(s);
        EOM.File story = file(db, "/Editor/story.xml");
        ObjectItemsHolder h = new ObjectItemsHolder();
        // The story's task is the first object related to it by EOM::ObjTskRel.
        db.getRelationshipAdmin().list_objects(story, "EOM::Linked", "EOM::ObjTskRel", 0, h, new ObjectItemIteratorHolder());
        Task task = TaskHelper.narrow(h.value[0].reference);
        String loid = task.get_loid_string();

        String fa = Webapp.text(post("checkout", k, (String) null, "x-emtaskloid", loid, "x-taskdir", "tasks/"));
        // group(1) captures the task element, and the checkout2 body below sends it back
        // unchanged.
        Matcher m = Pattern.compile("<fa><f ts='\\d+' path='/Editor/story.xml'/>(<task path='tasks/" + loid + ".tsk' tmppath='[^']+'/>)</fa>").matcher(fa);
        assertTrue(m.matches(), fa);
        // the empty story is checked out without download (no dnl): the zip holds the task file
        Map<String, byte[]> zip = unzip(post("checkout2", k, "<fa><f path='/Editor/story.xml'/>" + m.group(1) + "</fa>").body());
        assertEquals(Set.of("tasks/" + loid + ".tsk"), zip.keySet());
        assertTrue(new String(zip.get("tasks/" + loid + ".tsk"), StandardCharsets.UTF_8).contains("<storyFile>/Editor/story.xml</storyFile>"));
        assertEquals("editor", story.get_locker());
        int versions = story.history().length;

        String text = "<?xml version=\"1.0\"?><doc><p>Written in the editor.</p></doc>";
        // The .mdat entry comes before the content it belongs to. The reply carries the story's
        // loid as main.
        assertEquals("<fa><f main='" + story.get_loid_string() + "'/></fa>", Webapp.text(post("checkin", k,
            zip("/Editor/story.xml.mdat", "<metadata><title>Written story</title></metadata>", "/Editor/story.xml", text))));
        // The check-in adds exactly one version, stores the mdat as attributes, clears the locker,
        // sets status Written and completes the task.
        assertEquals(versions + 1, story.history().length);
        assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), story.get_last_version().read_all());
        assertEquals("<metadata><title>Written story</title></metadata>", story.get_attributes());
        assertEquals("", story.get_locker());
        assertEquals("Written", story.get_object_info().status);
        assertEquals(TaskStatus.TASK_STATUS_COMPLETED, task.get_task_info().status);
    }

    @Test
    void checkinOfANewStoryUploadsItsLinkedFileAndRewritesTheLink() throws Exception {
        Session s = login("editor", "editor");
        String k = key(s);
        EomDb db = new EomDb(s);
        // A name with one separator gives the local path and the target folder, and the story is
        // created there. The reply lists /pic.jpg for upload into the .files folder, and its
        // generated loid is masked before the comparison.
        assertEquals("<fa><f main='" + "LOID" + "'/><f path='/pic.jpg' dbfolder='/Editor/note.xml.files' dbname='pic.jpg'/></fa>",
            Webapp.text(post("checkin", k, zip("/note.xml__@!__/Editor", "<doc><p>A note <img src=\"/pic.jpg\"/></p></doc>")))
                .replaceFirst("main='[0-9.]+'", "main='LOID'"));
        EOM.File note = file(db, "/Editor/note.xml");
        assertEquals("Draft", note.get_object_info().status);
        assertEquals("<props><workFolder>Editor</workFolder></props>", note.get_system_attributes());

        // the second zip: the story's loid, then the linked file into the folder named above
        Webapp.text(post("checkin", k, zip(note.get_loid_string(), "", "/pic.jpg__@!__/Editor/note.xml.files__@!__pic.jpg", "JPEG")));
        EOM.File pic = file(db, "/Editor/note.xml.files/pic.jpg");
        assertArrayEquals("JPEG".getBytes(StandardCharsets.UTF_8), pic.read_all());
        // Storing the picture rewrites the link in the note to the repository path, with the
        // picture's uuid in the query.
        assertTrue(new String(note.read_all(), StandardCharsets.UTF_8)
            .contains("<img src=\"/Editor/note.xml.files/pic.jpg?uuid=" + pic.get_uuid_string() + "\"/>"));
    }

    @Test
    void checkinOfAPglCreatesAndLinksTheFilesItReferences() throws Exception {
        Session s = login("editor", "editor");
        String k = key(s);
        EomDb db = new EomDb(s);
        // The photo reference in the stub page is changed to picture.jpg, so the reply has to list
        // picture.jpg rather than photo.jpg.
        String pgl = new String(Files.readAllBytes(TREE.resolve("page.pgl")), StandardCharsets.UTF_8)
            .replace("photo.jpg?li=photo", "picture.jpg?li=photo");
        assertEquals("<fa><f main='P/Editor/page.pgl'/>"
            + "<f path='headline.xml' dbfolder='/Editor/page.pgl.files' dbname='headline.xml'/>"
            + "<f path='picture.jpg' dbfolder='/Editor/page.pgl.files' dbname='picture.jpg'/></fa>",
            Webapp.text(post("checkin", k, zip("/home/ed/page.pgl__@!__/Editor__@!__page.pgl", pgl))));
        EOM.File page = file(db, "/Editor/page.pgl");
        assertEquals(pgl, new String(page.read_all(), StandardCharsets.UTF_8));
        // Both named links of the page, headline and photo, must resolve to files in
        // page.pgl.files.
        Map<?, ?> links = PglImpl.getLinks(db, page, null, null);
        assertEquals("/Editor/page.pgl.files/headline.xml", ((PglImpl.Link) links.get("headline")).obj.getPath());
        assertNotNull(file(db, "/Editor/page.pgl.files/picture.jpg"));
        assertEquals("/Editor/page.pgl.files/picture.jpg", ((PglImpl.Link) links.get("photo")).obj.getPath());
    }
}
