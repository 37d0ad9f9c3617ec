/*
 * Exercises the form login mode over HTTP against the embedded webapp. Before any test here sends
 * a request, formMode writes a temporary copy of WEB-INF/dav.xml with a name service and
 * authorizationMode form added, and points the system property web.Dav.config at it. One test
 * walks the form login: the 403 for an anonymous request, a wrong password, then success with its
 * cookies, session timeout, access and logout. The other gets a session from the repository over
 * CORBA, asks SessionControl for a key, and lets finishLogin.jsp turn that key into browser
 * cookies. The cookies helper turns each response's Set-Cookie headers into the Cookie header of
 * later requests.
 */
package web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.Webapp.send;
import static support.Webapp.text;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import support.Webapp;

import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.OrbHelper;

import EOM.RepositoryHelper;

/**
 * Login mode form: the login page (login.jsp, web.ProcessLogin), the page that takes over a
 * desktop client's session key (finishLogin.jsp, web.FinishLogin) and logout (logout.jsp,
 * SessionData.logout). The mode is set as in WebBasicTest, through web.Dav.config.
 */
class WebFormLoginTest {

    @BeforeAll
    static void formMode() throws Exception {
        String dav = Files.readString(Path.of("src/main/webapp/WEB-INF/dav.xml"));
        // The extra elements go in just before the closing dav tag, so they become children of the
        // root element; the name service address is the same one finishLogin gives its ORB.
        dav = dav.replace("</dav>", "<nameService>localhost:2809</nameService><authorizationMode>form</authorizationMode></dav>");
        Path cfg = Files.createTempFile("dav", ".xml");
        Files.writeString(cfg, dav);
        // A system property stays set for the whole JVM, so later test classes in the same run see
        // this file until another class sets its own.
        System.setProperty("web.Dav.config", cfg.toString());
    }

    static String cookies(HttpResponse<?> res) {
        // Keeps only the name=value part of each Set-Cookie header and joins them with "; ". For
        // example, "JSESSIONID=abc; Path=/" and "emthin=x" become "JSESSIONID=abc; emthin=x"; with
        // no Set-Cookie headers the result is an empty string.
        return res.headers().allValues("Set-Cookie").stream().map(c -> c.split(";")[0]).collect(Collectors.joining("; "));
    }

    static HttpResponse<byte[]> login(String name, String password) throws Exception {
        // The values are not URL-encoded, so a name or password must not contain characters such
        // as &, = or %.
        byte[] form = ("name=" + name + "&password=" + password + "&redirect=/Projects/Sample/").getBytes(StandardCharsets.UTF_8);
        return send("POST", "/login.jsp", form, "Content-Type", "application/x-www-form-urlencoded", "User-Agent", "Mozilla/5.0");
    }

    /** The form login, the session cookies, access, logout. */
    @Test
    void formLoginAndLogout() throws Exception {
        // Without a session, form mode answers 403 with no challenge, where basic mode answers
        // 401.
        assertEquals(403, send("GET", "/Projects/Sample/", null).statusCode());
        assertTrue(text(send("GET", "/login.jsp", null)).contains("name=\"password\""));

        HttpResponse<byte[]> res = login("editor", "wrong");
        assertEquals(403, res.statusCode());
        assertTrue(text(res).contains("Wrong user name or password."));

        res = login("editor", "editor");
        assertEquals(303, res.statusCode());
        // The form's redirect field becomes the Location of the 303.
        assertEquals("/Projects/Sample/", res.headers().firstValue("Location").orElse(null));
        String cookie = cookies(res);
        assertTrue(cookie.contains("JSESSIONID=") && cookie.contains("emthin="), cookie);
        // the login's HTTP session is kept for the configured timeout (10 hours), not half a minute
        org.eclipse.jetty.server.session.SessionHandler sessions = Webapp.context().getSessionHandler();
        // Pulls the JSESSIONID value out of the joined cookie string, and the session id manager
        // reduces it to the id that the session handler stores.
        String sid = sessions.getSessionIdManager().getId(cookie.replaceAll(".*JSESSIONID=([^;]*).*", "$1"));
        // 36000 seconds is the 10 hours of the configured timeout.
        assertEquals(36000, sessions.getSession(sid).getMaxInactiveInterval());
        res = send("GET", "/Projects/Sample/", null, "Cookie", cookie);
        assertEquals(200, res.statusCode());
        assertTrue(text(res).contains("story.xml"));
        // The session is allowed to write, too: MKCOL of a new folder gives 201.
        assertEquals(201, send("MKCOL", "/Web/by-editor/", null, "Cookie", cookie).statusCode());

        assertEquals(200, send("GET", "/logout.jsp", null, "Cookie", cookie).statusCode());
        // The same cookies no longer work once logout.jsp has run.
        assertEquals(403, send("GET", "/Projects/Sample/", null, "Cookie", cookie).statusCode());
    }

    /** A browser takes over the session of key k that a desktop client prepared. */
    @Test
    void finishLogin() throws Exception {
        OrbHelper orbh = new OrbHelper("localhost:2809");
        String ior = orbh.orb.object_to_string(
            EomDb.login(RepositoryHelper.narrow(orbh.resolveNamingPath("EOM/Repositories/Repository")), "editor", "editor"));
        // With nobind=1 the reply body is just the key, trimmed here.
        String key = text(send("GET", "/servlet/SessionControl?op=prepareSession&nobind=1&sior=" + ior, null)).trim();

        HttpResponse<byte[]> res = send("GET", "/finishLogin.jsp?k=" + key + "&redirect=/Projects/", null);
        // finishLogin answers 302, where the login form answers 303; both send the browser to the
        // redirect parameter.
        assertEquals(302, res.statusCode());
        assertEquals("/Projects/", res.headers().firstValue("Location").orElse(null));
        // Only the cookies set by finishLogin are sent, so the access rests on the taken-over
        // session.
        res = send("GET", "/Projects/", null, "Cookie", cookies(res));
        assertEquals(200, res.statusCode());
        assertTrue(text(res).contains("Sample"));
    }
}
