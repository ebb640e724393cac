package dj;

import javax.swing.JDialog;

/**
 * SMS texting.
 */
public class SMSDialog extends JDialog {

    public SMSDialog(DJJFrame dJJFrame) {
        super(dJJFrame, "SMS Texting", false);
    }

    public void setPhoneNumber(String phoneNumber) {
    }

    public static void receiveSMSMessage(String line) {
    }

    public static void sentSMSMessage(String line) {
    }
}
