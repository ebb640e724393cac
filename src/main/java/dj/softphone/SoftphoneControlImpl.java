/*
 * Runs the softphone as a child Java process and talks to it over its standard streams. start()
 * launches the process with this JVM's classpath and starts a daemon thread that reads its output.
 * The reader passes each output line to handle(), which updates shared state and calls the
 * listeners. Commands go out through send(), which is synchronized on this object; startSoftphone
 * waits on the same monitor until the reader delivers SIPURL. stopSoftphone sets stopping, so a
 * requested exit is not reported as softphoneExited.
 */
package dj.softphone;

import dj.Args;
import dj.ConfigurationDialog;
import dj.DJJFrame;
import dj.Launcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

/**
 * Starts and controls the local softphone program (stubs.Softphone) for one call: a child
 * process driven by lines on its standard input and output.
 *
 * Sent, one a line: microphone NAME, speaker NAME, call NUMBER, listen CALLID ADDRESS, hangup,
 * record received|sent|rtp FILE, stop received|sent, devices, perf true|false,
 * jitter min|max SIZE, visible true|false, testaudio, prefs print|clear, loglevel N, stacktrace.
 * Read back: CONNECTED b, VISIBLE b, MUTED b, MIC data, MICVOLUME data, GAIN,
 * INPUTS and OUTPUTS (names split by tabs), SIPURL url; any other line is the softphone's log.
 */
public class SoftphoneControlImpl {

    /**
     * Copy-on-write lists let the reader thread go through the listeners while other threads add
     * or remove them.
     */
    private final List<SoftphoneListener> listeners = new CopyOnWriteArrayList<SoftphoneListener>();
    private final List<MicrophoneInfoListener> microphoneListeners =
        new CopyOnWriteArrayList<MicrophoneInfoListener>();

    private Process process;
    private PrintWriter toSoftphone;
    private String callId;
    private String sipURL;
    /**
     * Devices from INPUTS are held here and published only when OUTPUTS arrives.
     */
    private String[] inputs = new String[0];
    private volatile boolean connected;
    /**
     * Stays true once any CONNECTED true line has been seen; isRestarting reads it.
     */
    private volatile boolean everConnected;
    private volatile boolean stopping;
    private volatile boolean visible;

    public SoftphoneControlImpl() {
    }

    /**
     * Uploads each file in the user's BackboneTalk/Recordings folder. listFiles returns null if
     * the folder is missing, and that is treated as no files. A failed upload does not stop the
     * loop, so the remaining files are still sent.
     */
    public static void sendRecordings() {
        java.io.File[] files = new java.io.File(System.getProperty("user.home"), "BackboneTalk"
            + java.io.File.separator + "Recordings").listFiles(java.io.File::isFile);
        dj.FileTransferClient client = new dj.FileTransferClient(status -> { });
        for (java.io.File file : files == null ? new java.io.File[0] : files) {
            try {
                client.sendFile(file.getPath(), "recording");
            } catch (IOException e) {
                // logged by FileTransferClient
            }
        }
    }

    public void addSoftphoneListener(SoftphoneListener listener) {
        listeners.add(listener);
    }

    public void removeSoftphoneListener(SoftphoneListener listener) {
        listeners.remove(listener);
    }

    public void addMicrophoneInfoListener(MicrophoneInfoListener listener) {
        microphoneListeners.add(listener);
    }

    public void removeMicrophoneInfoListener(MicrophoneInfoListener listener) {
        microphoneListeners.remove(listener);
    }

    private void log(String message) {
        DJJFrame.log("Softphone " + callId + ": " + message);
    }

