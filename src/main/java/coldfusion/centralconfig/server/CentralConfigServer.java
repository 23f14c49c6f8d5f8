/*
 * Starts and stops an HTTP/HTTPS server that serves and stores configuration files and version
 * data for registered client nodes. Before the CLI handler takes over, main resolves the lib
 * folder. initServer then reads and validates server.properties, builds a Jetty server with one or
 * two connectors, adds a request filter and the routes, and tells every registered node the server
 * is up. Shared static state is the running app, the lib path and a status string. stopServer
 * reverses this: it clears the server status, stops the app and tells every node it is down.
 */
package coldfusion.centralconfig.server;

import coldfusion.centralconfig.server.cli.CCSCli;
import coldfusion.util.RB;

import com.restfb.json.JsonArray;
import com.restfb.json.JsonObject;

import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.ForbiddenResponse;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.fusesource.jansi.AnsiConsole;

public class CentralConfigServer {

    /**
     * Stays null until startServer creates it, so stopServer uses null to tell that the server was
     * never started; after a stop it still holds the stopped instance.
     */
    private static Javalin app;
    private static String lib = "";
    /**
     * Only startServer and stopServer change this value, to "started" or "stopped"; getStatus
     * reports it.
     */
    private static String status = "stopped";

    /**
     * setLib runs before either CLI mode because startServer builds the server.properties path
     * from lib; any argument at all selects the non-interactive mode.
     */
    public static void main(String[] args) throws Exception {
        AnsiConsole.systemInstall();
        setLib();
        if (args != null && args.length > 0) {
            CCSCli.nonInteractiveMode(args);
        } else {
            CCSCli.interactiveMode();
        }
        AnsiConsole.systemUninstall();
    }

    public static int getCCSPort() {
        return app.port();
    }

    /**
     * The order matters: startServer must create app before the shutdown hook or routes can use
     * it, and the up message goes out last, after routes are registered.
     */
    public static void initServer() throws Exception {
        startServer();
        addShutDownHook();
        subscribeToEndpoints();
        broadcastUpDownMessage(true);
    }

    /**
     * Tells every registered node that this server went up or down by calling its refresh context
     * with that node's own secret key; a node that cannot be told is logged and the loop goes on,
     * so later nodes in the list are still told.
     */
    private static void broadcastUpDownMessage(boolean isUp) {
        try {
            String action = "ccsup";
            if (!isUp) {
                action = "ccsdown";
            }
            JsonArray jsonNodes = CentralConfigServerUtil.getNodes();
            for (int i = 0; i < jsonNodes.length(); ++i) {
                try {
                    final JsonObject jsonNode = jsonNodes.getJsonObject(i);
                    final String secretKey = jsonNode.getString("ccssecretkey");
                    final String server = jsonNode.getString("server");
                    final String port = jsonNode.getString("port");
                    final String jeeContext = jsonNode.getString("jeecontext");
                    final String address = CentralConfigServerUtil.getAddress(server, jeeContext, port);
                    final String protocol = CentralConfigServerUtil.getProtocol(jsonNode);
                    final String url = protocol + address + "/" + CentralConfigServerConstants.REFRESH_CONTEXT + "?action=" + action + "&secretkey=" + secretKey;
                    CentralConfigServerUtil.makeGet(url);
                } catch (Exception ex) {
                    CentralConfigServerUtil.logError(ex);
                }
            }
        } catch (Exception ex) {
            CentralConfigServerUtil.logError(ex);
        }
    }

    /**
     * Null or empty on either side gives false, so a missing secretkey parameter or a node with an
     * empty key never passes; MessageDigest.isEqual compares the UTF-8 bytes without stopping at
     * the first differing byte.
     */
    private static boolean constantTimeEquals(String a, String b) {
        if (a == null || b == null || a.isEmpty() || b.isEmpty()) {
            return false;
        }
        byte[] aBytes = a.getBytes(StandardCharsets.UTF_8);
        byte[] bBytes = b.getBytes(StandardCharsets.UTF_8);
        return MessageDigest.isEqual(aBytes, bBytes);
    }

