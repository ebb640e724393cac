package dj;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * The phone book shared by the Talent and the Screener.
 */
public class PhoneBookDialog extends JDialog {

    private static EchoConnection echoConnection;

    public static void setEchoConnection(EchoConnection echoConnection) {
        PhoneBookDialog.echoConnection = echoConnection;
    }

    public PhoneBookDialog(Frame parent, EchoConnection echoConnection, String phoneInfo) {
        super(parent, "Phone Book", false);
        PhoneBookDialog.echoConnection = echoConnection;
    }

    public void addPhoneBookEntry(PhoneBookEntry entry) {
        addPhoneBookEntry(entry, true);
    }

    public void addPhoneBookEntry(PhoneBookEntry entry, boolean send) {
    }

    public void removePhoneBookEntry(String name, String phoneNumber, boolean send) {
    }

    public CallLogEntry findCallLogEntry(String phoneNumber) {
        return null;
    }

    public void open() {
    }

    public void open(DialoutJFrame dialoutJFrame) {
    }

    public void close() {
    }
}
