/*
 * Starts the stand-ins of the outside servers that Backbone Talk talks to, all on 127.0.0.1,
 * and reads the tester's commands from the console (type "help").
 *
 * java -cp target/backbone-talk.jar stubs.StandIns [-webPort 8080] [-webRoot stubs/web]
 *      [-firstServerPort 5070] [-watchdogPort 5555]
 */
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

public class StandIns {

    private static final Map<String, Consumer<String[]>> commands = new TreeMap<String, Consumer<String[]>>();

    public static int webPort = 8080;
    public static File webRoot = new File("stubs/web");
    public static int firstServerPort = 5070;
    /** The watchdog stand-in's port (-watchdogPort), the client's -watchdogServerPort. */
    public static int watchdogPort = 5555;
    /** The password the voice bridge stand-in expects (-bridgePassword), none if null. */
    public static String bridgePassword;

    public static synchronized void log(String message) {
        System.out.println(message);
    }

    /**
     * Adds a console command; the action gets the words typed after its name.
     */
    public static void addCommand(String name, Consumer<String[]> action) {
        commands.put(name, action);
    }

    public static void main(String[] args) throws IOException {
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("-webPort")) {
                webPort = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("-webRoot")) {
                webRoot = new File(args[i + 1]);
            } else if (args[i].equals("-firstServerPort")) {
                firstServerPort = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("-watchdogPort")) {
                watchdogPort = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("-bridgePassword")) {
                bridgePassword = args[i + 1];
            }
        }
        start();
        log("Stand-ins started: web " + webPort + ", first server port " + firstServerPort
            + ". Commands: " + commands.keySet());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null) {
            command(line);
        }
    }

    /**
     * Carries out one line typed on the console.
     */
    public static void command(String line) {
        String[] words = line.trim().split("\\s+");
        Consumer<String[]> action = commands.get(words[0]);
        if (action == null) {
            log("Commands: " + commands.keySet());
            return;
        }
        try {
            action.accept(Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            log(words[0] + ": " + e);
        }
    }

    /**
     * Starts every stand-in with the ports above.
     */
    public static void start() throws IOException {
        new ConfigWebServer(webPort, webRoot);
        VoiceBridge.start();
        new WatchdogServer(watchdogPort);
        new EchoServer(firstServerPort + 4);
        new VoipApiServer(firstServerPort + 9);
        new FileTransferServer(firstServerPort + 8);
    }
}