    /**
     * Builds a node from the hostname, context and hostport query parameters and returns the
     * registered node whose getServerWithPort matches. Returns null when hostname is absent,
     * hostport is not a number or nothing matches. An empty hostport leaves port 0. A hostname
     * containing ':' skips setPort, so the hostname text alone is compared.
     */
    private static CCSClientNode resolveClaimedNode(Context ctx) {
        final String hostname = ctx.queryParam("hostname");
        if (hostname == null) {
            return null;
        }
        final String context = ctx.queryParam("context");
        final CCSClientNode cnode = new CCSClientNode();
        if (context != null && context.length() > 0) {
            cnode.setJeeContext(context);
        }
        cnode.setServer(hostname);
        final String portStr = ctx.queryParam("hostport");
        int port = 0;
        if (portStr != null && portStr.length() > 0) {
            try {
                port = Integer.parseInt(portStr);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (!hostname.contains(":")) {
            cnode.setPort(port);
        }
        final CCSClientNode[] nodes = CentralConfigServerManager.getNodes(false);
        for (final CCSClientNode node : nodes) {
            if (node.getServerWithPort().equals(cnode.getServerWithPort())) {
                return node;
            }
        }
        return null;
    }

    /**
     * Both the registered server name and the request's IP are resolved to address strings before
     * comparing, so a registered hostname matches a request from the IP it resolves to; a name
     * that cannot be resolved is logged and treated as no match.
     */
    private static boolean sourceMatchesNode(Context ctx, CCSClientNode node) {
        try {
            String expectedAddr = InetAddress.getByName(node.getServer()).getHostAddress();
            String actualAddr = InetAddress.getByName(ctx.ip()).getHostAddress();
            return expectedAddr.equals(actualAddr);
        } catch (UnknownHostException e) {
            CentralConfigServerUtil.logError(e);
            return false;
        }
    }

    /**
     * The environment variable wins over the system property; if neither is set, home is null and
     * the string concatenation yields a path starting with "null".
     */
    private static void setLib() {
        String home = System.getenv().get("CFUSION_HOME");
        if (null == home) {
            home = System.getProperty("CFUSION_HOME");
        }
        String lib = home + File.separator + "lib";
        // The manager and this class keep the same path; startServer reads it from here.
        CentralConfigServerManager.libFolder = lib;
        CentralConfigServer.lib = lib;

    }

    private static void subscribeToEndpoints() {

        // Source IP must match the registered node's hostname before the secret key is checked.
        app.before(ctx -> {
            // The filter has no path, so it runs before every route, health checks included; each
            // caller must name a registered node, come from its address and send its key.
            final CCSClientNode node = resolveClaimedNode(ctx);
            if (node == null || !sourceMatchesNode(ctx, node)) {
                // A request naming no registered node, or coming from another address, is rejected
                // as "notregistered" before the key is looked at; only then can "invalidkey"
                // occur.
                throw new ForbiddenResponse("notregistered");
            }
            final String key = ctx.queryParam("secretkey");
            if (!constantTimeEquals(key, node.getSecretKey())) {
                throw new ForbiddenResponse("invalidkey");
            }
        });

        // Serve config
        app.get("/neo/{" + CentralConfigServerConstants.SERVER + "}/{" + CentralConfigServerConstants.PROFILE
                        + "}/{" + CentralConfigServerConstants.VERSION + "}/{filename}",
                ctx -> ctx.result(CentralConfigServerUtil.fetchCFSettingFile(ctx.pathParam(CentralConfigServerConstants.SERVER), ctx.pathParam(CentralConfigServerConstants.PROFILE), ctx.pathParam(CentralConfigServerConstants.VERSION), ctx.pathParam("filename")))
        );

        // get version information
        app.get("/versions/{" + CentralConfigServerConstants.SERVER + "}/{" + CentralConfigServerConstants.PROFILE + "}",
                ctx -> ctx.result(CentralConfigServerUtil.getVersionChanges(ctx.pathParam(CentralConfigServerConstants.SERVER), ctx.pathParam(CentralConfigServerConstants.PROFILE)).toString())
        );

        // Replies "OK" only after deleteVersion returns; if it throws, the exception goes to
        // Javalin instead.
        app.delete("/versions/{" + CentralConfigServerConstants.SERVER + "}/{" + CentralConfigServerConstants.PROFILE + "}/{" + CentralConfigServerConstants.VERSION + "}",
                ctx -> {
                    CentralConfigServerUtil.deleteVersion(ctx.pathParam(CentralConfigServerConstants.SERVER), ctx.pathParam(CentralConfigServerConstants.PROFILE), ctx.pathParam(CentralConfigServerConstants.VERSION));
                    ctx.result("OK");
                }
        );

        // action for version
        app.post("/action/{" + CentralConfigServerConstants.SERVER + "}/{" + CentralConfigServerConstants.PROFILE + "}",
                ctx -> ctx.result(CentralConfigServerUtil.doAction(ctx.pathParam(CentralConfigServerConstants.SERVER), ctx.pathParam(CentralConfigServerConstants.PROFILE), Integer.parseInt(ctx.queryParam("serverid")), ctx.queryParam("action"), ctx.formParam("data")))
        );

        // The path includes the trailing slash, and it still passes through the filter above.
        app.get("/health/",
                ctx -> ctx.result("OK")
        );

        app.get("/health/nodes",
                ctx -> ctx.result(CentralConfigServerUtil.getDownNodes())
        );

        // This read of the latest version is mapped to POST, not GET.
        app.post("/latestversion/{" + CentralConfigServerConstants.SERVER + "}/{" + CentralConfigServerConstants.PROFILE + "}",
                ctx -> ctx.result(CentralConfigServerUtil.getLatestVersion(ctx.pathParam(CentralConfigServerConstants.SERVER), ctx.pathParam(CentralConfigServerConstants.PROFILE)))
        );

        app.get("/env/versions/{" + CentralConfigServerConstants.SERVER + "}",
                ctx -> ctx.result(CentralConfigServerUtil.getEnvVersions(ctx.pathParam(CentralConfigServerConstants.SERVER)))
        );

        // The path carries LOADPROFILE between PROFILE and VERSION. The payload comes from the
        // form fields data, value and oldvalue. Caller details come from the query. A missing or
        // non-numeric serverid makes Integer.parseInt throw before storeCFSettingFile is called.
        app.post("/neo/{" + CentralConfigServerConstants.SERVER + "}/{" + CentralConfigServerConstants.PROFILE
                        + "}/{" + CentralConfigServerConstants.LOADPROFILE + "}/{" + CentralConfigServerConstants.VERSION + "}/{filename}",
                ctx -> {
                    final String version = CentralConfigServerUtil.storeCFSettingFile(ctx.pathParam(CentralConfigServerConstants.SERVER),
                            ctx.pathParam(CentralConfigServerConstants.PROFILE), ctx.pathParam(CentralConfigServerConstants.LOADPROFILE), ctx.pathParam(CentralConfigServerConstants.VERSION), ctx.pathParam("filename"), ctx.formParam("data"),
                            Integer.parseInt(ctx.queryParam("serverid")), ctx.queryParam("username"), ctx.queryParam("key"), ctx.formParam("value"),
                            ctx.formParam("oldvalue"), ctx.queryParam("carmigrationstarted"));
                    // The reply body is the version string storeCFSettingFile returns.
                    ctx.result(version);
                }
        );
    }

    /**
     * Running stopServer when the JVM exits makes sure registered nodes receive the ccsdown
     * broadcast.
     */
    private static void addShutDownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread(
                () -> stopServer()
        ));
    }

