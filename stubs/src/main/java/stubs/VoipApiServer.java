/*
 * Stand-in for the VoIP API server (an outside billing / SMS service) that dj.VoipAPIClient
 * talks to on bridge SIP port + 9: SMS between the numbers that clients SMS_ENABLEd, the billing
 * date (the first of this month) and call detail records from the calls the voice bridge
 * stand-in reported ended (CallRecords). It reports, it blocks nothing.
 * Lines "\n", fields split by "`". Replies:
 *   SMS_ENABLE`<number>`OK
 *   SMS_SEND`<from>`<to>`<message>          (acknowledgement to the sender)
 *   SMS_RECEIVE`<from>`<to>`<message>       (to the connection that enabled <to>)
 *   BILLING_DATE`<yyyy-MM-dd>
 *   CDR`<start yyyy-MM-dd HH:mm:ss>`<number>`<duration seconds>   (one line a call)
 *   CDR_SUMMARY`total`<total seconds>
 * Console: sms <from> <to> <message...> (an outside phone texts <to>);
 *          addcall <conference> <number> <minutes> (records an ended call as the bridge does).
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VoipApiServer {

    private final Map<String, PrintWriter> enabled = new ConcurrentHashMap<String, PrintWriter>();

    public VoipApiServer(int port) throws IOException {
        ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        StandIns.addCommand("sms", w -> deliver(w[0], w[1], String.join(" ", Arrays.copyOfRange(w, 2, w.length))));
        StandIns.addCommand("addcall", w -> CallRecords.add(w[0], w[1],
            System.currentTimeMillis() - Integer.parseInt(w[2]) * 60000L, Integer.parseInt(w[2]) * 60));
        Thread accepter = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread reader = new Thread(() -> serve(socket), "VoipApiServer connection");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    StandIns.log("voipapi: " + e);
                    return;
                }
            }
        }, "VoipApiServer");
        accepter.setDaemon(true);
        accepter.start();
    }

    /**
     * Plain numbers as the client cleans them (digits, no leading 1 of 11); SIP addresses as they are.
     */
    static String clean(String number) {
        if (number.contains("@") || number.contains(":")) {
            return number.trim();
        }
        number = number.replaceAll("[^0-9]", "");
        return number.length() == 11 && number.startsWith("1") ? number.substring(1) : number;
    }

    private void deliver(String from, String to, String message) {
        PrintWriter out = enabled.get(clean(to));
        StandIns.log("voipapi: SMS from " + from + " to " + to + ": " + message
            + (out == null ? " (no client enabled that number)" : ""));
        if (out != null) {
            send(out, "SMS_RECEIVE`" + clean(from) + "`" + clean(to) + "`" + message);
        }
    }

    private static void send(PrintWriter out, String line) {
        synchronized (out) {
            out.print(line + "\n");
            out.flush();
        }
    }

    private void serve(Socket socket) {
        PrintWriter out = null;
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            out = new PrintWriter(s.getOutputStream());
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.split("`", -1);
                if (f[0].equals("SMS_ENABLE") && f.length > 2) {
                    enabled.put(clean(f[2]), out);
                    StandIns.log("voipapi: SMS enabled for " + f[2]);
                    send(out, "SMS_ENABLE`" + clean(f[2]) + "`OK");
                } else if (f[0].equals("SMS_SEND") && f.length > 4) {
                    String message = line.split("`", 5)[4];
                    send(out, "SMS_SEND`" + f[2] + "`" + f[3] + "`" + message);
                    deliver(f[2], f[3], message);
                } else if (f[0].equals("BILLING_DATE")) {
                    send(out, "BILLING_DATE`" + LocalDate.now().withDayOfMonth(1));
                } else if (f[0].startsWith("CDR") && f.length > 4) {
                    cdr(out, f[0].equals("CDR_SUMMARY"), f[1], f[2], f[3], Integer.parseInt(f[4]));
                } else {
                    StandIns.log("voipapi: unknown request " + line);
                }
            }
        } catch (IOException | RuntimeException e) {
            StandIns.log("voipapi: connection ended: " + e);
        }
        while (enabled.values().remove(out)) {
        }
    }

    /**
     * Answers the calls of the conference from the start date to the end date (both included),
     * dates and times at the client's UTC offset.
     */
    private void cdr(PrintWriter out, boolean summary, String conference, String start, String end, int utcOffset) {
        ZoneOffset zone = ZoneOffset.ofHours(utcOffset);
        long from = LocalDate.parse(start).atStartOfDay(zone).toInstant().toEpochMilli();
        long to = LocalDate.parse(end).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(zone);
        int total = 0;
        for (CallRecords.Call call : CallRecords.between(conference, from, to)) {
            total += call.durationSeconds;
            if (!summary) {
                send(out, "CDR`" + format.format(Instant.ofEpochMilli(call.startMillis)) + "`" + call.number
                    + "`" + call.durationSeconds);
            }
        }
        if (summary) {
            send(out, "CDR_SUMMARY`total`" + total);
        }
        StandIns.log("voipapi: " + (summary ? "CDR_SUMMARY " : "CDR ") + conference + " " + start + ".." + end
            + ": " + total + " seconds");
    }
}
