/*
 * Runs server commands typed one per line at a prompt or passed as program arguments, sending each
 * to one dispatcher that starts, stops or reports on the server and prints help for anything else.
 */
package coldfusion.centralconfig.server.cli;

import coldfusion.centralconfig.server.CentralConfigServer;
import coldfusion.centralconfig.server.CentralConfigServerManager;
import coldfusion.util.RB;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.fusesource.jansi.Ansi;

public class CCSCli {

    // One command per line until exit or the end of input.
    public static void interactiveMode() throws IOException {
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        while (true) {
            System.out.print(RB.getString(CCSCli.class, "CCSCli.prompt"));
            System.out.flush();
            final String line = in.readLine();
            if (line == null || "exit".equals(line.trim())) {
                return;
            }
            // A blank line trims to empty and falls to the default branch, which prints help.
            runCommand(line.trim());
        }
    }

    public static void nonInteractiveMode(String[] args) {
        for (final String arg : args) {
            runCommand(arg);
        }
    }

    // A command that throws prints its message in red; the next command still runs.
    private static void runCommand(String command) {
        try {
            switch (command) {
                case "start":
                    // The node list is reread from nodes.json before each start, so edits made
                    // while the server was stopped take effect.
                    CentralConfigServerManager.getNodes(true);
                    CentralConfigServer.initServer();
                    System.out.println(RB.getString(CCSCli.class, "CCSCli.server.started") + " " + CentralConfigServer.getCCSPort());
                    break;
                case "stop":
                    CentralConfigServer.stopServer();
                    System.out.println(RB.getString(CCSCli.class, "CCSCli.server.stopped"));
                    break;
                case "status":
                    System.out.println(CentralConfigServer.getStatus());
                    break;
                default:
                    System.out.println(RB.getString(CCSCli.class, "CCSCli.help"));
            }
        } catch (Exception ex) {
            // Catching Exception also covers unchecked ones, such as the UncheckedIOException
            // thrown when nodes.json cannot be read.
            System.err.println(Ansi.ansi().fgRed().a(ex.getMessage()).reset());
        }
    }
}
