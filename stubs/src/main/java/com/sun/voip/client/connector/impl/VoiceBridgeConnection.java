/*
 * Stand-in for the jVoiceBridge client library's VoiceBridgeConnection (outside code):
 * a TCP connection to the voice bridge's control port, one command a line;
 * a reader thread hands every status line to the listeners as a CallStatus.
 */
package com.sun.voip.client.connector.impl;

import com.sun.voip.CallParticipant;
import com.sun.voip.client.connector.CallStatus;
import com.sun.voip.client.connector.CallStatusListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VoiceBridgeConnection {

    private final String host;
    private final int port;
    private final List<CallStatusListener> listeners = new CopyOnWriteArrayList<CallStatusListener>();
    private volatile Socket socket;

    public VoiceBridgeConnection(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void connect() throws IOException {
        final Socket s = new Socket(host, port);
        socket = s;
        Thread reader = new Thread("VoiceBridgeConnection reader") {
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(
                        s.getInputStream(), StandardCharsets.UTF_8));
                    String line;
                    while ((line = in.readLine()) != null) {
                        if (line.trim().length() == 0) {
                            continue;
                        }
                        CallStatus status = new CallStatus(line);
                        for (CallStatusListener listener : listeners) {
                            listener.callStatusChanged(status);
                        }
                    }
                } catch (IOException e) {
                }
                closeSocket(s);
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    private static void closeSocket(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
        }
    }

    public boolean isConnected() {
        Socket s = socket;
        return s != null && s.isConnected() && !s.isClosed();
    }

    public void disconnect() {
        Socket s = socket;
        if (s != null) {
            closeSocket(s);
        }
    }

    public void addCallStatusListener(CallStatusListener listener) {
        listeners.add(listener);
    }

    public void removeCallStatusListener(CallStatusListener listener) {
        listeners.remove(listener);
    }

    private synchronized void write(String text) throws IOException {
        Socket s = socket;
        if (s == null || s.isClosed()) {
            throw new IOException("Not connected to the voice bridge");
        }
        OutputStream out = s.getOutputStream();
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    public void sendMessage(String message) throws IOException {
        write(message.endsWith("\n") ? message : message + "\n");
    }

    public void monitorIncomingCalls(boolean monitor) throws IOException {
        sendMessage("mic=" + monitor);
    }

    public void placeCall(CallParticipant cp) throws IOException {
        write(cp.getCallSetupRequest());
    }

    public void endCall(String callId) throws IOException {
        sendMessage("rmpmx=" + callId);
        sendMessage("cancel=" + callId);
    }

    public void transferCall(String callId, String conferenceId) throws IOException {
        sendMessage("monitorCallStatus=true:" + callId);
        sendMessage("transferCall=" + callId + ":" + conferenceId);
    }

    public void playTreatmentToCall(String callId, String treatment) throws IOException {
        sendMessage("playTreatmentToCall=" + treatment + ":" + callId);
    }
}
