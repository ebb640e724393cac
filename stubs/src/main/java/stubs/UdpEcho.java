/*
 * Part of the voice bridge stand-in: sends every UDP packet back to where it came from,
 * so that the network testers can time the round trip.
 */
package stubs;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class UdpEcho extends Thread implements Closeable {

    private final DatagramSocket socket;

    public UdpEcho(int port) throws SocketException {
        super("UdpEcho " + port);
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        setDaemon(true);
        start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void run() {
        byte[] buf = new byte[2048];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                received(packet);
                socket.send(packet);
            }
        } catch (IOException e) {
        }
    }

    /**
     * Sees each packet before it is echoed.
     */
    protected void received(DatagramPacket packet) {
    }

    public void close() {
        socket.close();
    }
}