    /**
     * Throws if startServer never set app. The status flag is cleared before the app stops, and
     * nodes are told only after it has stopped.
     */
    public static void stopServer() {
        if (app == null) {
            throw new IllegalStateException(RB.getString(CCSCli.class, "CCSCli.server.notrunning"));
        }
        CentralConfigServerUtil.setServerStatus(false);
        app.stop();
        status = "stopped";
        broadcastUpDownMessage(false);
    }

    /**
     * Collects every rule failure and throws a single Exception with all messages joined. Both
     * port numbers are parsed even for a disabled protocol, so a missing or non-numeric port
     * throws NumberFormatException first. Example: http on 8080 and https on 8080 yields the
     * bothportsame message.
     */
    public static void validateProps(Properties _props) throws Exception {
        final StringBuilder errorMsg = new StringBuilder();
        final boolean enablehttpport = Boolean.parseBoolean((String) _props.get("enablehttpport"));
        final int insecurePort = Integer.parseInt((String) _props.get("port"));

        final boolean enablehttpsport = Boolean.parseBoolean((String) _props.get("enablehttpsport"));
        final int securePort = Integer.parseInt((String) _props.get("httpsport"));
        final String keystoreFromPath = (String) _props.get("sslkeystorepath");
        final String keystorePass = (String) _props.get("sslkeystorepass");

        if (enablehttpport && insecurePort == 0) {
            errorMsg.append(RB.getString(CCSCli.class, "CCSCli.props.error.httpportinvalid"));
        }

        if (enablehttpsport && (securePort == 0 || !isValidPath(keystoreFromPath) || keystorePass.isEmpty())) {
            errorMsg.append(RB.getString(CCSCli.class, "CCSCli.props.error.httpsparamsinvalid"));
        }

        if (!enablehttpport && !enablehttpsport) {
            errorMsg.append(RB.getString(CCSCli.class, "CCSCli.props.error.atleastoneprotocol"));
        }

        if (enablehttpport && enablehttpsport) {
            if (insecurePort == securePort) {
                errorMsg.append(RB.getString(CCSCli.class, "CCSCli.props.error.bothportsame"));
            }
        }

        if (errorMsg.length() > 0) {
            throw new Exception(errorMsg.toString());
        }
    }

