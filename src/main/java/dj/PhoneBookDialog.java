/*
 * Shows and edits the shared phone book and keeps it in step with the other client. The
 * constructor fills the table from phoneInfo without sending anything. Local Save, Remove and
 * Black List changes go through addPhoneBookEntry or removePhoneBookEntry with sending on. Those
 * methods change the table model and send the change through the static EchoConnection. The
 * selected model row, kept in row, drives the text fields, the enabled buttons and Dial. Dial
 * calls into a given DialoutJFrame, or otherwise into an idle caller panel's DialoutJFrame.
 */
package dj;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.io.IOException;
import java.util.logging.Level;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

/**
 * The phone book shared by the Talent and the Screener. The echo server keeps it and sends it
 * as phoneInfo in its CONNECTED message: the lines of PhoneBookManager's PhoneBook.txt
 * (name+number+location+blackListed) separated by tabs.
 */
public class PhoneBookDialog extends JDialog {

    /**
     * Static, so every instance sends through the connection most recently set by the constructor
     * or setEchoConnection.
     */
    private static EchoConnection echoConnection;
    private Frame parent;
    private DialoutJFrame dialoutJFrame;
    /**
     * Model index of the selected entry, or -1 when nothing is selected; Dial, Remove and Black
     * List need it to be 0 or more.
     */
    private int row = -1;

    private void log(String message) {
        DJJFrame.log(Level.INFO, "PhoneBookDialog " + message);
    }

    public static void setEchoConnection(EchoConnection echoConnection) {
        PhoneBookDialog.echoConnection = echoConnection;
    }

    public PhoneBookDialog(Frame parent, EchoConnection echoConnection, String phoneInfo) {
        super(parent, "Phone Book", false);
        this.parent = parent;
        PhoneBookDialog.echoConnection = echoConnection;
        initComponents();
        // Each tab-separated line is name+number+location+flag, for example
        // "Studio+5550100+Office+false". Lines that do not split into exactly four fields are
        // skipped.
        for (String line : phoneInfo.split("\t")) {
            String[] fields = line.split("[+]");
            if (fields.length == 4) {
                // Entries are added with send off, because they came from the echo server.
                addPhoneBookEntry(new PhoneBookEntry(fields[0], fields[1], fields[2], fields[3].equals("true")), false);
            }
        }
    }

