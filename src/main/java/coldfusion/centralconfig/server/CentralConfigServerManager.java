package coldfusion.centralconfig.server;

import com.restfb.json.JsonArray;
import com.restfb.json.JsonObject;

public class CentralConfigServerManager {

    public static String libFolder;
    private static CCSClientNode[] nodes;

    // Reads nodes.json again on refresh.
    public static synchronized CCSClientNode[] getNodes(boolean refresh) {
        if (refresh || nodes == null) {
            final JsonArray nodesstr = CentralConfigServerUtil.getNodes();
            final CCSClientNode[] read = new CCSClientNode[nodesstr.length()];
            for (int i = 0; i < nodesstr.length(); ++i) {
                final JsonObject jobj = nodesstr.getJsonObject(i);
                read[i] = new CCSClientNode();
                read[i].setServer(jobj.getString("server"));
                read[i].setPort(Integer.parseInt(jobj.getString("port")));
                read[i].setJeeContext(jobj.getString("jeecontext"));
                read[i].setSecretKey(jobj.getString("ccssecretkey"));
            }
            nodes = read;
        }
        return nodes;
    }
}
