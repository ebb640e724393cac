package dj;

import javax.swing.JFrame;

/**
 * Sets the softphone's log level.
 */
public class SoftphoneLogLevelJFrame extends JFrame {

    public SoftphoneLogLevelJFrame(MixManager mixManager) {
        super("Softphone Log Level");
    }
}
