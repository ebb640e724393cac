/*
 * Starts a second copy of the application as a child Java process and copies the child's output
 * into this process's log. The constructor first checks for a mix manager and a Java executable,
 * returning silently if either is missing. It then builds the child's command line from the JVM
 * path, the current class path, four fixed role flags and this process's own arguments, and
 * launches it. Two listener threads drain the child's standard output and error streams; each
 * calls the frame's newSessionDone when its stream ends. Every log line gets a role suffix and,
 * when a mix manager exists, is also sent through it as a comment.
 */
package dj;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Fork a new session
 */
@SuppressWarnings("FieldMayBeFinal")
public class NewSession {
    /**
     * The logger is looked up by DJJFrame's class name, so these messages land in the same logger
     * as the main frame's.
     */
    private static final Logger logger = Logger.getLogger(DJJFrame.class.getName());
    /**
     * Field initializers run before the constructor body, so DJJFrame.getInstance() must already
     * return a frame here; the mix manager itself may still be null, which the constructor checks.
     */
    private MixManager mixManager = DJJFrame.getInstance().getMixManager();

    public void log(String msg) {
        log(Level.INFO, msg);
    }

    /**
     * Each message gets " Screener" or " DJ" appended from Args.isScreener before it is logged and
     * forwarded. A failed forward is only logged as a warning, so callers never see an exception
     * from logging.
     */
    public void log(Level level, String msg) {
        if (Args.isScreener) {
            msg += " Screener";
        } else {
            msg += " DJ";
        }

        logger.log(level, msg);

        if (mixManager != null) {
            try {
                mixManager.sendComment(msg);
            } catch (IOException ex) {
                logger.log(Level.WARNING, "Unable to send comment: " + ex.getMessage());
            }
        }
    }

    public NewSession() throws IOException {
        // Without a mix manager the constructor logs and returns normally; no process is started
        // and the caller gets no exception.
        if (mixManager == null) {
            log("Can't start new session until existing instance is initialized");
            return;
        }

        String[] allArgs = DJJFrame.getInstance().getCommandLineArguments();

        /*
         * Construct subprocess argument list
         */
        String[] cmd = new String[allArgs.length + 9];
        // The array has nine fixed slots (0 to 8) ahead of the copied arguments, so two parent
        // arguments give a length of 11, with the copies in slots 9 and 10.
        cmd[0] = Launcher.getJavaPath();

        // A null path returns before anything is launched, so the remaining slots stay null and
        // are never used.
        if (cmd[0] == null) {
            log("Unable to find path to java!");
            return;
        }

        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = "dj.BackboneTalk";
        cmd[4] = "-newInstance";
        cmd[5] = "-screener";
        cmd[6] = (Args.isScreener) ? "true" : "false";
        cmd[7] = "-enableMultiSessionMenu";
        cmd[8] = (Args.enableMultiSessionMenu) ? "true" : "false";

        log("Command line arguments: " + allArgs.length);

        // The parent's arguments follow the fixed flags unchanged, in their original order.
        for (int i = 0; i < allArgs.length; ++i) {
            cmd[i + 9] = allArgs[i];
        }

        /*
         * Log the command line we are about to run
         */
        String msg = "";

        for (int i = 0; i < cmd.length; ++i) {
            msg += cmd[i] + " ";
        }

        log(msg);

        /*
         * Launch it
         */
        Process p = null;

        try {
            // Passing an array runs the program directly, with no shell, so each element reaches
            // the child as one argument even if it contains spaces.
            p = Runtime.getRuntime().exec(cmd);
        } catch (IOException ex) {
            msg = "Unable to exec new instance:  " + ex.getMessage();
            log(msg);
            // The exec failure is logged and then rethrown as a new IOException carrying the same
            // message.
            throw new IOException(msg);
        }

        // Both streams are read on their own threads so the child is not blocked when an unread
        // pipe buffer fills.
        if (p != null) {
            // log messages from the child at info level
            new ProcOutputListener(p.getInputStream()); // standard output of the child
            new ProcOutputListener(p.getErrorStream()); // error output of the child
        }
    }

    /**
     * Each listener starts itself in its constructor, so creating one is enough to begin reading.
     * It logs every line with an "NI: " prefix until the stream ends or fails.
     */
    class ProcOutputListener extends Thread {

        BufferedReader reader;

        public ProcOutputListener(InputStream stream) {
            reader = new BufferedReader(new InputStreamReader(stream));
            start();
        }
        @Override
        public void run() {
            String line;
            for (;;) {
                try {
                    line = reader.readLine();
                } catch (IOException ex) {
                    log("Can't read from new Instance! " + ex.getMessage());
                    break;
                }
                // A null line means the child closed this stream, which normally happens when it
                // exits.
                if (line == null) {
                    log(Level.WARNING, "readLine returned null!");
                    break;
                } else {
                    log("NI: " + line);
                }
            }
            // Close errors are ignored because the stream is already finished. The frame is
            // notified after the close whether reading ended by end of stream or by an error.
            try {
                reader.close();
            } catch (IOException ex) {
            }
            // output of the sub-instance has ended
            DJJFrame.getInstance().newSessionDone();
        }
    }
}
