/*
 * Publishes repository objects through the webapp servlet with the "webpub" destination header,
 * then checks the results in a second repository and in the notifications a local HTTP server
 * receives. The three tests run in the order their annotations give and share state: copy fills
 * the web repository, refusedAssert depends on the draft still being absent there, and unpublish
 * relies on the home.dwc link to story.xml that copy leaves. The static sessions src and web and
 * the notifications queue are set up once in start and used by every test.
 */
package webpub;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.sun.net.httpserver.HttpServer;

import EOM.CorrelationItemIteratorHolder;
import EOM.CorrelationItemsHolder;
import EOM.InvalidURI;
import EOM.LinkAdminHelper;
import EOM.ObjectInfo;
import EOM._ObjectHelper;

import com.evmefen.wa.util.Dwp;
import com.evmefen.wa.util.DwpLink;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.SessionPool;

import support.Webapp;

/**
 * A publication to the "webpub" destination copies the object, what it links to and its
 * family into the web repository (WEB-INF/webpub.xml), and posts the notification.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WebPubTest {

    /**
     * Expected inside the system attributes of the web copy of story-mobile.xml, as copy checks.
     */
    static final String SUID = "5f3e8a1c9b2d4e6f8a0b1c2d3e4f5a6b";

    /** The notification receiver at the notificationURL of WEB-INF/webpub.xml. */
    static HttpServer receiver;
    /**
     * Each request body posted to /webpub is queued as UTF-8 text; copy takes one entry with a
     * ten-second wait, and if none arrives poll gives null and the first note.contains throws
     * NullPointerException.
     */
    static final LinkedBlockingQueue<String> notifications = new LinkedBlockingQueue<>();

    /**
     * Admin sessions on the source and web repository bindings, opened once and never closed here.
     */
    static EomDb src, web;

    @BeforeAll
    static void start() throws Exception {
        // The port and the /webpub context must match the notification URL the publisher posts to,
        // or copy times out waiting; backlog 0 leaves the queue length to the system default.
        receiver = HttpServer.create(new InetSocketAddress("localhost", 18093), 0);
        receiver.createContext("/webpub", ex -> {
            notifications.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 204 with no response body.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        receiver.start();
        Webapp.base();
        src = session("EOM/Repositories/Repository", "admin", "admin");
        web = session("EOM/Repositories/WebRepository", "admin", "admin");
    }

    @AfterAll
    static void stop() {
        // A delay of 0 stops the receiver without waiting for open exchanges.
        receiver.stop(0);
    }

    /**
     * Every call builds a new SessionPool against the naming service at localhost:2809, so each
     * session is separate.
     */
    static EomDb session(String binding, String user, String pw) throws Exception {
        return new SessionPool(new SessionPool.Params("localhost:2809", binding, user, pw, null))
            .acquireEomDbHelper().getEomDb();
    }

    /**
     * HTTP 200 is asserted even for a refused publication; the outcome is in the body, whose first
     * line the tests expect to be "0" on success or "1" followed by messages.
     */
    static String publish(String path, String user) throws Exception {
        HttpResponse<byte[]> r = Webapp.send("POST", "/servlet/elnetor?type=object", null,
            "X-EomPath", path, "X-EomDestination", "webpub", "X-EomUser", user);
        assertEquals(200, r.statusCode());
        return Webapp.text(r);
    }

    /**
     * Only InvalidURI is turned into null, which the tests use with assertNull to show an object
     * is absent; any other failure propagates.
     */
    static ObjectInfo info(EomDb db, String path) throws Exception {
        try {
            return _ObjectHelper.narrow(db.getFileSystemAdmin().get_object_with_uri(path)).get_object_info();
        } catch (InvalidURI ex) {
            return null;
        }
    }

    /**
     * The object must exist: for a missing path info gives null and pstate throws
     * NullPointerException.
     */
    static String uuid(EomDb db, String path) throws Exception {
        return EomDb.serialiseUuid(info(db, path).pstate.uuid);
    }

    @Test
    @Order(1)
    void copy() throws Exception {
        String res = publish("/WebPub/home.dwc", "editor");
        // The body is passed as the failure message, so a refusal shows its text.
        assertEquals("0", res.trim(), res);

        // Each of these must reach the web repository with the same uuid, identical content and a
        // WebCopy usage ticket, and the single notification must name every uuid.
        String[] copied = { "home.dwc", "story.xml", "related.xml", "photo.png", "story-mobile.xml" };
        String note = notifications.poll(10, TimeUnit.SECONDS);
        for (String name : copied) {
            String path = "/WebPub/" + name;
            ObjectInfo wi = info(web, path);
            assertEquals(uuid(src, path), EomDb.serialiseUuid(wi.pstate.uuid), path);
            assertArrayEquals(new EomDbObject(src, path).readContent(), new EomDbObject(web, path).readContent(), path);
            assertTrue(wi.usage_tickets.contains("type=\"WebCopy\""), path + ": " + wi.usage_tickets);
            assertTrue(note.contains("<uuid>" + uuid(src, path) + "</uuid>"), note);
        }
        // draft.xml sits in the same folder but is not copied.
        assertNull(info(web, "/WebPub/draft.xml"));
        assertTrue(info(web, "/WebPub/story-mobile.xml").system_attributes.contains("<suid>" + SUID + "</suid>"));

        // the container's link, read back as the code reads it
        DwpLink[] links = new Dwp(web, new EomDbObject(web, "/WebPub/home.dwc"), null).loadLinks();
        // The web copy of home.dwc must hold exactly one link, to the web story.xml, on part page
        // "main".
        assertEquals(1, links.length);
        assertEquals(uuid(web, "/WebPub/story.xml"), EomDb.serialiseUuid(links[0].getLinkedObjectInfo().pstate.uuid));
        assertEquals("main", links[0].getPartPage());

        // the correlation story -> photo
        CorrelationItemsHolder h = new CorrelationItemsHolder();
        // The correlated items come back in h.value; the iterator holder is passed only because
        // the call needs it and is not read.
        LinkAdminHelper.narrow(web.resolve("LinkAdmin")).list_correlated_objects(
            web.getFileSystemAdmin().get_object_with_uri("/WebPub/story.xml"), "*", 0, h, new CorrelationItemIteratorHolder());
        // story.xml must have exactly one correlation, to photo.png.
        assertEquals(1, h.value.length);
        assertEquals(uuid(web, "/WebPub/photo.png"), EomDb.serialiseUuid(h.value[0].correlation_info.object_item.info.pstate.uuid));
    }

    @Test
    @Order(2)
    void refusedAssert() throws Exception {
        String res = publish("/WebPub/draft.xml", "editor");
        // trim drops the trailing newline and removing "\r" makes the check independent of CRLF
        // line endings.
        assertEquals("1\n/WebPub/draft.xml: a draft is not published on the web", res.trim().replace("\r", ""), res);
        assertNull(info(web, "/WebPub/draft.xml"));
    }

    /**
     * An object whose attributes say withdrawn is unpublished: refused while a container links
     * it, then its links in the web repository go and tickets tell it.
     */
    @Test
    @Order(3)
    void unpublish() throws Exception {
        // WebDAV property update that sets the web attribute to withdrawn; a 207 multi-status
        // reply means it was accepted.
        String patch = "<?xml version=\"1.0\"?><D:propertyupdate xmlns:D=\"DAV:\"><D:set><D:prop>"
            + "<web>withdrawn</web></D:prop></D:set></D:propertyupdate>";
        HttpResponse<byte[]> r = Webapp.send("PROPPATCH", "/WebPub/story.xml", patch.getBytes(StandardCharsets.UTF_8),
            "Authorization", Webapp.basic("editor", "editor"), "Content-Type", "text/xml");
        assertEquals(207, r.statusCode(), Webapp.text(r));

        String res = publish("/WebPub/story.xml", "editor");
        // The refusal lists each container that still links the story, here the home.dwc that copy
        // published.
        assertEquals("1\ncannot unpublish:\nunlink from: /WebPub/home.dwc", res.trim().replace("\r", ""), res);

        // the editor takes the story off the home container
        new Dwp(src, new EomDbObject(src, "/WebPub/home.dwc"), null).loadLinks()[0].getFormatLinkRole().destroy();

        // With the source link destroyed the second publication succeeds and also removes the link
        // from the web copy of home.dwc.
        res = publish("/WebPub/story.xml", "editor");
        assertEquals("0", res.trim(), res);
        assertEquals(0, new Dwp(web, new EomDbObject(web, "/WebPub/home.dwc"), null).loadLinks().length);
        // story.xml itself stays in the web repository, now with the withdrawn attribute and a
        // WebPubUnpublished ticket, and the source object gets the same ticket.
        ObjectInfo wi = info(web, "/WebPub/story.xml");
        assertTrue(wi.usage_tickets.contains("type=\"WebPubUnpublished\""), wi.usage_tickets);
        assertTrue(wi.attributes.contains("<web>withdrawn</web>"), wi.attributes);
        assertTrue(info(src, "/WebPub/story.xml").usage_tickets.contains("type=\"WebPubUnpublished\""));
    }
}
