package dj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * EchoConnections of conference demo through the echo server stand-in, each with a listener
 * that records its callbacks.
 */
public class EchoTest {

    private static Path home;
    private static MixManager mixManager;
    private static EchoConnection talent;
    private static EchoConnection screener;
    private static final List<String> talentEvents = new CopyOnWriteArrayList<String>();
    private static final List<String> screenerEvents = new CopyOnWriteArrayList<String>();

    @BeforeAll
    static void start() throws Exception {
        home = TestSupport.freshHome();
        int port = TestSupport.freePortBlock();
        TestSupport.startStandIns(port + 5, port);
        Args.conferenceId = "demo";
        Args.echoServerIP = Args.bridgeIP = "127.0.0.1";
        Args.echoServerPort = port + 4;
        Args.bridgeSIPPort = port;
        // EchoConnection sends its log as comments to the bridge: here there is none (a closed port)
        try (ServerSocket closed = new ServerSocket(0)) {
            Args.bridgeControlPort = closed.getLocalPort();
        }
        mixManager = new MixManager(DJJFrame.getInstance(), new ArrayList<CallerPanel>());
        talent = connect("DJ-demo", false, talentEvents, "connected DJ-demo");
        screener = connect("SCREENER-demo", true, screenerEvents, "connected SCREENER-demo");
    }

    /**
     * A new client of conference demo, as DJJFrame.initialize names its call; waits for the answer.
     */
    private static EchoConnection connect(String callId, boolean isScreener, List<String> events, String answer)
            throws Exception {
        Field myCallId = DJJFrame.class.getDeclaredField("myCallId");
        myCallId.setAccessible(true);
        myCallId.set(null, callId);
        Args.isScreener = isScreener;
        EchoConnectionListener listener = (EchoConnectionListener) Proxy.newProxyInstance(
            EchoTest.class.getClassLoader(), new Class<?>[] {EchoConnectionListener.class}, (proxy, method, args) -> {
                String event = method.getName() + " " + (args == null ? "" : Arrays.toString(args));
                if (method.getName().equals("connected")) {
                    event = "connected " + args[1] + " " + DJJFrame.numberOfDJs() + "/" + DJJFrame.numberOfScreeners()
                        + " " + args[5];
                }
                events.add(event);
                return null;
            });
        EchoConnection connection = new EchoConnection(listener, isScreener, mixManager);
        TestSupport.waitFor(answer, () -> events.stream().anyMatch(e -> e.startsWith(answer)));
        return connection;
    }

    /**
     * Collects what EchoConnection logs at that level or above.
     */
    private static List<String> logged(Level level) {
        List<String> messages = new CopyOnWriteArrayList<String>();
        Logger.getLogger(EchoConnection.class.getName()).addHandler(new Handler() {
            public void publish(LogRecord record) {
                if (record.getLevel().intValue() >= level.intValue()) {
                    messages.add(record.getMessage());
                }
            }

            public void flush() {
            }

            public void close() {
            }
        });
        return messages;
    }

    @Test
    void talentAndScreenerSeeEachOthersChatAndCounts() throws Exception {
        assertTrue(talentEvents.stream().anyMatch(e -> e.startsWith("connected SCREENER-demo 1/1")), "" + talentEvents);
        assertTrue(screenerEvents.stream().anyMatch(e -> e.startsWith("connected SCREENER-demo 1/1")), "" + screenerEvents);
        talent.sendChatText("Tess", "hello Sam");
        screener.sendChatText("Sam", "hello Tess at 5`30");
        TestSupport.waitFor("chat", () -> screenerEvents.contains("chatLine [Tess, hello Sam]")
            && talentEvents.contains("chatLine [Sam, hello Tess at 5 30]"));
    }

    @Test
    void phoneBookEntryIsStoredAndComesBackInPhoneInfo() throws Exception {
        PhoneBookDialog dialog = new PhoneBookDialog(null, talent, "");
        dialog.addPhoneBookEntry(new PhoneBookEntry("Ann Caller", "(555) 010-1234", "Boston", true));
        // the stand-in stores, then relays
        TestSupport.waitFor("the entry on the Screener", () -> screenerEvents.stream()
            .anyMatch(e -> e.startsWith("addPhoneBookEntry [name=Ann Caller phoneNumber 5550101234")));
        assertTrue(PhoneBookManager.getPhoneBookInfo("demo").containsKey("Ann Caller_5550101234"));
        assertEquals("Ann Caller+5550101234+Boston+true\n",
            Files.readString(home.resolve("BackboneTalk/PhoneInfo/demo/PhoneBook.txt")));

        List<String> events = new CopyOnWriteArrayList<String>();
        connect("SCREENER-2-demo", true, events, "connected SCREENER-2-demo");
        String phoneInfo = events.stream().filter(e -> e.startsWith("connected")).findFirst().get().split(" ", 4)[3];
        CallLogEntry entry = new PhoneBookDialog(null, talent, phoneInfo).findCallLogEntry("555.010.1234");
        assertEquals("Ann Caller Boston true", entry.name + " " + entry.location + " " + entry.blackListed);
    }

