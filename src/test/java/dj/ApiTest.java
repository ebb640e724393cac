/*
 * Runs the client against local test versions of the VoIP API and web services, logged in as
 * Talent "demo" whose configuration gets the phone number (555) 123-4567. Before the tests, three
 * call records are loaded, two of them for "demo". The SMS test plays the other client over a raw
 * socket and checks both directions and the conversation text. Other tests check the usage button,
 * the CDR table and that VoipAPIClient.main talks to the server it is given.
 */
package dj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.CallRecords;

/**
 * SMS, usage and call detail records of a logged-in Talent against the VoIP API stand-in.
 */
public class ApiTest {

    private static int port;

    @BeforeAll
    static void start() throws Exception {
        TestSupport.freshHome();
        port = TestSupport.freePortBlock();
        Path web = TestSupport.startStandIns(port + 5, port);
        // The appended -phoneNumber gives the client a sender number; without it SMSDialog refuses
        // to send.
        Files.writeString(web.resolve("BackboneTalk/CustomerConfig/demo_talent"), "-phoneNumber (555) 123-4567\n",
            StandardOpenOption.APPEND);
        long now = System.currentTimeMillis();
        // Only the two "demo" records count for this user: 29990 + 10 = 30000. The 600 of "other"
        // is left out.
        CallRecords.add("demo", "5550001111", now - 2000, 29990);
        CallRecords.add("demo", "5550002222", now - 1000, 10);
        CallRecords.add("other", "5550003333", now - 1000, 600);
        TestSupport.login(port + 5, "demo", "Alice", false);
    }

    @Test
    void usageShowsTheMinutesOfTheRecordedCalls() {
        // The 30000 of the demo records is shown as 500 minutes, since 30000 / 60 = 500.
        TestSupport.button("500 Minutes");
    }

    @Test
    void smsReachesTheOtherClientAndBack() throws Exception {
        try (Socket bob = new Socket("127.0.0.1", port + 9)) {
            PrintWriter out = new PrintWriter(bob.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(bob.getInputStream()));
            out.println("SMS_ENABLE`127.0.0.1`555-987-6543");
            // The reply carries the number in cleaned form, 5559876543.
            assertEquals("SMS_ENABLE`5559876543`OK", in.readLine());
            TestSupport.onEdt(() -> DJJFrame.getInstance().openSms("1 555 987 6543"));
            // The message field is the only text field built with 30 columns.
            JTextField field = TestSupport.find(JTextField.class, f -> f.getColumns() == 30);
            TestSupport.onEdt(() -> field.setText("hello Bob"));
            TestSupport.click("Send");
            assertEquals("SMS_RECEIVE`5551234567`5559876543`hello Bob", in.readLine());
            TestSupport.onEdt(() -> field.setText("at 5`30"));
            TestSupport.click("Send");
            // A backtick in the text would split a field, so the test expects it to arrive as a
            // space.
            assertEquals("SMS_RECEIVE`5551234567`5559876543`at 5 30", in.readLine());
            // This socket sends a message to Alice, and the server echoes it back to this socket
            // in the four-field form.
            out.println("SMS_SEND`Bob`5559876543`5551234567`hi Alice");
            assertEquals("SMS_SEND`5559876543`5551234567`hi Alice", in.readLine());
            JTextArea conversation = TestSupport.find(JTextArea.class, a -> a.getText().contains("hi Alice"));
            // The pattern matches the lines that SMSDialog.keep stores, "me:" for the sent message
            // and the sender's number for the received one, ending with the last received line.
            assertTrue(conversation.getText().matches("(?s).*me:  hello Bob\n.*5559876543:  hi Alice\n"),
                conversation.getText());
        }
    }

    @Test
    void mainAsksTheServerItIsGiven() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            server.setSoTimeout(10000);
            VoipAPIClient.main(new String[] {"127.0.0.1", "" + server.getLocalPort()});
            try (Socket client = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                assertTrue(in.readLine().startsWith("SMS_ENABLE`"));
                // Removing the last field leaves the command, the Talent and the date range that
                // the test expects.
                assertEquals("CDR`demo`2017-09-01`2017-09-28", in.readLine().replaceAll("`[^`]*$", ""));
            }
        } finally {
            // Args fields are static, so the server given to main is cleared before the later
            // tests run.
            Args.voipAPIServer = null;
            Args.voipAPIServerPort = 0;
        }
    }

    @Test
    void cdrWindowListsTheCallsNotTheSummary() throws Exception {
        TestSupport.click("500 Minutes");
        // The table has one row for each of the two demo calls.
        JTable table = TestSupport.find(JTable.class, t -> t.getRowCount() == 2);
        List<String> summaries = new CopyOnWriteArrayList<String>();
        VoipAPIClient.getInstance().addCDRListener(summaries::add);
        VoipAPIClient.getInstance().getCDR(DJJFrame.getPreviousBillingDate(), "2999-01-01", true);
        // The summary total, 30000, arrives through the listener, yet the table must still have
        // only the two call rows.
        TestSupport.waitFor("summary", () -> summaries.contains("CDR_SUMMARY`total`30000"));
        TestSupport.onEdt(() -> {
            assertEquals(2, table.getRowCount());
            assertEquals("5550001111", table.getValueAt(0, 1));
            assertEquals("29990", table.getValueAt(0, 2));
        });
    }
}
