/*
 * Stands in for the outside softphone program that Backbone Talk starts as a child process
 * (dj.softphone.SoftphoneControlImpl). It places the call it is given to the voice bridge
 * stand-in's SIP port (TCP: "INVITE <number>", answer "200 OK <port>", "BYE"), sends 20 ms
 * frames of 8 kHz 16-bit audio (microphone, or silence) in RTP packets to that port and takes
 * what comes back, until told to hang up, its input closes or the bridge ends the call; then it
 * exits. It answers the commands read on its standard input, one a line (see
 * SoftphoneControlImpl); its replies and its log go to standard output.
 */
package stubs;

import java.awt.BorderLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class Softphone {

    private static final AudioFormat FORMAT = new AudioFormat(8000, 16, 1, true, true);
    private static final int FRAME = 320;
    private static final int HEADER = 12;

    private static final Preferences prefs = Preferences.userRoot().node("stubs/Softphone");
    private static final Map<String, RandomAccessFile> recordings = new HashMap<String, RandomAccessFile>();

    private static int logLevel = prefs.getInt("logLevel", 3);
    private static String microphone = "";
    private static String speaker = "";
    private static Socket sip;
    private static DatagramSocket media;
    private static volatile SocketAddress remote;
    private static volatile boolean hungUp, muted, perf;
    private static volatile long sent, received;
    private static String callText;
    private static JFrame window;
    private static final JLabel status = new JLabel("Not in a call");

    public static void main(String[] args) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.equals("hangup")) {
            log(8, "Command: " + line);
            int space = line.indexOf(' ');
            try {
                command(space < 0 ? line : line.substring(0, space), space < 0 ? "" : line.substring(space + 1));
            } catch (Exception e) {
                say(line + " failed: " + e);
            }
        }
        hangUp();
        System.exit(0);
    }

    private static void say(String text) {
        System.out.println(text);
    }

    private static void log(int level, String text) {
        if (level <= logLevel) {
            say(text);
        }
    }

    private static void command(String word, String rest) throws Exception {
        switch (word) {
        case "microphone":
        case "speaker":
            if (word.equals("microphone")) {
                microphone = rest;
            } else {
                speaker = rest;
            }
            if (!rest.isEmpty()) {
                prefs.put(word, rest);
            }
            break;
        case "call":
            new Thread(() -> call(rest), "Call").start();
            break;
        case "listen":
            listen(rest.split(" ")[0], rest.split(" ")[1]);
            break;
        case "record":
            record(rest.substring(0, rest.indexOf(' ')), rest.substring(rest.indexOf(' ') + 1));
            break;
        case "stop":
            stopRecording(rest);
            break;
        case "devices":
            say("INPUTS " + String.join("\t", devices(TargetDataLine.class)));
            say("OUTPUTS " + String.join("\t", devices(SourceDataLine.class)));
            break;
        case "perf":
            perf = Boolean.parseBoolean(rest);
            say("Performance monitor " + (perf ? "started" : "stopped"));
            break;
        case "jitter":
            String[] words = rest.split(" ");
            prefs.putInt(words[0] + "JitterBufferSize", Integer.parseInt(words[1]));
            say("Jitter buffer " + words[0] + " size set to " + words[1]);
            break;
        case "visible":
            setVisible(Boolean.parseBoolean(rest));
            break;
        case "testaudio":
            new Thread(Softphone::testAudio, "TestAudio").start();
            break;
        case "prefs":
            if (rest.equals("clear")) {
                prefs.clear();
                say("Preferences " + prefs.absolutePath() + " cleared");
            } else {
                say("Preferences " + prefs.absolutePath() + ":" + (prefs.keys().length == 0 ? " none" : ""));
                for (String key : prefs.keys()) {
                    say("    " + key + "=" + prefs.get(key, ""));
                }
            }
            break;
        case "loglevel":
            logLevel = Integer.parseInt(rest);
            prefs.putInt("logLevel", logLevel);
            say("Log level set to " + logLevel);
            break;
        case "stacktrace":
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                say("Thread \"" + thread.getKey().getName() + "\" " + thread.getKey().getState());
                for (StackTraceElement frame : thread.getValue()) {
                    say("    at " + frame);
                }
            }
            break;
        default:
            say("Unknown command: " + word + " " + rest);
        }
    }

    /**
     * Calls sip:<callId>@<host>:<port> ... at the bridge, retrying once a second until it answers.
     */
    private static void call(String phoneNumber) {
        String address = phoneNumber.split(" ")[0];
        String host = address.substring(address.indexOf('@') + 1, address.lastIndexOf(':'));
        int port = Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
        boolean first = true;
        while (!hungUp) {
            try {
                Socket socket = new Socket(host, port);
                new PrintWriter(socket.getOutputStream(), true).println("INVITE " + phoneNumber);
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                String answer = reader.readLine();
                if (answer == null || !answer.startsWith("200 ")) {
                    socket.close();
                    throw new IOException("answer " + answer);
                }
                say("Call " + phoneNumber + " answered: " + answer);
                inCall(socket, reader, new InetSocketAddress(host, Integer.parseInt(answer.split(" ")[2])));
                return;
            } catch (IOException e) {
                if (first) {
                    say("Unable to call " + host + ":" + port + " (" + e.getMessage() + "), retrying once a second");
                    first = false;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                }
            }
        }
    }

    /**
     * For the old way: waits for the bridge to call this softphone.
     */
    private static void listen(String callId, String localAddress) throws IOException {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(localAddress));
        say("SIPURL sip:" + callId + "@" + localAddress + ":" + server.getLocalPort());
        new Thread(() -> {
            try {
                Socket socket = server.accept();
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                say("Incoming call: " + reader.readLine());
                media = new DatagramSocket(0, InetAddress.getByName(localAddress));
                new PrintWriter(socket.getOutputStream(), true).println("200 OK " + media.getLocalPort());
                inCall(socket, reader, null);
            } catch (IOException e) {
                say("Incoming call failed: " + e.getMessage());
            }
        }, "Listen").start();
    }

    /**
     * Stays in the call until the bridge ends it; audio goes to mediaAddress, or else to where
     * the bridge's audio comes from.
     */
    private static void inCall(Socket socket, BufferedReader reader, SocketAddress mediaAddress) throws IOException {
        synchronized (Softphone.class) {
            if (hungUp) {
                socket.close();
                return;
            }
            sip = socket;
            if (media == null) {
                media = new DatagramSocket();
            }
            remote = mediaAddress;
        }
        say("CONNECTED true");
        callText = "In call, audio to " + (remote == null ? "the caller" : remote);
        new Thread(Softphone::sendAudio, "Send").start();
        new Thread(Softphone::receiveAudio, "Receive").start();
        try {
            while (reader.readLine() != null) {
            }
        } catch (IOException e) {
        }
        if (!hungUp) {
            say("Call ended by the bridge");
            hangUp();
            System.exit(0);
        }
    }

    private static synchronized void hangUp() {
        if (hungUp) {
            return;
        }
        hungUp = true;
        for (String kind : new ArrayList<String>(recordings.keySet())) {
            stopRecording(kind);
        }
        if (sip != null) {
            try {
                new PrintWriter(sip.getOutputStream(), true).println("BYE");
                sip.close();
            } catch (IOException e) {
            }
            media.close();
            say("Hung up after sending " + sent + " and receiving " + received + " packets");
            say("CONNECTED false");
        }
    }

    private static void sendAudio() {
        TargetDataLine line = openLine(TargetDataLine.class, microphone);
        byte[] packet = new byte[HEADER + FRAME];
        ByteBuffer buffer = ByteBuffer.wrap(packet).put(0, (byte) 0x80).put(1, (byte) 96);
        int ssrc = (int) ProcessHandle.current().pid();
        int peak = 0;
        for (int seq = 0; !media.isClosed(); seq++) {
            if (line != null) {
                line.read(packet, HEADER, FRAME);
            } else {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                }
            }
            if (muted) {
                Arrays.fill(packet, HEADER, packet.length, (byte) 0);
            }
            for (int i = HEADER; i < packet.length; i += 2) {
                peak = Math.max(peak, Math.abs(buffer.getShort(i)));
            }
            buffer.putShort(2, (short) seq).putInt(4, seq * FRAME / 2).putInt(8, ssrc);
            try {
                if (remote != null) {
                    media.send(new DatagramPacket(packet, packet.length, remote));
                    sent++;
                    write("sent", packet, HEADER, FRAME);
                }
            } catch (IOException e) {
                log(media.isClosed() ? 9 : 1, "Unable to send audio: " + e.getMessage());
            }
            if (seq % 50 == 49) {
                say("MIC " + peak);
                say("MICVOLUME " + (peak * 100 / 32767));
                if (peak >= 32767) {
                    say("GAIN");
                }
                peak = 0;
                String counts = "Packets sent " + sent + ", received " + received + ", lost " + (sent - received);
                SwingUtilities.invokeLater(() -> status.setText("<html>" + callText + "<br>" + counts));
                if (seq % 250 == 249 && (perf || logLevel >= 5)) {
                    say(counts + ", jitter buffer min " + prefs.getInt("minJitterBufferSize", 0)
                        + " max " + prefs.getInt("maxJitterBufferSize", 0));
                }
            }
        }
        if (line != null) {
            line.close();
        }
    }

    private static void receiveAudio() {
        byte[] buffer = new byte[2048];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                media.receive(packet);
                if (remote == null) {
                    remote = packet.getSocketAddress();
                }
                received++;
                write("rtp", buffer, HEADER, packet.getLength() - HEADER);
                write("received", buffer, HEADER, packet.getLength() - HEADER);
            }
        } catch (IOException e) {
        }
    }

    /**
     * Starts writing an .au file (16-bit linear, 8 kHz, mono) of kind received, sent or rtp.
     */
    private static void record(String kind, String file) throws IOException {
        stopRecording(kind);
        RandomAccessFile au = new RandomAccessFile(file, "rw");
        au.setLength(0);
        for (int value : new int[] {0x2e736e64, 24, -1, 3, 8000, 1}) {
            au.writeInt(value);
        }
        synchronized (recordings) {
            recordings.put(kind, au);
        }
        say("Recording " + kind + " audio to " + file);
    }

    private static void write(String kind, byte[] data, int offset, int length) {
        synchronized (recordings) {
            RandomAccessFile au = recordings.get(kind);
            try {
                if (au != null && length > 0) {
                    au.write(data, offset, length);
                }
            } catch (IOException e) {
                say("Unable to record " + kind + " audio: " + e.getMessage());
                stopRecording(kind);
            }
        }
    }

    private static void stopRecording(String kind) {
        synchronized (recordings) {
            RandomAccessFile au = recordings.remove(kind);
            if (au == null) {
                return;
            }
            try {
                au.seek(8);
                au.writeInt((int) au.length() - 24);
                au.close();
                say("Stopped recording " + kind + " audio");
            } catch (IOException e) {
                say("Unable to finish " + kind + " recording: " + e.getMessage());
            }
        }
    }

    private static List<String> devices(Class<?> type) {
        List<String> names = new ArrayList<String>();
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            if (AudioSystem.getMixer(info).isLineSupported(new Line.Info(type))) {
                names.add(info.getName());
            }
        }
        return names;
    }

    /**
     * @return the line of the named device (or the default one if none is named), open and
     * started, or null if there is none
     */
    private static <T extends DataLine> T openLine(Class<T> type, String name) {
        DataLine.Info info = new DataLine.Info(type, FORMAT);
        try {
            Line line = null;
            for (Mixer.Info mixer : AudioSystem.getMixerInfo()) {
                if (mixer.getName().equals(name) && AudioSystem.getMixer(mixer).isLineSupported(info)) {
                    line = AudioSystem.getMixer(mixer).getLine(info);
                }
            }
            line = line != null ? line : AudioSystem.getLine(info);
            if (line instanceof TargetDataLine) {
                ((TargetDataLine) line).open(FORMAT);
            } else {
                ((SourceDataLine) line).open(FORMAT);
            }
            ((DataLine) line).start();
            return type.cast(line);
        } catch (Exception e) {
            log(1, "No " + (type == TargetDataLine.class ? "microphone" : "speaker") + " line "
                + name + ": " + e.getMessage());
            return null;
        }
    }

    private static void testAudio() {
        SourceDataLine line = openLine(SourceDataLine.class, speaker);
        if (line == null) {
            say("Test audio: no speaker line to play a tone on");
            return;
        }
        byte[] tone = new byte[16000];
        for (int i = 0; i < tone.length / 2; i++) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
            tone[2 * i] = (byte) (sample >> 8);
            tone[2 * i + 1] = (byte) sample;
        }
        line.write(tone, 0, tone.length);
        line.drain();
        line.close();
        say("Test audio: played a 1 s 440 Hz tone on " + line.getLineInfo());
    }

    private static void setVisible(boolean visible) {
        SwingUtilities.invokeLater(() -> {
            try {
                if (window == null) {
                    window = new JFrame("Softphone");
                    window.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
                    JCheckBox mute = new JCheckBox("Mute");
                    mute.addActionListener(e -> {
                        muted = mute.isSelected();
                        say("MUTED " + muted);
                    });
                    window.add(status, BorderLayout.CENTER);
                    window.add(mute, BorderLayout.SOUTH);
                    window.addComponentListener(new ComponentAdapter() {
                        public void componentShown(ComponentEvent e) {
                            say("VISIBLE true");
                        }

                        public void componentHidden(ComponentEvent e) {
                            say("VISIBLE false");
                        }
                    });
                    window.setSize(300, 100);
                    window.setLocationRelativeTo(null);
                }
                window.setVisible(visible);
            } catch (RuntimeException e) {
                say("Unable to show the softphone window: " + e);
            }
        });
    }
}