    private class RowListener implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent event) {
            // Waits until the selection settles, so the fields are filled once per change.
            if (event.getValueIsAdjusting()) {
                return;
            }
            int viewRow = phoneBookTable.getSelectedRow();
            // The table may be sorted, so the view index is converted before it is used against
            // the model.
            row = viewRow < 0 ? -1 : phoneBookTable.convertRowIndexToModel(viewRow);
            if (row >= 0) {
                nameTextField.setText(value(row, 0));
                numberTextField.setText(value(row, 1));
                // Copying the selection into the fields lets Save update it: Save with the same
                // name and number changes its location.
                locationTextField.setText(value(row, 2));
            }
            enableButtons();
        }
    }

    private void initComponents() {
        setIconImage(new ImageIcon(getClass().getResource("/dj/Backbone-Talk-Icon.png")).getImage());
        phoneBookTable.setAutoCreateRowSorter(true);
        phoneBookTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        phoneBookTable.getSelectionModel().addListSelectionListener(new RowListener());

        JPanel fieldPanel = new JPanel(new GridLayout(2, 3, 6, 0));
        fieldPanel.add(new JLabel("Name"));
        fieldPanel.add(new JLabel("Number"));
        fieldPanel.add(new JLabel("Location"));
        fieldPanel.add(nameTextField);
        fieldPanel.add(numberTextField);
        fieldPanel.add(locationTextField);

        JPanel buttonPanel = new JPanel();
        for (JButton button : new JButton[] {dialButton, saveButton, removeButton, blackListButton, doneButton}) {
            buttonPanel.add(button);
        }
        dialButton.addActionListener(evt -> dial());
        saveButton.addActionListener(evt -> save());
        // Removes the selected entry by its name and number and sends the removal.
        removeButton.addActionListener(evt -> removePhoneBookEntry(value(row, 0), value(row, 1), true));
        // Toggles the flag: "Yes" becomes false, anything else becomes true. The same name and
        // number then make addPhoneBookEntry update the row and send it.
        blackListButton.addActionListener(evt -> addPhoneBookEntry(new PhoneBookEntry(value(row, 0), value(row, 1),
            value(row, 2), !value(row, 3).equals("Yes"))));
        doneButton.addActionListener(evt -> setVisible(false));

        JPanel southPanel = new JPanel(new BorderLayout());
        southPanel.add(fieldPanel, BorderLayout.NORTH);
        southPanel.add(buttonPanel, BorderLayout.SOUTH);
        getContentPane().add(new JScrollPane(phoneBookTable), BorderLayout.CENTER);
        getContentPane().add(southPanel, BorderLayout.SOUTH);
        enableButtons();
        pack();
    }

    private String value(int modelRow, int column) {
        return (String) model.getValueAt(modelRow, column);
    }

    /**
     * @return the model row of that entry, or -1
     */
    private int find(String name, String phoneNumber) {
        for (int r = 0; r < model.getRowCount(); r++) {
            // An entry is matched on its exact name and number; the location and flag play no
            // part.
            if (value(r, 0).equals(name) && value(r, 1).equals(phoneNumber)) {
                return r;
            }
        }
        return -1;
    }

    private void save() {
        PhoneBookEntry entry = new PhoneBookEntry(nameTextField.getText(), numberTextField.getText(),
            locationTextField.getText(), false);
        int r = find(entry.name, entry.phoneNumber);
        // Save keeps an existing entry's black list state; a new entry starts not black listed.
        entry.blackListed = r >= 0 && value(r, 3).equals("Yes");
        addPhoneBookEntry(entry);
    }

    public void addPhoneBookEntry(PhoneBookEntry entry) {
        addPhoneBookEntry(entry, true);
    }

    /**
     * Adds the entry, or updates the one with its name and number, and sends it to the other client if asked.
     */
    public synchronized void addPhoneBookEntry(PhoneBookEntry entry, boolean send) {
        // An entry with an empty name or number is logged and dropped, and nothing is sent.
        if (entry.name.length() == 0 || entry.phoneNumber.length() == 0) {
            log("addPhoneBookEntry: bad entry " + entry);
            return;
        }
        String[] values = {entry.name, entry.phoneNumber, entry.location, entry.blackListed ? "Yes" : "No"};
        int r = find(entry.name, entry.phoneNumber);
        if (r < 0) {
            model.addRow(values);
        } else if (value(r, 2).equals(values[2]) && value(r, 3).equals(values[3])) {
            return;
        } else {
            model.setValueAt(values[2], r, 2);
            model.setValueAt(values[3], r, 3);
        }
        // Refreshes the black list button text, which may now be wrong for the selected row.
        enableButtons();
        if (send) {
            try {
                echoConnection.sendAddPhoneBookEntry(entry);
            } catch (IOException e) {
                log("Unable to send phone book entry: " + e.getMessage());
            }
        }
    }

    public synchronized void removePhoneBookEntry(String name, String phoneNumber, boolean send) {
        int r = find(name, phoneNumber);
        if (r < 0) {
            return;
        }
        model.removeRow(r);
        if (send) {
            try {
                echoConnection.sendRemovePhoneBookEntry(name, phoneNumber);
            } catch (IOException e) {
                log("Unable to send phone book entry removal: " + e.getMessage());
            }
        }
    }

    /**
     * @return the phone book's entry for that number (a black listed one first), or null
     */
    public synchronized CallLogEntry findCallLogEntry(String phoneNumber) {
        // Only the looked-up number is cleaned; stored numbers are compared as they are.
        phoneNumber = PhoneBookEntry.cleanPhoneNumber(phoneNumber);
        CallLogEntry found = null;
        for (int r = 0; r < model.getRowCount(); r++) {
            // A first match is kept until a black-listed match turns up. For example, with an
            // ordinary row followed by a black-listed row for one number, the black-listed row is
            // returned.
            if (value(r, 1).equals(phoneNumber) && (found == null || value(r, 3).equals("Yes"))) {
                found = new CallLogEntry(value(r, 0), phoneNumber, value(r, 2), value(r, 3).equals("Yes"));
            }
        }
        return found;
    }

    private void dial() {
        // Without a DialoutJFrame from open(), an idle caller panel is put into the dial state for
        // this client's role, and its DialoutJFrame is used.
        DialoutJFrame dialoutJFrame = this.dialoutJFrame;
        if (dialoutJFrame == null) {
            CallerPanel callerPanel = DJJFrame.getInstance().findIdleCallerPanel();
            if (callerPanel == null) {
                log("Can't dial because there's no free caller panel");
                return;
            }
            dialoutJFrame = callerPanel.getDialoutJFrame();
            callerPanel.setState(Args.isScreener ? CallerPanel.State.SCREENER_DIAL : CallerPanel.State.STUDIO_DIAL);
        }
        dialoutJFrame.call(value(row, 0), value(row, 1), value(row, 2), "");
    }

    private void enableButtons() {
        dialButton.setEnabled(row >= 0);
        removeButton.setEnabled(row >= 0);
        blackListButton.setEnabled(row >= 0);
        // The label tells what pressing the button will do to the selected entry.
        blackListButton.setText(row >= 0 && value(row, 3).equals("Yes") ? "Clear Black List" : "Black List");
    }

    public void open() {
        open(null);
    }

    /**
     * With no dialout window, the dialog opens to the right of the parent frame; otherwise it
     * opens just below the dialout window.
     */
    public void open(DialoutJFrame dialoutJFrame) {
        this.dialoutJFrame = dialoutJFrame;
        if (dialoutJFrame == null) {
            Point location = parent.getLocation();
            setLocation((int) (location.getX() + parent.getWidth()), (int) location.getY());
        } else {
            Point location = dialoutJFrame.getLocation();
            setLocation((int) location.getX(), (int) location.getY() + dialoutJFrame.getHeight());
        }
        setVisible(true);
        toFront();
    }

    public void close() {
        setVisible(false);
    }

    /**
     * Declared last, but instance field initializers all run before the constructor body, so
     * initComponents can already use these components. Column 3 holds "Yes" or "No".
     */
    private final DefaultTableModel model = new DefaultTableModel(new String[] {"Name", "Number", "Location", "Black Listed"}, 0) {
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }
    };
    private final JTable phoneBookTable = new JTable(model);
    private final JTextField nameTextField = new JTextField(14);
    private final JTextField numberTextField = new JTextField(14);
    private final JTextField locationTextField = new JTextField(14);
    private final JButton dialButton = new JButton("Dial");
    private final JButton saveButton = new JButton("Save");
    private final JButton removeButton = new JButton("Remove");
    private final JButton blackListButton = new JButton("Black List");
    private final JButton doneButton = new JButton("Done");
}
