package dj;

import javax.swing.JFrame;

/**
 * Shuts the client down when it has been idle for Args.autoShutdownTimeout minutes.
 */
public class WatchDogJFrame extends JFrame {

    public WatchDogJFrame(DJJFrame dJJFrame) {
        super("Backbone Talk");
    }
}
