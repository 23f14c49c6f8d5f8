package coldfusion.centralconfig.server;

public class CentralConfigServerConstants {

    // Path on a node that takes action and secretkey.
    public static final String REFRESH_CONTEXT = "ccsrefresh";

    // Path parameter names of the routes.
    public static final String SERVER = "server";
    public static final String PROFILE = "profile";
    public static final String VERSION = "version";
    public static final String LOADPROFILE = "loadprofile";

    // Under the library folder.
    public static final String CONFIG_FOLDER = "config";
}
