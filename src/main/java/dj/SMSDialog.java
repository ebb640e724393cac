/*
 * Keeps every SMS of this run in one static list that all dialogs and the static entry points
 * share. Each dialog shows only the part of that list for the selected number. The VoIP API client
 * reports sent and received lines through the SMSListener methods. Each report is first parsed and
 * stored by keep(), and the Swing work then runs on the event thread. Sending reads the typed
 * number, adds it to the configured list and passes the message to the client. The "Sending..."
 * status stays until the client reports the message as sent.
 */
package dj;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * SMS texting through the VoIP API server: the conversation with one number of
 * ConfigurationDialog's SMS number list. Messages that arrive while no dialog is open are kept
 * (a received one opens the dialog).
 */
public class SMSDialog extends JDialog implements SMSListener {

    /*
     * Every message of this run: {number of the other side, line shown}.
     */
    private static final ArrayList<String[]> messages = new ArrayList<String[]>();

    /**
     * The model mirrors the comma-separated SMS number list in ConfigurationDialog, and the add
     * and remove handlers change both together.
     */
    private final DefaultComboBoxModel<String> numbers = new DefaultComboBoxModel<String>();
    private final JComboBox<String> numberComboBox = new JComboBox<String>(numbers);
    private final JTextArea messagesTextArea = new JTextArea(15, 40);
    private final JTextField messageTextField = new JTextField(30);
    private final JLabel statusLabel = new JLabel(" ");

    private static void log(String message) {
        DJJFrame.log("SMSDialog " + message);
    }

    public SMSDialog(DJJFrame dJJFrame) {
        super(dJJFrame, "SMS Texting", false);

        // Empty pieces are skipped, so an empty setting ("" split on "," gives [""]) or a doubled
        // comma adds no blank number.
        for (String number : ConfigurationDialog.getSMSNumbers().split(",")) {
            if (number.length() > 0) {
                numbers.addElement(number);
            }
        }
        numberComboBox.setEditable(true);
        // The prototype sets only the width of the box, not its content.
        numberComboBox.setPrototypeDisplayValue("sip:5555555555@");
        // Choosing or typing another number redraws the text area with that number's messages.
        numberComboBox.addActionListener(e -> showConversation());
        messagesTextArea.setEditable(false);
        messagesTextArea.setLineWrap(true);

        JButton removeButton = new JButton("Remove");
        removeButton.addActionListener(e -> {
            // The argument to removeElement is read before the model changes, so both calls remove
            // the same number.
            ConfigurationDialog.removeSMSNumber(getNumber());
            numbers.removeElement(getNumber());
        });
        JButton removeAllButton = new JButton("Remove All");
        removeAllButton.addActionListener(e -> {
            ConfigurationDialog.removeAllSMSNumbers();
            numbers.removeAllElements();
        });
        JButton sendButton = new JButton("Send");
        sendButton.addActionListener(e -> send());
        messageTextField.addActionListener(e -> send());

        JPanel numberPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        numberPanel.add(new JLabel("Number"));
        numberPanel.add(numberComboBox);
        numberPanel.add(removeButton);
        numberPanel.add(removeAllButton);
        JPanel sendPanel = new JPanel(new BorderLayout());
        sendPanel.add(messageTextField, BorderLayout.CENTER);
        sendPanel.add(sendButton, BorderLayout.EAST);
        sendPanel.add(statusLabel, BorderLayout.SOUTH);
        getContentPane().add(numberPanel, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(messagesTextArea), BorderLayout.CENTER);
        getContentPane().add(sendPanel, BorderLayout.SOUTH);
        pack();

        // Registering here makes the client's sent and received callbacks reach this dialog.
        VoipAPIClient.getInstance().addSMSListener(this);
        showConversation();
    }

    private String getNumber() {
        Object number = numberComboBox.getSelectedItem();
        // With no selection the number is "", and showConversation then shows every kept message.
        return number == null ? "" : PhoneBookEntry.cleanPhoneNumber(number.toString());
    }

