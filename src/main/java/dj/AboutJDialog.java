/*
 * Builds and shows the About window entirely in its constructor. A centred HTML label gives the
 * client version and build date from Version and the server version held in EchoConnection. An OK
 * button disposes the window.
 */
package dj;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Help > About: the client's version and build date, and the server's version.
 */
public class AboutJDialog extends JDialog {

    public AboutJDialog(JFrame parent, boolean modal) {
        super(parent, "About Backbone Talk", modal);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // The server version is read once, when the dialog is built, so the dialog shows whatever
        // EchoConnection.serverVersion holds at that moment.
        JLabel label = new JLabel("<html><center><b>Backbone Talk</b><br>"
            + "Version " + Version.getVersion() + "<br>"
            + "Build date " + Version.getBuildDate() + "<br>"
            + "Server version " + EchoConnection.serverVersion + "</center></html>",
            SwingConstants.CENTER);

        JButton okButton = new JButton("OK");
        okButton.addActionListener(e -> dispose());
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.add(okButton);

        getContentPane().add(label, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        pack();
        // After pack() fits the label, each side is raised to at least 300 by 150 pixels, so a
        // packed 220x90 window opens at 300x150.
        setSize(Math.max(getWidth(), 300), Math.max(getHeight(), 150));
        setLocationRelativeTo(parent);
        setVisible(true);
    }
}
