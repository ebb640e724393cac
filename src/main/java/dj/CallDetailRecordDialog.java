package dj;

import javax.swing.JDialog;

/**
 * Call detail records since the previous billing date.
 */
public class CallDetailRecordDialog extends JDialog {

    public CallDetailRecordDialog(DJJFrame dJJFrame) {
        super(dJJFrame, "Call Detail Records", false);
    }
}
