/*
 * A dialog for picking log files or recordings and sending them to the server. Each button opens a
 * multi-select file chooser in its folder. The chosen files are handed to a background thread,
 * which sends them one by one through a FileTransferClient that reports back to this dialog.
 * fileTransferDone appends each outcome line to the text area on the event thread.
 */
package dj;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Tools > Transfer Files: picks files from the log folder or the Recordings folder and sends
 * them to the server with FileTransferClient, showing each outcome.
 */
public class FileTransferDialog extends JDialog implements FileTransferListener {

    private final JTextArea statusTextArea = new JTextArea(10, 50);

    public FileTransferDialog(DJJFrame dJJFrame, boolean modal) {
        super(dJJFrame, "Transfer Files", modal);
        JPanel buttonPanel = new JPanel(new FlowLayout());
        buttonPanel.add(chooseButton("Send Log Files...", BackboneTalk.getLogDirPath(), "log"));
        // Recordings are looked for under BackboneTalk/Recordings in the user's home folder and
        // are sent with the type "recording"; log files are sent with the type "log".
        buttonPanel.add(chooseButton("Send Recordings...", System.getProperty("user.home")
            + File.separator + "BackboneTalk" + File.separator + "Recordings", "recording"));
        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(e -> dispose());
        buttonPanel.add(closeButton);
        statusTextArea.setEditable(false);
        getContentPane().add(new JScrollPane(statusTextArea), BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(dJJFrame);
        // The constructor shows the dialog; if it is modal, the constructor returns only when the
        // dialog is closed.
        setVisible(true);
    }

    private JButton chooseButton(String text, String folder, String type) {
        JButton button = new JButton(text);
        button.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser(folder);
            chooser.setMultiSelectionEnabled(true);
            if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            File[] files = chooser.getSelectedFiles();
            // Transfers run off the event thread so the dialog stays responsive. Files go in
            // selection order, and a failure does not stop the remaining files.
            new Thread(() -> {
                // This dialog is the listener, so each file's status line reaches
                // fileTransferDone.
                FileTransferClient client = new FileTransferClient(this);
                for (File file : files) {
                    try {
                        client.sendFile(file.getPath(), type);
                    } catch (IOException ex) {
                        // shown by fileTransferDone
                    }
                }
            }, "FileTransferDialog").start();
        });
        return button;
    }

    public void fileTransferDone(String status) {
        // Called from the transfer thread, so the append is moved onto the event thread.
        SwingUtilities.invokeLater(() -> statusTextArea.append(status + "\n"));
    }
}
