/*
 * Caches the node list from nodes.json in a static array, built on first use or on request, and
 * holds the library folder path that CentralConfigServerUtil resolves its files under.
 */
package coldfusion.centralconfig.server;

import com.restfb.json.JsonArray;
import com.restfb.json.JsonObject;

public class CentralConfigServerManager {

    public static String libFolder;
    private static CCSClientNode[] nodes;

    // Reads nodes.json again on refresh.
    public static synchronized CCSClientNode[] getNodes(boolean refresh) {
        if (refresh || nodes == null) {
            final JsonArray jsonNodes = CentralConfigServerUtil.getNodes();
            final CCSClientNode[] read = new CCSClientNode[jsonNodes.length()];
            for (int i = 0; i < jsonNodes.length(); ++i) {
                final JsonObject jsonNode = jsonNodes.getJsonObject(i);
                read[i] = new CCSClientNode();
                read[i].setServer(jsonNode.getString("server"));
                // The port is a JSON string; a non-numeric one throws before nodes is reassigned,
                // so the earlier array stays cached.
                read[i].setPort(Integer.parseInt(jsonNode.getString("port")));
                read[i].setJeeContext(jsonNode.getString("jeecontext"));
                read[i].setSecretKey(jsonNode.getString("ccssecretkey"));
            }
            nodes = read;
        }
        return nodes;
    }
}
