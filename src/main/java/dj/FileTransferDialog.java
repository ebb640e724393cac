package dj;

import javax.swing.JDialog;

/**
 * Tools > Transfer Files.
 */
public class FileTransferDialog extends JDialog {

    public FileTransferDialog(DJJFrame dJJFrame, boolean modal) {
        super(dJJFrame, "Transfer Files", modal);
    }
}
