/*
 * Stand-in for the voice bridge (a jVoiceBridge-style conference server, outside server).
 * Control port N+2: the password line, then one command a line,
 * call set-up requests (key=value lines ending with an empty line); status lines back to the
 * connections of the call's conference (and of an incoming call to those with mic=true):
 * SIPDialer/1.0 <code> <NAME> CallId='..' ConferenceId='..' CallInfo='..' <Key>='<value>' ...
 * SIP port N (TCP): a softphone's call "INVITE <phoneNumber>" (... c=*<conf> callId=<id>) is answered
 * "200 OK <conference receiver port>" and lasts until "BYE" or the socket closes (the bridge ends it
 * with "BYE"); NetworkAddressManager's connects send nothing. UDP echo on the SIP port and on each
 * softphone call's conference receiver port, where the call's RTP is measured for NETWORKINFO.
 * Console: callin <number> [calledNumber], hangup <callId|number>, busy <number>, calls, state.
 */
package stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class VoiceBridge {

    private static final Set<String> SETUP_KEYS = new HashSet<String>(Arrays.asList("phoneNumber", "name",
        "conferenceId", "callId", "voiceDetection", "attenuationWhenSpeaking", "callTimeout",
        "callEstablishedTreatment", "inputTreatment"));
    /** Where recordings named by a relative path go. */
    private static final File RECORDINGS = new File(System.getProperty("java.io.tmpdir"), "bridge-recordings");
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "VoiceBridge timer");
        thread.setDaemon(true);
        return thread;
    });

    private static class Call {
        final String id, info, number;
        String conf, offThresh = "", attenuation = "", inputTreatment;
        boolean incoming, muted, monitored;
        Socket sip;         // the softphone's call
        Receiver media;     // and its conference receiver port
        long start;         // when established
        final List<String[]> treatments = new ArrayList<String[]>();   // one array a playing treatment
        final StringBuilder dtmf = new StringBuilder();

        Call(String id, String conf, String info, String number) {
            this.id = id;
            this.conf = conf;
            this.info = info;
            this.number = number;
        }
    }

    private static class Recording {
        final File file;
        final long start = System.currentTimeMillis();

        Recording(File file) {
            this.file = file;
        }

        public String toString() {
            return file.getPath();
        }
    }

    /**
     * A call's conference receiver port: echoes every packet and measures the RTP packets
     * (loss from the sequence numbers, RFC 3550 interarrival jitter, packets a second).
     */
    private static class Receiver extends UdpEcho {
        int packets, timestamp;
        long first, arrival, firstSeq, seq;
        double jitter;

        Receiver() throws IOException {
            super(0);
        }

        protected void received(DatagramPacket packet) {
            byte[] buf = packet.getData();
            if (packet.getLength() >= 12 && (buf[0] & 0xc0) == 0x80) {
                ByteBuffer rtp = ByteBuffer.wrap(buf);
                rtp(rtp.getShort(2) & 0xffff, rtp.getInt(4), System.currentTimeMillis());
            }
        }

        synchronized void rtp(int sequence, int time, long now) {
            if (packets++ == 0) {
                first = now;
                firstSeq = seq = sequence;
            } else {
                seq += (short) (sequence - seq);
                jitter += (Math.abs(now - arrival - (time - timestamp) / 8.0) - jitter) / 16;
            }
            arrival = now;
            timestamp = time;
        }

        synchronized String info(String callId) {
            long expected = packets == 0 ? 0 : seq - firstSeq + 1;
            return String.format(Locale.ROOT, "%s:%.1f:%d:%d", callId, expected <= packets ? 0.0 : 100.0 * (expected - packets) / expected,
                Math.round(jitter), packets * 1000L / Math.max(1000, arrival - first));
        }
    }

    private static class Control {
        final Socket socket;
        final PrintWriter out;
        final Map<String, String> setup = new LinkedHashMap<String, String>();
        String conference;
        boolean incoming, networkInfo;

        Control(Socket socket) throws IOException {
            this.socket = socket;
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
        }

        synchronized void send(String line) {
            out.println(line);
        }
    }

    private static final List<Control> controls = new CopyOnWriteArrayList<Control>();
    private static final Map<String, Call> calls = new LinkedHashMap<String, Call>();
    private static final Map<String, String> conferences = new TreeMap<String, String>();
    /** "<hearer> hears <source>" -> level */
    private static final Map<String, String> mixes = new TreeMap<String, String>();
    private static final Map<String, String> settings = new TreeMap<String, String>();
    private static final Map<String, Recording> recordings = new TreeMap<String, Recording>();
    private static final Set<String> busyNumbers = new HashSet<String>();
    private static int nextCallId = 1;
    private static ServerSocket sipServer, controlServer;
    private static UdpEcho sipEcho;

    public static synchronized void start() throws IOException {
        open();
        StandIns.addCommand("callin", a -> callIn(a[0], a.length > 1 ? a[1] : "main"));
        StandIns.addCommand("hangup", a -> hangUp(a[0]));
        StandIns.addCommand("busy", a -> busy(a[0]));
        StandIns.addCommand("calls", a -> StandIns.log(state().split("\nconferences:")[0]));
        StandIns.addCommand("state", a -> StandIns.log(state()));
        timer.scheduleAtFixedRate(VoiceBridge::sendNetworkInfo, 2, 2, TimeUnit.SECONDS);
    }

    private static void open() throws IOException {
        int port = StandIns.firstServerPort;
        sipServer = listen(port, VoiceBridge::sip);
        controlServer = listen(port + 2, VoiceBridge::control);
        sipEcho = new UdpEcho(port);
        log("SIP " + port + ", control " + (port + 2));
    }

    /**
     * Drops all connections and calls and opens the ports again (the watchdog's restart).
     * @return whether the ports opened again
     */
    public static synchronized boolean restart() {
        log("restarting");
        close(sipServer);
        close(controlServer);
        close(sipEcho);
        for (Control control : controls) {
            close(control.socket);
        }
        for (Call call : calls.values()) {
            close(call.sip);
            close(call.media);
        }
        for (String key : new ArrayList<String>(recordings.keySet())) {
            stopRecording(key);
        }
        calls.clear();
        conferences.clear();
        mixes.clear();
        settings.clear();
        /*
         * A port whose old socket is still being closed (a moment) is not free at once.
         */
        for (int attempt = 1; ; attempt++) {
            try {
                open();
                return true;
            } catch (IOException e) {
                close(sipServer);
                close(controlServer);
                close(sipEcho);
                if (attempt == 10) {
                    log("unable to restart: " + e);
                    return false;
                }
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    private static void log(String message) {
        StandIns.log("bridge: " + message);
    }

    private static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
        }
    }

    private static void daemon(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static ServerSocket listen(int port, Consumer<Socket> handler) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon("VoiceBridge " + port, () -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    daemon("VoiceBridge " + port + " connection", () -> handler.accept(socket));
                }
            } catch (IOException e) {
            }
        });
        return server;
    }

    private static BufferedReader reader(Socket socket) throws IOException {
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    }

    private static void control(Socket socket) {
        Control control = null;
        try (BufferedReader in = reader(socket)) {
            control = new Control(socket);
            String line = in.readLine();
            String password = StandIns.bridgePassword;
            if (line != null && password != null && !password.equals(line)) {
                log("wrong password from port " + socket.getPort());
                control.send("SIPDialer/1.0 888 INFO Info='SHUTDOWN: invalid voice bridge password'");
                socket.shutdownOutput();
                socket.setSoTimeout(10000);
                while (in.readLine() != null) {
                }
                return;
            }
            controls.add(control);
            if (password == null && line != null) {
                run(control, line);
            }
            while ((line = in.readLine()) != null) {
                run(control, line);
            }
        } catch (IOException e) {
        } finally {
            controls.remove(control);
            close(socket);
        }
    }

    private static void sip(Socket socket) {
        Call call = null;
        try (BufferedReader in = reader(socket)) {
            String line = in.readLine();
            if (line == null || !line.startsWith("INVITE ")) {
                return;     // NetworkAddressManager learning its local address
            }
            String number = line.substring(7);
            call = new Call(word(number, "callId="), word(number, "c=*"), number, number);
            call.sip = socket;
            call.media = new Receiver();
            synchronized (VoiceBridge.class) {
                int port = call.media.getPort();
                // This stub answers the INVITE with the single text line "200 OK <port>" on a
                // plain TCP socket, where a real SIP server would answer with a SIP response
                // carrying a session description.
                socket.getOutputStream().write(("200 OK " + port + "\n").getBytes(StandardCharsets.UTF_8));
                add(call);
                established(call, " ConferenceReceiverPort='" + port + "'");
            }
            while ((line = in.readLine()) != null && !line.startsWith("BYE")) {
            }
        } catch (IOException e) {
        } finally {
            if (call != null) {
                end(call, "User requested call termination");
                close(call.media);
            }
            close(socket);
        }
    }

    private static String word(String text, String prefix) {
        int ix = text.indexOf(prefix);
        return ix < 0 ? "" : text.substring(ix + prefix.length()).split(" ")[0];
    }

    /** Digits of a phone number, to compare numbers however they were typed. */
    private static String digits(String number) {
        String digits = number.replaceAll("[^0-9]", "");
        return digits.isEmpty() ? number : digits;
    }

    /**
     * Sends a call's status to the connections of its conference, of an incoming call also to
     * those that monitor incoming calls (mic=true), and to those that created no conference.
     */
    private static void report(Call call, String what, String extra) {
        String line = "SIPDialer/1.0 " + what + " CallId='" + call.id + "' ConferenceId='" + call.conf
            + "' CallInfo='" + call.info + "'" + extra;
        log(line);
        for (Control control : controls) {
            if (control.conference == null || call.conf.equals(control.conference) || call.incoming && control.incoming) {
                control.send(line);
            }
        }
    }

    private static void info(Control control, String info) {
        control.send("SIPDialer/1.0 888 INFO Info='" + info + "'");
    }

    private static void run(Control control, String line) {
        try {
            command(control, line);
        } catch (RuntimeException e) {
            log("bad command " + line + ": " + e);
        }
    }

    private static synchronized void command(Control control, String line) {
        int eq = line.indexOf('=');
        String key = eq < 0 ? line.trim() : line.substring(0, eq);
        String value = eq < 0 ? "" : line.substring(eq + 1);
        if (key.isEmpty()) {
            if (!control.setup.isEmpty()) {
                placeCall(new LinkedHashMap<String, String>(control.setup));
                control.setup.clear();
            }
            return;
        }
        if (SETUP_KEYS.contains(key) && !(key.equals("attenuationWhenSpeaking") && value.contains(":"))) {
            control.setup.put(key, value);
            return;
        }
        if (key.equals("comment")) {
            return;     // the clients' log lines
        }
        log("< " + line);
        String[] v = value.split(":");
        Call call = calls.get(v[v.length - 1]);      // most commands end with the callId
        switch (key) {
        case "rconf":
            if (calls.values().stream().noneMatch(c -> c.conf.equals(value))) {
                conferences.remove(value);
            }
            break;
        case "createConference":
            conferences.put(v[0], v.length > 1 ? v[1] : "");
            control.conference = v[0];
            break;
        case "pmx":
            if (v[0].equals("1")) {
                // This stub only stores the private mix level in the map, to be reported by gmd
                // and state. No audio is mixed, so the hearer's sound does not change, unlike a
                // real voice bridge.
                mixes.put(v[5] + " hears " + v[4], v[3]);
            } else {
                mixes.remove(v[5] + " hears " + v[4]);
            }
            break;
        case "rmpmx":
            mixes.keySet().removeIf(mix -> mix.startsWith(value + " hears "));
            break;
        case "cancel":
            if (call != null) {
                end(call, "User requested call termination");
            }
            break;
        case "transferCall":
        case "stopTreatmentToCall":
        case "restartInputTreatment":
            call = calls.get(v[0]);
            if (call == null) {
                break;
            } else if (key.equals("transferCall")) {
                call.conf = v[1];
                conferences.putIfAbsent(v[1], "");
            } else if (key.equals("stopTreatmentToCall")) {
                call.treatments.removeIf(t -> v.length < 2 || t[0].equals(v[1]));
            } else if (call.inputTreatment != null) {
                play(call, call.inputTreatment);
            }
            break;
        case "mute":
        case "offThresh":
        case "attenuationWhenSpeaking":
        case "monitorCallStatus":
        case "playTreatmentToCall":
        case "sendDtmfKey":
            if (call == null) {
                log("no call " + v[v.length - 1]);
            } else if (key.equals("mute")) {
                // Mute, offThresh and attenuation are only stored on the call and shown by gcs and
                // state. This stub processes no audio, so they change nothing that is heard.
                call.muted = Boolean.parseBoolean(v[0]);
            } else if (key.equals("offThresh")) {
                call.offThresh = v[0];
            } else if (key.equals("attenuationWhenSpeaking")) {
                call.attenuation = v[0];
            } else if (key.equals("monitorCallStatus")) {
                call.monitored = Boolean.parseBoolean(v[0]);
            } else if (key.equals("playTreatmentToCall")) {
                play(call, v[0]);
            } else {
                // The DTMF digits are only appended to the call's string. This stub sends no tones
                // into the call.
                call.dtmf.append(v[0]);
            }
            break;
        case "recordConference":
            if (!v[0].startsWith("t")) {
                stopRecording("conference " + v[1]);
            } else if (conferences.containsKey(v[1])) {
                startRecording("conference " + v[1], v[2]);
            } else {
                log("no conference " + v[1]);
            }
            break;
        case "recordToMember":
        case "recordFromMember":
            String what = (key.equals("recordToMember") ? "to " : "from ") + v[1];
            if (!v[0].startsWith("t")) {
                stopRecording(what);
            } else if (calls.containsKey(v[1])) {
                startRecording(what, v[2]);
            }
            break;
        case "gmd":
            info(control, "MIXES " + mixes);
            break;
        case "swg":
            info(control, "WHISPERGROUPS " + settings.entrySet().stream().filter(e -> e.getKey().startsWith(
                "whisperGroupOptions")).map(Map.Entry::getValue).collect(Collectors.joining("; ")));
            break;
        case "gcs":
            info(control, "CALLS " + calls.values().stream().map(VoiceBridge::describe)
                .collect(Collectors.joining("; ")));
            break;
        case "sendConferenceInfo":
            info(control, "CONFERENCEINFO " + conferences.keySet().stream().map(conf -> conf + ","
                + calls.values().stream().filter(c -> c.conf.equals(conf)).count() + " calls;")
                .collect(Collectors.joining()));
            break;
        case "sendNetworkInfo":
            control.networkInfo = !control.networkInfo;
            sendNetworkInfo();
            break;
        case "mic":
            control.incoming = Boolean.parseBoolean(value);
            break;
        case "stopRecordEverything":
            settings.remove("recordEverything");
            break;
        default:
            settings.put(key.equals("whisperGroupOptions") ? key + " " + v[0] : key, value);
        }
    }

    /**
     * NETWORKINFO <callId>:<loss %>:<jitter ms>:<average received>;... of the calls of the
     * conference of each connection that asked for it: the calls that send audio here.
     */
    private static synchronized void sendNetworkInfo() {
        for (Control control : controls) {
            String info = calls.values().stream().filter(c -> c.media != null && c.conf.equals(control.conference))
                .map(c -> c.media.info(c.id)).collect(Collectors.joining(";"));
            if (control.networkInfo && !info.isEmpty()) {
                info(control, "NETWORKINFO " + info);
            }
        }
    }

    private static void add(Call call) {
        Call old = calls.put(call.id, call);
        if (old != null) {
            close(old.sip);     // replaced by a new call with that id, e.g. a restarted softphone
            close(old.media);
        }
        conferences.putIfAbsent(call.conf, "");
    }

    private static void established(Call call, String extra) {
        call.start = System.currentTimeMillis();
        report(call, "200 ESTABLISHED", extra);
    }

    private static void placeCall(Map<String, String> setup) {
        String treatment = setup.get("inputTreatment");
        String number = setup.getOrDefault("phoneNumber", treatment);
        Call call = new Call(setup.containsKey("callId") ? setup.get("callId") : "" + nextCallId++,
            setup.getOrDefault("conferenceId", ""), number, number);
        call.attenuation = setup.getOrDefault("attenuationWhenSpeaking", "");
        add(call);
        if (treatment != null) {
            call.inputTreatment = treatment;
            established(call, "");
            play(call, treatment);
            return;
        }
        report(call, "100 INVITED", "");
        // This stub dials no one. After a fixed one second, answer reports the call established,
        // or busy if the number was marked with the busy console command. A real bridge would
        // report the call only after the far end answered or failed.
        timer.schedule(() -> answer(call, setup.get("callEstablishedTreatment")), 1, TimeUnit.SECONDS);
    }

    private static synchronized void answer(Call call, String treatment) {
        if (calls.get(call.id) != call) {
            return;
        }
        if (busyNumbers.remove(digits(call.number))) {
            end(call, "Busy");
            return;
        }
        established(call, "");
        if (treatment != null) {
            play(call, treatment);
        }
    }

    private static synchronized void end(Call call, String reason) {
        if (calls.get(call.id) != call) {
            return;
        }
        calls.remove(call.id);
        mixes.keySet().removeIf(mix -> mix.startsWith(call.id + " hears ") || mix.endsWith(" hears " + call.id));
        stopRecording("to " + call.id);
        stopRecording("from " + call.id);
        call.treatments.clear();
        String extra = " Info='Call Ended' Reason='" + reason + "'";
        if (call.start > 0) {
            int seconds = (int) ((System.currentTimeMillis() - call.start) / 1000);
            extra += " StartTime='" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(call.start))
                + "' Duration='" + seconds + "'";
            if (call.sip == null) {
                CallRecords.add(call.conf, call.number, call.start, seconds);
            }
        }
        report(call, "299 ENDED", extra);
        if (call.sip != null) {
            try {
                call.sip.getOutputStream().write("BYE\n".getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
            }
            close(call.sip);
        }
    }

    private static void play(Call call, String treatment) {
        String[] playing = {treatment};
        call.treatments.add(playing);
        // The treatment file is neither opened nor played. After a fixed two seconds, this stub
        // reports TREATMENT_DONE, whatever the file's length. A real bridge reports it when the
        // audio has finished playing.
        timer.schedule(() -> treatmentDone(call, playing), 2, TimeUnit.SECONDS);
    }

    private static synchronized void treatmentDone(Call call, String[] playing) {
        if (call.treatments.remove(playing) && calls.get(call.id) == call) {
            report(call, "230 TREATMENT_DONE", " Treatment='" + playing[0] + "'");
        }
    }

    /**
     * Starts an .au file (8 kHz mu-law mono); stopRecording fills it with the time recorded.
     */
    private static void startRecording(String what, String path) {
        stopRecording(what);
        File file = new File(path).isAbsolute() ? new File(path) : new File(RECORDINGS, path);
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            for (int word : new int[] {0x2e736e64, 24, -1, 1, 8000, 1}) {
                out.writeInt(word);
            }
            recordings.put(what, new Recording(file));
            log("recording " + what + " to " + file);
        } catch (IOException e) {
            log("unable to record " + what + ": " + e);
        }
    }

    private static void stopRecording(String what) {
        Recording recording = recordings.remove(what);
        if (recording == null) {
            return;
        }
        // This stub writes a recording length derived only from the time elapsed: 8 bytes a
        // millisecond, so 8000 bytes a second.
        int bytes = (int) Math.min(Integer.MAX_VALUE - 24, (System.currentTimeMillis() - recording.start) * 8);
        // The file is then filled with constant 0xff bytes rather than the conference or member
        // audio that a real bridge would record.
        byte[] silence = new byte[8000];
        Arrays.fill(silence, (byte) 0xff);
        try (RandomAccessFile file = new RandomAccessFile(recording.file, "rw")) {
            file.seek(8);
            file.writeInt(bytes);
            file.seek(24);
            for (int left = bytes; left > 0; left -= silence.length) {
                file.write(silence, 0, Math.min(left, silence.length));
            }
            log("recorded " + what + ": " + recording.file + ", " + bytes / 8000 + " s");
        } catch (IOException e) {
            log("unable to finish " + recording.file + ": " + e);
        }
    }

    private static synchronized void callIn(String number, String called) {
        int max = Integer.parseInt(settings.getOrDefault("maxIncomingCalls", "-1"));
        long incoming = calls.values().stream().filter(c -> c.incoming).count();
        if (max >= 0 && incoming >= max) {
            log(number + " gets busy: " + incoming + " incoming calls, maxIncomingCalls " + max);
            return;
        }
        Call call = new Call("" + nextCallId++, settings.getOrDefault("incomingConferenceId",
            "IncomingConference").split(":")[0], number + "@127.0.0.1", number);
        call.incoming = true;
        add(call);
        // This stub creates incoming calls from the console callin command, not from a SIP request
        // to the SIP port. The ToAddress is built from the typed called number and this stub's SIP
        // port.
        established(call, " ToAddress='<sip:" + called + "@127.0.0.1:" + sipServer.getLocalPort()
            + ">' Encoding='PCMU/8000/1'");
    }

    private static synchronized void hangUp(String who) {
        Call call = calls.get(who);
        for (Call c : calls.values()) {
            if (call == null && c.sip == null && digits(c.number).equals(digits(who))) {
                call = c;
            }
        }
        if (call == null) {
            log("no call " + who);
        } else {
            end(call, "hung up");
        }
    }

    private static synchronized void busy(String number) {
        busyNumbers.add(digits(number));
        log("the next call to " + number + " gets busy");
    }

    private static String describe(Call c) {
        return c.id + " conference=" + c.conf + " info=" + c.info + (c.incoming ? " incoming" : "")
            + (c.start > 0 ? " established " + (System.currentTimeMillis() - c.start) / 1000 + "s" : " invited")
            + " muted=" + c.muted + " offThresh=" + c.offThresh + " attenuation=" + c.attenuation
            + " treatments=" + c.treatments.stream().map(t -> t[0]).collect(Collectors.toList())
            + " dtmf=" + c.dtmf;
    }

    /**
     * The calls, conferences, private mixes, recordings and settings (mute is per call).
     */
    public static synchronized String state() {
        StringBuilder sb = new StringBuilder("calls:\n");
        for (Call call : calls.values()) {
            sb.append("  ").append(describe(call)).append('\n');
        }
        return sb.append("conferences: ").append(conferences).append("\nmixes: ").append(mixes)
            .append("\nrecordings: ").append(recordings).append("\nsettings: ").append(settings)
            .append("\nbusy: ").append(busyNumbers).toString();
    }
}
