/*
 * Runs the window for placing an outgoing call on one caller line: the user picks or types a name,
 * number, location and topic, or taps the keypad, then presses Dial, and the mix manager places
 * the call. Two static lists of recent incoming and outgoing numbers are loaded from the
 * configuration dialog's saved strings when the class loads. They fill the editable name combo box
 * and autofill the other fields when a known name is typed, and every change to them is written
 * back. Call status callbacks drive the status label, the ring tone, the caller panel state and
 * the button labels. On an ended status the outcome is classified, an SMS may be sent, and the
 * call is added to the call log. enableButtons alone decides whether Dial is enabled and which
 * button is the default.
 */
package dj;

import com.sun.voip.client.connector.CallStatus;
import com.sun.voip.client.connector.CallStatusListener;

import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public class DialoutJFrame extends javax.swing.JFrame implements
        CallStatusListener, DocumentListener {

    private static final Logger logger =
            Logger.getLogger(DialoutJFrame.class.getName());

    /**
     * Read only in the constructor, to place this window just to the right of that frame.
     */
    private DJJFrame dJJFrame;

    /**
     * Connection used to place, end and monitor calls, to send DTMF and ring tones, and to receive
     * log comments. It is null only with the no-argument constructor, which is why log checks it.
     */
    private MixManager mixManager;

    /**
     * The line this window dials out on; its state is changed as the call progresses and restored
     * when it ends.
     */
    private CallerPanel callerPanel;

    /**
     * Built once in the constructor and reused for every call placed from this window. Status
     * callbacks whose call id differs are ignored, so it also serves as the filter for this
     * window's own calls. It stays null with the no-argument constructor.
     */
    private String callId;

    /**
     * Static, so shared by every dial-out window; set on each call and cleared by
     * clearPhoneNumbers.
     */
    private static String lastLocation;

    private static String lastName;

    private static String lastTopic;

    /**
     * Cap on the recent-incoming list. When adding at the front pushes the size past it, the last
     * and oldest entry is dropped.
     */
    private static int MAX_INCOMING_PHONE_NUMBERS = 10;

    private static int MAX_OUTGOING_PHONE_NUMBERS = 10;

    /**
     * Static and shared by all windows, ordered most recent first. Both places that hold both
     * lists lock this one before the outgoing one.
     */
    private static ArrayList<CallLogEntry> incomingPhoneNumberList =
            new ArrayList();

    private static ArrayList<CallLogEntry> outgoingPhoneNumberList =
            new ArrayList();

    /**
     * Caller panel state captured when the window is shown. It is restored when a placed call is
     * dropped, or when the call ends while the window is still visible.
     */
    private CallerPanel.State state;

    /**
     * Entry for the call in progress: created in call, completed with start time and duration in
     * endCall, then handed to the call log.
     */
    private CallLogEntry callLogEntry;

    private static final String OUTGOING_CALLID_PREFIX = "OUTGOING_";

    /**
     * Also acts as a flag. enableButtons and isInUse compare the status label's text with it to
     * tell that a call is ringing.
     */
    private static final String DIALING_STRING = "Dialing...";

    /**
     * Last status code acted on, starting at 0. A repeated code is ignored, and endCall resets it
     * to 0 so the next call's first code is processed.
     */
    private int currentCode;

    /**
     * Keeps endCall from running twice for one call; call clears it before each new dial.
     */
    private boolean ended;

    static {
        // Saved format is entries joined by ';' and fields joined by ','. Each entry needs at
        // least a name and a number, since tokens[1] is read unconditionally.
        String incomingPhoneNumbers =
                ConfigurationDialog.getIncomingPhoneNumbers();
        logger.log(Level.INFO, "incoming: " + incomingPhoneNumbers);

        // The emptiness check matters because "".split(";") yields one empty entry, which has no
        // tokens[1].
        if (incomingPhoneNumbers.length() > 0) {
            String[] phoneNumbers = incomingPhoneNumbers.split(";");
            for (int i = 0; i < phoneNumbers.length; i++) {
                // The -1 limit keeps trailing empty fields, so "Ann,555,," gives four tokens with
                // an empty location and topic instead of two. Strings written by resetCallInfo
                // always have four fields and so take the four-token branch.
                String tokens[] = phoneNumbers[i].split(",", -1);

                String name = tokens[0];
                String number = tokens[1];
                String location = "";
                String topic = "";

                // Two tokens use the short CallLogEntry constructor. Three, or five and more, fall
                // through with an empty location and topic, and only exactly four copy those
                // fields.
                if (tokens.length == 2) {
                    incomingPhoneNumberList.add(new CallLogEntry(name, number));
                } else {
                    if (tokens.length == 4) {
                        location = tokens[2];
                        topic = tokens[3];
                    }
                    incomingPhoneNumberList.add(new CallLogEntry(
                            name, number, location, false, topic));
                }
            }
        }

        // Parsed exactly as the incoming list above. For example "Bob,5559876,Lab,Weather" becomes
        // one entry with location "Lab" and topic "Weather".
        String outgoingPhoneNumbers =
                ConfigurationDialog.getOutgoingPhoneNumbers();
        logger.log(Level.INFO, "outgoing: " + outgoingPhoneNumbers);

        if (outgoingPhoneNumbers.length() > 0) {
            String[] phoneNumbers = outgoingPhoneNumbers.split(";");
            for (int i = 0; i < phoneNumbers.length; i++) {
                String tokens[] = phoneNumbers[i].split(",", -1);
                logger.log(Level.INFO, "number: " + phoneNumbers[i] + " length: " + tokens.length);

                String name = tokens[0];
                String number = tokens[1];
                String location = "";
                String topic = "";

                if (tokens.length == 2) {
                    outgoingPhoneNumberList.add(new CallLogEntry(name, number));
                } else {
                    if (tokens.length == 4) {
                        location = tokens[2];
                        topic = tokens[3];
                    }
                    outgoingPhoneNumberList.add(new CallLogEntry(
                            name, number, location, false, topic));
                }
            }
        }
    }

    private void log(String message) {
        log(Level.INFO, message);
    }

    /**
     * Tags every message with the role from Args.isScreener, logs it locally and, when a mix
     * manager exists, sends it as a comment. A send failure is only logged as a warning, so
     * logging never throws to callers.
     */
    private void log(Level level, String message) {
        message += " " + (Args.isScreener ? "Screener" : "DJ");
        logger.log(level, message);

        if (mixManager != null) {
            try {
                mixManager.sendComment(message);
            } catch (IOException e) {
                logger.log(Level.WARNING, "Unable to send comment: " +
                           e.getMessage());
            }
        }
    }

    /**
     * Creates new form DialoutJFrame
     */
    public DialoutJFrame() {
        // Used only by main. It leaves the mix manager, caller panel and call id null, so none of
        // the calling paths are usable from it.
        initComponents();
    }

    /**
     * Creates new form DialoutJFrame
     */
    public DialoutJFrame(
            DJJFrame dJJFrame,
            MixManager mixManager,
            CallerPanel callerPanel) {
        this.dJJFrame = dJJFrame;
        this.mixManager = mixManager;
        this.callerPanel = callerPanel;

        // Components must exist before the lines below touch the combo box, the buttons and the
        // status label.
        initComponents();

        // The combo box is made editable in initComponents, so its editor is a text component.
        // Listening to that editor's document lets typing a known name trigger the autofill in
        // insertUpdate.
        JTextComponent tc =
                (javax.swing.text.JTextComponent)
                nameComboBox.getEditor().getEditorComponent();

        tc.getDocument().addDocumentListener(this);

        if (!Args.showPhoneBook) {
            phoneBookButton.setVisible(false);
        }

        phoneBookButton.setIcon(new ImageIcon(
                getClass().getResource("/dj/PhoneBookSmall.png")));

        // For example, panel id 2 with conference id "radio" gives "OUTGOING_2-radio", so each
        // line's window has its own id per conference.
        callId = OUTGOING_CALLID_PREFIX + callerPanel.getCallerPanelId() +
                "-" + Args.conferenceId;

        // Fills the combo box and fields from the shared lists before enableButtons evaluates
        // them.
        resetCallInfo();
        enableButtons();

        //
        // Handle window closing correctly.
        //
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Closing the window goes through cancel, so it ends the call just as the Cancel
                // or Drop button does.
                cancel();
            }
        });

        //
        // Put focus on the name field when the window gains focus
        //
        addWindowFocusListener(new WindowAdapter() {
            @Override
            public void windowGainedFocus(WindowEvent e) {
                nameComboBox.requestFocusInWindow();
            }
        });

        //
        // Put up to the right of the caller screen
        //
        Point location = dJJFrame.getLocation();
        // The x position is the frame's left edge plus its width, which places this window against
        // the frame's right side; pack has already set its size.
        setLocation((int) (location.getX() + dJJFrame.getWidth()),
                    (int) location.getY());

        setTitle("Place Call on line " + (callerPanel.getCallerPanelId() + 1));

        saveHoldButton.setText("Dial");
    }

    public CallerPanel getCallerPanel() {
        return callerPanel;
    }

    /**
     * Called each time the window is opened for its line.
     */
    public void makeVisible() {
        // The lists are static and may have changed through another window since this one was last
        // shown.
        resetCallInfo();    // Get up to date list of numbers
        // Captured here so that cancel and endCall can restore the state the line had before
        // dialing.
        state = callerPanel.getState();
        setVisible(true);

        // Deferred so the focus request runs after the window has been made visible.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                nameComboBox.requestFocusInWindow();
            }
        });

        callerPanel.sendDialMessage();
    }

    /**
     * Starts one outgoing call and records it. On success Dial is disabled and Cancel becomes Drop
     * until the call ends.
     */
    public void call(String name, String phoneNumber, String location, String topic) {
        // Cleared first so that endCall will process this call's end.
        ended = false;

        lastName = name;
        lastLocation = location;
        lastTopic = topic;

        requestFocus();
        topicTextField.requestFocusInWindow();

        callerPanel.setCallId(callId);

        // The entry is created before the call is placed so that both endCall and the phone book
        // can use it.
        callLogEntry = new CallLogEntry(lastName, phoneNumber,
                                        lastLocation, false, lastTopic, false, "", "");

        log("PLACE CALL: " + callLogEntry);

        try {
            // Registered before placing, so statuses sent as soon as the call starts still reach
            // callStatusChanged. endCall removes it again, which is why each call adds it anew. A
            // failure here is logged, and the call is still attempted.
            mixManager.addCallStatusListener(this);
        } catch (IOException e) {
            log(Level.SEVERE, "Unable to add call status listener:  " + e.getMessage());
        }

        try {
            // If placing fails, the listener is removed and the method returns with the buttons
            // unchanged, so the user can press Dial again.
            mixManager.placeCall(callId, phoneNumber, name);
        } catch (IOException e) {
            log(Level.SEVERE, "Unable to place call to " + phoneNumber + ": " + e.getMessage());
            removeCallStatusListener();
            return;
        }

        saveHoldButton.setEnabled(false);
        // The "Drop" label is what cancel checks to tell an active call from an unused window.
        cancelButton.setText("Drop");

        callLogEntry.name = lastName;
        // Records the number as outgoing, which moves it to the front of the outgoing list and out
        // of the incoming list.
        updateCallInfo(callLogEntry, false);

        DJJFrame.getPhoneBookDialog().addPhoneBookEntry(callLogEntry, true);
    }

    /**
     * @see DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
     */
    public void changedUpdate(DocumentEvent e) {
        enableButtons();
    }

    /**
     * @see DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
     */
    public void insertUpdate(DocumentEvent e) {

        // Runs on every insertion into the name editor, including text set by code, such as when
        // resetCallInfo puts the latest name in the editor. The whole current text is used, not
        // only the inserted part.
        String name = ((JTextField) nameComboBox.getEditor()
                .getEditorComponent()).getText();

        /*
         * Set phone number, location and topic if name was
         * previously seen.
         */

        synchronized (incomingPhoneNumberList) {
            synchronized (outgoingPhoneNumberList) {
                for (CallLogEntry entry : outgoingPhoneNumberList) {
                    // Matching is exact and case-sensitive. Outgoing entries are searched first,
                    // so a name in both lists takes its outgoing number.
                    if (name.equals(entry.name)) {
                        phoneNumberTextField.setText(entry.phoneNumber);
                        locationTextField.setText(entry.location);
                        topicTextField.setText(entry.topic);

                        enableButtons();
                        return;
                    }
                }

                for (CallLogEntry entry : incomingPhoneNumberList) {
                    if (name.equals(entry.name)) {
                        phoneNumberTextField.setText(entry.phoneNumber);
                        locationTextField.setText(entry.location);
                        topicTextField.setText(entry.topic);

                        enableButtons();
                        return;
                    }
                }
            }
        }

        // With no match the other fields keep their contents. Only the Dial state is re-evaluated.
        enableButtons();
    }

    /**
     * @see DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
     */
    public void removeUpdate(DocumentEvent e) {
        // Deletions never autofill; they only re-evaluate the buttons.
        enableButtons();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Builds the keypad, the labeled fields, the status line and the buttons, and wires every
        // event to the handlers below.
        jLabel1 = new javax.swing.JLabel();
        jPanel1 = new javax.swing.JPanel();
        fourButton = new javax.swing.JButton();
        fiveButton = new javax.swing.JButton();
        sixButton = new javax.swing.JButton();
        sevenButton = new javax.swing.JButton();
        eightButton = new javax.swing.JButton();
        nineButton = new javax.swing.JButton();
        zeroButton = new javax.swing.JButton();
        starButton = new javax.swing.JButton();
        poundButton = new javax.swing.JButton();
        oneButton = new javax.swing.JButton();
        twoButton = new javax.swing.JButton();
        threeButton = new javax.swing.JButton();
        jLabel2 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        locationTextField = new javax.swing.JTextField();
        topicTextField = new javax.swing.JTextField();
        phoneNumberTextField = new javax.swing.JTextField();
        statusLabel = new javax.swing.JLabel();
        statusInfo = new javax.swing.JLabel();
        saveHoldButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        clearButton = new javax.swing.JButton();
        phoneBookButton = new javax.swing.JButton();
        nameComboBox = new javax.swing.JComboBox();

        setIconImage(new ImageIcon(
                getClass().getResource("/dj/Backbone-Talk-Icon.png")).getImage());

        jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabel1.setText("Phone Number:");

        fourButton.setText("4");
        // The keypad reacts to mouse presses rather than button actions, so a digit is added as
        // soon as the button is pressed.
        fourButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                fourButtonMousePressed(evt);
            }
        });

        fiveButton.setText("5");
        fiveButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                fiveButtonMousePressed(evt);
            }
        });

        sixButton.setText("6");
        sixButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                sixButtonMousePressed(evt);
            }
        });

        sevenButton.setText("7");
        sevenButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                sevenButtonMousePressed(evt);
            }
        });

        eightButton.setText("8");
        eightButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                eightButtonMousePressed(evt);
            }
        });

        nineButton.setText("9");
        nineButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                nineButtonMousePressed(evt);
            }
        });

        zeroButton.setText("0");
        zeroButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                zeroButtonMousePressed(evt);
            }
        });

        starButton.setText("*");
        starButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                starButtonMousePressed(evt);
            }
        });

        poundButton.setText("#");
        poundButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                poundButtonMousePressed(evt);
            }
        });

        oneButton.setText("1");
        oneButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                oneButtonMousePressed(evt);
            }
        });

        twoButton.setText("2");
        twoButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                twoButtonMousePressed(evt);
            }
        });

        threeButton.setText("3");
        threeButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                threeButtonMousePressed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout jPanel1Layout = new org.jdesktop.layout.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(jPanel1Layout.createSequentialGroup()
                .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(org.jdesktop.layout.GroupLayout.TRAILING, sevenButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(starButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(fourButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(oneButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(eightButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(org.jdesktop.layout.GroupLayout.TRAILING, zeroButton, 0, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(twoButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(org.jdesktop.layout.GroupLayout.TRAILING, fiveButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(jPanel1Layout.createSequentialGroup()
                .add(6, 6, 6)
                .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(org.jdesktop.layout.GroupLayout.TRAILING, sixButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(nineButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(poundButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .add(jPanel1Layout.createSequentialGroup()
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(threeButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
        );
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                .add(twoButton)
                .add(threeButton)
                .add(oneButton))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                .add(fourButton)
                .add(fiveButton)
                .add(sixButton))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                .add(sevenButton)
                .add(nineButton)
                .add(eightButton))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                .add(poundButton)
                .add(zeroButton))
                .add(starButton))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jLabel2.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabel2.setText("Name:");

        jLabel3.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabel3.setText("Location:");

        jLabel4.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabel4.setText("Topic:");

        // Each key release in location, topic or the phone number field re-evaluates the Dial
        // button.
        locationTextField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                locationTextFieldKeyReleased(evt);
            }
        });

        topicTextField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                topicTextFieldKeyReleased(evt);
            }
        });

        phoneNumberTextField.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                phoneNumberTextFieldMouseClicked(evt);
            }
        });
        phoneNumberTextField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                phoneNumberTextFieldKeyReleased(evt);
            }
        });

        statusLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        statusLabel.setText("Status:");

        saveHoldButton.setText("Dial");
        // Dial starts disabled until enableButtons sees a phone number.
        saveHoldButton.setEnabled(false);
        saveHoldButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveHoldButtonActionPerformed(evt);
            }
        });

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        clearButton.setText("Clear");
        clearButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                clearButtonActionPerformed(evt);
            }
        });

        phoneBookButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                phoneBookButtonActionPerformed(evt);
            }
        });

        // Editability is what lets the constructor cast the editor component to a text component.
        nameComboBox.setEditable(true);
        nameComboBox.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                nameComboBoxMouseClicked(evt);
            }
        });
        nameComboBox.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyTyped(java.awt.event.KeyEvent evt) {
                nameComboBoxKeyTyped(evt);
            }
            public void keyReleased(java.awt.event.KeyEvent evt) {
                nameComboBoxKeyReleased(evt);
            }
        });

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(layout.createSequentialGroup()
                .add(12, 12, 12)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(org.jdesktop.layout.GroupLayout.TRAILING, jLabel1)
                .add(org.jdesktop.layout.GroupLayout.TRAILING, jLabel2)
                .add(org.jdesktop.layout.GroupLayout.TRAILING, jLabel3, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(org.jdesktop.layout.GroupLayout.TRAILING, jLabel4)
                .add(org.jdesktop.layout.GroupLayout.TRAILING, statusLabel))
                .add(8, 8, 8)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(layout.createSequentialGroup()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                .add(statusInfo, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(topicTextField)
                .add(locationTextField)
                .add(nameComboBox, 0, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(jPanel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(layout.createSequentialGroup()
                .add(clearButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 104, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(18, 18, 18)
                .add(saveHoldButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 93, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 20, Short.MAX_VALUE)
                .add(cancelButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 73, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                .add(0, 0, Short.MAX_VALUE))
                .add(org.jdesktop.layout.GroupLayout.TRAILING, phoneNumberTextField))
                .addContainerGap())
                .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap(29, Short.MAX_VALUE)
                .add(phoneBookButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 71, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(332, 332, 332))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(layout.createSequentialGroup()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(layout.createSequentialGroup()
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(jPanel1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(18, 18, 18))
                .add(layout.createSequentialGroup()
                .add(39, 39, 39)
                .add(phoneBookButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 87, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                .add(jLabel1)
                .add(phoneNumberTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .add(18, 18, 18)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                .add(jLabel2)
                .add(nameComboBox, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .add(18, 18, 18)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                .add(jLabel3)
                .add(locationTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .add(18, 18, 18)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                .add(jLabel4)
                .add(topicTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .add(18, 18, 18)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                .add(statusLabel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(statusInfo, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .add(18, 18, 18)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                .add(cancelButton)
                .add(clearButton)
                .add(saveHoldButton))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Sizes the window to the layout's preferred size before the constructor positions it.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void locationTextFieldKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_locationTextFieldKeyReleased
        enableButtons();
    }//GEN-LAST:event_locationTextFieldKeyReleased

    private void topicTextFieldKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_topicTextFieldKeyReleased
        enableButtons();
    }//GEN-LAST:event_topicTextFieldKeyReleased

    /**
     * Deferred to the event queue, so it reads the fields after pending events have been handled.
     * An empty number disables Dial and makes Clear the default, so Enter clears. A number while
     * dialing disables Dial and leaves the default button unchanged. Otherwise Dial is enabled and
     * becomes the default.
     */
    private void enableButtons() {

        EventQueue.invokeLater(new Runnable() {

            public void run() {
                String phoneNumber = phoneNumberTextField.getText();

                if (phoneNumber.length() > 0) {
                    if (statusInfo.getText().equals(DIALING_STRING)) {
                        saveHoldButton.setEnabled(false);
                    } else {
                        saveHoldButton.setEnabled(true);
                        getRootPane().setDefaultButton(saveHoldButton);
                    }
                } else {
                    saveHoldButton.setEnabled(false);
                    getRootPane().setDefaultButton(clearButton);
                }
            }
        });
    }

    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
        log("Action: DialoutDialog cancel ");
        cancel();
    }//GEN-LAST:event_cancelButtonActionPerformed

    /**
     * With the main constructor callId is never null, so the mix manager is asked to end the call
     * even when none was placed. The button label then picks the outcome. "Cancel" means no call
     * is up: the line goes idle, the phone book closes and the window hides. "Drop" means a call
     * was placed: the captured state is restored and the window stays open.
     */
    private void cancel() {
        if (callId != null) {
            try {
                mixManager.endCall(callId);
            } catch (IOException e) {
                log(Level.SEVERE, "Unable to end call " + callId + e.getMessage());
            }
        }

        if (cancelButton.getText().equals("Cancel")) {
            callerPanel.setState(CallerPanel.State.IDLE);
            DJJFrame.getPhoneBookDialog().close();
            setVisible(false);
        } else {
            callerPanel.setState(state);
        }

        // Reset so that a second press closes the window.
        cancelButton.setText("Cancel");

        enableButtons();
    }

    /**
     * The same button serves two roles by label. "Dial" starts a call. "OK", set once the call is
     * answered, sends the caller info, puts the line on hold and hides the window.
     */
    private void saveHoldButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_saveHoldButtonActionPerformed
        String phoneNumber = phoneNumberTextField.getText();
        String location = locationTextField.getText();
        String topic = topicTextField.getText();

        log("Action: DialoutDialog save hold phone number " + phoneNumber + " button text " + saveHoldButton.getText());

        String name = ((JTextField) nameComboBox.getEditor()
                .getEditorComponent()).getText();

        // A blank name is sent as "Unknown", and the public updateCallInfo refuses to save entries
        // with that name.
        if (name.length() == 0) {
            name = "Unknown";
        }

        if (saveHoldButton.getText().equalsIgnoreCase("Dial")) {
            call(name, phoneNumber, location, topic);
            return;
        }

        CallLogEntry entry = new CallLogEntry(name, phoneNumber,
                locationTextField.getText(), false,
                topicTextField.getText(), false, "", "");

        // Only reached after the call was answered, when the label is no longer "Dial".
        callerPanel.setAndSendCallerInfo("Dialout ", entry);

        if (!saveHoldButton.getText().equalsIgnoreCase("Dial")) {
            callerPanel.setState(CallerPanel.State.ON_HOLD);
        }

        setVisible(false);
    }//GEN-LAST:event_saveHoldButtonActionPerformed

    @SuppressWarnings("unused")
    private void playTreatment(String callId, String treatment) {
        if (callId != null) {
            try {
                mixManager.playTreatmentToCall(callId, treatment);
            } catch (IOException e) {
                log(Level.WARNING, "Unable to play treatment " + treatment +
                    " to callId " + callId);
            }
        }
    }

    /**
     * Empties both shared lists and their saved strings. The saved strings must be cleared here
     * because resetCallInfo writes them back only when a list is non-empty.
     */
    public void clearPhoneNumbers() {
        synchronized (incomingPhoneNumberList) {
            incomingPhoneNumberList.clear();
        }

        synchronized (outgoingPhoneNumberList) {
            outgoingPhoneNumberList.clear();
        }

        ConfigurationDialog.setIncomingPhoneNumbers("");
        ConfigurationDialog.setOutgoingPhoneNumbers("");

        lastName = null;
        lastLocation = null;
        lastTopic = null;

        nameComboBox.removeAllItems();
        phoneNumberTextField.setText("");
        locationTextField.setText("");
        topicTextField.setText("");

        enableButtons();
    }

    /**
     * Records a number as incoming. Entries named "Unknown" are skipped so a blank name never
     * enters the history.
     */
    public void updateCallInfo(CallLogEntry entry) {
        /*
         * Don't save "Unknown".
         */
        if (entry.name.equals("Unknown")) {
            return;
        }

        updateCallInfo(entry, true);
    }

    /**
     * Keeps each entry in at most one list, most recent first, with matching done by
     * CallLogEntry's equals. Entries lacking a name or a number are ignored.
     */
    private void updateCallInfo(CallLogEntry entry, boolean incoming) {
        String name = entry.name;
        String phoneNumber = entry.phoneNumber;

        if (name == null
                || name.length() == 0
                || phoneNumber == null
                || phoneNumber.length() == 0) {
            return;
        }

        log("mostRecent: " + entry + " incoming " + incoming);

        synchronized (incomingPhoneNumberList) {
            synchronized (outgoingPhoneNumberList) {
                /*
                 * Remove insures that there is only one instance of the
                 * same phone number.
                 */
                incomingPhoneNumberList.remove(entry);

                if (incoming) {
                    // A number already in the outgoing list is not copied into incoming, so once
                    // dialed it stays with the outgoing entries.
                    if (!outgoingPhoneNumberList.contains(entry)) {
                        // add most recent at the front
                        incomingPhoneNumberList.add(0, entry);
                        // For example, with 10 entries the add makes 11, and removing index 10
                        // drops the oldest, leaving 10 with the newest at index 0.
                        if (incomingPhoneNumberList.size() >
                            MAX_INCOMING_PHONE_NUMBERS) {

                            incomingPhoneNumberList.remove(
                                incomingPhoneNumberList.size() - 1);
                        }
                    }
                } else {
                    // Removed and re-added so a redialed number moves to the front instead of
                    // appearing twice.
                    outgoingPhoneNumberList.remove(entry);

                    // add most recent at the front
                    outgoingPhoneNumberList.add(0, entry);

                    if (outgoingPhoneNumberList.size() >
                        MAX_OUTGOING_PHONE_NUMBERS) {

                        outgoingPhoneNumberList.remove(
                            outgoingPhoneNumberList.size() - 1);
                    }
                }

                // Rebuilt while both locks are held, so the combo box and the saved strings
                // reflect the lists just changed.
                resetCallInfo();
            }
        }
    }

    /**
     * Rebuilds the combo box from the two lists, writes them back as saved strings, and fills the
     * fields from the most recent entry.
     */
    private void resetCallInfo() {
        nameComboBox.removeAllItems();

        // Outgoing names come first, so they head the drop-down. A name in both lists is not
        // possible after updateCallInfo, but repeated names with different numbers each appear.
        for (PhoneBookEntry outgoingEntry : outgoingPhoneNumberList) {
            log("Adding outgoing phoneNumber '" +
                outgoingEntry.name + " " + outgoingEntry.phoneNumber + "'");

            nameComboBox.addItem(outgoingEntry.name);
        }

        for (PhoneBookEntry incomingEntry : incomingPhoneNumberList) {
            log("Adding incoming phoneNumber '" +
                incomingEntry.name + " " + incomingEntry.phoneNumber + "'");

            nameComboBox.addItem(incomingEntry.name);
        }

        CallLogEntry firstEntry = null;
        String incomingPhoneNumbers = "";
        String outgoingPhoneNumbers = "";

        log("SIZE: " + outgoingPhoneNumberList.size() + " " + incomingPhoneNumberList.size());

        if (outgoingPhoneNumberList.size() > 0) {
            firstEntry = outgoingPhoneNumberList.get(0);

            for (CallLogEntry entry : outgoingPhoneNumberList) {
                if (outgoingPhoneNumbers.length() > 0) {
                    outgoingPhoneNumbers += ";";
                }

                // Commas and semicolons are stripped from name, location and topic so the string
                // parses back into four fields; the phone number is written as is. For example
                // name "Smith, J", number "555", location "Lab" and an empty topic give "Smith
                // J,555,Lab,".
                outgoingPhoneNumbers += entry.name.replaceAll("[,;]", "") + "," + entry.phoneNumber +
                        "," + entry.location.replaceAll("[,;]", "") + "," + entry.topic.replaceAll("[,;]", "");
            }
        }

        if (incomingPhoneNumberList.size() > 0) {
            // The most recent outgoing entry is preferred; the most recent incoming entry is used
            // only when there are no outgoing ones.
            if (firstEntry == null) {
                firstEntry = incomingPhoneNumberList.get(0);
            }

            for (CallLogEntry entry : incomingPhoneNumberList) {
                if (incomingPhoneNumbers.length() > 0) {
                    incomingPhoneNumbers += ";";
                }

                incomingPhoneNumbers += entry.name.replaceAll("[,;]", "") + "," + entry.phoneNumber +
                        "," + entry.location.replaceAll("[,;]", "") + "," + entry.topic.replaceAll("[,;]", "");
            }
        }

        if (firstEntry != null) {
            phoneNumberTextField.setText(firstEntry.phoneNumber);
            nameComboBox.setSelectedIndex(0);
            nameComboBox.setSelectedItem(firstEntry.name);

            // The editor text is set explicitly as well, so the editable field shows the name.
            nameComboBox.getEditor().setItem(firstEntry.name);

            locationTextField.setText(firstEntry.location);
            topicTextField.setText(firstEntry.topic);
        }

        // Empty results are not written, so an emptied list leaves its old saved string in place
        // unless clearPhoneNumbers clears it.
        if (incomingPhoneNumbers.length() > 0) {
            ConfigurationDialog.setIncomingPhoneNumbers(incomingPhoneNumbers);
        }

        if (outgoingPhoneNumbers.length() > 0) {
            ConfigurationDialog.setOutgoingPhoneNumbers(outgoingPhoneNumbers);
        }

        enableButtons();
    }

    private void appendToPhoneNumber(String digit) {
        String number = phoneNumberTextField.getText();

        phoneNumberTextField.setText(number + digit);
    }

    /**
     * Empties only the fields; the history lists are untouched. enableButtons then disables Dial
     * and makes Clear the default.
     */
    private void clearButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_clearButtonActionPerformed
        log("Action: DialoutDialog clear");
        locationTextField.setText("");
        nameComboBox.setSelectedItem("");
        phoneNumberTextField.setText("");
        topicTextField.setText("");

        enableButtons();

        nameComboBox.requestFocusInWindow();
    }//GEN-LAST:event_clearButtonActionPerformed

    private void phoneBookButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_phoneBookButtonActionPerformed
        // Does nothing when the frame has no phone book dialog.
        if (DJJFrame.getPhoneBookDialog() == null) {
            return;
        }

        DJJFrame.getPhoneBookDialog().open(this);
    }//GEN-LAST:event_phoneBookButtonActionPerformed

    /**
     * Opens this window first, refreshing its fields and captured state, then the phone book on
     * top of it. Unlike the button handler, it does not check for a missing dialog.
     */
    public void showPhoneBook() {
        makeVisible();
        DJJFrame.getPhoneBookDialog().open(this);
    }

    private void nameComboBoxKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_nameComboBoxKeyTyped
    }//GEN-LAST:event_nameComboBoxKeyTyped

    private void nameComboBoxKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_nameComboBoxKeyReleased
    }//GEN-LAST:event_nameComboBoxKeyReleased

    /**
     * Every keypad press adds its key to the number field. The key is also sent as DTMF only when
     * the line is in SCREEN or STUDIO, which callStatusChanged sets once a call is answered.
     */
    private void mousePressed(String key) {
        log("Action: DialoutDialog mouse pressed: " + key);
        appendToPhoneNumber(key);
        enableButtons();

        if (callerPanel.getState().equals(CallerPanel.State.SCREEN) ||
            callerPanel.getState().equals(CallerPanel.State.STUDIO)) {

            if (callId != null) {
                try {
                    mixManager.sendDtmfKey(callId, key);
                } catch (IOException e) {
                    log(Level.WARNING, "Unable to send dtmf key " + key + " to callId " + callId);
                }
            }
        }
    }

    private void oneButtonMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_oneButtonMousePressed
        mousePressed("1");
    }//GEN-LAST:event_oneButtonMousePressed

    private void twoButtonMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_twoButtonMousePressed
        mousePressed("2");
    }//GEN-LAST:event_twoButtonMousePressed

    private void threeButtonMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_threeButtonMousePressed
        mousePressed("3");
    }//GEN-LAST:event_threeButtonMousePressed

    private void fourButtonMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_fourButtonMousePressed
        mousePressed("4");
    }//GEN-LAST:event_fourButtonMousePressed

    private void fiveButtonMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_fiveButtonMousePressed
        mousePressed("5");
    }//GEN-LAST:event_fiveButtonMousePressed

    private void sixButtonMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_sixButtonMousePressed
        mousePressed("6");
    }//GEN-LAST:event_sixButtonMousePressed

    private void sevenButtonMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_sevenButtonMousePressed
        mousePressed("7");
    }//GEN-LAST:event_sevenButtonMousePressed

    private void eightButtonMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_eightButtonMousePressed
        mousePressed("8");
    }//GEN-LAST:event_eightButtonMousePressed

    private void nineButtonMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_nineButtonMousePressed
        mousePressed("9");
    }//GEN-LAST:event_nineButtonMousePressed

    private void starButtonMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_starButtonMousePressed
        mousePressed("*");
    }//GEN-LAST:event_starButtonMousePressed

    private void zeroButtonMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_zeroButtonMousePressed
        mousePressed("0");
    }//GEN-LAST:event_zeroButtonMousePressed

    private void poundButtonMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_poundButtonMousePressed
        mousePressed("#");
    }//GEN-LAST:event_poundButtonMousePressed

    private void phoneNumberTextFieldKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_phoneNumberTextFieldKeyReleased
        enableButtons();
    }//GEN-LAST:event_phoneNumberTextFieldKeyReleased

    private void phoneNumberTextFieldMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_phoneNumberTextFieldMouseClicked
        enableButtons();
    }//GEN-LAST:event_phoneNumberTextFieldMouseClicked

    private void nameComboBoxMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_nameComboBoxMouseClicked

    }//GEN-LAST:event_nameComboBoxMouseClicked

    /**
     * The ring tone plays on the frame's own call id, not on this window's outgoing id, so it is
     * stopped there too.
     */
    private void stopRingTone() {
        try {
            mixManager.stopRingTone(DJJFrame.getMyCallId());
        } catch (IOException e) {
            log(Level.SEVERE, "Unable to stop ring tone: " + e.getMessage());
        }
    }

    /**
     * A failure is logged as severe and not thrown.
     */
    private void removeCallStatusListener() {
        try {
            mixManager.removeCallStatusListener(this);
        } catch (IOException e) {
            log(Level.SEVERE, "Unable to remove call status listener:  " + e.getMessage());
        }
    }

    /**
     * True while a call is ringing or answered. After an end the label shows the outcome, so the
     * window counts as free again.
     */
    public boolean isInUse() {
        String s = statusInfo.getText();

        return s.equals(DIALING_STRING) || s.equals("Answered");
    }

    /**
     * Handles status for this window's call. Codes 250 and 259 and any PING status are dropped
     * before logging, and other call ids and repeated codes are ignored. 100 starts the ring tone
     * and shows dialing. 200 stops it, relabels Dial as OK and sets the line to SCREEN or STUDIO
     * by role. 299 and 888 go to endCall. Other codes change nothing, not even currentCode.
     */
    public void callStatusChanged(CallStatus callStatus) {
        int code = callStatus.getCode();

        if (code == 250
                || code == 259
                || callStatus.toString().indexOf("PING") >= 0) {
            return;
        }

        log("Got call status " + callId + " code " + code + " " + callStatus);

        if (!callId.equals(callStatus.getCallId())) {
            log("callId " + callId + " doesn't match " + callStatus.getCallId());
            return;
        }

        if (currentCode == code) {
            log("Current state is already " + currentCode);
            return;
        }

        if (code == 100) {
            currentCode = code;
            // Setting this text also makes enableButtons keep Dial disabled while ringing.
            statusInfo.setText(DIALING_STRING);
            statusInfo.setVisible(true);

            try {
                mixManager.playRingTone(DJJFrame.getMyCallId());
            } catch (IOException e) {
                log(Level.SEVERE, "Unable to play ring tone: " + e.getMessage());
            }

            enableButtons();
        } else if (code == 200) {
            currentCode = code;
            stopRingTone();

            // From here saveHoldButtonActionPerformed takes its hold path instead of dialing
            // again.
            saveHoldButton.setText("OK");
            enableButtons();

            if (Args.isScreener) {
                callerPanel.setState(CallerPanel.State.SCREEN);
            } else {
                callerPanel.setState(CallerPanel.State.STUDIO);
            }

            statusInfo.setText("Answered");
            statusInfo.setVisible(true);

            enableButtons();
        } else if (code == 299 || code == 888) {
            // Recorded before endCall, which resets it to 0 only when the status is a real end. A
            // 299 without "Ended" therefore stays current, and a repeat of it is ignored.
            currentCode = code;
            endCall(callStatus);
        }
    }

    /**
     * Returns 0 when no call is active or after an end, otherwise the last code handled: 100, 200,
     * 299 or 888.
     */
    public int getCallStatusCode() {
        return currentCode;
    }

    /**
     * Acts only on statuses whose text contains "Ended", and only once per call. It removes the
     * listener, stops the ring tone, turns the status into a display string and an optional dial
     * error, restores the line, logs the call and resets the buttons.
     */
    private void endCall(CallStatus callStatus) {
        log("Dialout:  endCall, callId " + callId + " " + callStatus);

        String statusString = callStatus.toString();

        if (statusString.indexOf("Ended") < 0) {
            return;
        }

        // Checked after the "Ended" test, so non-final 299 or 888 statuses never set the flag.
        if (ended) {
            log("Already ended");
            return;
        }

        ended = true;
        currentCode = 0;

        removeCallStatusListener();

        stopRingTone();

        String status;
        String dialError = null;

        // Checks run in order: missing gateway, code 486, code 120 or "No answer" text, then the
        // Reason option.
        if (statusString.indexOf("No voip Gateway!") >= 0) {
            status = "No VoIP gateway!";
            dialError = "DIAL_ERROR_SERVICE_UNAVAILABLE";
        } else if (callStatus.getCode() == 486) {
            status = "Busy";
            dialError = "DIAL_ERROR_BUSY";
        } else if (callStatus.getCode() == 120 ||
                statusString.indexOf("No answer") >= 0) {

            status = "No Answer";
            dialError = "DIAL_ERROR_NO_ANSWER";
        } else {
            // The Reason option is mapped by substring. For example "Normal Clearing" becomes
            // "Hung up", with no dial error and so no SMS. A reason that matches nothing is shown
            // as is, and a missing one as an empty status.
            status = callStatus.getOption("Reason");

            if (status == null) {
                status = "";
            }

            if (status.indexOf("Busy") >= 0) {
                status = "Busy";
                dialError = "DIAL_ERROR_BUSY";
            } else if (status.indexOf("No user responding") >= 0) {
                status = "No Answer";
                dialError = "DIAL_ERROR_NO_ANSWER";
            } else if (status.indexOf("Service Unavailable") >= 0) {
                status = "Service Unavailable, try again later...";
                dialError = "DIAL_ERROR_SERVICE_UNAVAILABLE";
            } else if ((status.indexOf("Normal Clearing") >= 0) ||
                       (status.indexOf("hung up") >= 0)) {

                status = "Hung up";
            } else if (status.indexOf("User requested call termination") >= 0) {
                status = "Dropped";
            }
        }

        statusInfo.setText(status);
        // An SMS is sent only for busy, no-answer and unavailable outcomes, and it carries the
        // number and the status text.
        if (dialError != null) {
            DJJFrame.sendSMS(dialError,
                phoneNumberTextField.getText() + ": " + status);
        }
        statusInfo.setVisible(true);

        // A visible window returns the line to the state captured when it opened. A hidden one
        // sets the line idle.
        if (isVisible()) {
            callerPanel.setState(state);
        } else {
            callerPanel.setState(CallerPanel.State.IDLE);
        }

        // Duration is copied only when a start time is present; without a start time the entry
        // keeps its values from call.
        String startTime = callStatus.getOption("StartTime");
        if (startTime != null) {
            callLogEntry.startTime = startTime;
            String duration = callStatus.getOption("Duration");
            if (duration != null) {
                callLogEntry.duration = duration;
            }
        }

        //
        // Record the call in the call log
        //
        DJJFrame.getCallLogDialog().addCallLogEntry(callLogEntry, true);

        // The labels are reset so the next press dials again and Cancel closes the window.
        saveHoldButton.setText("Dial");

        cancelButton.setText("Cancel");

        enableButtons();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Builds the bare form on the event thread with the no-argument constructor, so no call
        // can be placed from it.
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                new DialoutJFrame().setVisible(true);
            }
        });
    }    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton cancelButton;
    private javax.swing.JButton clearButton;
    private javax.swing.JButton eightButton;
    private javax.swing.JButton fiveButton;
    private javax.swing.JButton fourButton;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JTextField locationTextField;
    private javax.swing.JComboBox nameComboBox;
    private javax.swing.JButton nineButton;
    private javax.swing.JButton oneButton;
    private javax.swing.JButton phoneBookButton;
    private javax.swing.JTextField phoneNumberTextField;
    private javax.swing.JButton poundButton;
    private javax.swing.JButton saveHoldButton;
    private javax.swing.JButton sevenButton;
    private javax.swing.JButton sixButton;
    private javax.swing.JButton starButton;
    private javax.swing.JLabel statusInfo;
    private javax.swing.JLabel statusLabel;
    private javax.swing.JButton threeButton;
    private javax.swing.JTextField topicTextField;
    private javax.swing.JButton twoButton;
    private javax.swing.JButton zeroButton;
    // End of variables declaration//GEN-END:variables
}
