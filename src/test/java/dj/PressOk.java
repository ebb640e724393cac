package dj;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.swing.JTextArea;

/**
 * Runs the program in a child JVM of a test, printing and closing each MessageDialog
 * as a user pressing OK would.
 */
public class PressOk {

    public static void main(String[] args) throws Exception {
        Thread presser = new Thread(() -> {
            while (true) {
                for (Window window : Window.getWindows()) {
                    // The isShowing check keeps a disposed dialog from being printed again on the
                    // next pass.
                    if (window instanceof MessageDialog && window.isShowing()) {
                        JTextArea text = TestSupport.find(JTextArea.class, t -> t.getTopLevelAncestor() == window);
                        // Newlines are replaced, so each message is a single output line starting
                        // with "MESSAGE:".
                        System.out.println("MESSAGE: " + text.getText().replace('\n', ' '));
                        TestSupport.onEdt(window::dispose);
                    }
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // Daemon, so the endless loop does not keep the child JVM alive once the program ends.
        presser.setDaemon(true);
        presser.start();
        BackboneTalk.main(args);
    }

    /**
     * Runs that main class (PressOk, or one that calls PressOk.main) with these arguments in a
     * child JVM with its own home.
     * @return the child's exit code and output
     */
    public static String[] run(Class<?> main, String... args) throws Exception {
        String home = Files.createTempDirectory("bt-child").toString();
        // Six fixed entries come before the program arguments.
        String[] command = new String[args.length + 6];
        command[0] = Launcher.getJavaPath();
        command[1] = "-Duser.home=" + home;
        // Its own preferences root, so the child neither reads nor changes the test JVM's stored
        // settings.
        command[2] = "-Djava.util.prefs.userRoot=" + home + "/prefs";
        command[3] = "-cp";
        command[4] = System.getProperty("java.class.path");
        command[5] = main.getName();
        System.arraycopy(args, 0, command, 6, args.length);
        File output = new File(home, "output.txt");
        // stderr is merged into a file instead of a pipe, so the child never blocks on a full pipe
        // that nobody reads.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
        boolean exited = process.waitFor(90, TimeUnit.SECONDS);
        if (!exited) {
            // A child that hangs is killed and awaited, so its output file is complete when it is
            // read.
            process.destroyForcibly().waitFor();
        }
        return new String[] {exited ? String.valueOf(process.exitValue()) : "still running",
            Files.readString(output.toPath())};
    }
}
