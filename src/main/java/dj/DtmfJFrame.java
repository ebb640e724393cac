package dj;

import javax.swing.JFrame;

/**
 * DTMF parameters of the voice bridge.
 */
public class DtmfJFrame extends JFrame {

    public DtmfJFrame(MixManager mixManager) {
        super("DTMF");
    }
}
