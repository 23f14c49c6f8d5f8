/*
 * Holds one node's host, port, context path and secret key, filled through setters by
 * CentralConfigServerManager.getNodes, and getServerWithPort joins host and port into one string.
 */
package coldfusion.centralconfig.server;

public class CCSClientNode {

    private String server;
    private int port;
    private String jeeContext;
    private String secretKey;

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setJeeContext(String jeeContext) {
        this.jeeContext = jeeContext;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    /**
     * A server containing a colon (an IPv6 literal) is compared alone, whatever its port.
     */
    public String getServerWithPort() {
        if (server.contains(":")) {
            return server;
        }
        return server + ":" + port;
    }
}
