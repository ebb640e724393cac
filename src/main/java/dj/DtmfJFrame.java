/*
 * A small window for sending DTMF volume, duration and packet settings to the bridge through
 * MixManager. Pressing Set sends one setter call for each non-empty field, in the order volume,
 * duration, packets. The outcome, "Sent" or the parse error, is shown in the status label and
 * logged.
 */
package dj;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * DTMF parameters of the voice bridge: volume, duration and packets
 * of the DTMF keys the bridge generates.
 */
public class DtmfJFrame extends JFrame {

    private JTextField volumeTextField = new JTextField(6);
    private JTextField durationTextField = new JTextField(6);
    private JTextField packetsTextField = new JTextField(6);
    private JLabel statusLabel = new JLabel(" ");

    public DtmfJFrame(final MixManager mixManager) {
        super("DTMF");

        // Two columns with as many rows as needed: each label sits beside its field, then the
        // buttons and status follow in the same grid.
        JPanel panel = new JPanel(new GridLayout(0, 2, 4, 4));
        panel.add(new JLabel("Volume"));
        panel.add(volumeTextField);
        panel.add(new JLabel("Duration (ms)"));
        panel.add(durationTextField);
        panel.add(new JLabel("Packets"));
        panel.add(packetsTextField);

        JButton setButton = new JButton("Set");
        setButton.addActionListener(e -> {
            try {
                /*
                 * Empty fields are left as they are on the bridge.
                 */
                if (volumeTextField.getText().length() > 0) {
                    // The emptiness check happens before trimming. A field of only spaces
                    // therefore reaches parseInt as "" and is reported as an invalid number.
                    mixManager.setDtmfVolume(Integer.parseInt(volumeTextField.getText().trim()));
                }

                // The fields are parsed and sent one after another. If duration fails to parse,
                // volume has already been sent and packets is never sent.
                if (durationTextField.getText().length() > 0) {
                    mixManager.setDtmfDuration(Integer.parseInt(durationTextField.getText().trim()));
                }

                if (packetsTextField.getText().length() > 0) {
                    mixManager.setDtmfPackets(Integer.parseInt(packetsTextField.getText().trim()));
                }

                statusLabel.setText("Sent");
            } catch (NumberFormatException ex) {
                statusLabel.setText("Invalid number: " + ex.getMessage());
            }

            // The log gets whichever text the label now shows, success or error.
            DJJFrame.log("DTMF parameters: " + statusLabel.getText());
        });

        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(e -> dispose());

        panel.add(setButton);
        panel.add(closeButton);
        panel.add(statusLabel);
        panel.setBorder(javax.swing.BorderFactory.createEmptyBorder(8, 8, 8, 8));

        setContentPane(panel);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        // A null argument centres the window on the screen rather than on a parent.
        setLocationRelativeTo(null);
    }
}
