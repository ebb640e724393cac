/*
 * Stand-in for the jVoiceBridge library's NetworkAddressManager (outside code).
 */
package com.sun.stun;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class NetworkAddressManager {

    private NetworkAddressManager() {
    }

    /**
     * @param server "server:<host>:<port>:<timeoutMs>"
     * @return the local address of a TCP connection to host:port
     */
    public static InetAddress getPrivateLocalAddress(String server) throws UnknownHostException {
        String[] tokens = server.split(":");
        if (tokens.length != 4) {
            throw new UnknownHostException("Invalid server: " + server);
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(tokens[1], Integer.parseInt(tokens[2])),
                Integer.parseInt(tokens[3]));
            return socket.getLocalAddress();
        } catch (IOException | NumberFormatException e) {
            throw new UnknownHostException(server + ": " + e.getMessage());
        }
    }
}