    /**
     * Selects the number (adding it to the SMS number list if new); "" keeps the selection.
     */
    public void setPhoneNumber(String phoneNumber) {
        if (phoneNumber == null || phoneNumber.length() == 0) {
            return;
        }
        phoneNumber = PhoneBookEntry.cleanPhoneNumber(phoneNumber);
        // Numbers are compared after cleaning, so the same number is not added twice in different
        // forms.
        if (numbers.getIndexOf(phoneNumber) < 0) {
            numbers.addElement(phoneNumber);
            String list = ConfigurationDialog.getSMSNumbers();
            // When the list is empty the number is stored alone, which avoids a leading comma.
            ConfigurationDialog.setSMSNumbers(list.length() == 0 ? phoneNumber : list + "," + phoneNumber);
        }
        numberComboBox.setSelectedItem(phoneNumber);
        showConversation();
    }

    private void showConversation() {
        String number = getNumber();
        StringBuilder text = new StringBuilder();
        // keep() appends under this same lock from whatever thread delivers a message, so the list
        // is read under the lock too.
        synchronized (messages) {
            for (String[] message : messages) {
                if (number.length() == 0 || message[0].equals(number)) {
                    text.append(message[1]).append('\n');
                }
            }
        }
        messagesTextArea.setText(text.toString());
    }

    private void send() {
        // The editor's text is read rather than the selected item, so a number that has been typed
        // but not yet committed is still used.
        String to = PhoneBookEntry.cleanPhoneNumber(String.valueOf(numberComboBox.getEditor().getItem()));
        String text = messageTextField.getText();
        if (to.length() == 0 || text.length() == 0) {
            statusLabel.setText("Enter a number and a message.");
            return;
        }
        // The sender is this client's own number, so without one nothing can be sent.
        if (Args.phoneNumber == null) {
            statusLabel.setText("No -phoneNumber in the configuration: can't send.");
            return;
        }
        // The number is added and selected before sending, so the reply thread lands in a known
        // conversation.
        setPhoneNumber(to);
        try {
            VoipAPIClient.getInstance().sendSMS(Args.name, Args.phoneNumber, to, text);
            messageTextField.setText("");
            statusLabel.setText("Sending...");
        } catch (IOException e) {
            log("Unable to send SMS to " + to + ": " + e.getMessage());
            statusLabel.setText("Unable to send: " + e.getMessage());
        }
    }

    /**
     * Keeps the message of a line SMS_SEND`from`to`message or SMS_RECEIVE`from`to`message.
     * @return the number of the other side
     */
    private static String keep(String line, boolean received) {
        // With a limit of 4, any backticks in the text stay in the last field: "SMS_SEND`a`b`at
        // 5`30" gives f[3] = "at 5`30".
        String[] f = line.split("`", 4);
        if (f.length < 4) {
            log("Invalid SMS line: " + line);
            return "";
        }
        String time = new SimpleDateFormat("HH:mm").format(new Date());
        // The other side is the sender (f[1]) for a received line and the recipient (f[2]) for a
        // sent one.
        String number = received ? f[1] : f[2];
        synchronized (messages) {
            // The stored line has the form "14:05  me:  hello". The time is the clock at the
            // moment the line is kept, and a received line shows the sender's number where a sent
            // line shows "me".
            messages.add(new String[] {number, time + (received ? "  " + f[1] : "  me") + ":  " + f[3]});
        }
        return number;
    }

    public static void receiveSMSMessage(String line) {
        String from = keep(line, true);
        // The dialog is opened through the main frame on the event thread.
        EventQueue.invokeLater(() -> DJJFrame.getInstance().openSms(from));
    }

    public static void sentSMSMessage(String line) {
        keep(line, false);
    }

    public void smsMessageReceived(String line) {
        String from = keep(line, true);
        EventQueue.invokeLater(() -> {
            // setPhoneNumber adds the sender if it is new, selects it and redraws the thread
            // before the dialog is shown.
            setPhoneNumber(from);
            setVisible(true);
        });
    }

    public void smsMessageSent(String line) {
        keep(line, false);
        EventQueue.invokeLater(() -> {
            // This clears the "Sending..." status that send() set.
            statusLabel.setText(" ");
            showConversation();
        });
    }
}
