/*
 * Integration tests that run CentralConfigServer.main in a child JVM with its own temporary home,
 * drive it through standard input or program arguments, and query it over HTTP. One server,
 * started once for the class, is shared by most tests, while two tests start their own. An
 * in-process HttpServer in the node lists records each request it receives, so tests can check
 * what the server sends to nodes and which nodes it reports as down. Tests that store files use a
 * profile of their own, so what is asserted about p holds in any run order.
 */
package coldfusion.centralconfig.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.centralconfig.server.cli.CCSCli;
import coldfusion.util.RB;

import com.restfb.json.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The shared server's nodes: 127.0.0.2:1 (closed), a stand-in, ::1 and 127.0.0.1:7001, as which the
 * setting-file tests call; app/p holds versions 1 (a) and 2 (a, b).
 */
class CentralConfigServerTest {

    /**
     * Handler threads add request URIs while test threads read, hence a concurrent list.
     */
    private static final List<String> told = new CopyOnWriteArrayList<>();
    /**
     * It answers 204 with no body to every path, so it counts as a node that is up.
     */
    private static HttpServer standin;
    private static Ccs ccs;

    // CentralConfigServer.main in a JVM of its own with a temporary home, as the program runs.
    static final class Ccs implements AutoCloseable {
        /**
         * The port is picked before the child starts and written into server.properties in place
         * of PORT.
         */
        final int port = freePort();
        final Path config;
        final Process process;
        final Thread reader;
        final List<String> lines = new CopyOnWriteArrayList<>();

