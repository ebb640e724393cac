/*
 * Watches for idle time with a one-second Swing timer and shuts the client down after a countdown
 * the user can stop. While the window is hidden, each tick checks whether the client is idle and
 * how long ago the last call ended. Once the timeout has passed, the window shows and a 30-second
 * countdown begins. Continue resets the idle time and hides the window again. With a timeout of
 * zero or less the timer is never started, so none of this runs.
 */
package dj;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Shuts the client down when it has been idle for Args.autoShutdownTimeout minutes:
 * it then counts down, and Continue keeps the client running.
 */
public class WatchDogJFrame extends JFrame {

    private static final int COUNT_DOWN_SECONDS = 30;

    private final DJJFrame dJJFrame;
    private final JLabel messageLabel = new JLabel();
    /**
     * Swing timer ticks run on the event thread, so check() can touch the window directly.
     */
    private final Timer timer = new Timer(1000, e -> check());

    /*
     * Idle since then when there has been no call yet.
     */
    private long idleSince = System.currentTimeMillis();
    /**
     * Seconds left in the countdown, used only while the window is visible.
     */
    private int secondsLeft;

    public WatchDogJFrame(final DJJFrame dJJFrame) {
        super("Backbone Talk");
        this.dJJFrame = dJJFrame;

        if (Args.autoShutdownTimeout <= 0) {
            return;
        }

        JButton continueButton = new JButton("Continue");
        continueButton.addActionListener(e -> {
            DJJFrame.log("Action: WatchDogJFrame continue");
            // Both the main frame's last-call time and idleSince are reset, so the idle time
            // starts over from now whether or not a call has ended.
            dJJFrame.resetTimeLastCallEnded();
            idleSince = System.currentTimeMillis();
            setVisible(false);
        });

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.add(continueButton);
        messageLabel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        getContentPane().add(messageLabel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        // With close disabled, Continue is the only way to stop the countdown.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        timer.start();
    }

    private void check() {
        if (isVisible()) {
            // The counter is decreased before it is tested: starting from 30, the tick that brings
            // it to 0 shuts the client down, about 30 seconds after the window appears.
            if (--secondsLeft <= 0) {
                DJJFrame.log("No calls for " + Args.autoShutdownTimeout + " minutes, shutting down");
                // The timer is stopped first so that shutdown runs only once.
                timer.stop();
                dJJFrame.shutdown();
                return;
            }

            showSecondsLeft();
            return;
        }

        if (!dJJFrame.isIdle()) {
            return;
        }

        long timeLastCallEnded = dJJFrame.getTimeLastCallEnded();
        // Zero means no call has ended yet, so the idle time counts from when this window was
        // built or from the last Continue.
        if (timeLastCallEnded == 0) {
            timeLastCallEnded = idleSince;
        }

        // Multiplying by 60000L does the math as a long, so large timeouts do not overflow: a
        // timeout of 30 gives 1,800,000 ms.
        if (System.currentTimeMillis() - timeLastCallEnded < Args.autoShutdownTimeout * 60000L) {
            return;
        }

        DJJFrame.log("Idle for " + Args.autoShutdownTimeout + " minutes, counting down");
        secondsLeft = COUNT_DOWN_SECONDS;
        showSecondsLeft();
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
        toFront();
    }

    private void showSecondsLeft() {
        messageLabel.setText("No calls for " + Args.autoShutdownTimeout + " minutes.  Backbone Talk shuts down in "
            + secondsLeft + " seconds.");
    }
}
