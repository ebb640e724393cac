/*
 * Stand-in for the echo server (outside server) that relays lines between the Talent and the
 * Screener of one conference (every client line ends in "`<conferenceId>"). It keeps each
 * conference's phone book and call log with dj.PhoneBookManager (under this JVM's user.home,
 * BackboneTalk/PhoneInfo/<conference>), checks the -echoServerPassword that the web stand-in's
 * configuration gives the conference, and pings every client every 2 seconds.
 * Console: shutdown [conference] sends SHUTDOWN_REQUEST to the clients (of that conference).
 */
package stubs;

import dj.CallLogEntry;
import dj.PhoneBookEntry;
import dj.PhoneBookManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class EchoServer {

    private final List<Client> clients = new CopyOnWriteArrayList<Client>();

    /** "<conference>`<kind>" -> the last BUSYALL, RECORD_CONFERENCE, MONITORVOLUME or CONFIGURATION_INFO line */
    private final Map<String, String> last = new HashMap<String, String>();

    public EchoServer(int port) throws IOException {
        ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accepter = new Thread("EchoServer " + port) {
            public void run() {
                try {
                    while (true) {
                        new Client(serverSocket.accept());
                    }
                } catch (IOException e) {
                    StandIns.log("echo: " + e);
                }
            }
        };
        accepter.setDaemon(true);
        accepter.start();
        new Timer("EchoServer ping", true).schedule(new TimerTask() {
            public void run() {
                for (Client client : clients) {
                    if (client.callId != null) {
                        client.send("PING from server");
                    }
                }
            }
        }, 2000, 2000);
        StandIns.addCommand("shutdown", words -> {
            for (Client client : clients) {
                if (client.callId != null && (words.length == 0 || words[0].equals(client.conference))) {
                    StandIns.log("echo: SHUTDOWN_REQUEST to " + client.callId);
                    client.send("SHUTDOWN_REQUEST");
                }
            }
        });
    }

    /**
     * @return the -echoServerPassword of the served configuration naming that conference, or null
     */
    private static String password(String conference) throws IOException {
        File[] files = new File(StandIns.webRoot, "BackboneTalk/CustomerConfig").listFiles();
        for (File file : files == null ? new File[0] : files) {
            List<String> lines = Files.readAllLines(file.toPath());
            if (lines.contains("-conferenceId " + conference)) {
                for (String line : lines) {
                    if (line.startsWith("-echoServerPassword ")) {
                        return line.substring("-echoServerPassword ".length());
                    }
                }
            }
        }
        return null;
    }

    /**
     * @return the phone book of the conference as CONNECTED carries it: PhoneBook.txt lines
     * (name+number+location+blackListed) separated by tabs
     */
    private static String phoneInfo(String conference) {
        List<PhoneBookEntry> entries = new ArrayList<PhoneBookEntry>(PhoneBookManager.getPhoneBookInfo(conference).values());
        Collections.sort(entries);
        List<String> lines = new ArrayList<String>();
        for (PhoneBookEntry e : entries) {
            lines.add(e.name + "+" + e.phoneNumber + "+" + e.location + "+" + e.blackListed);
        }
        return String.join("\t", lines).replace('`', '\'');
    }

    private class Client extends Thread {

        private final Socket socket;
        private int lines;
        private String offeredPassword;
        private boolean checked;
        private volatile String conference;
        /** set once CONNECTED was accepted */
        private volatile String callId;
        private boolean screener;

        Client(Socket socket) {
            super("EchoServer client " + socket.getPort());
            this.socket = socket;
            setDaemon(true);
            clients.add(this);
            start();
        }

        synchronized void send(String line) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write((line + "\n").getBytes());
                out.flush();
            } catch (IOException e) {
                // the reader sees the closed socket
            }
        }

        public void run() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                String line;
                while ((line = in.readLine()) != null) {
                    handle(line);
                }
            } catch (IOException e) {
            }
            close();
        }

        private void handle(String line) throws IOException {
            synchronized (EchoServer.this) {
                String[] t = line.split("`", -1);
                if (lines++ == 0 && t.length <= 2 && !t[0].startsWith("PING")) {
                    offeredPassword = t[0];
                    return;
                }
                String command = t[0].equals("COMMAND") && t.length > 1 ? t[1] : null;
                if (command != null && command.startsWith("connect=")) {
                    conference = command.substring("connect=".length()).split(":")[0];
                } else if (t.length > (command == null ? 1 : 2)) {
                    conference = t[t.length - 1];
                }
                if (conference == null) {
                    return;
                }
                if (!checked) {
                    checked = true;
                    String password = password(conference);
                    if (password != null && !password.equals(offeredPassword)) {
                        StandIns.log("echo: wrong password for " + conference);
                        send("SHUTDOWN_NOW`true`Invalid password");
                        close();
                        return;
                    }
                }
                if (!t[0].startsWith("PING") && !t[0].equals("CALLELAPSEDTIME")) {
                    StandIns.log("echo: " + line);
                }
                switch (t[0]) {
                case "CONNECTED":
                    connected(t[1], t[4].equals("true"));
                    return;
                case "COMMAND":
                    for (Client client : clients) {
                        if (conference.equals(client.conference) && (client == this || !command.startsWith("connect="))) {
                            client.send("COMMAND`" + command + "`SUCCESS");
                        }
                    }
                    return;
                case "CALL_LOG_REQUEST":
                    for (CallLogEntry e : PhoneBookManager.getCallLogInfo(conference)) {
                        send(String.join("`", "ADD_CALL_LOG_ENTRY", e.name, e.phoneNumber, e.location,
                            "" + e.blackListed, e.topic, "" + e.incoming, e.startTime, e.duration));
                    }
                    return;
                case "CONFIGURATION_INFO_REQUEST":
                    if (last.containsKey(conference + "`CONFIGURATION_INFO")) {
                        send(last.get(conference + "`CONFIGURATION_INFO"));
                    }
                    return;
                case "ADD_PHONE_BOOK_ENTRY":
                    PhoneBookManager.addPhoneBookEntry(conference, new PhoneBookEntry(t[1], t[2], t[3], t[4].equals("true")));
                    break;
                case "REMOVE_PHONE_BOOK_ENTRY":
                    PhoneBookManager.removePhoneBookEntry(conference, t[1], t[2]);
                    break;
                case "ADD_CALL_LOG_ENTRY":
                    PhoneBookManager.addCallLogEntry(conference, new CallLogEntry(t[1], t[2], t[3], t[4].equals("true"),
                        t[5], t[6].equals("true"), t[7], t[8]));
                    break;
                case "BUSYALL":
                case "RECORD_CONFERENCE":
                case "MONITORVOLUME":
                case "CONFIGURATION_INFO":
                    last.put(conference + "`" + t[0], line);
                    break;
                case "OSNAME":
                case "PHONE_NUMBER":
                case "CALLELAPSEDTIME":
                case "CALLINFO":
                    return;
                default:
                    if (t[0].startsWith("PING")) {
                        return;
                    }
                }
                for (Client client : clients) {
                    if (client != this && client.callId != null && conference.equals(client.conference)) {
                        client.send(line);
                    }
                }
            }
        }

        private void connected(String id, boolean isScreener) {
            for (Client client : clients) {
                if (client != this && id.equals(client.callId) && conference.equals(client.conference)) {
                    StandIns.log("echo: DUPLICATE " + id + ", SHUTDOWN_REQUEST to the running one");
                    send("DUPLICATE");
                    client.send("SHUTDOWN_REQUEST");
                    close();
                    return;
                }
            }
            callId = id;
            screener = isScreener;
            send("SERVER_VERSION`stand-in");
            String reply = "CONNECTED`" + id + "`" + value("BUSYALL", "false") + "`" + value("RECORD_CONFERENCE", "false")
                + "`" + value("MONITORVOLUME", "0") + "`" + phoneInfo(conference) + counts();
            for (Client client : clients) {
                if (client.callId != null && conference.equals(client.conference)) {
                    client.send(reply);
                }
            }
        }

        private String value(String kind, String otherwise) {
            String line = last.get(conference + "`" + kind);
            return line == null ? otherwise : line.split("`")[1];
        }

        /**
         * @return "`<Talents>`<Screeners>" connected to the conference
         */
        private String counts() {
            int[] n = new int[2];
            for (Client client : clients) {
                if (client.callId != null && conference.equals(client.conference)) {
                    n[client.screener ? 1 : 0]++;
                }
            }
            return "`" + n[0] + "`" + n[1];
        }

        private void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
            synchronized (EchoServer.this) {
                if (clients.remove(this) && callId != null) {
                    StandIns.log("echo: DISCONNECTED " + callId);
                    for (Client client : clients) {
                        if (client.callId != null && conference.equals(client.conference)) {
                            client.send("DISCONNECTED`" + callId + "`x" + counts());
                        }
                    }
                }
            }
        }
    }
}