    @Test
    void callLogEntryWithEmptyDurationIsReadBack() throws Exception {
        talent.sendAddCallLogEntry(new CallLogEntry("Bob", "5550102", "Austin", false, "Weather", true,
            "2024-05-01 10:00:00", ""));
        Path log = home.resolve("BackboneTalk/PhoneInfo/demo/CallLog.txt");
        TestSupport.waitFor("the entry on the Screener", () -> screenerEvents.stream()
            .anyMatch(e -> e.startsWith("addCallLogEntry [name=Bob")));
        PhoneBookManager.addCallLogEntry("other", new CallLogEntry("Carl", "5550103"));
        // what PhoneBookManager reads when the server starts again
        Files.createDirectories(home.resolve("BackboneTalk/PhoneInfo/copy"));
        Files.copy(log, home.resolve("BackboneTalk/PhoneInfo/copy/CallLog.txt"));
        List<CallLogEntry> entries = PhoneBookManager.getCallLogInfo("copy");
        assertEquals(1, entries.size());
        assertEquals("Bob Weather 2024-05-01 10:00:00", entries.get(0).name + " " + entries.get(0).topic
            + " " + entries.get(0).startTime);
    }

    @Test
    void linesForTheServerAndTheJitterManagersConnectReachNoClient() throws Exception {
        List<String> severe = logged(Level.SEVERE);
        TestSupport.onEdt(() -> new SoftphoneJitterBufferManagerJFrame().setVisible(true));
        TestSupport.onEdt(() -> {
            TestSupport.find(JTextField.class, t -> "192.168.1.4:5074".equals(t.getText()))
                .setText("127.0.0.1:" + Args.echoServerPort);
            TestSupport.find(JTextField.class, t -> "CONFERENCE_ID".equals(t.getText())).setText("demo");
        });
        TestSupport.click("Connect");
        TestSupport.waitFor("the jitter buffer size", () -> talentEvents.stream()
            .anyMatch(e -> e.startsWith("setJitterBufferSize [SUCCESS, true, ")));
        talent.sendCallElapsedTime(1, 5);
        talent.sendCallInfo(1, "On the air");
        talent.sendChatText("Tess", "after the call info");
        TestSupport.waitFor("chat", () -> screenerEvents.contains("chatLine [Tess, after the call info]"));
        assertEquals(List.of(), severe);
    }

    @Test
    void passwordReachesTheServerButNotTheLog() throws Exception {
        List<String> logged = logged(Level.ALL);
        Args.echoServerPassword = "s3cret";
        try {
            connect("SCREENER-3-demo", true, new CopyOnWriteArrayList<String>(), "connected SCREENER-3-demo");
        } finally {
            Args.echoServerPassword = null;
        }
        assertTrue(logged.stream().noneMatch(m -> m.contains("s3cret")), "" + logged);
    }

    @Test
    void busyCallerInfoAndPhoneBookEntriesKeepTheirData() {
        CallerInfo busy = new CallerInfo("BUSY", "1", "c1", "Ann", "Boston", "Roads", false, "5551", 0, 50, true, "");
        assertTrue(busy.toString().contains(", name=,"), busy.toString());
        assertEquals("Ann Boston Roads 5551", busy.name + " " + busy.location + " " + busy.topic + " " + busy.phoneNumber);
        PhoneBookEntry entry = new PhoneBookEntry("Ann", "5551", "", false);
        assertFalse(entry.equals(null));
        assertTrue(new HashSet<PhoneBookEntry>(List.of(entry)).contains(new PhoneBookEntry("ANN", "(555) 1", "Boston", true)));
    }

    @Test
    void secondClientWithTheSameCallIdGetsDuplicateAndTheRunningOneAShutdownRequest() throws Exception {
        connect("DJ-demo", false, new CopyOnWriteArrayList<String>(), "duplicate");
        TestSupport.waitFor("the shutdown request", () -> talentEvents.contains("shutdownRequest "));
    }
}