    /**
     * Checks only that the string parses as a path, not that the keystore file exists; null is
     * caught and gives false.
     */
    private static boolean isValidPath(String path) {
        try {
            Paths.get(path);
        } catch (InvalidPathException | NullPointerException ex) {
            return false;
        }
        return true;
    }

    public static String getStatus() {
        return status;
    }

    /**
     * A missing config file throws from the FileInputStream constructor. An IOException while
     * loading is printed and startup goes on with whatever was read, so validateProps then decides
     * whether to continue.
     */
    private static void startServer() throws Exception {
        final String configFile = lib + File.separator + CentralConfigServerConstants.CONFIG_FOLDER + File.separator + "server.properties";
        final DataInputStream ds = new DataInputStream(new FileInputStream(configFile));
        final Properties _props = new Properties();

        try (ds) {
            _props.load(ds);
        } catch (IOException e) {
            e.printStackTrace();
        }

        validateProps(_props);

        // validateProps has passed by now, so at least one of the two connectors below is added;
        // HTTPS uses the keystore path and password from the same properties.
        app = Javalin.create(config -> {
            config.server(() -> {
                Server server = new Server();
                if (Boolean.parseBoolean((String) _props.get("enablehttpport"))) {
                    ServerConnector connector = new ServerConnector(server);
                    connector.setPort(Integer.parseInt((String) _props.get("port")));
                    server.addConnector(connector);
                }

                if (Boolean.parseBoolean((String) _props.get("enablehttpsport"))) {
                    SslContextFactory sslContextFactory = new SslContextFactory();
                    sslContextFactory.setKeyStorePath((String) _props.get("sslkeystorepath"));
                    sslContextFactory.setKeyStorePassword((String) _props.get("sslkeystorepass"));
                    ServerConnector sslConnector = new ServerConnector(server, sslContextFactory);
                    sslConnector.setPort(Integer.parseInt((String) _props.get("httpsport")));
                    server.addConnector(sslConnector);
                }

                return server;
            });
        }).start();

        // The status changes only after start() returns, so a failed start leaves it as "stopped".
        CentralConfigServerUtil.setServerStatus(true);
        status = "started";
    }
}
