package support;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the real webapp (src/main/webapp with its web.xml) once per test JVM in an embedded Jetty
 * on a free port, with the system properties that surefire sets as the jetty plugin does, and
 * sends it HTTP requests.
 */
public final class Webapp {
    private static Server server;
    private static String base;
    private static final HttpClient client = HttpClient.newBuilder().build();

    private Webapp() {
    }

    public static synchronized String base() throws Exception {
        if (server == null) {
            Server s = new Server(0);
            WebAppContext ctx = new WebAppContext();
            ctx.setContextPath("/");
            ctx.setResourceBase("src/main/webapp");
            ctx.setParentLoaderPriority(true);
            ctx.setThrowUnavailableOnStartupException(true);
            // JSP through apache-jsp, as the jetty plugin has it
            ctx.setAttribute("org.eclipse.jetty.containerInitializers",
                java.util.List.of(new ContainerInitializer(new JettyJasperInitializer(), null)));
            ctx.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
            ctx.addBean(new ServletContainerInitializersStarter(ctx), true);
            s.setHandler(ctx);
            s.start();
            server = s;
            base = "http://localhost:" + ((ServerConnector) s.getConnectors()[0]).getLocalPort();
        }
        return base;
    }

    /** The started webapp's context, for what HTTP does not show, such as a session's timeout. */
    public static WebAppContext context() {
        return (WebAppContext) server.getHandler();
    }

    /**
     * Sends method to path (relative to the webapp root) with body (may be null) and headers given
     * as name, value pairs.
     */
    public static HttpResponse<byte[]> send(String method, String path, byte[] body, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base() + path))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        for (int i = 0; i + 1 < headers.length; i += 2)
            b.header(headers[i], headers[i + 1]);
        return client.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    public static String text(HttpResponse<byte[]> res) {
        return new String(res.body(), java.nio.charset.StandardCharsets.UTF_8);
    }

    public static String basic(String user, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
