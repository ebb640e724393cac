/*
 * Stand-in for the watchdog server (outside server) that restarts the voice bridge on request:
 * on 127.0.0.1:StandIns.watchdogPort it reads one line; "restart" restarts the voice bridge
 * stand-in (stubs.VoiceBridge.restart()); the answer, one line, says whether it opened again.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class WatchdogServer extends Thread {

    private ServerSocket serverSocket;

    /**
     * A busy port (e.g. the default 5555 taken by another run) leaves only the watchdog out.
     */
    public WatchdogServer(int port) {
        try {
            serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            StandIns.log("watchdog: not started, port " + port + " (-watchdogPort): " + e.getMessage());
            return;
        }
        setDaemon(true);
        start();
    }

    public void run() {
        while (true) {
            try (Socket socket = serverSocket.accept()) {
                String request = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                StandIns.log("watchdog: " + request);
                String answer;
                if ("restart".equals(request)) {
                    answer = VoiceBridge.restart() ? "Voice bridge restarted" : "Voice bridge did not restart";
                } else {
                    answer = "Unknown request: " + request;
                }
                new PrintWriter(socket.getOutputStream(), true).println(answer);
            } catch (IOException e) {
                StandIns.log("watchdog: " + e);
            }
        }
    }
}