    /**
     * Starts the softphone program with the devices of the call (the show mix ones for the
     * show mix softphone).
     */
    private synchronized void start(String callId, boolean isShowMix) throws IOException {
        // The call id is set first because every log line of this softphone includes it.
        this.callId = callId;

        String java = Launcher.getJavaPath();
        if (java == null) {
            throw new IOException("No java program to start the softphone with");
        }

        List<String> command = new ArrayList<String>();
        command.add(java);
        // The home and preferences properties are passed on only when they are set, so the child
        // uses the same home and preferences as this client.
        for (String property : new String[] {"user.home", "java.util.prefs.userRoot"}) {
            if (System.getProperty(property) != null) {
                command.add("-D" + property + "=" + System.getProperty(property));
            }
        }
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("stubs.Softphone");

        // Standard error is merged into standard output, so the single reader thread reads both
        // streams and the child cannot stall on a full error pipe.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Autoflush makes each println reach the child at once.
        toSoftphone = new PrintWriter(new OutputStreamWriter(process.getOutputStream()), true);
        log("started softphone process " + process.pid());

        Thread reader = new Thread(this::readSoftphone, "Softphone " + callId);
        // As a daemon, the reader thread does not keep the JVM running.
        reader.setDaemon(true);
        reader.start();

        String microphone = isShowMix ? Args.showMixMicrophone : Args.microphone;
        String speaker = isShowMix ? Args.showMixSpeaker : Args.speaker;
        // A device that is not set is sent as an empty name.
        send("microphone " + (microphone == null ? "" : microphone));
        send("speaker " + (speaker == null ? "" : speaker));
        send("loglevel " + ConfigurationDialog.getSoftphoneLogLevel());
    }

    private synchronized void send(String command) throws IOException {
        if (isClosed()) {
            throw new IOException("Softphone is not running, can't send " + command);
        }
        toSoftphone.println(command);
        // PrintWriter does not throw on write errors, so checkError, which also flushes, is the
        // only way to learn that a command failed.
        if (toSoftphone.checkError()) {
            throw new IOException("Unable to send to softphone: " + command);
        }
    }

    private void sendAndLog(String command) {
        try {
            send(command);
        } catch (IOException e) {
            log(e.getMessage());
        }
    }

