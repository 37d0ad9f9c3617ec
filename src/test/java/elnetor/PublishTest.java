/*
 * Tests the publishing servlet end to end against an Apache FtpServer, a GreenMail SMTP server and
 * a loopback relay that forwards to the webapp once its port is known. start() copies the
 * servlet's pub.xml and mail.properties into a temporary folder with ports and paths rewritten. It
 * also writes a jobs file with one job due a second later, and sets the configuration property
 * before asking Webapp for its base address. Tests post through publish() and then poll output
 * files with read(), because the written files may appear only after the response. The static
 * folders and servers are shared by all tests.
 */
package elnetor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import javax.mail.internet.MimeMessage;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.evmefen.wa.util.EomDb;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import EOM.RepositoryHelper;
import eomserver.Registry;
import support.Webapp;

/**
 * The publishing servlet at /servlet/elnetor with WEB-INF/pub.xml, its roots moved into a
 * temporary folder and its FTP, SMTP and HTTP ports set to the peers this test starts.
 */
class PublishTest {
    /**
     * dir replaces /tmp/elnetor in pub.xml, so the tests find the web, cmd, zip, cache and async
     * outputs under it; ftpHome is the FTP user's home, where the ftp destination writes.
     */
    static Path dir, ftpHome;
    static FtpServer ftp;
    static GreenMail smtp;
    /**
     * Written by the test thread at the end of start() and read by the relay thread, hence
     * volatile; zero means the webapp's port is not known yet.
     */
    static volatile int webPort;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("elnetor");
        ftpHome = Files.createDirectories(dir.resolve("ftphome"));
        // Both ports are picked before the servers start because they must be written into the
        // copied configuration.
        int ftpPort = freePort(), smtpPort = freePort();

        FtpServerFactory sf = new FtpServerFactory();
        ListenerFactory lf = new ListenerFactory();
        lf.setPort(ftpPort);
        sf.addListener("default", lf.createListener());
        BaseUser u = new BaseUser();
        u.setName("elnetor");
        u.setPassword("elnetor");
        u.setHomeDirectory(ftpHome.toString());
        // Without write permission the ftp destination could not store site/news/storm.html under
        // ftpHome.
        u.setAuthorities(List.<Authority>of(new WritePermission()));
        sf.getUserManager().save(u);
        ftp = sf.createServer();
        ftp.start();
        // GreenMail listens on smtpPort, the port that replaces 2525 in the copied
        // mail.properties, so alerts sent by the servlet land here.
        smtp = new GreenMail(new ServerSetup(smtpPort, "localhost", "smtp"));
        smtp.start();

        // the webapp's port is known only once it runs: the configuration names this relay
        ServerSocket relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // For each accepted connection the relay opens a socket to the webapp and joins the two
        // with one pipe thread per direction. Any exception, such as a failed connect, ends the
        // accept loop without a report.
        Thread t = new Thread(() -> {
            try {
                for (;;) {
                    Socket c = relay.accept();
                    // Connections that arrive before the webapp's port is parsed are held here
                    // instead of being refused.
                    while (webPort == 0)
                        Thread.sleep(100);
                    Socket s = new Socket("localhost", webPort);
                    pipe(c.getInputStream(), s.getOutputStream());
                    pipe(s.getInputStream(), c.getOutputStream());
                }
            } catch (Exception ex) {
            }
        });
        // Daemon, so the endless accept loop does not keep the JVM alive after the tests.
        t.setDaemon(true);
        t.start();

