package dj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.voip.client.connector.CallStatus;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.StandIns;
import stubs.VoiceBridge;

/**
 * The Talent's buttons reach the voice bridge; a wrong bridge password or a deadlock ends the program.
 */
public class BridgeTest {

    private static int webPort;

    @BeforeAll
    static void start() throws Exception {
        TestSupport.freshHome();
        int port = TestSupport.freePortBlock();
        webPort = port + 5;
        Path configs = TestSupport.startStandIns(webPort, port).resolve("BackboneTalk/CustomerConfig");
        String config = Files.readString(configs.resolve("demo_talent"));
        StandIns.bridgePassword = "right";
        Files.writeString(configs.resolve("demo_talent"), config + "-bridgePassword right\n");
        Files.writeString(configs.resolve("wrongpw_talent"),
            config.replace("-conferenceId demo", "-conferenceId wrongpw") + "-bridgePassword wrong\n");
    }

    /** The line of the bridge stand-in's state that starts so. */
    private static String bridgeState(String start) {
        for (String line : VoiceBridge.state().split("\n")) {
            if (line.startsWith(start)) {
                return line;
            }
        }
        return "";
    }

    @Test
    void muteAndRecordChangeTheBridge() throws Exception {
        TestSupport.login(webPort, "demo", "Tom", false);
        TestSupport.waitFor("DJ-demo at the bridge", () -> !bridgeState("  DJ-demo ").isEmpty());
        // once the bridge's answer to gcs arrived, the program has handled its call's 200 ESTABLISHED
        List<CallStatus> statuses = new CopyOnWriteArrayList<CallStatus>();
        BridgeConnector bridgeConnector = DJJFrame.getInstance().getMixManager().getBridgeConnector();
        bridgeConnector.addCallStatusListener(statuses::add);
        bridgeConnector.sendMessage("gcs");
        TestSupport.waitFor("gcs", () -> statuses.stream().anyMatch(s -> s.toString().contains("CALLS DJ-demo")));

        TestSupport.click("Mute");
        TestSupport.waitFor("muted", () -> bridgeState("  DJ-demo ").contains("muted=true"));
        TestSupport.click("Unmute");
        TestSupport.waitFor("unmuted", () -> bridgeState("  DJ-demo ").contains("muted=false"));

        TestSupport.click("Record");
        TestSupport.waitFor("recording", () -> bridgeState("recordings: ").startsWith("recordings: {conference demo="));
        String recording = bridgeState("recordings: ");
        File file = new File(recording.substring(recording.indexOf('=') + 1, recording.length() - 1));
        Thread.sleep(500);
        TestSupport.click("Recording");
        TestSupport.waitFor("recording stopped", () -> bridgeState("recordings: ").equals("recordings: {}"));
        try (DataInputStream au = new DataInputStream(new FileInputStream(file))) {
            assertEquals(".snd", new String(au.readNBytes(4), "US-ASCII"));
            au.readInt();
            assertEquals(file.length() - 24, au.readInt());
            assertTrue(file.length() > 24 + 8 * 400, file + " " + file.length());
        }
    }

    @Test
    void wrongBridgePasswordEndsTheProgram() throws Exception {
        String[] result = PressOk.run(BridgeTest.class, String.valueOf(webPort));
        assertEquals("4", result[0], result[1]);
        assertTrue(result[1].contains("MESSAGE: Invalid voice bridge password"), result[1]);
    }

    @Test
    void deadlockIsDumpedWithTheLocksHeld() throws Exception {
        String[] result = PressOk.run(Deadlock.class);
        assertEquals(String.valueOf(666 & 0xff), result[0], result[1]);
        assertTrue(result[1].contains(" -locked:  java.lang.Object@"), result[1]);
    }

    /**
     * The child of deadlockIsDumpedWithTheLocksHeld: two threads that each hold the lock the other
     * waits for, and the program's deadlock detector.
     */
    public static class Deadlock {
        public static void main(String[] args) {
            Object a = new Object();
            Object b = new Object();
            for (Object[] locks : new Object[][] {{a, b}, {b, a}}) {
                new Thread(() -> {
                    synchronized (locks[0]) {
                        LockSupport.parkNanos(500000000L);
                        synchronized (locks[1]) {
                        }
                    }
                }).start();
            }
            new DeadlockDetector();
        }
    }

    /**
     * The child of wrongBridgePasswordEndsTheProgram: presses OK on each MessageDialog and logs in
     * to a conference whose configuration carries a bridge password the bridge does not expect.
     */
    public static void main(String[] args) throws Exception {
        PressOk.main(new String[] {"-serverConfigURLList", "http://127.0.0.1:" + args[0]});
        TestSupport.enterLogin("wrongpw", "Tom", false);
    }
}