        /**
         * Under a new temporary folder T this lays out T/lib/config, writes the two files there
         * and passes T as CFUSION_HOME; an empty nodes argument gives the list [].
         */
        Ccs(String properties, String nodes, String... args) throws IOException {
            config = Files.createDirectories(Files.createTempDirectory("ccs").resolve("lib/config"));
            Files.writeString(config.resolve("server.properties"), properties.replace("PORT", "" + port));
            Files.writeString(config.resolve("nodes.json"), "[" + nodes + "]");
            final ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                    "-DCFUSION_HOME=" + config.getParent().getParent(), CentralConfigServer.class.getName());
            // Extra arguments follow the main class name, so they reach main as program arguments
            // rather than as input lines.
            builder.command().addAll(List.of(args));
            // The child gets no CFUSION_HOME environment variable, leaving the -D property as the
            // only home it is given.
            builder.environment().remove("CFUSION_HOME");
            // Error output is merged in, so the red failure messages the CLI prints also land in
            // lines.
            process = builder.redirectErrorStream(true).start();
            // Draining output on its own thread keeps the child from blocking on a full pipe; the
            // stream ends when the process exits.
            reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream())).lines().forEach(lines::add));
            reader.start();
        }

        // Sends a command, then waits for a line that ends with text (after the prompt, maybe).
        void send(String command, String text) throws Exception {
            process.getOutputStream().write((command + "\n").getBytes());
            process.getOutputStream().flush();
            // It polls up to 300 times at 100 ms, about 30 seconds, over every line seen so far,
            // earlier commands' output included; with empty text any line matches, so it returns
            // once anything has been printed.
            for (int i = 0; i < 300 && lines.stream().noneMatch(line -> line.endsWith(text)); i++) {
                Thread.sleep(100);
            }
            assertTrue(lines.stream().anyMatch(line -> line.endsWith(text)), String.join("\n", lines));
        }

        // Waits for the process to end and returns all that it printed.
        String output() throws InterruptedException {
            assertTrue(process.waitFor(30, TimeUnit.SECONDS));
            reader.join();
            return String.join("\n", lines);
        }

        String request(String host, String method, String pathAndQuery, String form) throws Exception {
            // The form body is sent with every method, GET and DELETE included, and an IPv6 host
            // must be bracketed, as [::1].
            final HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://" + host + ":" + port + pathAndQuery))
                    .header("Content-Type", "application/x-www-form-urlencoded").method(method, HttpRequest.BodyPublishers.ofString(form)).build(),
                    HttpResponse.BodyHandlers.ofString());
            // The result is status and body in one string, for example 200 OK or 403 invalidkey.
            return response.statusCode() + " " + response.body();
        }

        @Override
        public void close() {
            process.destroy();
        }
    }

    static String node(String server, int port, String key) {
        // The port is written as a JSON string, which getNodes parses with Integer.parseInt, and
        // jeecontext is empty so addresses carry no context path.
        return "{\"server\":\"" + server + "\",\"port\":\"" + port + "\",\"jeecontext\":\"\",\"ccssecretkey\":\"" + key + "\"}";
    }

    static int freePort() throws IOException {
        // Binding port 0 on loopback lets the system assign a free port, which is read and then
        // released when the socket closes.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    // Starts a server, HTTP alone, at the interactive prompt.
    static Ccs started(String nodes) throws Exception {
        final Ccs started = new Ccs("enablehttpport=true\nport=PORT\nenablehttpsport=false\nhttpsport=0\n", nodes);
        // This waits for the CLI's start line: the bundle text, a space and the port.
        started.send("start", "Server started on port " + started.port);
        return started;
    }

    @BeforeAll
    static void start() throws Exception {
        standin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        standin.createContext("/", exchange -> {
            told.add(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(204, -1);
        });
        standin.start();
        ccs = started(node("127.0.0.2", 1, "closedkey") + "," + node("127.0.0.1", standin.getAddress().getPort(), "standinkey") + ","
                + node("::1", 1, "ipv6key") + "," + node("127.0.0.1", 7001, "nodekey"));
        // Version 0 has no folder, so this makes version 1 with a holding a0; the next store makes
        // version 2 with a copied and b holding b1.
        store("p", "0", "a", "");
        store("p", "1", "b", "");
    }

    @AfterAll
    static void stop() {
        ccs.close();
        standin.stop(0);
    }

    // Sends a request to the shared server as the node 127.0.0.1:7001.
    private static String call(String method, String pathAndQuery, String form) throws Exception {
        return ccs.request("127.0.0.1", method, pathAndQuery + (pathAndQuery.contains("?") ? "&" : "?") + "hostname=127.0.0.1&hostport=7001&secretkey=nodekey", form);
    }

    private static String get(String path) throws Exception {
        return call("GET", path, "");
    }

    // Stores file, holding its name and the version it was loaded from.
    private static String store(String profile, String loaded, String file, String query) throws Exception {
        // The data is the file name followed by the loaded version, so loading b from version 1
        // sends b1, and a later fetch shows which store a file came from.
        return call("POST", "/neo/app/" + profile + "/" + profile + "/" + loaded + "/" + file + "?serverid=1&username=admin&key=k" + query,
                "data=" + file + loaded + "&value=v&oldvalue=o");
    }

    @Test
    void startStatusStopAtThePromptTellEveryNode() throws Exception {
        final String refresh = "/" + CentralConfigServerConstants.REFRESH_CONTEXT + "?action=";
        try (Ccs own = started(node("127.0.0.2", 1, "k") + "," + node("127.0.0.1", standin.getAddress().getPort(), "otherkey"))) {
            // Starting has already made the server call standin with action ccsup and the key
            // standin has in this server's node list.
            assertTrue(told.contains(refresh + "ccsup&secretkey=otherkey"), told.toString());
            own.send("status", "> started");
            assertEquals("started", Files.readString(own.config.resolve("server.status")));
            assertEquals("200 OK", own.request("127.0.0.1", "GET", "/health/?hostname=127.0.0.1&hostport=" + standin.getAddress().getPort() + "&secretkey=otherkey", ""));
            own.send("stop", "Server stopped.");
            own.send("status", "> stopped");
            assertEquals("stopped", Files.readString(own.config.resolve("server.status")));
            assertTrue(told.contains(refresh + "ccsdown&secretkey=otherkey"), told.toString());
            // Empty text matches at once, and output then waits for the process to end after exit.
            own.send("exit", "");
            own.output();
        }
    }

    @Test
    void failedCommandsPrintWhyAndTheServerStaysStopped() throws Exception {
        final String[][] cases = {
            {"enablehttpport=false\nport=1\nenablehttpsport=false\nhttpsport=2\n", "CCSCli.props.error.atleastoneprotocol"},
            {"enablehttpport=true\nport=1\nenablehttpsport=true\nhttpsport=1\nsslkeystorepath=ks\nsslkeystorepass=pw\n", "CCSCli.props.error.bothportsame"}};
        for (final String[] c : cases) {
            // Each case runs stop, start and status as program arguments, with a bad
            // server.properties and no nodes.
            final String output = new Ccs(c[0], "", "stop", "start", "status").output();
            assertTrue(output.contains(RB.getString(CCSCli.class, "CCSCli.server.notrunning")), output);
            // strip drops whitespace around the bundle text, so contains can find it inside a
            // printed line.
            assertTrue(output.contains(RB.getString(CCSCli.class, c[1]).strip()), output);
            // The last status line shows that the failed start left the server stopped.
            assertTrue(output.endsWith("stopped"), output);
        }
    }

    @Test
    void healthNodesListsTheNodesThatDoNotAnswer() throws Exception {
        final String down = get("/health/nodes");
        assertTrue(down.contains("\"127.0.0.2:1\""), down);
        assertFalse(down.contains(":" + standin.getAddress().getPort()), down);
    }

    @Test
    void requestsAreCheckedBySourceAddressAndSecretKey() throws Exception {
        final String standinHealth = "/health/?hostname=127.0.0.1&hostport=" + standin.getAddress().getPort() + "&secretkey=";
        assertEquals("200 OK", ccs.request("127.0.0.1", "GET", standinHealth + "standinkey", ""));
        assertEquals("403 invalidkey", ccs.request("127.0.0.1", "GET", standinHealth + "wrong", ""));
        // A missing secretkey parameter gets the same invalidkey answer as a wrong one.
        assertEquals("403 invalidkey", ccs.request("127.0.0.1", "GET", standinHealth, ""));
        assertEquals("403 notregistered", ccs.request("127.0.0.1", "GET", "/health/?hostname=127.0.0.1&hostport=1&secretkey=nodekey", ""));
        // 127.0.0.2 is registered, but the request comes from 127.0.0.1.
        assertEquals("403 notregistered", ccs.request("127.0.0.1", "GET", "/health/?hostname=127.0.0.2&hostport=1&secretkey=closedkey", ""));
        // An IPv6 node matches whatever port it claims.
        assertEquals("200 OK", ccs.request("[::1]", "GET", "/health/?hostname=::1&hostport=9&secretkey=ipv6key", ""));
    }

    @Test
    void storedVersionsKeepTheLoadedFiles() throws Exception {
        // Version 2's a is the copy of version 1's a0, and b is the b1 from the second store;
        // version 1 predates b, hence 404.
        assertEquals("200 a0", get("/neo/app/p/2/a"));
        assertEquals("200 b1", get("/neo/app/p/2/b"));
        assertTrue(get("/neo/app/p/1/b").startsWith("404"));
    }

    @Test
    void storeDuringMigrationStaysInTheGivenVersion() throws Exception {
        // Both stores target version 1 of a profile with no versions; the second neither copies
        // nor bumps the number, so a keeps the a1 written first.
        assertEquals("200 1", store("migration", "1", "a", "&carmigrationstarted=true"));
        assertEquals("200 1", store("migration", "1", "b", "&carmigrationstarted=true"));
        assertEquals("200 a1", get("/neo/app/migration/1/a"));
    }

    @Test
    void versionsListEachVersionWithItsChanges() throws Exception {
        final JsonObject versions = new JsonObject(get("/versions/app/p").substring(4));
        assertEquals(2, versions.length());
        // Version 2's log holds the single store of b.
        final JsonObject change = versions.getJsonArray("2").getJsonObject(0);
        assertEquals("b", change.getString("filename"));
    }

    @Test
    void latestVersionAndEnvVersions() throws Exception {
        assertEquals("200 2", call("POST", "/latestversion/app/p", ""));
        // A profile with no folder reports 0, and an unknown server gets an empty object.
        assertEquals("200 0", call("POST", "/latestversion/app/none", ""));
        assertTrue(get("/env/versions/app").contains("\"p\":2"));
        assertEquals("200 {}", get("/env/versions/unknown"));
    }

    @Test
    void restoreCopiesAnOldVersionIntoANewOne() throws Exception {
        store("restore", "0", "a", "");
        // Profile restore has only version 1, so restoring data=1 makes version 2 holding a0.
        assertEquals("200 2", call("POST", "/action/app/restore?serverid=1&action=restore", "data=1"));
        assertEquals("200 a0", get("/neo/app/restore/2/a"));
        // Any action other than restore is answered 400.
        assertTrue(call("POST", "/action/app/restore?serverid=1&action=unknown", "data=1").startsWith("400"));
    }

    @Test
    void deleteRemovesAVersionAndItsChanges() throws Exception {
        store("delete", "0", "a", "");
        assertEquals("200 OK", call("DELETE", "/versions/app/delete/1", ""));
        assertTrue(get("/neo/app/delete/1/a").startsWith("404"));
        assertTrue(call("DELETE", "/versions/app/delete/1", "").startsWith("404"));
        // A version made again under that number starts with none of the deleted one's changes.
        store("delete", "0", "b", "");
        assertEquals(1, new JsonObject(get("/versions/app/delete").substring(4)).getJsonArray("1").length());
    }
}
