/*
 * Stand-in for the jVoiceBridge library's NetworkTester (outside code): sends the given number of
 * UDP packets to host:port, one every 20 ms, and times the packets that come back (the bridge
 * stand-in echoes them).
 */
package com.sun.voip;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

public class NetworkTester {

    private static final int INTERVAL_MS = 20;
    /** How long to wait for echoes after the last packet was sent. */
    private static final int LAST_WAIT_MS = 500;

    private final NetworkTestResults results = new NetworkTestResults();

    public NetworkTester(String host, int port, int packets) throws IOException {
        long[] sentAt = new long[packets];
        long[] nanos = new long[packets];
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.connect(InetAddress.getByName(host), port);
            byte[] in = new byte[64];
            for (int i = 0; i < packets; i++) {
                sentAt[i] = System.nanoTime();
                byte[] out = ByteBuffer.allocate(in.length).putInt(i).array();
                socket.send(new DatagramPacket(out, out.length));
                results.packetsSent++;
                long deadline = sentAt[i] + (i + 1 < packets ? INTERVAL_MS : LAST_WAIT_MS) * 1000000L;
                long wait;
                while (results.packetsReceived < packets
                        && (wait = (deadline - System.nanoTime()) / 1000000) > 0) {
                    socket.setSoTimeout((int) wait);
                    DatagramPacket packet = new DatagramPacket(in, in.length);
                    try {
                        socket.receive(packet);
                    } catch (SocketTimeoutException | PortUnreachableException e) {
                        continue;
                    }
                    int n = packet.getLength() >= 4 ? ByteBuffer.wrap(in).getInt() : -1;
                    if (n >= 0 && n <= i && nanos[n] == 0) {
                        nanos[n] = Math.max(1, System.nanoTime() - sentAt[n]);
                        results.packetsReceived++;
                    }
                }
            }
        }
        results.elapsedTimes = new long[results.packetsReceived];
        double sum = 0, squares = 0;
        for (int i = 0, r = 0; i < packets; i++) {
            if (nanos[i] != 0) {
                double ms = nanos[i] / 1e6;
                results.elapsedTimes[r++] = Math.round(ms);
                sum += ms;
                squares += ms * ms;
            }
        }
        int r = results.packetsReceived;
        results.stddev = r == 0 ? 0 : Math.sqrt(Math.max(0, squares / r - (sum / r) * (sum / r)));
    }

    public NetworkTestResults getNetworkTestResults() {
        return results;
    }
}
