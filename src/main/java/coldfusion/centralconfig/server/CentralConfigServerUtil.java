/*
 * Keeps central configuration on disk under libFolder/config: the node list, a server status file,
 * and for each server and profile a set of numbered version folders, each with a changes log
 * beside it. Version numbers come only from listing all-digit folder names, and a new version
 * takes the highest plus one. The methods that create or delete versions are synchronized on the
 * class, so two such calls in one process cannot pick the same number. Missing files and unknown
 * actions throw Javalin's NotFoundResponse and BadRequestResponse, which the tests see as 404 and
 * 400.
 */
package coldfusion.centralconfig.server;

import static coldfusion.centralconfig.server.CentralConfigServerConstants.CONFIG_FOLDER;
import static coldfusion.centralconfig.server.CentralConfigServerManager.libFolder;

import com.restfb.json.JsonArray;
import com.restfb.json.JsonObject;

import io.javalin.http.BadRequestResponse;
import io.javalin.http.NotFoundResponse;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * Setting files lie at server/profile/version/filename under the config folder, and the changes
 * that made a version in server/profile/version.json.
 */
public class CentralConfigServerUtil {

    public static JsonArray getNodes() {
        try {
            // The file is read afresh on each call, and an IOException is rethrown unchecked so
            // callers need not declare it.
            return new JsonArray(Files.readString(Paths.get(libFolder, CONFIG_FOLDER, "nodes.json")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String getAddress(String server, String jeeContext, String port) {
        return jeeContext.isEmpty() ? server + ":" + port : server + ":" + port + "/" + jeeContext;
    }

    public static String getProtocol(JsonObject jsonNode) {
        return "https".equals(jsonNode.optString("protocol")) ? "https://" : "http://";
    }

    // Throws when no HTTP answer comes back; any status is an answer.
    public static void makeGet(String url) throws IOException {
        // getResponseCode is what sends the request and waits for it; the timeouts bound each
        // phase to five seconds, and the finally block disconnects whether or not it throws.
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try {
            connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    public static void logError(Exception ex) {
        LoggerFactory.getLogger(CentralConfigServer.class).error(ex.getMessage(), ex);
    }

    // The addresses of the nodes that give no HTTP answer, as a JSON array.
    public static String getDownNodes() {
        final JsonArray jsonNodes = getNodes();
        final JsonArray down = new JsonArray();
        for (int i = 0; i < jsonNodes.length(); ++i) {
            final JsonObject jsonNode = jsonNodes.getJsonObject(i);
            final String address = getAddress(jsonNode.getString("server"), jsonNode.getString("jeecontext"), jsonNode.getString("port"));
            try {
                makeGet(getProtocol(jsonNode) + address);
            } catch (IOException ex) {
                down.put(address);
            }
        }
        return down.toString();
    }

    public static void setServerStatus(boolean started) {
        try {
            // The file is overwritten with started or stopped each time, and the tests read it
            // back as the status.
            Files.writeString(Paths.get(libFolder, CONFIG_FOLDER, "server.status"), started ? "started" : "stopped");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes into a new version holding the files of the version the node loaded, or, during a
     * migration, into version itself.
     */
    public static synchronized String storeCFSettingFile(String server, String profile, String loadprofile, String version, String filename, String data,
                                                         int serverid, String username, String key, String value, String oldvalue, String carmigrationstarted) throws IOException {
        // Example from the tests: with no versions, storing a loaded from version 0 makes version
        // 1 holding a; then storing b loaded from version 1 makes version 2 with a copy of 1's a
        // plus the new b.
        final Path profileFolder = Paths.get(libFolder, CONFIG_FOLDER, server, profile);
        String target = version;
        // Boolean.parseBoolean is false for null or anything but a case-insensitive true, so the
        // new-version path is taken unless migration is flagged.
        if (!Boolean.parseBoolean(carmigrationstarted)) {
            target = String.valueOf(Integer.parseInt(getLatestVersion(server, profile)) + 1);
            // The source is under loadprofile and the target under profile; copying first lets the
            // write below replace only the one file being stored.
            copyVersion(Paths.get(libFolder, CONFIG_FOLDER, server, loadprofile, version), profileFolder.resolve(target));
        }
        // This is needed on the migration path, where copyVersion did not run and the given
        // version folder may not exist yet.
        Files.createDirectories(profileFolder.resolve(target));
        Files.writeString(profileFolder.resolve(target).resolve(filename), data);
        final JsonObject change = new JsonObject().put("serverid", serverid).put("username", username).put("filename", filename)
                .put("key", key).put("value", value).put("oldvalue", oldvalue).put("time", Instant.now().toString());
        final Path changesFile = profileFolder.resolve(target + ".json");
        // The log is read, extended and rewritten whole, so a version stored several times during
        // a migration collects one entry per store.
        final JsonArray changes = Files.exists(changesFile) ? new JsonArray(Files.readString(changesFile)) : new JsonArray();
        Files.writeString(changesFile, changes.put(change).toString());
        return target;
    }

    public static String fetchCFSettingFile(String server, String profile, String version, String filename) throws IOException {
        final Path file = Paths.get(libFolder, CONFIG_FOLDER, server, profile, version, filename);
        // A missing file, or a folder by that name, gives 404.
        if (!Files.isRegularFile(file)) {
            throw new NotFoundResponse();
        }
        return Files.readString(file);
    }

    public static JsonObject getVersionChanges(String server, String profile) throws IOException {
        final Path profileFolder = Paths.get(libFolder, CONFIG_FOLDER, server, profile);
        final JsonObject versionChanges = new JsonObject();
        // Iterating version folders means a changes file with no folder is left out, and a folder
        // with no changes file maps to an empty array.
        for (final int version : versions(profileFolder)) {
            final Path changesFile = profileFolder.resolve(version + ".json");
            versionChanges.put(String.valueOf(version), Files.exists(changesFile) ? new JsonArray(Files.readString(changesFile)) : new JsonArray());
        }
        return versionChanges;
    }

    public static synchronized void deleteVersion(String server, String profile, String version) throws IOException {
        final Path versionFolder = Paths.get(libFolder, CONFIG_FOLDER, server, profile, version);
        if (!Files.isDirectory(versionFolder)) {
            throw new NotFoundResponse();
        }
        // A version folder holds files alone.
        for (final File file : versionFolder.toFile().listFiles()) {
            // Contents go first because Files.delete fails on a non-empty directory.
            Files.delete(file.toPath());
        }
        Files.delete(versionFolder);
        // Dropping the log matters because deleting the highest version lowers getLatestVersion,
        // so the next store reuses this number.
        Files.deleteIfExists(versionFolder.resolveSibling(version + ".json"));
    }

    // The one action, restore, makes a new version holding the files of version data.
    public static synchronized String doAction(String server, String profile, int serverid, String action, String data) throws IOException {
        if (!"restore".equals(action)) {
            throw new BadRequestResponse();
        }
        final Path profileFolder = Paths.get(libFolder, CONFIG_FOLDER, server, profile);
        // data names the source version in the same profile; in the tests, with only version 1 and
        // data 1, version 2 is made holding 1's files.
        final String version = String.valueOf(Integer.parseInt(getLatestVersion(server, profile)) + 1);
        copyVersion(profileFolder.resolve(data), profileFolder.resolve(version));
        final JsonObject change = new JsonObject().put("serverid", serverid).put("action", action).put("version", data);
        // The new version's log is written fresh with this single entry, which records the source
        // version rather than a file change.
        Files.writeString(profileFolder.resolve(version + ".json"), new JsonArray().put(change).toString());
        return version;
    }

    public static String getLatestVersion(String server, String profile) {
        final List<Integer> versions = versions(Paths.get(libFolder, CONFIG_FOLDER, server, profile));
        // A profile with no numeric folders, or no folder at all, gives 0, so the first version
        // made is 1.
        return versions.isEmpty() ? "0" : String.valueOf(versions.get(versions.size() - 1));
    }

    public static String getEnvVersions(String server) {
        final JsonObject envVersions = new JsonObject();
        // listFiles gives null when the server folder is missing, which yields {}; a profile
        // folder with no versions maps to 0.
        final File[] profiles = Paths.get(libFolder, CONFIG_FOLDER, server).toFile().listFiles(File::isDirectory);
        for (final File profile : profiles == null ? new File[0] : profiles) {
            envVersions.put(profile.getName(), Integer.parseInt(getLatestVersion(server, profile.getName())));
        }
        return envVersions.toString();
    }

    private static List<Integer> versions(Path profileFolder) {
        final List<Integer> versions = new ArrayList<>();
        final File[] folders = profileFolder.toFile().listFiles(File::isDirectory);
        for (final File folder : folders == null ? new File[0] : folders) {
            // Sorting Integer values puts 10 after 9, which string order would not.
            if (folder.getName().matches("\\d+")) {
                versions.add(Integer.valueOf(folder.getName()));
            }
        }
        Collections.sort(versions);
        return versions;
    }

    // A missing source copies nothing.
    private static void copyVersion(Path from, Path to) throws IOException {
        Files.createDirectories(to);
        // Only regular files are copied, not subfolders, and the target folder is made even when
        // there is nothing to copy.
        final File[] files = from.toFile().listFiles(File::isFile);
        for (final File file : files == null ? new File[0] : files) {
            Files.copy(file.toPath(), to.resolve(file.getName()));
        }
    }
}
