/*
 * A window showing the loss, jitter and average received for each conference call, as reported by
 * the bridge. Opening the window starts the bridge's performance monitor through MixManager's
 * BridgeConnector. The reports arrive through setNetworkStatus, which replaces the text on the
 * event thread. Closing the window, or calling stop(), turns the monitor off once and disposes the
 * window.
 */
package dj;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.logging.Level;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The network status of the calls in the conference, as the bridge reports it (NETWORKINFO)
 * while this window is open.
 */
public class NetworkStatusDialog extends JDialog {

    private final MixManager mixManager;
    private final JTextArea statusTextArea = new JTextArea("Waiting for the bridge...", 8, 40);
    /**
     * Makes stop() run at most once, whether it comes from the window closing or from outside.
     */
    private boolean stopped;

    public NetworkStatusDialog(MixManager mixManager, int bridgeRTPPort) {
        this.mixManager = mixManager;
        setTitle("Network Status");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        statusTextArea.setEditable(false);
        getContentPane().add(new JLabel("Bridge " + Args.bridgeIP + ", RTP port " + bridgeRTPPort
            + ": loss, jitter, average received per call"), BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(statusTextArea), BorderLayout.CENTER);
        pack();
        setLocationRelativeTo(DJJFrame.getInstance());

        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent event) {
                // Monitoring starts only when the window first opens, not when the dialog is
                // built.
                perfMonitor(true);
            }

            public void windowClosing(WindowEvent event) {
                stop();
            }
        });
    }

    private void perfMonitor(boolean start) {
        try {
            mixManager.getBridgeConnector().startPerfMonitor(start);
        } catch (IOException e) {
            // A failure to start or stop monitoring is logged and otherwise ignored; the window
            // stays as it is.
            DJJFrame.log(Level.WARNING, "Unable to " + (start ? "start" : "stop")
                + " network info: " + e.getMessage());
        }
    }

    public void setNetworkStatus(final String status) {
        // May be called off the event thread; a null status shows "No network information".
        EventQueue.invokeLater(() -> statusTextArea.setText(
            status == null ? "No network information" : status));
    }

    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        // The monitor is stopped before the window goes away, so the bridge stops sending reports
        // meant for it.
        perfMonitor(false);
        dispose();
    }
}
