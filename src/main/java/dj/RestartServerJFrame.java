/*
 * Asks a watchdog service on the voice bridge host to restart the bridge and shows its one-line
 * answer in the window. The constructor builds and shows the window at once. The Restart handler
 * moves the network exchange in restart() onto a new thread, so the Swing thread never waits on
 * the connect or the read. The answer is then posted back to the label through invokeLater.
 */
package dj;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Asks the watchdog server (bridgeIP:watchdogServerPort) to restart the voice bridge
 * and shows its answer.
 */
public class RestartServerJFrame extends JFrame {

    private final JLabel messageLabel = new JLabel(
        "Restart the voice bridge?  Every call in progress is dropped.");

    public RestartServerJFrame() {
        super("Restart Server");

        final JButton restartButton = new JButton("Restart");
        final JButton cancelButton = new JButton("Cancel");
        restartButton.addActionListener(e -> {
            DJJFrame.log("Action: RestartServerJFrame restart");
            // Disabling Restart stops a second request from being sent while one is still waiting.
            // Cancel becomes Close because the restart can no longer be called off once it has
            // been sent.
            restartButton.setEnabled(false);
            cancelButton.setText("Close");
            messageLabel.setText("Restarting the voice bridge...");
            new Thread(() -> {
                String answer = restart();
                DJJFrame.log("Restart server: " + answer);
                // The worker thread must not touch Swing, so the label is set on the event thread.
                SwingUtilities.invokeLater(() -> messageLabel.setText(answer));
            }).start();
        });
        cancelButton.addActionListener(e -> dispose());

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.add(restartButton);
        buttonPanel.add(cancelButton);
        messageLabel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        getContentPane().add(messageLabel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(520, 130);
        setLocationRelativeTo(null);
        setVisible(true);
    }

    /**
     * Waits up to 10000 ms to connect and then up to 30000 ms for a reply. It sends the single
     * line "restart" and returns the first line read back. A timeout or any other IOException
     * becomes an error text that names the watchdog's address and port, so callers always get a
     * string to show.
     */
    private String restart() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(Args.bridgeIP, Args.watchdogServerPort), 10000);
            socket.setSoTimeout(30000);
            new PrintWriter(socket.getOutputStream(), true).println("restart");
            String answer = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
            // A null from readLine means the watchdog closed the connection without sending a
            // line.
            return answer != null ? answer : "No answer from the watchdog server";
        } catch (IOException e) {
            return "Unable to reach the watchdog server " + Args.bridgeIP + ":"
                + Args.watchdogServerPort + ": " + e.getMessage();
        }
    }
}
