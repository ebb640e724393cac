package dj;

import javax.swing.JDialog;

/**
 * The network status of the calls in the conference.
 */
public class NetworkStatusDialog extends JDialog {

    public NetworkStatusDialog(MixManager mixManager, int bridgeRTPPort) {
        setTitle("Network Status");
    }

    public void setNetworkStatus(String status) {
    }

    public void stop() {
    }
}
