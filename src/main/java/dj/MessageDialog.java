/*
 * A dialog that logs its message and shows it in a wrapped, read-only text area with an OK button.
 * It is shown from the constructor, so a modal one blocks its caller until OK is pressed or the
 * window is closed.
 */
package dj;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A message with an OK button.  It shows itself; a modal one returns when OK is pressed.
 */
public class MessageDialog extends JDialog {

    public MessageDialog(JFrame parent, String message) {
        this(parent, message, true);
    }

    public MessageDialog(JFrame parent, String message, boolean modal) {
        super(parent, "Backbone Talk", modal);
        DJJFrame.log("MessageDialog: " + message);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JTextArea textArea = new JTextArea(message);
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setColumns(40);
        // Rows are estimated as one per 40 characters plus one per line, kept between 3 and 10.
        // For example, a 100 character, 2 line message gets 100/40 + 2 = 4 rows.
        textArea.setRows(Math.min(10, Math.max(3, message.length() / 40 + message.split("\n").length)));

        JButton okButton = new JButton("OK");
        okButton.addActionListener(e -> dispose());
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.add(okButton);

        getContentPane().add(new JScrollPane(textArea), BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        // Pressing Enter activates OK.
        getRootPane().setDefaultButton(okButton);
        pack();
        setLocationRelativeTo(parent);
        setVisible(true);
        // Raised after showing so that a non-modal message is not left behind other windows.
        toFront();
    }
}
