/*
 * Checks network testing in three ways. com.sun.voip.NetworkTester counts packets against a UDP
 * echo. The main window's "Net Status" button colour follows loss from an echo run inside the
 * test. The Net Status dialog shows one status line for the test's own call. setUp appends
 * -testNetworkPackets 20 and -testNetworkPeriod 1 to the served demo_talent configuration before
 * logging in, so the main window tests repeatedly. All tests share that one logged-in program and
 * the static Args. The light test changes Args.bridgeSIPPort and restores it at its end.
 */
package dj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.voip.NetworkTestResults;

import stubs.UdpEcho;

public class NetworkTest {

    private static int firstServerPort;
    /** Every how many packets the lossy echo drops one (0: none, 1: all). */
    private static volatile int dropEvery;

    @BeforeAll
    static void setUp() throws Exception {
        TestSupport.freshHome();
        firstServerPort = TestSupport.freePortBlock();
        int webPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            webPort = socket.getLocalPort();
        }
        Path config = TestSupport.startStandIns(webPort, firstServerPort)
            .resolve("BackboneTalk/CustomerConfig/demo_talent");
        // Appended as new lines, one option per line, like the rest of the file.
        Files.writeString(config, Files.readString(config) + "-testNetworkPackets 20\n-testNetworkPeriod 1\n");
        TestSupport.login(webPort, "demo", "Net", false);
        // Used only to wait until the main window shows its Net Status button.
        TestSupport.button("Net Status");
    }

    @Test
    void testerCountsEchoedPacketsAndLoss() throws Exception {
        // Port 0 lets the system choose a free UDP port.
        UdpEcho echo = new UdpEcho(0);
        int port = echo.getPort();
        NetworkTestResults results = new com.sun.voip.NetworkTester("127.0.0.1", port, 10)
            .getNetworkTestResults();
        assertEquals(10, results.packetsSent);
        assertEquals(10, results.packetsReceived);
        assertEquals(10, results.elapsedTimes.length);
        // With the echo closed nothing answers, so the second run still sends 10 packets but
        // receives none.
        echo.close();
        results = new com.sun.voip.NetworkTester("127.0.0.1", port, 10).getNetworkTestResults();
        assertEquals(10, results.packetsSent);
        assertEquals(0, results.packetsReceived);
    }

    /**
     * The main window's periodic test (-testNetworkPackets 20, -testNetworkPeriod 1) against an
     * echo that loses what it is told to; then my call's tester against a port that echoes nothing.
     */
    @Test
    void statusLightFollowsLossAndBadNetwork() throws Exception {
        DatagramSocket lossy = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread echo = new Thread(() -> {
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            try {
                // n counts received packets from 1. With dropEvery 20, packets 20, 40 and so on
                // are dropped (5%); 1 drops every packet; 0 drops none.
                for (int n = 1; ; n++) {
                    // receive shrinks the packet's length to the datagram it got, so the full
                    // buffer is restored before each receive.
                    packet.setLength(2048);
                    lossy.receive(packet);
                    if (dropEvery == 0 || n % dropEvery != 0) {
                        lossy.send(packet);
                    }
                }
            } catch (Exception e) {
            }
        });
        echo.setDaemon(true);
        echo.start();
        // The periodic test is expected to aim at bridgeSIPPort, so pointing it at the lossy
        // socket puts the light under this test's control.
        Args.bridgeSIPPort = lossy.getLocalPort();
        // The expected colours: all lost is red, 1 in 20 lost is yellow, none lost is green.
        dropEvery = 1;
        waitForLight(Color.RED);
        dropEvery = 20;
        waitForLight(Color.YELLOW);
        dropEvery = 0;
        waitForLight(Color.GREEN);
        DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // A dj.NetworkTester aimed at a socket that never replies is expected to turn the light
        // red; one aimed at the echo should bring back green.
        new NetworkTester(silent.getLocalPort());
        waitForLight(Color.RED);
        new NetworkTester(lossy.getLocalPort());
        waitForLight(Color.GREEN);
        // Restores the port the other tests rely on.
        Args.bridgeSIPPort = firstServerPort;
        silent.close();
        lossy.close();
    }

    private static void waitForLight(Color color) {
        TestSupport.waitFor("status light " + color,
            () -> TestSupport.button("Net Status").getBackground().equals(color));
    }

    @Test
    void netStatusShowsTheBridgesNetworkInfo() {
        // The first click opens the dialog; the second click, at the end, is expected to close it.
        TestSupport.click("Net Status");
        String myCallId = DJJFrame.getMyCallId();
        JTextArea status = TestSupport.find(JTextArea.class,
            t -> t.getTopLevelAncestor() instanceof NetworkStatusDialog && ("\n" + t.getText()).contains("\n" + myCallId + ": "));
        // (?s) lets . match across lines, so the expected parts may lie anywhere in the text, in
        // this order.
        assertTrue(status.getText().matches("(?s).*%, .*ms, avg recv .*"), status.getText());
        TestSupport.click("Net Status");
        TestSupport.waitFor("Net Status closed", () -> !status.getTopLevelAncestor().isShowing());
    }
}
