package dj;

import java.awt.EventQueue;
import java.util.logging.Level;

import com.sun.voip.NetworkTestResults;

/**
 * Tests the network to the voice bridge on its own thread and reports through
 * DJJFrame.setBadNetwork(): once at start-up against the bridge's SIP port, or, for my
 * established call, against the bridge's RTP port every -testNetworkPeriod seconds
 * (once without it) until the next call's tester takes over.
 */
public class NetworkTester extends Thread {

    private static final int DEFAULT_PACKETS = 50;
    /** Loss (%) and jitter (ms) from which the network is bad (beyond the status light's yellow). */
    private static final double BAD_LOSS = 6;
    private static final double BAD_JITTER = 100;

    private static volatile NetworkTester rtpTester;

    private final int port;

    public NetworkTester() {
        this(Args.bridgeSIPPort, false);
    }

    public NetworkTester(int bridgeRTPPort) {
        this(bridgeRTPPort, true);
    }

    private NetworkTester(int port, boolean rtp) {
        super("NetworkTester " + port);
        this.port = port;
        if (rtp) {
            // The newest RTP tester takes over; an older one stops after its current test.
            rtpTester = this;
        }
        // Daemon, so a test in progress doesn't keep the program alive.
        setDaemon(true);
        start();
    }

    public void run() {
        // Zero or negative means the default of 50.
        int packets = Args.testNetworkPackets > 0 ? Args.testNetworkPackets : DEFAULT_PACKETS;
        try {
            for (int n = 0; ; n++) {
                NetworkTestResults results = new com.sun.voip.NetworkTester(
                    Args.bridgeIP, port, packets).getNetworkTestResults();
                // E.g. 50 sent, 47 received gives 6%, which is bad, as only under 6 is good.
                double lostPercent = (results.packetsSent - results.packetsReceived) * 100.0
                    / results.packetsSent;
                // Written as a negation so a NaN loss, from 0 packets sent, counts as bad.
                final boolean bad = !(lostPercent < BAD_LOSS && results.stddev < BAD_JITTER);
                // Logs the first result and every bad one.
                if (bad || n == 0) {
                    DJJFrame.log(bad ? Level.WARNING : Level.INFO, "NetworkTester " + Args.bridgeIP
                        + ":" + port + ": sent " + results.packetsSent + ", received "
                        + results.packetsReceived + ", jitter " + results.stddev + " ms");
                }
                // The start-up SIP test reports only while no RTP tester exists, so it can't
                // override a call's result.
                if (this == rtpTester || rtpTester == null) {
                    EventQueue.invokeLater(() -> DJJFrame.getInstance().setBadNetwork(bad));
                }
                // Only the current RTP tester repeats, and only with a positive period.
                if (this != rtpTester || Args.testNetworkPeriod <= 0) {
                    return;
                }
                sleep(Args.testNetworkPeriod * 1000L);
            }
        } catch (Exception e) {
            DJJFrame.log(Level.SEVERE, "NetworkTester " + port + ": " + e.getMessage());
        }
    }
}
