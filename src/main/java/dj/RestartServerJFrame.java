package dj;

import javax.swing.JFrame;

/**
 * Asks the watchdog server to restart the voice bridge.
 */
public class RestartServerJFrame extends JFrame {

    public RestartServerJFrame() {
        super("Restart Server");
    }
}
