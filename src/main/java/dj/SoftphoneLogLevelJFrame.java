/*
 * Lets the user pick a softphone log level from 1 to 16, starting from the stored level. Set
 * passes the level to the running softphone through the MixManager, stores it for later starts and
 * hides the window. The window is built hidden and can be shown again.
 */
package dj;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Sets the softphone's log level (1 - 16) and keeps it for the next start.
 */
public class SoftphoneLogLevelJFrame extends JFrame {

    public SoftphoneLogLevelJFrame(final MixManager mixManager) {
        super("Softphone Log Level");

        final JComboBox<Integer> levelComboBox = new JComboBox<Integer>();
        for (int level = 1; level <= 16; level++) {
            levelComboBox.addItem(level);
        }
        // If the stored level is outside 1 to 16, this non-editable box ignores it and keeps level
        // 1, the first item added.
        levelComboBox.setSelectedItem(ConfigurationDialog.getSoftphoneLogLevel());

        JButton setButton = new JButton("Set");
        setButton.addActionListener(e -> {
            int level = (Integer) levelComboBox.getSelectedItem();
            DJJFrame.log("Action: SoftphoneLogLevelJFrame set " + level);
            // The level is applied before it is stored, and the window hides only after both
            // steps.
            mixManager.setSoftphoneLogLevel(level);
            ConfigurationDialog.setSoftphoneLogLevel(level);
            setVisible(false);
        });

        getContentPane().setLayout(new FlowLayout());
        getContentPane().add(new JLabel("Log level:"));
        getContentPane().add(levelComboBox);
        getContentPane().add(setButton);
        // Hiding instead of disposing keeps the window and its selection ready to show again.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        pack();
        setLocationRelativeTo(null);
    }
}