    private void readSoftphone() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            // readLine returns null when the child closes its output, normally because it has
            // exited.
            while ((line = in.readLine()) != null) {
                handle(line);
            }
        } catch (IOException e) {
            log("unable to read from softphone: " + e.getMessage());
        }

        try {
            log("softphone exited with status " + process.waitFor());
        } catch (InterruptedException e) {
        }

        // If the process ends while connected, the listeners are still told it is disconnected.
        setConnected(false);

        // Only an exit that was not asked for through stopSoftphone is reported.
        if (!stopping) {
            for (SoftphoneListener listener : listeners) {
                listener.softphoneExited();
            }
        }
    }

    private void handle(String line) {
        // The line is split at its first space: "CONNECTED true" gives the word "CONNECTED" and
        // the rest "true", while "GAIN" gives an empty rest.
        int space = line.indexOf(' ');
        String word = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? "" : line.substring(space + 1);

        switch (word) {
        case "CONNECTED":
            // parseBoolean returns true only for "true" in any case, and any other text counts as
            // false.
            setConnected(Boolean.parseBoolean(rest));
            break;
        case "VISIBLE":
            visible = Boolean.parseBoolean(rest);
            for (SoftphoneListener listener : listeners) {
                listener.softphoneVisible(visible);
            }
            break;
        case "MUTED":
            log("muted " + rest);
            for (SoftphoneListener listener : listeners) {
                listener.softphoneMuted(Boolean.parseBoolean(rest));
            }
            break;
        case "GAIN":
            log("microphone gain too high");
            for (SoftphoneListener listener : listeners) {
                listener.microphoneGainTooHigh();
            }
            break;
        case "MIC":
            for (MicrophoneInfoListener listener : microphoneListeners) {
                listener.microphoneData(rest);
            }
            break;
        case "MICVOLUME":
            for (MicrophoneInfoListener listener : microphoneListeners) {
                listener.microphoneVolume(rest);
            }
            break;
        case "INPUTS":
            // An empty list gives an empty array, not one empty name.
            inputs = rest.isEmpty() ? new String[0] : rest.split("\t");
            break;
        case "OUTPUTS":
            Args.inputs = inputs;
            Args.outputs = rest.isEmpty() ? new String[0] : rest.split("\t");
            // Device lists are published on the event thread, and only if the main frame exists
            // yet.
            SwingUtilities.invokeLater(() -> {
                if (DJJFrame.getInstance() != null) {
                    DJJFrame.getInstance().setInputAndOutputDevices();
                }
            });
            break;
        case "SIPURL":
            // notifyAll wakes startSoftphone, which is waiting on this monitor for the URL.
            synchronized (this) {
                sipURL = rest;
                notifyAll();
            }
            break;
        default:
            log(line);
        }
    }

    private void setConnected(boolean connected) {
        synchronized (this) {
            // A repeat of the current state is ignored, so listeners see only changes. They are
            // called outside the lock.
            if (this.connected == connected) {
                return;
            }
            this.connected = connected;
            everConnected |= connected;
        }
        for (SoftphoneListener listener : listeners) {
            listener.softphoneConnected(connected);
        }
    }

    /**
     * Starts the softphone and has it call the voice bridge at phoneNumber,
     * with the show mix devices if isShowMix.
     */
    public void callVoiceBridge(String callId, String localAddress, String phoneNumber,
            boolean isShowMix) throws IOException {
        // If the start fails, no call command is sent, and the IOException goes to the caller.
        start(callId, isShowMix);
        send("call " + phoneNumber);
    }

    /**
     * Starts the softphone waiting for a call from the bridge.
     * @return the SIP URL the bridge calls it at
     */
    public String startSoftphone(String callId, String localAddress) throws IOException {
        start(callId, false);
        send("listen " + callId + " " + localAddress);

        synchronized (this) {
            // The wait lasts at most 10 s in 1 s slices. It ends early once the URL arrives or the
            // process dies. wait() releases the monitor, which lets the reader's synchronized
            // block store the URL.
            long end = System.currentTimeMillis() + 10000;
            while (sipURL == null && !isClosed() && System.currentTimeMillis() < end) {
                try {
                    wait(1000);
                } catch (InterruptedException e) {
                }
            }
            if (sipURL == null) {
                throw new IOException("Softphone gave no SIP URL");
            }
            return sipURL;
        }
    }

    /**
     * Hangs up and ends the softphone program; no softphoneExited follows.
     */
    public void stopSoftphone() {
        Process p;
        synchronized (this) {
            // stopping is set before the process is touched, so the reader will not report this
            // exit.
            stopping = true;
            p = process;
        }
        if (p == null || !p.isAlive()) {
            return;
        }

        log("stopping softphone");
        sendAndLog("hangup");
        // Closing the child's input tells it no more commands will come.
        toSoftphone.close();

        try {
            // The child gets 3 s to exit after the hangup, and after that it is destroyed.
            if (!p.waitFor(3, TimeUnit.SECONDS)) {
                log("softphone did not stop, ending it");
                p.destroy();
            }
        } catch (InterruptedException e) {
        }
    }

    public boolean isClosed() {
        return process == null || !process.isAlive();
    }

    /**
     * @return true while the softphone program runs but its call has not come up yet
     */
    public boolean isRestarting() {
        // True from launch until the first connection, unless a stop has been asked for.
        return !isClosed() && !everConnected && !stopping;
    }

    public void shutdown() {
        stopSoftphone();
    }

    public void printPreferences() {
        sendAndLog("prefs print");
    }

    public void clearPreferences() {
        sendAndLog("prefs clear");
    }

    public void setLogLevel(int logLevel) {
        sendAndLog("loglevel " + logLevel);
    }

    public void stackTrace() {
        sendAndLog("stacktrace");
    }

    public void recordReceivedAudio(String fileName) throws IOException {
        send("record received " + fileName);
    }

    public void stopRecordReceivedAudio() throws IOException {
        send("stop received");
    }

    public void recordSentAudio(String fileName) throws IOException {
        send("record sent " + fileName);
    }

    public void stopRecordSentAudio() throws IOException {
        send("stop sent");
    }

    public void recordReceivedRtp(String fileName) throws IOException {
        send("record rtp " + fileName);
    }

    public void getInputAndOutputDevices() throws IOException {
        send("devices");
    }

    public void startPerfMonitor() throws IOException {
        send("perf true");
    }

    public void stopPerfMonitor() throws IOException {
        send("perf false");
    }

    public void setJitterBufferSize(boolean minSize, int size) throws IOException {
        send("jitter " + (minSize ? "min " : "max ") + size);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) throws IOException {
        send("visible " + visible);
        // The local flag changes only if send did not throw.
        this.visible = visible;
    }

    public void testAudio() throws IOException {
        send("testaudio");
    }
}
