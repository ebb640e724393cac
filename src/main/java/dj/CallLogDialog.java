/*
 * A Swing dialog that shows call log entries in a read-only, seven-column table and lets the user
 * dial or send an SMS to the caller in the selected row. addCallLogEntry checks each entry,
 * appends it as a row and, when asked, forwards it over the EchoConnection that all instances
 * share. open places the dialog beside the parent frame or below a DialoutJFrame, and on an
 * instance's first successful open it asks the connection for the call log. The row listener
 * records the selected row in the row field. enableButtons uses that field to enable Dial and SMS,
 * and both button handlers read the same row's cells through the view column mapping.
 */
package dj;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

public class CallLogDialog extends JDialog {
    /**
     * The connection is static, so every dialog uses the same one, set by the second constructor
     * or by setEchoConnection. addCallLogEntry with send true calls it directly, so it must be set
     * before such a call.
     */
    private static EchoConnection echoConnection;
    /**
     * Only the second constructor assigns this, so addCallLogEntry needs an instance built by that
     * constructor.
     */
    private DefaultTableModel model;
    /**
     * open uses this to place the dialog when no DialoutJFrame is given, so it must be non-null on
     * that path.
     */
    private Frame parent;

    private void log(String message) {
        log(Level.INFO, message);
    }

    /**
     * Adds the class name as a prefix and hands the message to DJJFrame's logger at the given
     * level.
     */
    private void log(Level level, String message) {
        message = "CallLogDialog " + message;
        DJJFrame.log(level, message);
    }

    /**
     * Passes the modality to JDialog and shows the dialog at once. It does not set model or the
     * row listener, so selecting a row here leaves the buttons disabled.
     */
    public CallLogDialog(Frame parent, boolean modal) {
        super(parent, modal);
        this.parent = parent;
        initComponents();
        setTitle("Call Log");
        setVisible(true);
    }

    /**
     * Calls no explicit super, so JDialog's no-argument constructor applies and parent is used
     * only for placement. For example, a parent at (100, 50) that is 400 wide puts the dialog at
     * (500, 50). The dialog stays hidden until open is called.
     */
    public CallLogDialog(Frame parent, EchoConnection echoConnection) {
        this.parent = parent;
        CallLogDialog.echoConnection = echoConnection;
        initComponents();
        if (parent != null) {
            Point location = parent.getLocation();
            setLocation((int) (location.getX() + parent.getWidth()), (int) location.getY());
        }
        // This is the table's own model, so rows added here appear in the table. The row sorter
        // may reorder how they are displayed.
        model = (DefaultTableModel)callLogTable.getModel();
        callLogTable.getSelectionModel().addListSelectionListener(new RowListener());
        // This replaces the column selection that initComponents turns on, so a click selects a
        // whole row.
        callLogTable.setColumnSelectionAllowed(false);
        callLogTable.setRowSelectionAllowed(true);
        setTitle("Call Log");
    }

    /**
     * The selected row as a view index, or -1 when nothing is selected. enableButtons checks it,
     * and the Dial and SMS handlers read cells from it.
     */
    private int row = -1;
    /**
     * When set by open, Dial uses this frame; when null, Dial looks for an idle caller panel
     * instead.
     */
    private DialoutJFrame dialoutJFrame;