        // The copy differs from the webapp's file only in its SMTP port; pub.xml below is pointed
        // at this copy.
        Path mail = dir.resolve("mail.properties");
        Files.writeString(mail, Files.readString(Path.of("src/main/webapp/WEB-INF/pub/mail.properties"))
            .replace("mail.smtp.port=2525", "mail.smtp.port=" + smtpPort));
        // a job due in a second, as the scheduler left it in its jobs file
        Files.writeString(dir.resolve("scheduled-jobs.xml"), "<sched><pubJob id='1'><instant>"
            + (System.currentTimeMillis() / 1000 + 1) + "</instant><destination>cmd</destination>"
            + "<user>guest</user><type>object</type><path>/Publish/news/weather.xml</path><start>true</start></pubJob></sched>");
        // Each replace swaps one address in pub.xml: output roots move into dir, FTP and the
        // webapp's own URL go to the test's FTP port and the relay, and the mail file path goes to
        // the copy.
        Path cfg = dir.resolve("pub.xml");
        Files.writeString(cfg, Files.readString(Path.of("src/main/webapp/WEB-INF/pub.xml"))
            .replace("/tmp/elnetor", dir.toString())
            .replace("localhost:2121", "localhost:" + ftpPort)
            .replace("localhost:8080", "localhost:" + relay.getLocalPort())
            .replace("src/main/webapp/WEB-INF/pub/mail.properties", mail.toString()));
        // The servlet takes its configuration path from this property, so it must be set before
        // the webapp is started or first used.
        System.setProperty("elnetor.PublishServletBase.config", cfg.toString());
        String base = Webapp.base();
        // The port is the text after the last colon: a base ending in ":41234" gives webPort
        // 41234, which releases the waiting relay.
        webPort = Integer.parseInt(base.substring(base.lastIndexOf(':') + 1));
    }

    @AfterAll
    static void stop() {
        // The relay and pipe threads are daemons and are left to end with the JVM.
        ftp.stop();
        smtp.stop();
    }

    static int freePort() throws Exception {
        // Port 0 lets the system pick a free port; the socket is closed at once and only the
        // number is kept.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static void pipe(InputStream in, OutputStream out) {
        // Copies one direction until the input ends, then closes both streams, which closes their
        // sockets; errors end the copy silently.
        Thread t = new Thread(() -> {
            try (in; out) {
                in.transferTo(out);
            } catch (Exception ex) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    static String[] publish(String type, String path, String... headers) throws Exception {
        // The array holds name, value pairs: publish("object", "/x", "X-Reason", "delete") sends
        // X-EomPath=/x and X-Reason=delete.
        String[] h = new String[headers.length + 2];
        h[0] = "X-EomPath";
        h[1] = path;
        System.arraycopy(headers, 0, h, 2, headers.length);
        HttpResponse<byte[]> r = Webapp.send("POST", "/servlet/elnetor?type=" + type, null, h);
        // Failed publications also answer 200; success or failure is in the body, read from the
        // returned lines.
        assertEquals(200, r.statusCode());
        return Webapp.text(r).split("\r?\n");
    }

    static String read(Path p) throws Exception {
        // Waits up to 300 times 100 ms for the file to appear; if it never does, readString
        // throws.
        for (int i = 0; i < 300 && !Files.exists(p); i++)
            Thread.sleep(100);
        return Files.readString(p);
    }

    static String get(String path) throws Exception {
        return Webapp.text(Webapp.send("GET", path, null));
    }

    /** A session of the source repository's own, as a client hands in with X-EomSession. */
    static EomDb session(String user, String password) throws Exception {
        // The repository is resolved through the CORBA naming URL on localhost:2809 and narrowed
        // before EomDb opens a session. Tests hand its IOR in X-EomSession and look up its session
        // id in Store.sessions.
        org.omg.CORBA.ORB orb = org.omg.CORBA.ORB.init(new String[0], null);
        return new EomDb(RepositoryHelper.narrow(orb.string_to_object("corbaname::localhost:2809#EOM/Repositories/Repository")),
            user, password);
    }

    @Test
    void publishObjectAndItsLinks() throws Exception {
        // The output path mirrors the repository path below /Publish, with .xml changed to .html.
        assertEquals("0", publish("object", "/Publish/news/story.xml")[0]);
        String page = read(dir.resolve("web/news/story.html"));
        assertTrue(page.contains("<h1>Harbour reopens</h1>"), page);
        assertTrue(page.contains("<p style=\"font-style:italic;\" class=\"byline\">editor</p>"), page);
        assertTrue(page.contains("<a href=\"/news/storm.html\">the storm</a>"), page);
        assertTrue(page.contains("Published by elnetor"), page);
        // storm.html exists although only story.xml was posted, because its linked object is
        // published along with it.
        assertTrue(read(dir.resolve("web/news/storm.html")).contains("Storm closes the harbour</h1>"));
    }

    @Test
    void publishPageWithPlacedObjects() throws Exception {
        assertEquals("0", publish("page", "/Publish/home.dwp", "X-PublishLinkedObjects", "y", "X-ForcedPub", "y")[0]);
        String page = read(dir.resolve("web/home.html"));
        // (?s) lets .* cross line breaks, so the match requires story's link to come before
        // storm's anywhere in the page.
        assertTrue(page.matches("(?s).*<a href=\"/news/story.html\">Harbour reopens</a>.*"
            + "<a href=\"/news/storm.html\">Storm closes the harbour</a>.*"), page);
        assertTrue(page.contains("data-section=\"Home\""), page);
        assertTrue(page.contains("<li>Harbour reopens</li>"), page);
        assertTrue(page.contains("<!-- Methode filePath: \"/Publish/home.dwp\"-->"), page);
        // Besides home.html the page run writes pub/list.htm and the placed storm story.
        assertTrue(read(dir.resolve("web/pub/list.htm")).contains("<li>Storm closes the harbour</li>"));
        assertTrue(read(dir.resolve("web/news/storm.html")).contains("Storm closes the harbour</h1>"));
    }

    @Test
    void transformCacheServesTheSecondRun() throws Exception {
        assertEquals("0", publish("page", "/Publish/home.dwp")[0]);
        // the cached transform of each placed story is used again: mark it and publish again
        try (Stream<Path> s = Files.walk(dir.resolve("cache"))) {
            // Path.endsWith compares the last name, so index files named ndx keep their content.
            for (Path p : s.filter(Files::isRegularFile).filter(p -> !p.endsWith("ndx")).toList()) {
                byte[] b = Files.readAllBytes(p);
                // ISO-8859-1 maps each byte to one char and back, so all bytes except the replaced
                // title are written back unchanged.
                Files.write(p, new String(b, StandardCharsets.ISO_8859_1).replace("Harbour reopens", "HARBOUR REOPENS")
                    .getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        // The uppercase title proves the second run took its transform from the cache; clearCaches
        // afterwards keeps the marked entries away from later tests.
        assertEquals("0", publish("page", "/Publish/home.dwp")[0]);
        assertTrue(read(dir.resolve("web/home.html")).contains(">HARBOUR REOPENS</a>"));
        get("/servlet/elnetor?op=clearCaches");
    }

    @Test
    void previewAnswersItsLocation() throws Exception {
        // The object's content is posted in the body, and X-ForPreview asks for a preview location
        // instead of a publication.
        HttpResponse<byte[]> r = Webapp.send("POST", "/servlet/elnetor?type=objectUrl",
            Files.readAllBytes(Path.of("stubs/repository/Repository/tree/Publish/news/storm.xml")),
            "X-EomPath", "/Publish/news/storm.xml", "X-ForPreview", "y");
        assertEquals("0", Webapp.text(r).trim());
        // The preview is served by the webapp under /Preview, and the GET below fetches it.
        String loc = r.headers().firstValue("Content-Location").orElseThrow();
        assertEquals("/Preview/news/storm.html", loc);
        assertTrue(get(loc).contains("Storm closes the harbour</h1>"));
    }

    @Test
    void unpublishRemovesThePageAndRepublishesItsContainer() throws Exception {
        // The container page is published first so that it exists and places the weather story.
        assertEquals("0", publish("page", "/Publish/weather.dwp")[0]);
        Path container = dir.resolve("web/weather.html");
        assertTrue(read(container).contains(">Sunny weekend ahead</a>"));
        assertEquals("0", publish("object", "/Publish/news/weather.xml")[0]);
        Path p = dir.resolve("web/news/weather.html");
        assertTrue(Files.exists(p));
        // X-Reason delete removes the published file before the answer arrives, so no polling is
        // needed.
        assertEquals("0", publish("object", "/Publish/news/weather.xml", "X-Reason", "delete")[0]);
        assertFalse(Files.exists(p));
        // the page that placed the object is published again ten seconds later, without it
        for (int i = 0; i < 300 && Files.exists(container) && Files.readString(container).contains(">Sunny weekend ahead</a>"); i++)
            Thread.sleep(100);
        // The loop above waits up to 30 s for the container to be republished without the story's
        // link.
        assertTrue(Files.exists(container));
        assertFalse(Files.readString(container).contains(">Sunny weekend ahead</a>"));
    }

    @Test
    void transfersPutThePageWhereTheirMethodSends() throws Exception {
        // The third assert argument names the destination in a failure message; "null" is only
        // checked for status 0.
        for (String d : new String[] { "ftp", "dav", "cmd", "methode", "zip", "null" })
            assertEquals("0", publish("object", "/Publish/news/storm.xml", "X-EomDestination", d)[0], d);
        // ftp, dav, cmd, methode and zip are checked in turn: FTP home, /Site over HTTP, dir/cmd,
        // the WebRepository store, and the first archive in dir/zip.
        assertTrue(read(ftpHome.resolve("site/news/storm.html")).contains("Storm closes the harbour</h1>"));
        assertTrue(get("/Site/news/storm.html").contains("Storm closes the harbour</h1>"));
        assertTrue(read(dir.resolve("cmd/news/storm.html")).contains("Storm closes the harbour</h1>"));
        assertTrue(new String(Registry.store("WebRepository").lookup("/Site/news/storm.html").content,
            StandardCharsets.UTF_8).contains("Storm closes the harbour</h1>"));
        try (Stream<Path> s = Files.list(dir.resolve("zip")); ZipFile z = new ZipFile(s.findFirst().orElseThrow().toFile())) {
            assertTrue(new String(z.getInputStream(z.getEntry("/news/storm.html")).readAllBytes(), StandardCharsets.UTF_8)
                .contains("Storm closes the harbour</h1>"));
        }
    }

    @Test
    void asyncTransferRetriesAbortsAndIsRequeued() throws Exception {
        // both targets fail: the job is retried on the primary, then on the backup, then aborted
        Files.writeString(dir.resolve("async"), "a file where the primary root should be");
        Files.writeString(dir.resolve("async-backup"), "a file where the backup root should be");
        assertEquals("0", publish("object", "/Publish/news/storm.xml", "X-EomDestination", "async")[0]);
        String queues = "";
        // Polls up to 150 times; the sleep sits in the update clause, so each check runs before a
        // 100 ms pause.
        for (int i = 0; i < 150 && !queues.contains("Aborted jobs"); i++, Thread.sleep(100))
            queues = get("/servlet/elnetor?op=showQueues");
        assertTrue(queues.contains("news/storm.html"), queues);
        // once the targets work again, the admin form queues it again
        Files.delete(dir.resolve("async"));
        Files.delete(dir.resolve("async-backup"));
        // dest and qn name the destination and queue number whose aborted jobs are requeued.
        assertTrue(get("/servlet/elnetor?op=requeueAllAborted&dest=async&qn=0").contains("No aborted jobs"));
        // The job ends up under the backup root.
        assertTrue(read(dir.resolve("async-backup/news/storm.html")).contains("Storm closes the harbour</h1>"));
    }

    @Test
    void embargoSchedulesThePublicationAndAlerts() throws Exception {
        EomDb db = session("guest", "");
        // The embargoed object gives status 0 but no page, as the next assert checks.
        String[] r = publish("object", "/Publish/news/embargoed.xml", "X-EomSession", db.getIOR());
        assertEquals("0", r[0]);
        assertFalse(Files.exists(dir.resolve("web/news/embargoed.html")));
        // the session's user is told when the publication is scheduled
        java.text.SimpleDateFormat at = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
        eomserver.Store st = Registry.store("Repository");
        String message = st.sessions.get(db.getSessionId()).message.trim();
        assertTrue(message.startsWith("Scheduled Budget plans for web at ")
            && message.contains(at.format(java.util.Date.from(java.time.Instant.parse("2099-12-31T12:00:00Z")))), message);
        // The job list shows each job's loid between &nbsp; entities, so the loid string found
        // here identifies this job's row.
        String loid = eomserver.Store.loidString(st.loid(st.lookup("/Publish/news/embargoed.xml")));
        String jobs = get("/servlet/elnetor?op=showJobs");
        assertTrue(jobs.contains("&nbsp;" + loid + "&nbsp;") && jobs.contains("&nbsp;embargoed.xml&nbsp;"), jobs);
        // the alert goes at once (immediate) to the user and the user's default team
        for (int i = 0; i < 100 && smtp.getReceivedMessages().length < 2; i++)
            Thread.sleep(100);
        // Two recipients: the alert goes to the user and to the user's default team in one
        // message.
        MimeMessage m = smtp.getReceivedMessages()[0];
        assertEquals("End of embargo: Budget plans", m.getSubject());
        assertTrue(m.getContent().toString().contains("Budget plans comes out of embargo"), m.getContent().toString());
        assertEquals(2, m.getAllRecipients().length);
        // remove it through the form of the jobs page
        Matcher f = Pattern.compile("name='ts' value='(\\d+)'><input type=hidden name='id' value='(\\d+)'").matcher(jobs);
        // Starting the search at this job's row makes the first form found the one for this job.
        f.region(jobs.indexOf("&nbsp;" + loid + "&nbsp;"), jobs.length());
        assertTrue(f.find());
        assertTrue(get("/servlet/elnetor?op=removeScheduledJob&ts=" + f.group(1) + "&id=" + f.group(2)).contains("Job removed"));
        assertFalse(get("/servlet/elnetor?op=showJobs").contains(loid));
        // The same id with ts=1 is rejected as a stale form.
        assertTrue(get("/servlet/elnetor?op=removeScheduledJob&ts=1&id=" + f.group(2)).contains("Stale form"));
    }

    @Test
    void dueJobOfTheJobsFileRuns() throws Exception {
        // Written by the job from the jobs file, which was due a second after start() and sent to
        // cmd.
        assertTrue(read(dir.resolve("cmd/news/weather.html")).contains("Sunny weekend ahead</h1>"));
        // a scheduled publication tells its user by repository mail
        eomserver.Store st = Registry.store("Repository");
        Predicate<eomserver.Store.Entity> due = m -> m.name.equals("Published: /Publish/news/weather.xml")
            && m.body.startsWith("Published Sunny weekend ahead to cmd");
        // Starts empty so the loop runs at least once.
        List<eomserver.Store.Entity> box = List.of();
        // other scheduled jobs mail guest too: wait for this job's own mail
        for (int i = 0; i < 300 && box.stream().noneMatch(due); i++, Thread.sleep(100))
            synchronized (st) {
                box = List.copyOf(st.mailboxes.getOrDefault("guest", box));
            }
        assertTrue(box.stream().anyMatch(due), box.toString());
    }

    @Test
    void messageGoesToThePublishingSession() throws Exception {
        EomDb db = session("editor", "editor");
        // Linked objects are switched off, so only the storm story is published.
        assertEquals("0", publish("object", "/Publish/news/storm.xml", "X-EomSession", db.getIOR(), "X-PublishLinkedObjects", "n")[0]);
        assertEquals("Published Storm closes the harbour to web",
            Registry.store("Repository").sessions.get(db.getSessionId()).message.trim());
    }

    @Test
    void adminPagesShowTheLiveConfiguration() throws Exception {
        String html = get("/servlet/elnetor");
        // Both the web and async destinations of the rewritten configuration are listed.
        assertTrue(html.contains("Destination: <strong>web</strong>") && html.contains("Destination: <strong>async</strong>"), html);
        assertTrue(html.contains("<h3>Destination: <code>async</code></h3>"), html);
        String xml = get("/servlet/elnetor?op=config");
        // The config XML shows dir's web path, proving the live configuration is the rewritten
        // copy.
        assertTrue(xml.startsWith("<?xml") && xml.contains(dir.resolve("web").toString()), xml);
    }

    @Test
    void errorsAnswerOneAndTheReason() throws Exception {
        // A path with no object, an unknown destination and an unknown user each answer "1" with
        // their reason.
        String[] r = publish("object", "/Publish/news/missing.xml");
        assertEquals("1", r[0]);
        assertTrue(r[1].contains("no valid input object"), r[1]);
        r = publish("object", "/Publish/news/story.xml", "X-EomDestination", "nowhere");
        assertEquals("1", r[0]);
        assertTrue(r[1].contains("no destination"), r[1]);
        r = publish("object", "/Publish/news/story.xml", "X-EomUser", "nobody");
        assertEquals("1", r[0]);
        assertTrue(r[1].contains("PermissionDenied"), r[1]);
    }
}
