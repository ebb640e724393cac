/*
 * Lists the calls made since the previous billing date and can save them as CSV. Each time the
 * dialog is shown, it clears the table and asks VoipAPIClient for the CDR lines between the
 * previous billing date and today. The lines come back through cdrMessage, which is registered as
 * a CDRListener once, in the constructor. cdrMessage adds rows on the event thread and keeps a
 * running call count and minute total in the status label. The period text set in setVisible is
 * the prefix for that label, so a request must happen before its lines arrive.
 */
package dj;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Point;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Call detail records since the previous billing date, from the VoIP API server:
 * lines CDR`<start yyyy-MM-dd HH:mm:ss>`<number>`<duration seconds>.
 */
public class CallDetailRecordDialog extends JDialog implements CDRListener {

    /**
     * Rows are only ever added by cdrMessage; the user cannot edit cells.
     */
    private final DefaultTableModel model = new DefaultTableModel(
            new String[] {"Start Time", "Number", "Duration (seconds)"}, 0) {
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    private final JLabel statusLabel = new JLabel(" ");
    private String period = "";
    /**
     * Sum of the duration column of the rows now listed; setVisible(true) resets it to 0.
     */
    private int totalSeconds;

    private static void log(String message) {
        DJJFrame.log("CallDetailRecordDialog " + message);
    }

    public CallDetailRecordDialog(DJJFrame dJJFrame) {
        super(dJJFrame, "Call Detail Records", false);

        JTable table = new JTable(model);
        table.setAutoCreateRowSorter(true);
        JButton saveButton = new JButton("Save");
        saveButton.addActionListener(e -> save());
        JButton doneButton = new JButton("Done");
        doneButton.addActionListener(e -> setVisible(false));
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(saveButton);
        buttonPanel.add(doneButton);
        getContentPane().add(statusLabel, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        pack();
        Point location = dJJFrame.getLocation();
        // Opens just to the right of the main frame, with a 2 pixel gap, level with its top.
        setLocation((int) location.getX() + dJJFrame.getWidth() + 2, (int) location.getY());

        // Registered once for the dialog's lifetime, so each later request's lines reach this
        // table.
        VoipAPIClient.getInstance().addCDRListener(this);
    }

    /**
     * Showing it asks again for the calls from the previous billing date to today.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            // The table and total are cleared before the new request, so lines from the new reply
            // are not added to old rows.
            model.setRowCount(0);
            totalSeconds = 0;
            String start = DJJFrame.getPreviousBillingDate();
            // With no billing date, or the all-zero date, no request is made and the label says
            // so.
            if (start == null || start.equals("0000-00-00")) {
                period = "No billing date yet";
            } else {
                // The end date is today, in local time, in the same yyyy-MM-dd form as the start.
                String end = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                period = start + " to " + end;
                try {
                    VoipAPIClient.getInstance().getCDR(start, end, false);
                } catch (IOException e) {
                    log("Can't get CDR: " + e.getMessage());
                    // A failed request shows its message after the period in the status label.
                    period += ": " + e.getMessage();
                }
            }
            statusLabel.setText(period);
        }
        super.setVisible(visible);
    }

    /**
     * Lists the CDR lines; the CDR_SUMMARY ones are the Usage button's.
     */
    public void cdrMessage(String cdrMessage) {
        // Fields are split on backticks, so "CDR`2024-01-02 10:00:00`5550100`95" gives four
        // fields. CDR_SUMMARY lines and lines with fewer than four fields are skipped.
        String[] f = cdrMessage.split("`");
        if (!f[0].equals("CDR") || f.length < 4) {
            return;
        }
        // The model, the total and the label are all changed on the event thread, in the order the
        // lines arrived.
        EventQueue.invokeLater(() -> {
            model.addRow(new Object[] {f[1], f[2], f[3]});
            totalSeconds += Integer.parseInt(f[3]);
            // Minutes use integer division. For example, rows of 90, 120 and 45 seconds total 255,
            // shown as 3 calls, 4 minutes.
            statusLabel.setText(period + ":  " + model.getRowCount() + " calls, "
                + totalSeconds / 60 + " minutes");
        });
    }

    private void save() {
        // Rows are written in model order, which is arrival order, even when the user has sorted
        // the table view.
        StringBuilder text = new StringBuilder("Start Time,Number,Duration (seconds)\n");
        for (int row = 0; row < model.getRowCount(); row++) {
            text.append(model.getValueAt(row, 0)).append(',').append(model.getValueAt(row, 1))
                .append(',').append(model.getValueAt(row, 2)).append('\n');
        }
        // The CSV text and the "csv" extension are handed to TextFileWriter, with this dialog as
        // its owner.
        new TextFileWriter(this, text.toString(), "csv");
    }
}