    private class RowListener implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent event) {
            // Events that arrive while the selection is still changing are skipped, so row is
            // updated once for each final selection.
            if (event.getValueIsAdjusting()) {
                return;
            }
            // getSelectedRow returns the first selected row in view coordinates, which matches the
            // getValueAt calls in the handlers; it returns -1 when nothing is selected.
            row = callLogTable.getSelectedRow();
            log("ROW SELECTION EVENT. " + event + " row " + row);
            enableButtons();
            if (row == -1) {
                return;
            }
        }
    }

    /**
     * Replaces the shared connection for every instance, including dialogs that already exist.
     */
    public static void setEchoConnection(EchoConnection echoConnection) {
        CallLogDialog.echoConnection = echoConnection;
    }

    public void open() {
        open(null);
    }

    /**
     * A per-instance flag so the call log request is sent once. It is set back to true when
     * sending fails, so the next open tries again.
     */
    private boolean firstTime = true;

    public void open(DialoutJFrame dialoutJFrame) {
        this.dialoutJFrame = dialoutJFrame;
        Point location;
        // With no DialoutJFrame, the dialog goes to the right of parent. With one, it goes just
        // below it: a frame at (200, 100) that is 300 high puts the dialog at (200, 400).
        if (dialoutJFrame == null) {
            location = parent.getLocation();
            setLocation((int) (location.getX() + parent.getWidth()), (int) location.getY());
        } else {
            location = dialoutJFrame.getLocation();
            setLocation((int) location.getX(), (int) location.getY() + dialoutJFrame.getHeight());
        }

        setVisible(true);
        // With no connection, firstTime stays true, so an open after setEchoConnection still sends
        // the request.
        if (echoConnection != null && firstTime) {
            firstTime = false;
            try {
                echoConnection.sendCallLogRequest();
            } catch (IOException e) {
                log("Unable to send CALL_LOG_REQUEST: " + e.getMessage());
                firstTime = true;
            }
        }
        // row can keep its value from an earlier open, so the buttons are refreshed from it here.
        enableButtons();
    }

    public void close() {
        setVisible(false);
    }

    /**
     * Creates all widgets and must run before any other method touches them. The model has no rows
     * and seven String columns whose headers set the order addCallLogEntry fills.
     */
    private void initComponents() {
        jScrollPane1 = new JScrollPane();
        callLogTable = new JTable();
        dialButton = new JButton();
        doneButton = new JButton();
        smsButton = new JButton();

        setIconImage(new ImageIcon(getClass().getResource("/dj/Backbone-Talk-Icon.png")).getImage());
        // Users can sort by clicking a header, which is why the handlers read cells by view row
        // and by columns mapped to the view.
        callLogTable.setAutoCreateRowSorter(true);
        callLogTable.setModel(new DefaultTableModel(
                new Object[][]{
                },
                new String[]{
                        "Name", "Number", "Location", "Topic", "Black Listed", "Start Time", "Duration (seconds)"
                }
        ) {
            // Each of the seven columns reports String.class; the array is indexed by model column
            // and must match the number of headers.
            Class[] types = new Class[]{
                    String.class, String.class, String.class, String.class, String.class, String.class, String.class
            };
            // Every entry is false, so no cell can be edited in the table.
            boolean[] canEdit = new boolean[]{
                    false, false, false, false, false, false, false
            };

            public Class getColumnClass(int columnIndex) {
                return types[columnIndex];
            }

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit[columnIndex];
            }
        });
        callLogTable.setColumnSelectionAllowed(true);
        jScrollPane1.setViewportView(callLogTable);
        callLogTable.getColumnModel().getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        dialButton.setText("Dial");
        // Dial and SMS start disabled and are enabled only through enableButtons once a row is
        // selected.
        dialButton.setEnabled(false);
        dialButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dialButtonActionPerformed(evt);
            }
        });

        doneButton.setText("Done");
        doneButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                doneButtonActionPerformed(evt);
            }
        });

        smsButton.setText("SMS");
        smsButton.setEnabled(false);
        smsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                smsButtonActionPerformed(evt);
            }
        });

        // The table sits on top at a preferred height of 589. Below it, Dial, SMS and Done are
        // aligned to the right in that order on one baseline.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jScrollPane1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 1348, Short.MAX_VALUE)
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(dialButton, GroupLayout.PREFERRED_SIZE, 124, GroupLayout.PREFERRED_SIZE)
                                .addGap(41, 41, 41)
                                .addComponent(smsButton, GroupLayout.PREFERRED_SIZE, 112, GroupLayout.PREFERRED_SIZE)
                                .addGap(108, 108, 108)
                                .addComponent(doneButton, GroupLayout.PREFERRED_SIZE, 112, GroupLayout.PREFERRED_SIZE)
                                .addGap(23, 23, 23))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 589, GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(doneButton)
                                        .addComponent(smsButton)
                                        .addComponent(dialButton))
                                .addContainerGap(185, Short.MAX_VALUE))
        );

        pack();
    }

    /**
     * Resets row to -1 before clearSelection, and clearSelection also fires the listener, so both
     * paths leave the buttons disabled.
     */
    private void clear() {
        row = -1;
        callLogTable.clearSelection();
        enableButtons();
    }


    /**
     * Rejects an entry whose name or phone number is null, empty or the literal text "null"; it
     * logs the problem and adds nothing. A start time is cut at its first dot, so "10:15:42.875"
     * shows as "10:15:42". A dot at index 0 is kept.
     */
    public void addCallLogEntry(CallLogEntry entry, boolean send) {
        String name = entry.name;
        if (name == null || name.equals("null") || name.length() == 0) {
            log("addCallLogEntry: bad name '" + name + "'");
            return;
        }
        String phoneNumber = entry.phoneNumber;
        if (phoneNumber == null || phoneNumber.equals("null") || phoneNumber.length() == 0) {
            log("addCallLogEntry:  phoneNumber is bad '" + phoneNumber + "'");
            return;
        }
        // The trimming below works on a local copy, so this method does not change entry.startTime
        // itself.
        entry.clean();
        String startTime = entry.startTime;
        int ix = startTime.indexOf(".");
        if (ix > 0) {
            startTime = startTime.substring(0, ix);
        }
        // The values follow the header order: Name, Number, Location, Topic, Black Listed, Start
        // Time, Duration. blackListed is shown as Yes or No.
        String[] contact = new String[]{name, phoneNumber, entry.location, entry.topic, entry.blackListed ? "Yes" : "No", startTime, entry.duration};
        model.addRow(contact);
        // If sending fails, the row stays in the table and only a log line records the failure.
        if (send) {
            try {
                echoConnection.sendAddCallLogEntry(entry);
            } catch (IOException e) {
                log("Unable to add phone book entry: " + e.getMessage());
            }
        }
    }

    /**
     * Uses the dialog's DialoutJFrame, or else the one from an idle caller panel in the main
     * frame. In that case the panel is put into screener or studio dial state according to
     * Args.isScreener. If no panel is idle, it logs and does nothing. It relies on row being at
     * least 0, which holds because the button is enabled only then.
     */
    private void dialButtonActionPerformed(java.awt.event.ActionEvent evt) {
        DialoutJFrame dialoutJFrame = this.dialoutJFrame;
        if (dialoutJFrame == null) {
            DJJFrame djjFrame = DJJFrame.getInstance();
            CallerPanel callerPanel = djjFrame.findIdleCallerPanel();
            if (callerPanel == null) {
                log("Can't dial because there's no free caller panel");
                return;
            }
            dialoutJFrame = callerPanel.getDialoutJFrame();
            callerPanel.setState(Args.isScreener ? CallerPanel.State.SCREENER_DIAL : CallerPanel.State.STUDIO_DIAL);
        }
        // convertColumnIndexToView maps model column 0 (Name) to its place on screen, because
        // getValueAt takes view indices. Any text from " (" onward is removed, so "Ann (regular)"
        // becomes "Ann".
        String name = (String) callLogTable.getValueAt(row, callLogTable.convertColumnIndexToView(0));
        int ix = name.indexOf(" (");
        if (ix > 0) {
            name = name.substring(0, ix);
        }
        // Passes the Number, Location and Topic cells of the same row, taken from model columns 1
        // to 3.
        dialoutJFrame.call(name, (String) callLogTable.getValueAt(row, callLogTable.convertColumnIndexToView(1)), (String) callLogTable.getValueAt(row, callLogTable.convertColumnIndexToView(2)), (String) callLogTable.getValueAt(row, callLogTable.convertColumnIndexToView(3)));
    }

    /**
     * Only hides the dialog, so its rows and its firstTime state are kept for the next open.
     */
    private void doneButtonActionPerformed(java.awt.event.ActionEvent evt) {
        setVisible(false);
    }

    private void smsButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Takes the phone number from model column 1 of the selected row and passes it to the main
        // frame's SMS view.
        DJJFrame.getInstance().openSms((String) callLogTable.getValueAt(row, callLogTable.convertColumnIndexToView(1)));
    }


    private void enableButtons() {
        // Dial and SMS are enabled together, exactly when a row is selected.
        dialButton.setEnabled(row >= 0);
        smsButton.setEnabled(row >= 0);
    }

    /**
     * Runs the dialog on its own: it tries the Nimbus look and feel, logs any failure and
     * continues with the default. It then builds a modal dialog on the event thread with a
     * throwaway owner frame and exits the JVM when the window is closed.
     */
    public static void main(String args[]) {
        try {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(CallLogDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(CallLogDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(CallLogDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedLookAndFeelException ex) {
            Logger.getLogger(CallLogDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                CallLogDialog dialog = new CallLogDialog(new JFrame(), true);
                dialog.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

    /**
     * These widgets are created in initComponents; the constructors call it first.
     */
    private JTable callLogTable;
    private JButton dialButton;
    private JButton doneButton;
    private JScrollPane jScrollPane1;
    private JButton smsButton;
}
