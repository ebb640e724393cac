/*
 * Runs the main Swing window of a call-screening client that acts either as the talent or as the
 * screener, as chosen by Args.isScreener. initialize(String[]) builds the form, then blocks on
 * this object's monitor twice: first until bridgeConnected() reports that the MixManager reached
 * the voice bridge, then until echoConnected() reports that the EchoConnection is up. Only after
 * both waits are the caller panels created. Bridge call-status events enter through
 * callStatusChanged(), which puts new callers into idle CallerPanels, queues them or plays busy,
 * handles SHOWMIX and TALKBACK special calls, and frees panels through endCall(). Static state
 * shared by all of this includes the talent, screener and own call ids, the counts of connected
 * talents and screeners, and log and SMS messages held back until the bridge connects. Three
 * background threads refresh the clock, the connection indicator, the usage minutes and the
 * network button on one-second or longer periods.
 */
package dj;

import com.sun.stun.NetworkAddressManager;
import com.sun.voip.NetworkTestResults;
import com.sun.voip.client.connector.CallStatus;
import com.sun.voip.client.connector.CallStatusListener;

import dj.softphone.SoftphoneControlImpl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JScrollBar;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Main window for the Talent (DJ) and the Screener.
 */
public class DJJFrame extends JFrame
        implements EchoConnectionListener, CallStatusListener, BridgeConnectionListener,
            SMSListener, FileTransferListener {

    /**
     * Name of the per-user folder, under the user's home directory or
     * Args.clientBackboneTalkDirectory, that holds the .CustomerIdList and .UserName files deleted
     * by the clear-customer-info menu action.
     */
    public static final String BACKBONE_TALK_USER_DIR = "BackboneTalk";

    private static final Logger logger = Logger.getLogger(DJJFrame.class.getName());

    /**
     * Number of caller panels initialize(String[]) builds when Args.numberOfLines is zero or
     * negative.
     */
    private static final int DEFAULT_NUMBER_OF_LINES = 6;

    /**
     * Created lazily by getInstance(). Because the constructor is private, this is the only
     * DJJFrame the class hands out.
     */
    private static DJJFrame dJJFrame;

    /**
     * Call id of this client's own softphone call on the bridge: "DJ-" or "SCREENER-" followed by
     * the conference id. It is compared with event call ids to tell this client's call from the
     * others, and it is used to mute or end that call.
     */
    private static String myCallId;
    /**
     * Call id of the talent. It is first built from the conference id and then replaced by
     * whatever connected() reports for a non-screener. isDJOrScreener() uses it to keep staff
     * calls out of caller handling.
     */
    private static String dJCallId;
    /**
     * Screener counterpart of dJCallId, built the same way and overwritten by connected() when the
     * reporting client is a screener.
     */
    private static String screenerCallId;

    /**
     * Link to the echo server shared with the client of the other role. connect() creates it, and
     * creates it again when disconnected() sees this client's own call drop. It stays null until
     * the first connect() returns.
     */
    private EchoConnection echoConnection;

    /**
     * Cached by getLocalAddress(). Once it holds a value, the lookup loop there is skipped and the
     * cached address is returned.
     */
    private static InetAddress localAddress;

    /**
     * Set from outside through setNumberOfDJs(). A screener with one or more talents present
     * leaves caller handling in callStatusChanged() to the talent. The chat field is enabled only
     * when both this count and numberOfScreeners are above zero.
     */
    private static int numberOfDJs;
    /**
     * Set through setNumberOfScreeners(). Together with numberOfDJs it decides
     * areDJAndScreenerEchoConnected() and whether setTalking() sends anything.
     */
    private static int numberOfScreeners;

    private boolean useSoftphone = true;
    /**
     * Caller panels in the order they sit in boxPanel. Lookups use the list index as the panel id,
     * so the ids from getCallerPanelId() and from the echo server must match list positions. Code
     * that walks or changes the list synchronizes on the list itself.
     */
    private ArrayList<CallerPanel> callerPanels = new ArrayList();

    /**
     * Created in initialize(String) once the voice bridge is reachable. Nearly every call-control
     * action goes through it.
     */
    private static MixManager mixManager;
    private static double vuMeterWidth;
    /**
     * Built by the first connected() call, together with phoneBookDialog, and null before that.
     */
    private static CallLogDialog callLogDialog;
    /**
     * Created by connected() whenever it is null, and cleared when this client's own echo call
     * disconnects, so the next connected() rebuilds both dialogs. callStatusChanged() treats a
     * null value as not yet connected to the echo server and rejects callers with busy.
     */
    private static PhoneBookDialog phoneBookDialog;
    /**
     * Set only when Args.notifyBySMS is given. Until then, sendSMS() stores messages in
     * savedSMSMessages instead of sending them.
     */
    private static VoipAPIClient voipAPIClient;
    /**
     * Recipients parsed from the comma-separated Args.notifyBySMS, each passed through
     * PhoneBookEntry.cleanPhoneNumber().
     */
    private static String[] smsPhoneNumbers;
    /**
     * Trimmed reason names from Args.notifyBySMSReasons. When this is null, every reason is sent;
     * otherwise sendSMS() drops messages whose non-null reason is not in the list.
     */
    private static ArrayList<String> smsReasons;

    /**
     * Shorthand for log(Level.INFO, message).
     */
    public static void log(String message) {
        log(Level.INFO, message);
    }

    /**
     * Log lines held while Args.logToServer is set but the bridge is not yet connected.
     * sendSavedMessages() replays them once it is. Code touching the list synchronizes on it.
     */
    private static ArrayList<String> savedMessages = new ArrayList();

    /**
     * Static copy of the launch arguments, set by initialize(String[]) and returned by
     * getCommandLineArguments().
     */
    private static String[] commandLineArguments;

    /**
     * Appends the role to every message and writes it to the class logger, so "Exiting..." from a
     * talent is logged as "Exiting... DJ". With Args.logToServer the same text also goes to the
     * bridge as a comment when connected, or into savedMessages when not. A failed send is only
     * logged locally as a warning.
     */
    public static void log(Level level, String message) {
        message += " " + (Args.isScreener ? "Screener" : "DJ");
	logger.log(level, message);

        if (Args.logToServer) {
            // isConnectedToBridge is the static flag set by bridgeConnected(); reading it here
            // decides between queueing and sending.
            if (!isConnectedToBridge) {
                synchronized (savedMessages) {
                    savedMessages.add(message);
                }
            } else {
                try {
                    mixManager.sendComment(message);
                } catch (IOException e) {
                    logger.log(Level.WARNING, "Unable to send comment: " +
                        e.getMessage());
                }
            }
        }
    }

    /**
     * Replays queued log lines to the bridge with a "SAVED: " prefix. The log() calls made here
     * while holding the lock send directly rather than appending to savedMessages. That holds
     * because bridgeConnected() sets isConnectedToBridge to true before calling this method, so
     * the list does not change while it is being iterated.
     */
    private void sendSavedMessages() {
        synchronized (savedMessages) {
            if (savedMessages.size() == 0) {
                return;
            }

            log("Sending " + savedMessages.size() + " saved messages.");

            for (String message : savedMessages) {
                try {
                    mixManager.sendComment("SAVED: " + message);
                } catch (IOException e) {
                    logger.log(Level.WARNING, "Unable to send comment: " +
                        e.getMessage());
                    // Stops at the first failed send and leaves the whole list in place, including
                    // lines already sent, for the next connection.
                    return;
                }
            }

            // Clearing happens only after every line went out, which is what makes the list work
            // as a retry buffer.
            savedMessages.clear();
            log("Done sending saved messages");
        }
    }

    /**
     * Replays SMS messages queued while voipAPIClient was null. Each goes through sendSMS(String),
     * whose null reason passes the reason filter. The conference-id prefix is added at this point,
     * not when the message was queued.
     */
    private void sendSavedSMSMessages() {
        synchronized (savedSMSMessages) {
            if (savedSMSMessages.size() == 0) {
                return;
            }

            log("Sending " + savedSMSMessages.size() + " saved SMS messages.");

            for (String message : savedSMSMessages) {
                sendSMS(message);
            }

            savedSMSMessages.clear();
            log("Done sending saved messages");
        }
    }

    /**
     * Creates the single window on first use. The constructor does no work, so
     * initialize(String[]) has to be called before the frame is usable.
     */
    public static DJJFrame getInstance() {
        if (dJJFrame == null) {
            dJJFrame = new DJJFrame();
        }

        return dJJFrame;
    }

    /** Prevent creation outside of getInstance() */
    private DJJFrame() {
    }

    /**
     * Logs the message, then one line per frame of the calling thread's stack.
     */
    public static void currentThreadStackTrace(String message) {
        log(message);
        logStackTrace(Thread.currentThread().getStackTrace());
    }

    /**
     * Dumps every live thread's stack through log(), with a blank line and the thread name before
     * each. With Args.logToServer set, the dump also reaches the bridge.
     */
    private void stackTrace() {
        log("Stack trace");

        Map st = Thread.getAllStackTraces();
        Iterator i = st.entrySet().iterator();

        while (i.hasNext()) {
            Map.Entry me = (Map.Entry)i.next();

            Thread t = (Thread)me.getKey();
            log("");
            log("Thread " + t.getName());

            logStackTrace((StackTraceElement[])me.getValue());
        }
    }

    /**
     * Formats each frame as four spaces then "Class.method(File:line)" and logs it as its own
     * message, so a 40-frame stack yields 40 log entries.
     */
    private static void logStackTrace(StackTraceElement[] stackTraceElements) {
        for (int i = 0; i < stackTraceElements.length; i++) {
            StackTraceElement ste = stackTraceElements[i];

            StringBuffer outBuf = new StringBuffer("    ");

            outBuf.append(ste.getClassName() + ".");
            outBuf.append(ste.getMethodName() + "(");
            outBuf.append(ste.getFileName() + ":");
            outBuf.append(ste.getLineNumber() + ")");

            log(outBuf.toString());
        }
    }

    /** Sets up the form and connects to the voice bridge and echo server. */
    public void initialize(String[] commandLineArguments) {
        // Assigned through the instance but stored in the static field.
        this.commandLineArguments = commandLineArguments;

        initComponents();

        // The original borders are captured right after the components exist. busyAll(), record()
        // and the mute and usage handlers put them back after a label or state change.
        muteButtonBorder = muteButton.getBorder();
        recordButtonBorder = recordButton.getBorder();
        busyAllButtonBorder = busyAllButton.getBorder();
        usageButtonBorder = usageButton.getBorder();

        setLookAndFeel();
        
        // SMS setup runs only when notification numbers are configured; otherwise voipAPIClient
        // stays null.
        if (Args.notifyBySMS != null) {
            smsPhoneNumbers = Args.notifyBySMS.split(",");
 
            for (int i = 0; i < smsPhoneNumbers.length; i++) {
                // Numbers are normalised once here, so every later sendSMS() uses the cleaned
                // form.
                smsPhoneNumbers[i] = PhoneBookEntry.cleanPhoneNumber(smsPhoneNumbers[i]);
            }

            if (Args.notifyBySMSReasons != null) {
                // For example, "CLIENT_VERSION_CHANGED, X" becomes the two entries
                // "CLIENT_VERSION_CHANGED" and "X", with the leading space trimmed.
                smsReasons = new ArrayList();

                String[] tokens = Args.notifyBySMSReasons.split(",");

                for (int i = 0; i < tokens.length; i++) {
                    smsReasons.add(tokens[i].trim());
                }
            }

            log("INITIALIZE voipAPIClient " + Args.notifyBySMS);

            /*
             * Start the VoIP api client so it can send sms messages.
             */
            voipAPIClient = VoipAPIClient.getInstance();
            // The listener is registered before the version-change message below is sent.
            voipAPIClient.addSMSListener(this);

            // Sent with a reason, so it goes out only when no reason list is configured or the
            // list names CLIENT_VERSION_CHANGED.
            if (ConfigurationDialog.clientVersionChanged()) {
                sendSMS("CLIENT_VERSION_CHANGED", (Args.isScreener ? "Screener" : "DJ") + " version changed to " + Version.getVersion());
            }
        }

        new WatchDogJFrame(this);

        reportProblemMenuItem.setVisible(true);
        
        // The debug menu and the debug-only Tools items follow Args.debug.
        debugMenu.setVisible(Args.debug);
        clearCustomerInfoMenuItem.setVisible(Args.debug);
        transferFilesMenuItem.setVisible(Args.debug);

        if (BackboneTalk.isMacOS()) {
            configureMenuItem.setVisible(false);
        }

        if (BackboneTalk.isMacOS()) {
            new MacOSXController();
        }

        callLogMenuItem2.setVisible(Args.showCallLog);
        showPhonebookMenuItem.setVisible(Args.showPhoneBook);

        if (BackboneTalk.isMacOS()) {
            aboutMenuItem.setVisible(false);
        }

        showSoftphoneMenuItem.setText(Args.showSoftphone ? "Hide Softphone" :
            "Show Softphone");

        // The talk (IFB) button is hidden unless Args.showTalkListenButtons is set. The next check
        // shows it again for a screener, so a screener always has it.
        if (!Args.showTalkListenButtons) {
            talkButton.setVisible(false);
        }

        if (Args.isScreener) {
            talkButton.setVisible(true);
        }

        // The New Session item stays visible when Args.enableMultiSessionMenu is set. Otherwise it
        // needs multi-session enabled, not a new instance, and not Windows.
        if (!Args.enableMultiSessionMenu && (!Args.enableMultiSession ||
                Args.newInstance || BackboneTalk.isWindows())) {
            newSessionMenu.setVisible(false);
        }

        // Inside the anonymous WindowAdapter below, this refers to the adapter. The frame is
        // therefore captured here as a FileTransferListener for the log upload.
        FileTransferListener listener = this;

        addWindowListener(new WindowAdapter() {
            // On close, the log file and recordings are uploaded when configured. Then shutdown()
            // ends this client's call and exits the process.
            public void windowClosing(WindowEvent event) {
                DJJFrame.log("WINDOW CLOSING!");

                if (Args.sendLogToServer) {
                    try {
                        (new FileTransferClient(listener)).sendFile(
                            BackboneTalk.getLogDirPath() + File.separator +
                            BackboneTalk.getLogFileName(), "log");
                    } catch (IOException e) {
                        log (e.getMessage());
                    }
                }

                if (Args.sendRecordingsToServer) {
                    SoftphoneControlImpl.sendRecordings();
                }

                shutdown();
            }
        });

        /*
         * Display the GREEN network status button until something
         * tells us otherwise.
         */
        setNetworkStatusButton(Color.GREEN);

	String title = Args.title;
        // A custom title is used only when sign-on is skipped and Args.title is non-empty.
        // Otherwise the title starts with the role and optional name, and the phone numbers are
        // appended below.
        boolean useTitle = Args.noSignOn && title != null && title.length() > 0;

        if (Args.isScreener) {
            if (!useTitle) {
                title = "Producer / Screener";

                if (Args.name != null && Args.name.length() > 0) {
                    title += " " + Args.name;
                }
            }
        } else {
            if (!useTitle) {
                title = "Talent";

                if (Args.name != null && Args.name.length() > 0) {
                    title += " " + Args.name;
                }
            }

            /*
             * Talent doesn't get these controls.
             */
            monitorAirLabel.setVisible(false);
            monitorAirSlider.setVisible(false);
            airTalkButton.setVisible(false);
        }

	if (Args.name != null) {
	    // Colons and spaces in the name become underscores, so "Show Host:2" becomes
	    // "Show_Host_2". The name is later sent with chat lines and SMS messages.
	    Args.name = Args.name.replaceAll(":", "_").replace(" ", "_");
            Args.name = Args.name.replaceAll(" ", "");
	}

        if (!useTitle) {
            String phoneNumber = Args.phoneNumber;

            if (phoneNumber != null && phoneNumber.length() > 0) {

                // The configured number may carry a label after "=". For "100=Main",
                // Args.phoneNumber becomes "100", and the title gets a wide gap, the main id,
                // "100" and " Main".
                String tokens[] = phoneNumber.split("=");
                Args.phoneNumber = tokens[0];

                title += "       ";

                String mainId = Args.mainId;

                if (mainId != null && mainId.length() > 0) {
                    title += mainId + " ";
                }

                title += tokens[0];

                if (tokens.length > 1) {
                    title += " " + tokens[1];
                }
            }

            String guestPhoneNumber = Args.guestPhoneNumber;

            // The guest line follows a comma and two spaces, with its optional id before the
            // number.
            if (guestPhoneNumber != null && guestPhoneNumber.length() > 0) {
                title += ",  ";

                String guestId = Args.guestId;

                if (guestId != null && guestId.length() > 0) {
                    title += guestId + " ";
                }

                title += guestPhoneNumber;
            }
        }

        setTitle(title);
        
        // The chat label names the other role.
        textChatLabel.setText("Text Chat with " + (Args.isScreener ? 
	    "Talent" : "Producer / Screener"));

        setDtmfParametersMenuItem.setVisible(false);

	printSoftphonePreferencesMenuItem.setVisible(Args.debug);
	clearSoftphonePreferencesMenuItem.setVisible(Args.debug);

        // Waiting-call controls appear only when queueing is enabled. The count starts at "0" and
        // is updated by newCall() and endCall().
        waitingCallsLabel.setVisible(Args.queueWaitingCalls > 0);
	waitingCallsTextField.setVisible(Args.queueWaitingCalls > 0);
        waitingCallsTextField.setText("0");

    	ConfigurationDialog.printPreferences();

	// Order matters here. This call blocks until the bridge connects and creates mixManager.
	// connect() then blocks until the echo server connects. Only afterwards are the caller panels
	// created, with a non-null MixManager and EchoConnection.
	initialize(Args.alternateScreenerId);
	connect();

	// Falls back to DEFAULT_NUMBER_OF_LINES when no positive line count is configured.
	numberOfLines(Args.numberOfLines > 0 ? Args.numberOfLines : DEFAULT_NUMBER_OF_LINES);
	
        // Starts the once-a-second UI refresh thread, which in turn starts the billing and usage
        // thread.
        new Updater();

        // The periodic network test runs only when both the packet count and the period are
        // positive.
        if (Args.testNetworkPackets > 0 && Args.testNetworkPeriod > 0) {
            new MyNetworkTester();
        }

        quitMenuItem.setVisible(Args.showQuitMenuItem);

	setVisible(true);

        pack();
        validate();
    }

    /**
     * Required by FileTransferListener. The result of the log upload started on window close is
     * ignored.
     */
    public void fileTransferDone(String status) {
    }

    private void setLookAndFeel() {
        // Nimbus is detected by loading its class by name; when it is absent, the cross-platform
        // look and feel is used. Any failure to set either leaves the current one in place.
        boolean hasNimbus = false;

        try {
            Class.forName("com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel");
            hasNimbus = true;
        } catch (ClassNotFoundException e) {
            // EMPTY
        }

        log("Has Nimbus: " + hasNimbus);

        try {
            if (hasNimbus) {
                UIManager.setLookAndFeel("com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel");
            } else {
                UIManager.setLookAndFeel(
                    UIManager.getCrossPlatformLookAndFeelClassName());
            }
        } catch (Exception e) {
        }
    }

    public static InetAddress getLocalAddress() {
	// Validates the bridge settings before anything else. Each missing or unresolvable value exits
	// the process with its own status: 10 for an empty IP, 11 for a zero SIP port, 12 for a host
	// that cannot be resolved.
	String voiceBridgeIPAddress = Args.bridgeIP;

	if (voiceBridgeIPAddress.length() == 0) {
	    log(Level.SEVERE, "No voice bridge IP Address! " + 
                "Reconfigure and try again.");

            System.exit(10);
        }

        int voiceBridgeSipPort = Args.bridgeSIPPort;

        if (voiceBridgeSipPort == 0) {
            log(Level.SEVERE, "No voice bridge SIP Port! " +
                    "Reconfigure and try again.");

            System.exit(11);
        }

        try {
	    InetAddress.getByName(voiceBridgeIPAddress);
        } catch (UnknownHostException e) {
            log(Level.SEVERE, "Can't resolve voice bridge address:  " + 
                voiceBridgeIPAddress);

            System.exit(12);
        }

        InetAddress previousLocalAddress = localAddress;

        // Loops only while no address is known. A null result from NetworkAddressManager tries
        // again at once, while an UnknownHostException shows a message dialog and exits with
        // status -1. A previously cached address skips the loop entirely.
        while (localAddress == null) {
            try {
            log("Attempting to get local address by connecting to " +
                voiceBridgeIPAddress + ":" + voiceBridgeSipPort);

            localAddress = NetworkAddressManager.getPrivateLocalAddress(
                "server:" + voiceBridgeIPAddress + ":" + voiceBridgeSipPort +
                ":10000");

	    log("Returning local address " + localAddress);
            } catch (UnknownHostException e) {
                log("Unable to connect to voicebridge, retrying once a second...");

                new MessageDialog(new JFrame(), "Unable to connect to server. Contact support@vendor.example!");
                System.exit(-1);
            }
        }

        // Logs when a new lookup returns an address different from the one cached before this
        // call.
        if (previousLocalAddress != null && !previousLocalAddress.equals(localAddress)) {
            log("Local address has changed from " + previousLocalAddress +
                " to " + localAddress);
        }

        return localAddress;
    }

    private void initialize(String alternateScreenerId) {
        // Call ids are built from the conference id. With conference "show1", the talent is
        // "DJ-show1" and the screener "SCREENER-show1", and myCallId takes the one for this
        // client's role.
        screenerCallId = "SCREENER-" + Args.conferenceId;
        dJCallId = "DJ-" + Args.conferenceId;

        if (Args.isScreener) {
            this.myCallId = screenerCallId;
        } else {
            this.myCallId = dJCallId;
        }

        log("myCallId " + myCallId);

        // The title shows the bridge endpoint while connecting and is restored once the bridge
        // connection and window are up.
        String savedTitle = getTitle();
	setTitle("Trying to connect to voice bridge:  IP " + Args.bridgeIP +
		   ", SIP port " + Args.bridgeSIPPort +
		   ", Control port " + Args.bridgeControlPort);

	getLocalAddress();

        // The MixManager is created while holding this object's monitor. bridgeConnected() must
        // take the same monitor to call notifyAll(), so its notify cannot run until wait() below
        // has released the lock, and the wake-up is not lost.
        synchronized (this) {
            try {
                mixManager = new MixManager(this, callerPanels);
            } catch (IOException e) {
                    log(Level.SEVERE, "Unable to connect to voice bridge: " +
                        e.getMessage());

                // Exits with status 13 when the bridge cannot be reached.
                System.exit(13);
            }
            
            System.out.println("new mix manager");
            
            /*
             * Wait for bridgeConnected() to notify us.
             */
            try {
                wait();
            } catch (InterruptedException e) {
                // EMPTY
            }
        }

        // Needs the connected mixManager; connect() later hands this frame the EchoConnection.
        softphoneJitterBufferManagerJFrame = new SoftphoneJitterBufferManagerJFrame(mixManager);

        setVisible(true);
        setTitle(savedTitle);

        try {
            // Registers this frame for call-status events. callStatusChanged() depends on this
            // registration, so a failure exits with status 14.
            mixManager.addCallStatusListener(this);
        } catch (IOException e) {
            log(Level.SEVERE, "Unable to add callStatusListener:  " +
                e.getMessage());

            System.exit(14);
        }

        String args = Args.getArguments();
        // Newlines in the argument dump are flattened so it fits on one log line.
        args = args.replaceAll("[\n]", " ");
        log(args);
    }

    /**
     * Ends this client's own call before mixManager.shutdown() runs. It also destroys any
     * sound-settings process started by the test-audio menu, deletes launcher temp files, and
     * exits with status 0.
     */
    public void shutdown() {

	if (myCallId != null) {
	    try {
		mixManager.endCall(myCallId);
	    } catch (IOException e) {
		log("Unable to end call " + myCallId + " " + e.getMessage());
	    }
	}

        if (testAudioProcess != null) {
            log(Level.INFO, "stopping testAudio process");
            testAudioProcess.destroy();
        }

	if (mixManager != null) {
            log(Level.INFO, "stopping mixManager");
	    mixManager.shutdown();
	}

        Launcher.deleteTempFiles();

        log("Exiting...");
        System.exit(0);
    }

    /**
     * Only logs until initialize() has created the MixManager; setMicrophoneAndSpeaker() behaves
     * the same way.
     */
    public void setSpeaker() {
        if (mixManager != null) {
            mixManager.setSpeaker();
        } else {
	    log("Not connected, can't set speaker to " + Args.speaker);
        }
    }

    public void setMicrophoneAndSpeaker() {
        if (mixManager != null) {
            mixManager.setMicrophoneAndSpeaker();
        } else {
	    log("Not connected, can't set microphone or speaker!");
        }
    }

    /**
     * Called with true or false as the bridge link changes. The flag is set before the saved
     * messages are flushed, so log() sends directly instead of queueing into the list being
     * replayed. Any connection change resets myCallEstablished, which makes the Updater show
     * "Connecting" until this client's call is established again. notifyAll() releases
     * initialize(String) if it is waiting.
     */
    public void bridgeConnected(boolean isConnectedToBridge) {
        this.isConnectedToBridge = isConnectedToBridge;

        if (isConnectedToBridge) {
	    sendSavedMessages();
            sendSavedSMSMessages();
	}

	myCallEstablished = false;

        synchronized (this) {
	    notifyAll();
        }
    }

    /**
     * True for the talent, screener and own call ids, and for any id that contains "SCREENER-"
     * plus the conference id. With conference "show1", an id like "SCREENER-show1-2" also counts
     * as staff.
     */
    public boolean isDJOrScreener(String callId) {
        return callId.equals(dJCallId) ||
               callId.equals(screenerCallId) ||
	       callId.equals(myCallId) ||
               callId.indexOf("SCREENER-" + Args.conferenceId) >= 0;
    }

    /**
     * Runs from initialize() and again from disconnected() when this client's echo link dropped,
     * and each time blocks until echoConnected() notifies. Creating the EchoConnection inside the
     * synchronized block keeps that notify from arriving before the wait. After the wait, the new
     * connection goes to CallerPanel, CallLogDialog, PhoneBookDialog and the jitter-buffer frame.
     * An IOException exits with status 15.
     */
    private synchronized void connect() {
        log("Trying to connect to EchoServer");

	String savedTitle = getTitle();

	setTitle("Trying to connect to echo server:  IP " + Args.echoServerIP +
		   " port " + Args.echoServerPort);

        try {
            synchronized (this) {
                echoConnection = new EchoConnection(this, Args.isScreener,
			mixManager);

		/*
		 * Wait for echoConnected() to notify us.
		 */
		try {
		    wait();
		} catch (InterruptedException e) {
		    /* empty */
		}
	    }

            CallerPanel.setEchoConnection(echoConnection);
	    CallLogDialog.setEchoConnection(echoConnection);
            PhoneBookDialog.setEchoConnection(echoConnection);
	    softphoneJitterBufferManagerJFrame.setEchoConnection(echoConnection);
        } catch (IOException e) {
            log(Level.SEVERE, "Unable to connect to EchoServer " +
			e.getMessage());

	    System.exit(15);
        }

	setTitle(savedTitle);
    }

    /**
     * Wakes connect(), which is waiting on this object's monitor.
     */
    public void echoConnected() {
	synchronized (this) {
	    notifyAll();
	}
    }

    /**
     * Takes the text after the conference id, up to the first ";", and sends it with the line
     * count to the echo server. For conference "show1" and info "CONFERENCEINFO:show1:3
     * calls;more", the id starts at index 15. The substring begins at 15+5+1 = 21, skipping the id
     * and one separator, which leaves "3 calls;more"; the ";" cut then gives "3 calls". Info
     * without the id is ignored.
     */
    private void conferenceInfo(String conferenceInfo) {
        String conferenceId = Args.conferenceId;

	int ix = conferenceInfo.indexOf(conferenceId);

	if (ix >= 0) {
	    if (conferenceInfo.length() > conferenceId.length()) {
		conferenceInfo = conferenceInfo.substring(ix +
			conferenceId.length() + 1);
	    }

	    ix = conferenceInfo.indexOf(";");

	    if (ix >= 0) {
		conferenceInfo = conferenceInfo.substring(0, ix);
	    }

	    log(conferenceInfo);

	    try {
                echoConnection.sendCallInfo(Args.numberOfLines, conferenceInfo);
            } catch (IOException e) {
                log(Level.SEVERE, "Unable to send to EchoServer" + e.getMessage());
            }
	}
    }

    public static void setNumberOfDJs(int numberOfDJs) {
	DJJFrame.numberOfDJs = numberOfDJs;
    }

    public static int numberOfDJs() {
	return numberOfDJs;
    }

    public static void setNumberOfScreeners(int numberOfScreeners) {
	DJJFrame.numberOfScreeners = numberOfScreeners;
    }

    public static int numberOfScreeners() {
	return numberOfScreeners;
    }

    /**
     * Both roles must have at least one connected client. Used for the chat field and the
     * Updater's connection indicator.
     */
    public static boolean areDJAndScreenerEchoConnected() {
	return numberOfDJs > 0 && numberOfScreeners > 0;
    }

    /**
     * Both paths end with talkButton enabled, so the IFB button is enabled whether or not any
     * panel has talk enabled.
     */
    public void setTalkButton() {
        synchronized (callerPanels) {
            /*
             * If any of the callerPanels have "talk" enabled then
             * talkButton should be enabled.
             */
            for (CallerPanel callerPanel : callerPanels) {
                if (callerPanel.isTalkEnabled()) {
                    talkButton.setEnabled(true);
                    return;
                }
            }
        }

        /*
         * Allow talking / listening even before a call comes in.
         */
        talkButton.setEnabled(true);
    }

    /**
     * Number of connected() calls in progress. It is used only to log when a call arrives while
     * another is still running, and it is decremented on both exit paths.
     */
    private int inConnectedCount = 0;

    /**
     * Handles a talent or screener connecting. It records that client's call id, pushes conference
     * info, and applies the shared busy-all and record state. It sets the air monitor volume on
     * the talent, builds the phone book and call log dialogs if needed, and asks for caller info
     * per panel and for configuration. Finally it enables chat when both roles are present.
     */
    public void connected(boolean isScreener, String callId, boolean busyAll,
            boolean record, int airMonitorVolume, String phoneInfo) {

	synchronized (this) {
	    if (inConnectedCount > 0) {
		log("inConnectedCount " + inConnectedCount);
	    }

	    inConnectedCount++;
	}

	log("connected: callId " + callId + " isScreener " + isScreener +
		" busyAll " + busyAll +
		" record " + record +
		" airMonitorVolume " + airMonitorVolume +
		" numberOfDJs " + numberOfDJs +
		" numberOfScreeners " + numberOfScreeners);

	// The reporting client's role decides which shared call id is replaced.
	if (isScreener) {
            screenerCallId = callId;
        } else {
            dJCallId = callId;
        }

        log("isScreener " + isScreener + " callId " + callId +
	    " Args.isScreener " + Args.isScreener); 

        mixManager.sendConferenceInfo();

        this.busyAll = busyAll;
        setMaxIncomingCalls();

        record(record);
        log(callId + " echo connected...");

        // Only the talent applies the received air monitor volume; zero leaves it unchanged.
        if (airMonitorVolume > 0 && !Args.isScreener) {
            log("Setting air monitor volume to " + airMonitorVolume);
            monitorVolume(airMonitorVolume);
        }

        // Both dialogs are built the first time, and again after disconnected() clears
        // phoneBookDialog for this client's own call.
        if (phoneBookDialog == null) {
            phoneBookDialog = new PhoneBookDialog(this, echoConnection,
		    phoneInfo);

	    callLogDialog = new CallLogDialog(this, echoConnection);
        }

        synchronized (callerPanels) {
            /*
             * Request caller info for every caller panel.
             */
            for (CallerPanel callerPanel : callerPanels) {
                try {
                    // Each request carries the panel's id, so the answer can be routed back
                    // through setCallerInfo().
                    echoConnection.sendCallerInfoRequest(callerPanel.
			getCallerPanelId());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /*
         * Also request configuration info.
         */
        try {
            echoConnection.sendConfigurationInfoRequest();
        } catch (IOException e) {
	    log("Unable to send configuration info request: " + e.getMessage());
        }

        setTalkButton();

        // With only one role present, chat stays disabled and the method leaves before the
        // placeholder setup.
        if (numberOfScreeners == 0 || numberOfDJs == 0) {
	    synchronized (this) {
		inConnectedCount--;
	    }

            return;
        }

	log("Screener and DJ are CONNECTED!");
        // The grey placeholder text and the defaultText flag mark the field as not yet typed in.
        senderTextField.setText(DEFAULT_TEXT);
        senderTextField.setFont(new java.awt.Font("Lucida Grande", 1, 14));
        senderTextField.setForeground(new java.awt.Color(204, 204, 204));

        defaultText = true;
        senderTextField.setEnabled(true);

        // The previous listener is removed first, so repeated connections do not stack several
        // focus listeners on the field.
        senderTextField.removeFocusListener(senderFocusListener);
        senderFocusListener = new FocusListener() {
            public void focusGained(FocusEvent e) {
                // Runs on the event thread after the focus change. The placeholder is cleared only
                // the first time, so text the user typed survives later focus changes.
                javax.swing.SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (defaultText) {
                            defaultText = false;
                            senderTextField.setText("");
                        }

                        senderTextField.setForeground(Color.BLACK);
                    }
                });
            }

            public void focusLost(FocusEvent e) {
            }
        };
        senderTextField.addFocusListener(senderFocusListener);

        synchronized (this) {
	    inConnectedCount--;
	}
    }

    /**
     * Handles a client leaving. Chat is disabled when either role is gone. Only when the call that
     * left is this client's own, and this instance is not a duplicate, does it drop
     * phoneBookDialog and call connect(). connect() blocks the calling thread until the echo
     * server answers.
     */
    public void disconnected(boolean isScreener, String callId, String reason) {
        boolean connected = false;

        if (echoConnection != null) {
            connected = echoConnection.isConnected();
        }

	log(callId + " disconnected reason " + reason + 
		" isConnected " + connected +
		" numberOfDJs " + numberOfDJs +
		" numberOfScreeners " + numberOfScreeners +
		" EchoConnection " + echoConnection);

        setTalkButton();

        if (!areDJAndScreenerEchoConnected()) {
	    senderTextField.setText("");
	    senderTextField.setEnabled(false);
	}

        if (! callId.equals(myCallId)) {
	    return;
	}

	// A client marked by duplicate() does not reconnect.
	if (duplicate) {
	    return;
	}

	log("Trying to reconnect to echo server...");
        phoneBookDialog = null;
        connect();
    }

    /**
     * Grows or shrinks the caller panels to the requested count. With 6 panels and a request for
     * 4, n is -2 and the last two panels are removed from both boxPanel and the list. With a
     * request for 8, n is 2 and two new panels are appended with the current busy-all state. Equal
     * counts return without repacking.
     */
    public void numberOfLines(int numberOfLines) {
        synchronized (callerPanels) {
            log("NUMBEROFLINES: " + numberOfLines + " " + callerPanels.size());
            int n = numberOfLines - callerPanels.size();

            if (n == 0) {
                return;
            }

            // Args.numberOfLines is updated only on an actual change.
            Args.numberOfLines = numberOfLines;

            if (n < 0) {
                while (n++ < 0) {
                    // Removing by index relies on boxPanel holding exactly the caller panels, in
                    // list order.
                    boxPanel.remove(callerPanels.size()-1);
                    callerPanels.remove(callerPanels.size()-1);
                }
            } else {
                while (n-- > 0) {
                    CallerPanel c = new CallerPanel(this, mixManager);
                    boxPanel.add(c, BorderLayout.SOUTH);
                    c.setBusy(busyAll);
                    callerPanels.add(c);
                }
            }
        }

        setVisible(true);
        pack();

        validate();
    }

    public void established(String callId) {
        // Any established message, whatever its call id, marks the other softphone as connected
        // for the Updater's indicator.
        isOtherSoftphoneConnected = true;
    }

    public static String getMyCallId() {
        return myCallId;
    }

    public static String getDJCallId() {
        return dJCallId;
    }

    public static String getScreenerCallId() {
        return screenerCallId;
    }

    public MixManager getMixManager() {
        return mixManager;
    }

    public String[] getCommandLineArguments() {
        return commandLineArguments;
    }

    /**
     * Overrides Component.setName(). Instead of naming the frame, it rewrites the chat label with
     * the given name.
     */
    public void setName(String name) {
	textChatLabel.setText("Chat with " + name);
    }

    public ArrayList<CallerPanel> getCallers(CallerPanel.State state) {
        // Returns a new list of the panels currently in the given state. The list is built under
        // the list lock, so the caller can use it without holding that lock.
        ArrayList<CallerPanel> callers = new ArrayList();

        synchronized (callerPanels) {
            for (CallerPanel callerPanel : callerPanels) {
                if (callerPanel.getState().equals(state)) {
                    callers.add(callerPanel);
                }
            }
        }

        return callers;
    }

    public ArrayList<CallerPanel> getOnAirCallers() {
        // Same snapshot approach as getCallers(), keeping the panels that report being on air.
        ArrayList<CallerPanel> callers = new ArrayList();

        synchronized (callerPanels) {
            for (CallerPanel callerPanel : callerPanels) {
                if (callerPanel.isOnAir()) {
                    callers.add(callerPanel);
                }
            }
        }

        return callers;
    }

    public void holdCallBeingScreened() {
        synchronized (callerPanels) {
            for (CallerPanel callerPanel : callerPanels) {
                callerPanel.holdScreenedCall();
            }
        }
    }

    /*
     * Returns true if any caller is being screened.
     */
    public boolean isScreenerBusy() {
        synchronized (callerPanels) {
            for (CallerPanel callerPanel : callerPanels) {
                if (callerPanel.isBeingScreened()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Maps each active caller call id to the panel showing it. mapCallIdToCallerPanel() fills it;
     * endCall() and unmapCallIdToCallerPanel() empty it; speaking and treatment events read it.
     * Access synchronizes on the map.
     */
    HashMap<String, CallerPanel> callerPanelMap =
        new HashMap<String, CallerPanel>();

    public void mapCallIdToCallerPanel(String callId, CallerPanel callerPanel) {
	log("mapCallIdToCallerPanel " + callId + " panel " +
	    callerPanel.getCallerPanelId());

        synchronized (callerPanelMap) {
	    // The check runs before put(), so a panel that still carries an older call id is logged.
	    // put() then replaces any panel already stored for this call id.
	    checkMap(callId, callerPanel.getCallerPanelId());
            callerPanelMap.put(callId, callerPanel);
        }
    }

    public void unmapCallIdToCallerPanel(String callId) {
	log("unmapCallIdToCallerPanel " + callId);

        synchronized (callerPanelMap) {
            callerPanelMap.remove(callId);
        }
    }

    /*
     * Logs an inconsistency when the caller panel is already
     * mapped to a different callId.
     */
    private void checkMap(String callId, int callerPanelId) {
        // Walks every entry, so each mapping costs one pass over the active calls.
        synchronized (callerPanelMap) {
            Set<String> keys = callerPanelMap.keySet();
            Iterator<String> it = keys.iterator();

            while (it.hasNext()) {
                String key = it.next();
                CallerPanel callerPanel = callerPanelMap.get(key);

                if (callerPanel.getCallerPanelId() == callerPanelId &&
                        !callId.equals(key)) {

                    log("INCONSISTENCY:  caller panel is already mapped! " + key + " " + callerPanelId + " state " + callerPanel.getState() + " new callId " + callId);
                }
            }
        }
    }

    public CallerPanel findIdleCallerPanel() {
        // Non-guest search with an empty call id, so a reserved last line is never returned here.
        return findIdleCallerPanel("", false);
    }

    /**
     * Scans the panels in order and returns the first IDLE one after giving it the call id. With
     * Args.reserveLastLine, a non-guest search stops before the last panel, while a guest may take
     * any panel. For example, with 6 panels and panels 0 to 4 busy, a main-line caller gets null
     * and a guest gets panel 5. Returns null when nothing fits.
     */
    private CallerPanel findIdleCallerPanel(String callId, boolean guest) {
        log("Find Idle caller panel for " + callId + " guest=" + guest);

        synchronized (callerPanels) {
            for (int i = 0; i < callerPanels.size(); i++) {
                if (!guest && Args.reserveLastLine && i == callerPanels.size()-1) {
                    log("guest is false.  No caller panel for " + callId);
                    break;
                }

                CallerPanel callerPanel = callerPanels.get(i);

                if (callerPanel.getState().equals(CallerPanel.State.IDLE)) {
                    if (i == callerPanels.size()-1) {
                        log("Using reserved caller panel for guest " + callId);
                    }

                    callerPanel.setCallId(callId);
                    return callerPanel;
                }

                if (Args.reserveLastLine && i == callerPanels.size()-1) {
                    log("reserved line isn't idle! " + i + " callId " + callId + " callerPanel " + callerPanel.getState());
                }
            }
        }

        return null;
    }

    private CallerPanel findCallerPanel(String callId) {
	// A null id is logged at SEVERE and returns null without searching.
	if (callId == null) {
	    log(Level.SEVERE,
                "findCallerPanel() called with null callId!");

	    return null;
	}

	log("looking for caller panel for " + callId);

	synchronized (callerPanels) {
	    for (CallerPanel callerPanel : callerPanels) {

		if (callerPanel.getCallId() != null &&
		    callerPanel.getCallId().equals(callId)) {

		    log("found caller panel " + callerPanel.getCallerPanelId() +
			" for " + callId);
		    return callerPanel;
		}
	    }
	}

	log("couldn't find caller panel for " + callId);
	return null;
    }

    /**
     * First-in first-out queue of calls that found no free line, limited to
     * Args.queueWaitingCalls. endCall() takes the oldest one when a line frees.
     */
    private ArrayList<WaitingCall> waitingCalls = new ArrayList();

    public ArrayList<WaitingCall> getWaitingCalls() {
        return waitingCalls;
    }

    /**
     * Places a caller on a line. With no suitable idle panel and queueing enabled, the call is
     * queued while room remains: its ring tone is stopped and it is put in the waiting mix.
     * Otherwise busy is played and an IOException is thrown. For example, with
     * Args.queueWaitingCalls set to 2 and two calls already waiting, a third call plays busy and
     * throws. When a panel is found, the payload, answer treatment and line id are set, and the
     * four-argument newCall() fills the panel.
     */
    private void newCall(String callId, CallLogEntry entry, boolean guest,
            String payload) throws IOException {

	CallerPanel callerPanel = null;

        if ((callerPanel = findIdleCallerPanel(callId, guest)) == null) {
      
            if (Args.queueWaitingCalls > 0) {
                synchronized (waitingCalls) {
                    if (waitingCalls.size() < Args.queueWaitingCalls) {
                        waitingCalls.add(new WaitingCall(callId, entry, guest, payload));
                        waitingCallsTextField.setText("" + waitingCalls.size());

                        mixManager.stopRingTone(callId);
                        mixManager.setWaitingCallMix(callId);
                        return;
                    }
                }
            }

            log("No available lines.  Playing busy signal.");
            mixManager.playBusy(callId);

            throw new IOException("No available lines for " + callId);
        }

        log("Found idle caller panel " + callerPanel.getCallerPanelId() +
            " for " + callId + " guest " + guest);

        callerPanel.setPayload(payload);

        playCallAnswerTreatment(callId, guest);

        String lineId = null;

        // The line id shown for the call is the guest or main id, depending on which number was
        // dialled.
        if (guest) {
            lineId = Args.guestId;
        } else {
            lineId = Args.mainId;
        }

        newCall(callId, lineId, entry, "" + callerPanel.getCallerPanelId());
    }

    private void playCallAnswerTreatment(String callId, boolean guest)
            throws IOException {

	// A line-specific treatment overrides the default one when configured; for example, a guest
	// call uses Args.guestAnswerTreatment if it is set.
	String treatment = Args.callAnswerTreatment;

	if (guest) {
	    if (Args.guestAnswerTreatment != null) {
		treatment = Args.guestAnswerTreatment;
	    }
	} else {
	    if (Args.mainAnswerTreatment != null) {
		treatment = Args.mainAnswerTreatment;
	    }
	}

	mixManager.playTreatmentToCall(callId, treatment);
    }

    /**
     * Fills a panel for a call. The panel comes from the list index in callerPanelId when one is
     * given, or else from the panel whose call id matches. A panel in SCREENER_DIAL moves to
     * SCREEN, one in STUDIO_DIAL moves to STUDIO, and any other moves to RING. Then the caller
     * info is set and sent.
     */
    private void newCall(String callId, String lineId,
                         CallLogEntry entry, String callerPanelId) {

        log("New call " + callId + ": lineId " + lineId + " " + entry +
                " caller panel number " + callerPanelId);
	// Any non-zero value here makes getTimeLastCallEnded() return something other than zero.
	timeLastCallStarted = System.currentTimeMillis();

        CallerPanel callerPanel = null;

        if (callerPanelId != null && callerPanelId.length() > 0) {
            callerPanel = callerPanels.get(Integer.parseInt(callerPanelId));

            if (callerPanel != null) {
                log ("Got caller panel " + callerPanelId + " for " + callId);
            } else {
                log ("caller panel null for " + callerPanelId + " for " + callId);
            }
        } else {
            log("newCall:  callerPanelId is null for callId " + callId);
            callerPanel = findCallerPanel(callId);

            if (callerPanel != null) {
                log ("Got caller panel for " + callId);
            } else {
                log ("Couldn't find caller panel for " + callId);
            }
        }

        if (callerPanel == null) {
	    log(Level.WARNING, "Max lines exceeded");
	    return;
        }

        if (callerPanel.getState().equals(CallerPanel.State.SCREENER_DIAL)) {
            // The second argument is true only when no panel id was supplied at all and the panel
            // was found by call id.
            callerPanel.setState(CallerPanel.State.SCREEN,
                callerPanelId == null);
        } else if (callerPanel.getState().equals(CallerPanel.State.STUDIO_DIAL)) {
            callerPanel.setState(CallerPanel.State.STUDIO,
                callerPanelId == null);
        } else {
            callerPanel.setState(CallerPanel.State.RING);
        }

        callerPanel.setAndSendCallerInfo(callId, lineId, entry);
    }

    /*
     * Special calls are listen to show mix (SHOWMIX)
     * and talkback (TALKBACK) calls.
     */

    private ArrayList<SpecialCall> specialCallList = new ArrayList();

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<SpecialCall> getSpecialCallList() {
        return specialCallList;
    }

    /**
     * Records each call without informing the echo server, since sendToEchoServer is false.
     */
    public void updateSpecialCallList(ArrayList<SpecialCall> specialCalls) {
        log("updateSpecialCallList");

        for (SpecialCall specialCall : specialCalls) {
            handleSpecialCall(specialCall, true, false);
        }
    }

    /**
     * Linear search by call id; returns null when none matches.
     */
    private SpecialCall findSpecialCall(String callId) {

        for (SpecialCall specialCall : specialCallList) {
            if (specialCall.callId.equals(callId)) {
                return specialCall;
            }
        }

        return null;
    }

    private SpecialCall removeSpecialCall(String callId) {

        for (SpecialCall specialCall : specialCallList) {
            if (specialCall.callId.equals(callId)) {
                // Returning right after remove() keeps the for-each loop from advancing its
                // iterator over the changed list, which would throw
                // ConcurrentModificationException.
                specialCallList.remove(specialCall);
                return specialCall;
            }
        }

        return null;
    }

    /**
     * On start, the call is added once to specialCallList, and a SHOWMIX call is registered as the
     * show-mix call. On end, the call is removed. When sendToEchoServer is true, a start also
     * recomputes the mixes under the callerPanels lock, and both start and end are reported to the
     * echo server. Send failures are only logged.
     */
    public void handleSpecialCall(SpecialCall specialCall, boolean callStarted,
            boolean sendToEchoServer) {

        log("Action: DJJFrame handleSpecialCall callId " + specialCall.callId +
            " callStarted " + callStarted + " type " + specialCall.type +
            " send " + sendToEchoServer + " screener " + Args.isScreener);

        if (callStarted) {
            synchronized(specialCallList) {
                if (findSpecialCall(specialCall.callId) == null) {
                    log("adding " + specialCall.callId + " to specialCallList");
                    specialCallList.add(specialCall);
                }
            }

            if (specialCall.type == SpecialCall.Type.SHOWMIX) {
                mixManager.setShowMixCallId(specialCall.callId);
            }

            if (sendToEchoServer) {
                synchronized (callerPanels) {
                    mixManager.setMixes();
                }

                try {
                    echoConnection.sendSpecialCall(specialCall, true);
                } catch (IOException e) {
                    log(Level.SEVERE, "Unable to send specialCall to EchoServer" +
                        e.getMessage());
                }
            }
        } else {
            synchronized(specialCallList) {
                removeSpecialCall(specialCall.callId);
            }

            if (sendToEchoServer) {
                try {
                    echoConnection.sendSpecialCall(specialCall, false);
                } catch (IOException e) {
                    log(Level.SEVERE, "Unable to send specialCall to EchoServer" +
                        e.getMessage());
                }
            }
        }
    }

    /*
     * DTMF keys are not handled.
     */
    private void handleDtmfKey(String callId, String callInfo, String dtmfKey) {
    }

    /*
     * Times when the last call started and ended.
     */

    private long timeLastCallStarted;
    /**
     * Zero until a caller's call ends or resetTimeLastCallEnded() is called.
     */
    private long timeLastCallEnded;

    public void resetTimeLastCallEnded() {
	timeLastCallEnded = System.currentTimeMillis();
    }

    /**
     * Returns 0 before any call has started, and the current time while the first call is still
     * going. Otherwise it returns the time the last caller call ended or resetTimeLastCallEnded()
     * ran.
     */
    public long getTimeLastCallEnded() {

        if (timeLastCallStarted == 0) {
            return 0;
        }

	if (timeLastCallEnded == 0) {
	    return System.currentTimeMillis();
	}

	return timeLastCallEnded;
    }

    /**
     * Releases the panel of a caller's call and moves one waiting call toward the freed line.
     * Staff calls are ignored, and an id with no mapped panel returns before the queue is checked.
     * The waiting call goes through newCall(), which can still find no suitable panel. This
     * happens, for example, when the freed panel is the reserved last line and the waiting call is
     * not a guest. One entry was just removed, so there is room, and the call is queued again at
     * the end.
     */
    public void endCall(String callId) {

        // Staff calls do not occupy a caller panel here.
        if (isDJOrScreener(callId)) {
	    return;
	}

	timeLastCallEnded = System.currentTimeMillis();

	CallerPanel callerPanel;

	synchronized (callerPanelMap) {
            callerPanel = callerPanelMap.remove(callId);
	}

	if (callerPanel == null) {
	    log("endCall:  Can't find callerPanel for callId " + callId);
	    return;
	}

	callerPanel.done();

        /*
         * If we end a call there is an available line.  Check
         * for any waiting calls.
         */
        synchronized (waitingCalls) {
            if (waitingCalls.size() <= 0) {
                return;
            }

            // Only one waiting call is taken per ended call.
            WaitingCall waitingCall = waitingCalls.remove(0);
            waitingCallsTextField.setText("" + waitingCalls.size());

            try {
                newCall(waitingCall.callId, waitingCall.entry,
                    waitingCall.guest, waitingCall.payload);
            } catch (IOException e) {
                log (e.getMessage());
            }
        }
    }

    /**
     * Chunk width used by formatText().
     */
    private static final int MAX_LINE_LENGTH = 38;

    /**
     * Appends a line of the form "H:MM:SS name: text", for example "14:05:09 Host: hello", or
     * "14:05:09:text" when no name is given. The scroll to the bottom is queued on the event
     * thread so it runs after the text area has grown.
     */
    public void chatLine(String name, String line) {
        if (name == null || name.length() == 0) {
            name = ":";
        } else {
            name = " " + name + ": ";
        }

	String text = getTime(false) + name + line;

        textChatTextArea.append(text + "\n");

        /*
         * Scroll to the bottom.
         */
        JScrollBar verticalScrollBar = textChatScrollPane.getVerticalScrollBar();

        EventQueue.invokeLater(new Runnable() {
            public void run() {
                verticalScrollBar.setValue(verticalScrollBar.getMaximum());
            }
        });
    }

    /**
     * Splits text into 38-character lines and adds a final newline. An 80-character text gives
     * characters 0-37, a newline, 38-75, a newline, 76-79 and the trailing newline. An empty text
     * gives just "\n".
     */
    private String formatText(String text) {
	String s = "";

	int i = 0;

	while (true) {
	    int ix = i;
	    i += MAX_LINE_LENGTH;

	    if (i >= text.length()) {
		s += text.substring(ix, text.length());
		break;
	    }

	    s += text.substring(ix, i) + "\n";
	}

	return s + "\n";
    }

    public void setLocalState(String state, int callerPanelId) {
        // The index is the panel id. The false argument tells setState() not to send the state on.
        CallerPanel callerPanel =
            callerPanels.get(callerPanelId);

        /*
         * Do not send state.
         */
        callerPanel.setState(state, false);
    }

    /**
     * The jitter-buffer frame is told in both cases, including when no MixManager exists.
     */
    public synchronized void monitorShowMix() {
        if (mixManager != null) {
            mixManager.monitorShowMix();
        } else {
            log("Not connected, can't monitor show mix!");
        }

        /*
         * Adjust jitter buffer if appropriate.
         */
        softphoneJitterBufferManagerJFrame.monitorShowMix();
    }

    /**
     * Does nothing before the echo connection exists. With Args.testAudio set, the audio test runs
     * before the configuration is sent. Afterwards, each panel refreshes its talk button.
     */
    public void sendConfigurationInfo() {

        if (echoConnection == null) {
            return;
        }

	if (Args.testAudio && mixManager != null) {
	    try {
		mixManager.testAudio();
	    } catch (IOException e) {
		log("Unable to test audio:  " + e.getMessage());
	    }
	}

        try {
            echoConnection.sendConfigurationInfo();
        } catch (IOException e) {
            log("Unable to send configuration info: " + e.getMessage());
        }

        synchronized (callerPanels) {
            for (CallerPanel callerPanel : callerPanels) {
                callerPanel.setTalkButton();
            }
        }
    }

    /**
     * Does nothing before the echo connection exists; the auto-air and auto-hold senders below
     * behave the same way.
     */
    public void sendNumberOfLines() {
        if (echoConnection == null) {
	    return;
	}

        try {
            echoConnection.sendNumberOfLinesMessage();
        } catch (IOException e) {
            log("Unable to send number of lines: " + e.getMessage());
        }
    }

    public void sendAutoAir() {
        if (echoConnection == null) {
	    return;
	}

        try {
            echoConnection.sendAutoAirMessage();
        } catch (IOException e) {
            log("Unable to send Auto Air: " + e.getMessage());
        }
    }

    public void sendAutoHold() {
        if (echoConnection == null) {
	    return;
	}

        try {
            echoConnection.sendAutoHoldMessage();
        } catch (IOException e) {
            log("Unable to send Auto Hold: " + e.getMessage());
        }
    }

    /**
     * callerPanelId is used as a list index.
     */
    public void sendCallerInfo(int callerPanelId) {
        synchronized (callerPanels) {
            callerPanels.get(callerPanelId).
                sendCallerInfo();
        }
    }

    /**
     * The call id is mapped to the panel before the info is applied, so later speaking, treatment
     * and end events for that call find the panel.
     */
    public void setCallerInfo(int callerPanelId, CallerInfo callerInfo) {
        synchronized (callerPanels) {
            CallerPanel callerPanel = callerPanels.get(
		callerPanelId);

	    String callId = callerInfo.callId;

	    if (callId != null) {
		mapCallIdToCallerPanel(callId, callerPanel);
	    }

            callerPanel.setCallerInfo(callerInfo);
        }
    }

    /**
     * Both this setter and setOffThresh() write straight into the shared Args settings.
     */
    public void setAttenuation(int attenuation) {
        Args.attenuationWhenSpeaking = attenuation;
    }

    public void setOffThresh(int offThresh) {
	Args.offThresh = offThresh;
    }

    /**
     * Passes the ids and talkback settings to ConfigurationDialog and refreshes an open dialog.
     * autoAir and autoHold are only logged here, not passed on.
     */
    public void setConfigurationInfo(String mainId, String guestId,
            boolean autoAir, boolean autoHold, boolean allowTalkback,
            boolean allowTalkbackToDJ, boolean allowTalkbackToHQ,
            boolean allowTalkbackToLQ, boolean autoConference) {
	
        log(Level.INFO, "setConfigurationInfo:  mainId " + mainId + 
	    " guestId " + guestId +
            " autoAir " + autoAir + " autoHold " + autoHold +
            " allowTalkback " + allowTalkback +
            " allowTalkbackToDJ " + allowTalkbackToDJ +
            " allowTalkbackToHQ " + allowTalkbackToHQ +
            " allowTalkbackToLQ " + allowTalkbackToLQ +
	    " autoConference " + autoConference);

        ConfigurationDialog.setConfigurationInfo(mainId, guestId,
            allowTalkback, allowTalkbackToDJ, allowTalkbackToHQ,
            allowTalkbackToLQ, autoConference);

        if (configurationDialog != null) {
            configurationDialog.update();
        }
    }

    public void dial(String callId, int callerPanelId) {

        // Panel ids at or beyond the panel count are logged and ignored.
        if (callerPanelId >= callerPanels.size()) {
	    log(Level.SEVERE, "Invalid panel number " + callerPanelId);
	    return;
	}

	synchronized (callerPanels) {
	    callerPanels.get(callerPanelId).setCallId(callId);
	}
    }

    /**
     * Talk and listen exclude each other: turning talk on clears listen, while turning talk off
     * leaves listen unchanged. listen() mirrors this.
     */
    public void talk(boolean isTalking) {
	this.isTalking = isTalking;

	if (isTalking) {
	    isListening = false;
	}
    }

    public void listen(boolean isListening) {
	this.isListening = isListening;

	if (isListening) {
	    isTalking = false;
	}
    }

    public void micVolume(int micVolume, boolean isScreener) {
	mixManager.micVolume(micVolume, isScreener);
    }

    public void callerVolume(int callerPanelId, int volume) {
        synchronized (callerPanels) {
            callerPanels.get(callerPanelId).setVolume(volume);
        }
    }

    /**
     * The parameter is final so the runnable can read it. The flag and the incoming-call limit
     * change at once, while the panels are updated later on the event thread.
     */
    public void busyAll(final boolean busyAll) {
        this.busyAll = busyAll;
        log("Busy All " + busyAll);
        setMaxIncomingCalls();

	if (busyAll) {
	    busyAllButton.setText("Unbusy All");
	} else {
	    busyAllButton.setText("Busy All");
	}

	busyAllButton.setBorder(busyAllButtonBorder);

        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                synchronized (callerPanels) {
                    for (CallerPanel callerPanel : callerPanels) {
                        callerPanel.setBusy(busyAll);
                    }
                }
            }
        });
    }

    /**
     * Busy-all sets the bridge limit for incoming calls to 0; otherwise Args.maxIncomingCalls
     * applies.
     */
    private void setMaxIncomingCalls() {
        /*
         * If busyAll is true then we don't want any more incoming calls.
         */
        try {
            if (busyAll) {
                mixManager.setMaxIncomingCalls(0);
            } else {
                mixManager.setMaxIncomingCalls(Args.maxIncomingCalls);
            }
        } catch (IOException e) {
            log("Unable to set maxIncomingCalls: " + e.getMessage());
        }
    }

    public void autoAir(final boolean autoAir) {
	Args.autoAir = autoAir;

	if (configurationDialog != null) {
	    configurationDialog.update();
	}

	log("Auto Air " + autoAir);
    }

    public void autoHold(boolean autoHold) {
	Args.autoHold = autoHold;

	if (configurationDialog != null) {
	    configurationDialog.update();
	}

	log("Auto Hold " + autoHold);
    }

    /**
     * Recording state shared by record(), the record button and the Updater's flashing.
     */
    private boolean record;

    /**
     * Applies a recording state received as a parameter. Unlike the button handler, it does not
     * send the state on or switch recording.
     */
    public void record(boolean record) {
	this.record = record;

	if (record) {
	    recordButton.setText("Recording");
	} else {
	    recordButton.setText("Record");
	}

	recordButton.setBorder(recordButtonBorder);
    }

    public void monitorVolume(int monitorVolume) {
	synchronized (callerPanels) {
	    mixManager.setMonitorAirMixes(monitorVolume);
	}
    }

    /**
     * True when every panel holding a caller's call reports idle. Panels without a call id and
     * staff calls are skipped, so a window with no calls counts as idle.
     */
    boolean isIdle() {
        synchronized (callerPanels) {
            /*
             * Idle when every caller panel with a caller's call is idle.
             */
            for (CallerPanel callerPanel : callerPanels) {
                String callId = callerPanel.getCallId();

                if (callId == null || isDJOrScreener(callId)) {
                    continue;
                }

                if (!callerPanel.isIdle()) {
                    return false;
                }
            }

            return true;
        }
    }

    public static CallLogDialog getCallLogDialog() {
	return callLogDialog;
    }

    public static PhoneBookDialog getPhoneBookDialog() {
        return phoneBookDialog;
    }

    /**
     * These three apply entries with false as the second argument, while callStatusChanged() adds
     * its own call log entries with true.
     */
    public void addPhoneBookEntry(PhoneBookEntry entry) {
        phoneBookDialog.addPhoneBookEntry(entry, false);
    }

    public void removePhoneBookEntry(String name, String phoneNumber) {
        phoneBookDialog.removePhoneBookEntry(name, phoneNumber, false);
    }

    public void addCallLogEntry(CallLogEntry entry) {
        callLogDialog.addCallLogEntry(entry, false);
    }

    public void setJitterBufferSize(String response, boolean isMin,
        int jbSize, boolean isScreener, boolean isShowMix) {

        softphoneJitterBufferManagerJFrame.setJitterBufferSize(
            response, isMin, jbSize, isScreener, isShowMix);
    }

    /**
     * SMS messages held while voipAPIClient is null. sendSavedSMSMessages() replays them when the
     * bridge connects. Access synchronizes on the list itself.
     */
    private static ArrayList<String> savedSMSMessages = new ArrayList();
    /**
     * Set by duplicate(); stops disconnected() from reconnecting.
     */
    private static boolean duplicate;
    /**
     * True from this client's own CALL_ESTABLISHED until its CALL_ENDED or the next
     * bridgeConnected(). The Updater shows "Connecting" while it is false, and CALL_ENDED handling
     * stops early while it is false.
     */
    private boolean myCallEstablished;

    public static void sendSMS(String message) {
        // A null reason always passes the reason filter.
        sendSMS(null, message);
    }

    /**
     * Sends the message to every configured recipient with the conference id in front, so "X" for
     * conference "show1" goes out as "show1:X". It returns without sending when no recipients are
     * configured or the reason is filtered out. When voipAPIClient is not yet set, it queues the
     * message without the prefix. A failure for one recipient is logged and the rest are still
     * tried.
     */
    public static void sendSMS(String reason, String message) {
        if (Args.notifyBySMS == null) {
            return;
        }

        if (smsReasons != null && reason != null &&
                !smsReasons.contains(reason)) {

            /*
             * The reason isn't one of the selected reasons.
             */
            return;
        }

        if (voipAPIClient == null) {
            synchronized(savedSMSMessages) {
                savedSMSMessages.add(message);
            }

            return;
        }

        message = Args.conferenceId + ":" + message;

        for (int i = 0; i < smsPhoneNumbers.length; i++) {
            try {
                voipAPIClient.sendSMS(Args.name, Args.phoneNumber,
                    smsPhoneNumbers[i], message);
            } catch (IOException e) {
                log("Unable to send SMS message to " + smsPhoneNumbers[i] +
                    ": " + e.getMessage());
            }
        }
    }

    /**
     * The message is handed to SMSDialog's static handler only when no SMSDialog window has been
     * opened from this frame; smsMessageSent() follows the same rule.
     */
    public void smsMessageReceived(String message) {
        log("DJJFRAME: SMS message received! " + message);

	if (smsDialog == null) {
	    SMSDialog.receiveSMSMessage(message);
	}
    }

    public void smsMessageSent(String message) {
	if (smsDialog == null) {
	    SMSDialog.sentSMSMessage(message);
	}
    }

    public static boolean isDuplicate() {
        return duplicate;
    }

    /**
     * Marks this instance as a duplicate so it will not reconnect, and opens the shutdown window.
     */
    public void duplicate() {
        log(Level.WARNING, "Another instance is running " +
                "with the same callId... " + echoConnection);

        duplicate = true;

        new ShutdownJFrame(Args.isScreener);
    }

    /**
     * Honoured only when Args.allowRemoteShutdown is set and isIdle() reports no callers. Then a
     * ShutdownJFrame is opened with Args.remoteShutdownDelay.
     */
    public void shutdownRequest() {
        if (!Args.allowRemoteShutdown) {
            log(Level.WARNING, "REMOTE SHUTDOWN REQUEST DENIED!");
            return;
        }

        if (!isIdle()) {
            log(Level.WARNING, "REMOTE SHUTDOWN REQUEST DENIED " +
                " because there are callers");

            return;
        }

        new ShutdownJFrame(Args.isScreener, Args.remoteShutdownDelay);
    }

    public void dump(boolean dump) {
    }

    /**
     * Starts true. It is cleared when the other role's call ends, and set again by that role's
     * CALL_ESTABLISHED or by established(). The Updater shows orange instead of green while it is
     * false.
     */
    private boolean isOtherSoftphoneConnected = true;
    private boolean busyAll;
    private static final String DEFAULT_TEXT = "Enter text here...";
    /**
     * True while senderTextField shows the placeholder text.
     */
    private boolean defaultText;
    private FocusListener senderFocusListener;
    private boolean isTalking;
    private boolean isListening;
    /**
     * Toggled by the mute button, and re-applied to staff calls as they become established.
     */
    private boolean isMuted;
    private ConfigurationDialog configurationDialog;
    /**
     * Non-null while the network status window is open. Clicking the button again or closing the
     * window clears it.
     */
    private static NetworkStatusDialog networkStatusDialog;

    /**
     * Bridge RTP port, read from the ConferenceReceiverPort option of this client's
     * CALL_ESTABLISHED. It is 0 until then and is used for the network tester and the status
     * window.
     */
    private int bridgeRTPPort;
    /**
     * When true, MyNetworkTester shows red or black regardless of the measured results.
     */
    private boolean badNetwork;

    /**
     * Sound-settings process started by the test-audio menu; shutdown() destroys it.
     */
    private Process testAudioProcess;
    private SoftphoneLogLevelJFrame softphoneLogLevelJFrame;

    /**
     * Handles every call-status event from the bridge, switching on the numeric code; the case
     * comments give each code's meaning. Code 888 carries an info string and may lack a call id
     * and call info, so it alone is exempt from the null checks below.
     */
    public void callStatusChanged(CallStatus callStatus) {

        int code = callStatus.getCode();

	/*
	 * Status 250 and 259 are START_SPEAKING and STOP_SPEAKING.
	 * These and pings are not logged.
	 */
	if (code != 250 && code != 259 && callStatus.toString().indexOf("PING") < 0) {

	    // Speaking events and pings are too frequent to log.
	    log("Action: DJJFrame Got status:  " + callStatus);
	}

        String callId = callStatus.getCallId();

        /*
         * Info doesn't have a callId.
         */
        if (callId == null && code != 888) {
            log("CALL ID IS NULL!");
            return;
        }

        String callInfo = callStatus.getCallInfo();

        /*
         * Info doesn't have a callInfo.
         */
        if (callInfo == null && code != 888) {
            log("CALL INFO IS NULL!");
            return;
        }

        switch (code) {
            case 200:    // CALL_ESTABLISHED
		log("Action:  DJJFrame call ESTABLISHED: " + callId +
		    " my call id " + myCallId +
		    " isScreener " + Args.isScreener);

                // This client's own call. The code confirms it belongs to the conference and keeps
                // a screener's own call out of recordings. It then marks the call established,
                // reads the bridge RTP port, starts a NetworkTester and tells the echo server.
                if (callId.equals(myCallId)) {

		    if (callInfo.indexOf(Args.conferenceId) >= 0) {
			log("Setting myCallId to " + callId + " (was " + myCallId + ")");
			myCallId = callId;

			if (Args.isScreener) {
			    screenerCallId = callId;
			    try {
				mixManager.doNotRecord(screenerCallId, true);
			    } catch (IOException e) {
				log("Unable to set doNotRecord to true for " +
				    screenerCallId);
			    }
			} else {
			    dJCallId = callId;
			}
		    }

		    log("Setting myCallEstablished to true");
		    myCallEstablished = true;

                    try {
                        // A missing or non-numeric option leaves the previous port in place and is
                        // only logged.
                        bridgeRTPPort = Integer.parseInt(callStatus.getOption(
                            "ConferenceReceiverPort"));
                    } catch (Exception e) {
                        log("Unable to get bridge RTP port: " + e.getMessage());
                    }

                    new NetworkTester(bridgeRTPPort);

                    if (echoConnection != null) {
                        try {
                            echoConnection.sendEstablishedMessage(callId);
                        } catch (IOException e) {
                            log("Unable to send established message!");
                        }
                    } else {
                        log("EchoConnection is null!");
                    }

                    synchronized (callerPanels) {
                        for (CallerPanel c : callerPanels) {
                            log("State:  " + c.getState());
                        }
                    }

                    // Mixes are recomputed once this client's own audio path exists.
                    mixManager.setMixes();

		    if (Args.recordFromMe) {
			mixManager.recordFromCall(callId);
		    }

		    if (Args.recordToMe) {
			mixManager.recordToCall(callId);
		    }
		} else if (Args.isScreener && callId.equals(dJCallId) ||
			   !Args.isScreener && callId.equals(screenerCallId)) {

                    // The other role's call coming up lets the Updater show green again.
                    isOtherSoftphoneConnected = true;
		    log("Other softphone is connected");
                }

		/*
		 * If there is a DJ, then the DJ will handle
		 * the incoming call.
		 */
		if (Args.isScreener && numberOfDJs > 0) {
		    // A screener with a talent present stops here, before the mute, transfer and panel
		    // steps below, leaving callers to the talent.
		    log("Action: DJJFrame DJ handles call.  isScreener " + 
			Args.isScreener +
			" numberOfDJs " + numberOfDJs);

		    return;
		}

		// Staff calls get the current mute state and go no further.
		if (isDJOrScreener(callId)) {
		    log("mute = " + isMuted + " for " + callId);

		    try {
			mixManager.setMute(callId, isMuted);
		    } catch (IOException e) {
			log("setMute failed: " + e.getMessage());
		    }

		    break;
                }

		if (Args.recordToCall) {
		    mixManager.recordToCall(callId);
		}

		if (Args.recordFromCall) {
		    mixManager.recordFromCall(callId);
		}

		// MixManager decides from the event whether the call is incoming. Outgoing calls skip the
		// transfer and face the extra checks below.
		boolean isIncomingCall = mixManager.isIncomingCall(callStatus);

		String conferenceId = callStatus.getConferenceId();

                String toAddress = callStatus.getOption("ToAddress");
                String testCallName = Args.testCallName;

                // A call whose ToAddress contains Args.testCallName is a probe. Its outcome is
                // logged as success, or as the reason it would have been refused, and the call is
                // ended without reaching a panel.
                if (isIncomingCall &&
                        testCallName != null &&
                        toAddress != null &&
                        toAddress.indexOf(testCallName) >= 0) {

                    log(testCallName + ": " + callStatus.toString());

		    if (busyAll) {
			log(testCallName + ":  " + callId + " ENDED:  busyAll");
		    } else if (phoneBookDialog == null) {
			log(testCallName + ":  " + callId + 
			    " ENDED:  Not yet connected to EchoServer.");
		    } else {
			log(testCallName + ":  " + callId + " SUCCESS");
		    }

		    try {
			mixManager.endCall(callId);
		    } catch (IOException e) {
			// EMPTY
		    }

                    return;
                }

                try {
                    // Incoming calls are transferred, and every call reaching this point is
                    // unmuted. An IOException leaves the call as it is and stops handling with
                    // break.
                    if (isIncomingCall) {
                        /*
                         * This can throw an IOException
                         */
                        mixManager.transferCall(callId);
                    }

		    log("Action: DJJFrame unmuting " + callId +
			" isIncomingCall " + isIncomingCall);

		    mixManager.setMute(callId, false);
                } catch (IOException e) {
                    log(Level.SEVERE, "Unable to transfer call! " + e.getMessage());
		    break;
                }

                /*
                 * Do not send or store the call if it is an outgoing call.
                 */
                if (!isIncomingCall) {
                    // Outgoing calls whose id contains "OUTGOING" are not stored, and outgoing
                    // calls of another conference are ignored.
                    if (callId.indexOf("OUTGOING") >= 0) {
                        return;
                    }

		    if (!conferenceId.equals(Args.conferenceId)) {
			log("Ignoring outgoing call for another conference");
			return;
		    }
                }

		// Zero and positive thresholds are applied; negative values leave the bridge's own
		// setting.
		if (Args.offThresh >= 0) {
		    try {
			mixManager.setOffThresh(callId, Args.offThresh);
		    } catch (IOException e) {
			log(Level.SEVERE, "Unable to set offThresh for " +
			    callId + " " + e.getMessage());
		    }
		}

                log("Action:  DJJFrame New " + (isIncomingCall ? "incoming" : "outgoing") + " call!");
                // Looked up from the call info, falling back to an "Unknown" entry.
                CallLogEntry entry = getCallLogEntry(callInfo);

		if (isIncomingCall) {
		    entry.incoming = true;
		}

		// A caller gets a line only when busy-all is off, both dialogs exist and the number is not
		// blacklisted. Every other case falls through to the rejection below.
		if (!busyAll && phoneBookDialog != null &&
                    callLogDialog != null && !entry.blackListed) {

		    boolean guest = false;
                    log("ToAddress: " + toAddress);

                    int ix = -1;

                    // The dialled number is taken from ToAddress between "<sip:" and "@", so
                    // "<sip:2002@bridge>" gives "2002". The call counts as a guest call when the
                    // main number is configured and the guest number, stripped of non-digits,
                    // equals it; a guest number "2-002" therefore matches.
                    if (toAddress != null) {
                        ix = toAddress.indexOf("<sip:");
                    }

                    String calledPhoneNumber = null;

                    if (ix >= 0) {
                        toAddress = toAddress.substring(ix + 5);
                        log("toAddress: " + toAddress);

                        ix = toAddress.indexOf("@");

                        if (ix > 0) {
                            calledPhoneNumber = toAddress.substring(0, ix);
                            log("phone number called:  " + calledPhoneNumber);
                            String mainNumber = Args.phoneNumber;

                            if (mainNumber != null && mainNumber.length() > 0) {
                                mainNumber = mainNumber.replaceAll("[^0-9]", "");

				String guestPhoneNumber = Args.guestPhoneNumber;
                                log("guestPhoneNumber:  " + guestPhoneNumber);

				if (guestPhoneNumber != null && guestPhoneNumber.length() > 0) {
				    guestPhoneNumber = guestPhoneNumber.replaceAll("[^0-9]", "");

				    if (calledPhoneNumber.equals(guestPhoneNumber)) {
					guest = true;
				    }
				}
                            }
                        }
                    }

                    // Without a usable ToAddress, the call info stands in for the dialled number.
                    if (calledPhoneNumber == null && callInfo != null) {
                        calledPhoneNumber = callInfo;
                    }

                    if (calledPhoneNumber != null) {
                        /*
                         * Special phone numbers:
                         *
                         * <conf Id >-SHOWMIX
                         * <conf Id >-TALKBACK
                         */
                        if (calledPhoneNumber.indexOf("-SHOWMIX") > 0) {
                            // Numbers containing "-SHOWMIX" after at least one character, such as
                            // "show1-SHOWMIX", become special calls and get no panel.
                            handleSpecialCall(new SpecialCall(callId, SpecialCall.Type.SHOWMIX), true, true);
                            return;
                        } else if (calledPhoneNumber.indexOf("-TALKBACK") > 0 ||
                                (Args.talkbackPhoneNumber != null &&
                                calledPhoneNumber.indexOf(Args.talkbackPhoneNumber) >= 0)) {
                            // TALKBACK calls match either "-TALKBACK" after at least one character
                            // or, anywhere in the number, the configured talkback number.
                            handleSpecialCall(new SpecialCall(callId, SpecialCall.Type.TALKBACK), true, true);
                            return;
                        }
                    }

                    // The payload comes from the Encoding option, then MyPayload, then the PCMU
                    // default.
                    String payload = callStatus.getOption("Encoding");

                    if (payload == null) {
                        payload = callStatus.getOption("MyPayload");
                    }

                    log("MyPayload is " + payload);

		    /*
		     * Default payload if we can't find it in callStatus is PCMU/8000/1
		     */
                    if (payload == null) {
                        payload = "PCMU/8000/1";
                    }

                    String[] tokens = payload.split("/");

                    // A caller not using PCMU, by name or by RTP payload number 0, gets its name
                    // and number from the call info split at "@". "Host@1234" gives name "Host"
                    // and number "1234", replacing the phone book values.
                    if (!tokens[0].equals("PCMU") && !tokens[0].equals("0")) {
                        /*
                         * If the other party is not using PCMU, take
                         * the name and number from the callInfo.
                         */
                        tokens = callInfo.split("@");

                        entry.name = tokens[0];

                        if (tokens.length > 1) {
                            entry.phoneNumber = tokens[1];
                        }
                    }

                    log("Action: DJJFrame newCall " + callId + " guest " +
                        guest + " payload " + payload + " entry " + entry);

                    try {
			// A refused call has already heard busy inside newCall(); the exception is only
			// logged.
			newCall(callId, entry, guest, payload);
                    } catch (IOException e) {
                        log (e.getMessage());
                    }
                    break;
                }

                // Rejection path: the call goes into the call log if that dialog exists, the
                // reason is logged, and busy is played.
                if (callLogDialog != null) {
                    callLogDialog.addCallLogEntry(entry, true);
                }

		if (busyAll) {
		    log("Action: DJJFrame busyAll is true:  Ignoring call");
		} else if (entry.blackListed) {
		    log("Action: DJJFrame blackListed is true:  Ignoring call");
		} else {
		    log("Action: DJJFrame Not yet connected to EchoServer.  Ignoring call.");
		}

		/*
		 * Reject the call with a busy signal.
		 */
                mixManager.playBusy(callId);
                break;

	    // DTMF keys are passed to handleDtmfKey() unless they belong to this client's own call or
	    // arrive at a screener with a talent present.
	    case 269:   // DTMF KEY
	        /*
		 * Ignore our own call.
		 */
	        if (callId.equals(myCallId)) {
		    break;
		}

		if (Args.isScreener && numberOfDJs > 0) {
		    log("isScreener " + Args.isScreener + 
			" numberOfDJs " + numberOfDJs);
		    break;
		}

		handleDtmfKey(callId, callInfo, callStatus.getDtmfKey());
		break;

	    // Speaking events only check that the caller is mapped to a panel, and log when it is not;
	    // no panel is changed here.
	    case 250:   // START_SPEAKING
	    case 259:   // STOP_SPEAKING:

		if (isDJOrScreener(callId)) {
                    break;
                }

		if (Args.isScreener && numberOfDJs > 0) {
		    log("isScreener " + Args.isScreener + 
			" numberOfDJs " + numberOfDJs);
		    break;
		}

                synchronized (callerPanelMap) {
		    CallerPanel callerPanel = callerPanelMap.get(callId);

                    if (callerPanel == null) {
			if (code == 250) {
			    log(Level.SEVERE, "Started speaking:  " +
			        "No caller panel for " + callId);
		        } else {
			    log(Level.SEVERE, "Stopped speaking:  " +
			        "No caller panel for " + callId);
			}

                        break;
		    }
	        }

		break;

	    case 299:   // CALL_ENDED

		log("Action: DJJFrame GOT CALL ENDED MESSAGE:  " + callId);
		/*
		 * Let's take a look at why we had to end the call.
		 */
		String reason = callStatus.getOption("Reason");

                // A "Duplicate" reason on this client's own call means another client with the
                // same role is running. This one shows a message and exits with status -1.
                if (reason != null && reason.indexOf("Duplicate") >= 0) {
                
                    /*
                     * If this is my call then another instance
                     * with the same role is already running.
                     */
                    if (callId.equals(myCallId)) {
                        String role = "Screener";
                        
                        if (!Args.isScreener) {
                            role = "Talent";
                        }
                        
                        new MessageDialog(new JFrame(), "Another " + role +
                            " is already running!\nOnly one " + role +
                            " can being running at a time");
                        
                        System.exit(-1);
                    }
                }
                
		// The ended call is logged as not incoming. The start time is copied when the bridge
		// supplies it, and the duration only alongside a start time.
		CallLogEntry callLogEntry = getCallLogEntry(callInfo);
		callLogEntry.incoming = false;

		String startTime = callStatus.getOption("StartTime");

		if (startTime != null) {
		    callLogEntry.startTime = startTime;

		    String duration = callStatus.getOption("Duration");

		    if (duration != null) {
		        callLogEntry.duration = duration;
		    }
		}

		if (callLogDialog != null) {
		    callLogDialog.addCallLogEntry(callLogEntry, true);
		}

		log("CallLogEntry: " + callLogEntry);

		// This client's own call ending clears myCallEstablished; the other role's call ending
		// marks the other softphone as disconnected.
		if (callId.equals(myCallId)) {
		    log("Setting myCallEstablished to false");

		    myCallEstablished = false;
		} else if (Args.isScreener && callId.equals(dJCallId) ||
			   !Args.isScreener && callId.equals(screenerCallId)) {

                    isOtherSoftphoneConnected = false;
		    log("Other softphone is not connected");
                }

		setTalkButton();

		/*
		 * If there is a DJ, then the DJ will handle
		 * the call.
		 */
		if (Args.isScreener && numberOfDJs > 0) {
		    log("isScreener " + Args.isScreener + 
			" numberOfDJs " + numberOfDJs);
		    break;
		}

		/*
		 * If our call is not established then there is no
		 * outgoing call to end.
		 */
		if (!myCallEstablished) {
		    // Without this client's own established call, no special-call cleanup or endCall()
		    // follows.
		    log("My call is not established!");
		    break;
		}
 
                // An ending SHOWMIX or TALKBACK call is removed from the list and reported to the
                // echo server.
                SpecialCall specialCall = findSpecialCall(callId);

                if (specialCall != null) {
                    handleSpecialCall(specialCall, false, true);
                }

		// A staff call ending stops talk and listen. A caller's call ending stops the ring tone on
		// this client's own call.
		if (isDJOrScreener(callId)) {
                    stopTalking();
                } else {
                    try {
                        mixManager.stopRingTone(myCallId);
                    } catch (IOException e) {
                        // EMPTY
                    }
		}

		if (!callId.equals(myCallId)) {
		    // Caller calls free their panel and may pull in a waiting call; endCall() itself
		    // ignores staff calls.
		    endCall(callId);
		}

		break;

	    // TREATMENT_DONE for a caller is passed to its mapped panel; a call with no panel is
	    // logged.
	    case 230:   // TREATMENT_DONE
	        /*
		 * Ignore our own call.
		 */
	        if (callId.equals(myCallId)) {
		    break;
		}

                synchronized (callerPanelMap) {
		    CallerPanel callerPanel = callerPanelMap.get(callId);

                    if (callerPanel != null) {
                        log("callId " + callId + " treatment done");
                        callerPanel.treatmentDone();
                    } else {
                        log(Level.SEVERE, "TreatmentDone:  No caller panel for " +
                            callId);
		    }
		}

		break;

	    case 888:
		// The info string is dispatched by prefix. PING is ignored. CONFERENCEINFO goes to
		// conferenceInfo() unless a screener has a talent present. NETWORKINFO updates the status
		// window. SOFTPHONE_LOGLEVEL=n sets the softphone log level. SOFTPHONE_STACKTRACE dumps
		// this process's stacks and calls softphoneStackTrace().
		String info = callStatus.getOption("Info");

                if (info.indexOf("PING") == 0) {
                    /*
		     * Ping is handled locally.
                     */
		    break;
		}

		if (info.indexOf("CONFERENCEINFO") == 0) {
		    if (Args.isScreener && numberOfDJs > 0) {
			log("isScreener " + Args.isScreener + 
			    " numberOfDJs " + numberOfDJs);
			break;
		    }

		    conferenceInfo(info);
		    break;
		}

		if (info.indexOf("NETWORKINFO") == 0) {
                    setNetworkStatus(info);
                    break;
		}

		if (info.indexOf("SOFTPHONE_LOGLEVEL") == 0) {
		    // For "SOFTPHONE_LOGLEVEL=5", the second token is "5". A non-numeric value is logged
		    // and ignored.
		    String[] tokens = info.split("=");

		    log("Setting softphone log level to " + tokens[1] +
			" mixManager " + mixManager);

                    if (mixManager != null) {
                        try {
                            mixManager.setSoftphoneLogLevel(
                                Integer.parseInt(tokens[1]));
                        } catch (NumberFormatException e) {
                            log("Invalid softphone log level " + tokens[1]);
                        }
                    }

		    break;
		}

		if (info.indexOf("SOFTPHONE_STACKTRACE") == 0) {
                    stackTrace();
                    
		    if (mixManager != null) {
                        mixManager.softphoneStackTrace();
                    }

		    break;
		}

		log("Unrecognized info:  " + info);
		break;
	}
    }

    /**
     * Turns call info such as "1234@bridge" into a call log entry. The part before "@" is cleaned,
     * and if it parses as a number it replaces the whole string, so the example becomes "1234";
     * otherwise the full string is kept. That value is looked up in the phone book unless it is
     * "Anonymous" in any letter case or the phone book does not exist yet. Without a match, or
     * without "@", a new "Unknown" entry carrying the value is returned.
     */
    private CallLogEntry getCallLogEntry(String phoneNumber) {
	log("GET: " + phoneNumber);

	int ix = phoneNumber.indexOf("@");

	CallLogEntry entry = null;

	log("IX: " + ix);
	
	if (ix >= 0) {
	    String s = phoneNumber.substring(0, ix);
	    s = PhoneBookEntry.cleanPhoneNumber(s);

	    try {
		Long.parseLong(s);
		phoneNumber = s;
	    } catch (NumberFormatException e) {
		/*
		 * If there are any non numberic characters then ignore `em.
		 */
	    }

	    if (!phoneNumber.equalsIgnoreCase("Anonymous") &&
                    phoneBookDialog != null) {

		entry = phoneBookDialog.findCallLogEntry(phoneNumber);
		log("ENTRY: " + entry);
	    }
	}

	if (entry == null) {
	    entry = new CallLogEntry("Unknown", phoneNumber);
	}

	return entry;
    }

    /** This method is called from initialize() to
     * build the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Form built by the GUI editor. Each component created below is a field declared in the
        // generated block near the end of the class.
        buttonGroup1 = new javax.swing.ButtonGroup();
        jMenuItem1 = new javax.swing.JMenuItem();
        jMenuItem3 = new javax.swing.JMenuItem();
        jPopupMenu1 = new javax.swing.JPopupMenu();
        jPopupMenu2 = new javax.swing.JPopupMenu();
        jPopupMenu3 = new javax.swing.JPopupMenu();
        jPopupMenu4 = new javax.swing.JPopupMenu();
        jMenu1 = new javax.swing.JMenu();
        xAllButton = new javax.swing.JButton();
        textChatScrollPane = new javax.swing.JScrollPane();
        textChatTextArea = new javax.swing.JTextArea();
        textChatLabel = new javax.swing.JLabel();
        boxPanel = new javax.swing.JPanel();
        timeLabel = new javax.swing.JLabel();
        senderTextField = new javax.swing.JTextField();
        talkButton = new javax.swing.JButton();
        monitorAirLabel = new javax.swing.JLabel();
        monitorAirSlider = new javax.swing.JSlider();
        connectedTextField = new javax.swing.JTextField();
        logoLabel = new javax.swing.JLabel();
        clearTextJButton = new javax.swing.JButton();
        networkStatusButton = new javax.swing.JButton();
        muteButton = new javax.swing.JButton();
        busyAllButton = new javax.swing.JButton();
        usageButton = new javax.swing.JButton();
        configPrefsLabel = new javax.swing.JLabel();
        recordButton = new javax.swing.JButton();
        airTalkButton = new javax.swing.JButton();
        waitingCallsLabel = new javax.swing.JLabel();
        waitingCallsTextField = new javax.swing.JTextField();
        jMenuBar1 = new javax.swing.JMenuBar();
        fileMenu = new javax.swing.JMenu();
        newSessionMenu = new javax.swing.JMenuItem();
        configureMenuItem = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JPopupMenu.Separator();
        restartServer = new javax.swing.JMenuItem();
        quitMenuItem = new javax.swing.JMenuItem();
        toolsMenu = new javax.swing.JMenu();
        smsMenuItem = new javax.swing.JMenuItem();
        cdrMenuItem = new javax.swing.JMenuItem();
        showPhonebookMenuItem = new javax.swing.JMenuItem();
        callLogMenuItem2 = new javax.swing.JMenuItem();
        showSoftphoneMenuItem = new javax.swing.JMenuItem();
        clearCustomerInfoMenuItem = new javax.swing.JMenuItem();
        clearPhoneNumbersMenuItem = new javax.swing.JMenuItem();
        toolsSeparator = new javax.swing.JPopupMenu.Separator();
        testAudioMenu = new javax.swing.JMenuItem();
        setDtmfParametersMenuItem = new javax.swing.JMenuItem();
        transferFilesMenuItem = new javax.swing.JMenuItem();
        debugMenu = new javax.swing.JMenu();
        printSoftphonePreferencesMenuItem = new javax.swing.JMenuItem();
        clearSoftphonePreferencesMenuItem = new javax.swing.JMenuItem();
        softphoneLogLevelMenuItem = new javax.swing.JMenuItem();
        backboneTalkStackTrace = new javax.swing.JMenuItem();
        softphoneStackTraceMenuItem = new javax.swing.JMenuItem();
        softphoneJitterBufferMenuItem = new javax.swing.JCheckBoxMenuItem();
        helpMenu = new javax.swing.JMenu();
        talkDocumentationMenuItem = new javax.swing.JMenuItem();
        releaseNotesMenu = new javax.swing.JMenuItem();
        helpSeparator = new javax.swing.JPopupMenu.Separator();
        checkForUpdatesMenuItem = new javax.swing.JMenuItem();
        reportProblemMenuItem = new javax.swing.JMenuItem();
        jSeparator2 = new javax.swing.JPopupMenu.Separator();
        aboutMenuItem = new javax.swing.JMenuItem();

        jMenuItem1.setText("jMenuItem1");

        jMenuItem3.setText("jMenuItem3");

        jMenu1.setText("jMenu1");

        // Closing the window ends the process. The window listener added in initialize(String[])
        // runs its uploads and shutdown() on the same close event.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setIconImage((new javax.swing.ImageIcon(getClass().getResource("/dj/Backbone-Talk-Icon.png"))).getImage());
        addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyTyped(java.awt.event.KeyEvent evt) {
                formKeyTyped(evt);
            }
            public void keyPressed(java.awt.event.KeyEvent evt) {
                formKeyPressed(evt);
            }
        });

        xAllButton.setBackground(java.awt.Color.orange);
        xAllButton.setFont(new java.awt.Font("Lucida Grande", 1, 16)); // NOI18N
        xAllButton.setText("Drop All");
        xAllButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                xAllButtonActionPerformed(evt);
            }
        });

        textChatTextArea.setEditable(false);
        textChatTextArea.setColumns(20);
        textChatTextArea.setFont(new java.awt.Font("Arial", 0, 14));
        textChatTextArea.setLineWrap(true);
        textChatTextArea.setRows(5);
        textChatTextArea.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyTyped(java.awt.event.KeyEvent evt) {
                textChatTextAreaKeyTyped(evt);
            }
            public void keyPressed(java.awt.event.KeyEvent evt) {
                textChatTextAreaKeyPressed(evt);
            }
            public void keyReleased(java.awt.event.KeyEvent evt) {
                textChatTextAreaKeyReleased(evt);
            }
        });
        textChatScrollPane.setViewportView(textChatTextArea);

        textChatLabel.setText("Text Chat");

        boxPanel.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyTyped(java.awt.event.KeyEvent evt) {
                boxPanelKeyTyped(evt);
            }
            public void keyPressed(java.awt.event.KeyEvent evt) {
                boxPanelKeyPressed(evt);
            }
        });
        // A vertical BoxLayout stacks the caller panels top to bottom. BoxLayout ignores the
        // BorderLayout.SOUTH constraint that numberOfLines() passes when adding them.
        boxPanel.setLayout(new javax.swing.BoxLayout(boxPanel, javax.swing.BoxLayout.Y_AXIS));

        timeLabel.setFont(new java.awt.Font("Lucida Grande", 1, 28)); // NOI18N
        timeLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);

        senderTextField.setFont(new java.awt.Font("Arial", 0, 14)); // NOI18N
        // Stays disabled until connected() sees both roles present.
        senderTextField.setEnabled(false);
        senderTextField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                senderTextFieldActionPerformed(evt);
            }
        });
        senderTextField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                senderTextFieldKeyReleased(evt);
            }
        });

        talkButton.setBackground(java.awt.Color.orange);
        talkButton.setFont(new java.awt.Font("Lucida Grande", 1, 18)); // NOI18N
        talkButton.setText("IFB");
        talkButton.setToolTipText("<html><strong>IFB</strong> (Talkback) provides a way for the Screener to<br>\nhave a private one-way communication with the Talent.<br>\nWhen both the Screener and Talent are connected,<br>\npress and hold down the IFB button while talking<br>\nto operate.</html>");
        // Push-to-talk: mouse press and release drive talking, not the action event.
        talkButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                talkButtonMousePressed(evt);
            }
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                talkButtonMouseReleased(evt);
            }
        });
        talkButton.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                talkButtonKeyPressed(evt);
            }
            public void keyReleased(java.awt.event.KeyEvent evt) {
                talkButtonKeyReleased(evt);
            }
        });

        monitorAirLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        monitorAirLabel.setText("Air Monitor");

        monitorAirSlider.setMajorTickSpacing(20);
        // The air monitor slider runs from 0 to 101 and starts at 0; only the screener's changes
        // are applied.
        monitorAirSlider.setMaximum(101);
        monitorAirSlider.setOrientation(javax.swing.JSlider.VERTICAL);
        monitorAirSlider.setPaintTicks(true);
        monitorAirSlider.setValue(0);
        monitorAirSlider.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                monitorAirSliderStateChanged(evt);
            }
        });

        // Shown until the Updater's first pass replaces it with the current connection state.
        connectedTextField.setBackground(java.awt.Color.red);
        connectedTextField.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        connectedTextField.setText("NOT CONNECTED");

        logoLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        logoLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/dj/master-backbone-logo.png"))); // NOI18N
        logoLabel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                logoLabelMouseClicked(evt);
            }
        });

        clearTextJButton.setText("Clear Text");
        clearTextJButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                clearTextJButtonActionPerformed(evt);
            }
        });

        networkStatusButton.setFont(new java.awt.Font("Lucida Grande", 1, 16)); // NOI18N
        networkStatusButton.setText("Net Status");
        networkStatusButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                networkStatusButtonActionPerformed(evt);
            }
        });

        muteButton.setFont(new java.awt.Font("Lucida Grande", 1, 18)); // NOI18N
        muteButton.setText("Mute");
        muteButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                muteButtonActionPerformed(evt);
            }
        });

        busyAllButton.setFont(new java.awt.Font("Lucida Grande", 1, 16)); // NOI18N
        busyAllButton.setText("Busy All");
        busyAllButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                busyAllButtonActionPerformed(evt);
            }
        });

        usageButton.setFont(new java.awt.Font("Lucida Grande", 1, 16)); // NOI18N
        usageButton.setText("Usage");
        usageButton.setToolTipText("<html>This displays the phone minutes used since the your last bill.<br> \n1500 minutes are included in your plan.<br>\nOverages will be billed at $0.10/minute.<br></html>");
        usageButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                usageButtonActionPerformed(evt);
            }
        });

        configPrefsLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/dj/gear-24.png"))); // NOI18N
        configPrefsLabel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                configPrefsLabelMouseClicked(evt);
            }
        });

        recordButton.setFont(new java.awt.Font("Lucida Grande", 1, 18)); // NOI18N
        recordButton.setText("Record");
        recordButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                recordButtonActionPerformed(evt);
            }
        });

        airTalkButton.setFont(new java.awt.Font("Lucida Grande", 1, 18)); // NOI18N
        airTalkButton.setText("Air Talk");
        airTalkButton.setToolTipText("<html><strong>Air Talk</strong> adds the Producer's microphone to the Show Mix.<br>\nPress and hold down the Air Talk button while talking to operate.</html>\n");
        airTalkButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                airTalkButtonMousePressed(evt);
            }
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                airTalkButtonMouseReleased(evt);
            }
        });
        airTalkButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                airTalkButtonActionPerformed(evt);
            }
        });

        waitingCallsLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        waitingCallsLabel.setText("Waiting calls:");

        waitingCallsTextField.setEditable(false);

        fileMenu.setText("File");

        // On macOS this is Cmd+N, since META_MASK is the Command key there.
        newSessionMenu.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_N, java.awt.event.InputEvent.META_MASK));
        newSessionMenu.setText("New Session");
        newSessionMenu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                newSessionMenuActionPerformed(evt);
            }
        });
        fileMenu.add(newSessionMenu);

        configureMenuItem.setText("Configure");
        configureMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                configureMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(configureMenuItem);
        fileMenu.add(jSeparator1);

        restartServer.setText("Restart Server");
        restartServer.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                restartServerActionPerformed(evt);
            }
        });
        fileMenu.add(restartServer);

        quitMenuItem.setText("Quit");
        quitMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                quitMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(quitMenuItem);

        jMenuBar1.add(fileMenu);

        toolsMenu.setText("Tools");

        smsMenuItem.setText("SMS Texting");
        smsMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                smsMenuItemActionPerformed(evt);
            }
        });
        toolsMenu.add(smsMenuItem);

        cdrMenuItem.setText("Call Detail Records");
        cdrMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cdrMenuItemActionPerformed(evt);
            }
        });
        toolsMenu.add(cdrMenuItem);

        showPhonebookMenuItem.setText("Show Phonebook");
        showPhonebookMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showPhonebookMenuItemActionPerformed(evt);
            }
        });
        toolsMenu.add(showPhonebookMenuItem);

        callLogMenuItem2.setText("Show Call Log");
        callLogMenuItem2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                callLogMenuItem2ActionPerformed(evt);
            }
        });
        toolsMenu.add(callLogMenuItem2);

        showSoftphoneMenuItem.setText("Show Softphone");
        showSoftphoneMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showSoftphoneMenuItemActionPerformed(evt);
            }
        });
        toolsMenu.add(showSoftphoneMenuItem);

        clearCustomerInfoMenuItem.setText("Clear Customer Info");
        clearCustomerInfoMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                clearCustomerInfoMenuItemActionPerformed(evt);
            }
        });
        toolsMenu.add(clearCustomerInfoMenuItem);

        clearPhoneNumbersMenuItem.setText("Clear Phone Numbers");
        clearPhoneNumbersMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                clearPhoneNumbersMenuItemActionPerformed(evt);
            }
        });
        toolsMenu.add(clearPhoneNumbersMenuItem);
        toolsMenu.add(toolsSeparator);

        testAudioMenu.setText("Test Audio");
        testAudioMenu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                testAudioMenuActionPerformed(evt);
            }
        });
        toolsMenu.add(testAudioMenu);

        setDtmfParametersMenuItem.setText("Set DTMF Parameters");
        setDtmfParametersMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                setDtmfParametersMenuItemActionPerformed(evt);
            }
        });
        toolsMenu.add(setDtmfParametersMenuItem);

        transferFilesMenuItem.setText("Transfer Files");
        transferFilesMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                transferFilesMenuItemActionPerformed(evt);
            }
        });
        toolsMenu.add(transferFilesMenuItem);

        jMenuBar1.add(toolsMenu);

        debugMenu.setText("Debug");

        printSoftphonePreferencesMenuItem.setText("Print Softphone Preferences");
        printSoftphonePreferencesMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                printSoftphonePreferencesMenuItemActionPerformed(evt);
            }
        });
        debugMenu.add(printSoftphonePreferencesMenuItem);

        clearSoftphonePreferencesMenuItem.setText("Clear Softphone Preferences");
        clearSoftphonePreferencesMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                clearSoftphonePreferencesMenuItemActionPerformed(evt);
            }
        });
        debugMenu.add(clearSoftphonePreferencesMenuItem);

        softphoneLogLevelMenuItem.setText("Set Softphone Log Level");
        softphoneLogLevelMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                softphoneLogLevelMenuItemActionPerformed(evt);
            }
        });
        debugMenu.add(softphoneLogLevelMenuItem);

        backboneTalkStackTrace.setText("BackboneTalk Stack Trace");
        backboneTalkStackTrace.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                backboneTalkStackTraceActionPerformed(evt);
            }
        });
        debugMenu.add(backboneTalkStackTrace);

        softphoneStackTraceMenuItem.setText("Softphone StackTrace");
        softphoneStackTraceMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                softphoneStackTraceMenuItemActionPerformed(evt);
            }
        });
        debugMenu.add(softphoneStackTraceMenuItem);

        softphoneJitterBufferMenuItem.setText("Softphone Jitter Buffer");
        softphoneJitterBufferMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                softphoneJitterBufferMenuItemActionPerformed(evt);
            }
        });
        debugMenu.add(softphoneJitterBufferMenuItem);

        jMenuBar1.add(debugMenu);

        helpMenu.setText("Help");

        talkDocumentationMenuItem.setText("Talk Documentation");
        talkDocumentationMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                talkDocumentationMenuItemActionPerformed(evt);
            }
        });
        helpMenu.add(talkDocumentationMenuItem);

        releaseNotesMenu.setText("Release Notes");
        releaseNotesMenu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                releaseNotesMenuActionPerformed(evt);
            }
        });
        helpMenu.add(releaseNotesMenu);
        helpMenu.add(helpSeparator);

        checkForUpdatesMenuItem.setText("Check for Updates");
        checkForUpdatesMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                checkForUpdatesMenuItemActionPerformed(evt);
            }
        });
        helpMenu.add(checkForUpdatesMenuItem);

        reportProblemMenuItem.setText("Report a Problem");
        reportProblemMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                reportProblemMenuItemActionPerformed(evt);
            }
        });
        helpMenu.add(reportProblemMenuItem);
        helpMenu.add(jSeparator2);

        aboutMenuItem.setText("About");
        aboutMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                aboutMenuItemActionPerformed(evt);
            }
        });
        helpMenu.add(aboutMenuItem);

        jMenuBar1.add(helpMenu);

        setJMenuBar(jMenuBar1);

        // The layout uses the swing-layout GroupLayout from org.jdesktop.layout, not
        // javax.swing.GroupLayout.
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(boxPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .add(layout.createSequentialGroup()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .addContainerGap()
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(talkButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 142, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(airTalkButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 142, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(recordButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 142, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(muteButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 142, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(layout.createSequentialGroup()
                                .add(textChatScrollPane, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 353, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                                    .add(monitorAirSlider, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .add(monitorAirLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 89, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                            .add(layout.createSequentialGroup()
                                .add(textChatLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 236, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                .add(18, 18, 18)
                                .add(clearTextJButton)
                                .add(0, 0, Short.MAX_VALUE))
                            .add(layout.createSequentialGroup()
                                .add(senderTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 359, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                .add(18, 18, 18)
                                .add(waitingCallsLabel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(layout.createSequentialGroup()
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                                    .add(layout.createSequentialGroup()
                                        .add(busyAllButton)
                                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 92, Short.MAX_VALUE)
                                        .add(xAllButton))
                                    .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                                        .add(0, 0, Short.MAX_VALUE)
                                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                                            .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                                                .add(org.jdesktop.layout.GroupLayout.TRAILING, usageButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .add(org.jdesktop.layout.GroupLayout.TRAILING, networkStatusButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                            .add(org.jdesktop.layout.GroupLayout.TRAILING, logoLabel)))))
                            .add(layout.createSequentialGroup()
                                .add(18, 18, 18)
                                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                                    .add(layout.createSequentialGroup()
                                        .add(waitingCallsTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 45, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                        .add(0, 0, Short.MAX_VALUE))
                                    .add(timeLabel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))))
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(layout.createSequentialGroup()
                                .addContainerGap()
                                .add(connectedTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 142, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                            .add(layout.createSequentialGroup()
                                .add(6, 6, 6)
                                .add(configPrefsLabel)))
                        .add(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );

        // Gives the message field and the chat pane the same width.
        layout.linkSize(new java.awt.Component[] {senderTextField, textChatScrollPane}, org.jdesktop.layout.GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(boxPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 39, Short.MAX_VALUE)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(79, 79, 79)
                        .add(timeLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 47, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(networkStatusButton)
                        .add(18, 18, 18)
                        .add(usageButton)
                        .add(15, 15, 15)
                        .add(logoLabel))
                    .add(layout.createSequentialGroup()
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                            .add(textChatLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 17, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(clearTextJButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 28, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(busyAllButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .add(xAllButton)
                            .add(connectedTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 45, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                            .add(layout.createSequentialGroup()
                                .add(talkButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 44, Short.MAX_VALUE)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(airTalkButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 44, Short.MAX_VALUE)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(recordButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 44, Short.MAX_VALUE)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(muteButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 44, Short.MAX_VALUE))
                            .add(org.jdesktop.layout.GroupLayout.LEADING, layout.createSequentialGroup()
                                .add(monitorAirLabel)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(monitorAirSlider, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
                            .add(org.jdesktop.layout.GroupLayout.LEADING, textChatScrollPane))
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                                .add(senderTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                .add(waitingCallsLabel)
                                .add(waitingCallsTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                            .add(org.jdesktop.layout.GroupLayout.TRAILING, configPrefsLabel))))
                .add(9, 9, 9))
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void xAllButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_xAllButtonActionPerformed
        // Drop All ends every call shown in a panel.
        log("Action: DJJFrame: drop all ");
	endAllCalls();
    }//GEN-LAST:event_xAllButtonActionPerformed

    /**
     * Asks the bridge to end each panel's call. Panels without a call id are skipped, and a
     * failure for one call is logged while the loop goes on.
     */
    public void endAllCalls() {
        synchronized (callerPanels) {
            for (CallerPanel panel : callerPanels) {
                String callId = panel.getCallId();

                if (callId == null) {
                    continue;
                }

                try {
                    mixManager.endCall(callId);
                } catch (IOException e) {
                    log(Level.SEVERE, "Unable to end call " + callId + ": " +
                        e.getMessage());
                }
            }
        }
    }

    private void textChatTextAreaKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_textChatTextAreaKeyReleased
    }//GEN-LAST:event_textChatTextAreaKeyReleased

    /**
     * Sends the typed line to the other role and echoes it in the local chat; an empty field sends
     * nothing. The field is cleared before sending, and the local echo happens even when sending
     * fails.
     */
    private void senderTextFieldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_senderTextFieldActionPerformed
        String text = senderTextField.getText();
	log("Action: DJJFrame: '" + text + "' default " + defaultText);

	if (text.length() == 0) {
	    return;
	}

        senderTextField.setText("");

        try {
            echoConnection.sendChatText(Args.name, text);
        } catch (IOException e) {
	    log(Level.SEVERE, "Unable to send text:  " +
	        e.getMessage());
        }

	chatLine(Args.name, text);
    }//GEN-LAST:event_senderTextFieldActionPerformed

    public boolean isTalking() {
	return isTalking;
    }

    public boolean isListening() {
	return isListening;
    }

    /**
     * Clears both talk and listen, then re-applies the mixes and messages.
     */
    public void stopTalking() {
	isTalking = false;
	isListening = false;
	setTalking();
    }

    /**
     * Does nothing until at least one client of this client's own role is counted. Mixes are
     * recomputed first. The talk state is sent next when talkback is allowed, then the listen
     * state. A failed talk message returns before the listen message.
     */
    private void setTalking() {
	if (Args.isScreener) {
	    if (numberOfScreeners == 0) {
		return;
	    }
	} else {
	    if (numberOfDJs == 0) {
		return;
	    }
	}
        mixManager.setMixes();

	if (Args.allowTalkback) {
	    try {
		if (isTalking) {
		    echoConnection.sendTalkMessage(true);
		} else {
		    echoConnection.sendTalkMessage(false);
		}
	    } catch (IOException e) {
		log(Level.SEVERE, "Can't send TALK Message:  " +
		    e.getMessage());
	    
		return;
	    }
	}

	try {
	    if (isListening) {
		echoConnection.sendListenMessage(true);
	    } else {
		echoConnection.sendListenMessage(false);
	    }
	} catch (IOException e) {
	    log(Level.SEVERE, "Can't send LISTEN Message:  " +
		e.getMessage());
	}
    }

    private void senderTextFieldKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_senderTextFieldKeyReleased
    }//GEN-LAST:event_senderTextFieldKeyReleased

    public static float getTalkbackVolume() {
	return Args.talkbackVolume;
    }

    /**
     * Pressing IFB starts talking and ends listening; whoHearsWho() receives a label naming the
     * change.
     */
    private void talkButtonMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_talkButtonMousePressed
    	log("Action: DJJFrame: talk button pressed. enabled " + talkButton.isEnabled());
	isTalking = true;
	isListening = false;
	setTalking();
        mixManager.whoHearsWho("talk button pressed");
    }//GEN-LAST:event_talkButtonMousePressed

    private void talkButtonMouseReleased(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_talkButtonMouseReleased
    	// Release ends talking; listen stays off, as set on press.
    	log("Action: DJJFrame: talk button released. enabled " + talkButton.isEnabled());
	isTalking = false;
	setTalking();
        mixManager.whoHearsWho("talk button released");
    }//GEN-LAST:event_talkButtonMouseReleased

    /**
     * Only the screener acts on the slider: it sets its own air monitor mixes and sends the value
     * to the echo server. Every change during a drag sends a message.
     */
    private void monitorAirSliderStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_monitorAirSliderStateChanged
        int airMonitorVolume = monitorAirSlider.getValue();
	log("SLIDER:  " + Args.isScreener + " volume " + airMonitorVolume);

	if (Args.isScreener) {
	    mixManager.setMonitorAirMixes(airMonitorVolume);

	    try {
		echoConnection.sendMonitorVolumeMessage(airMonitorVolume);
	    } catch (IOException e) {
		log(Level.SEVERE, "No can send monitor volume Message:  " +
		    e.getMessage());
	    }
	}
    }//GEN-LAST:event_monitorAirSliderStateChanged

    public void getInputAndOutputDevices() {
	mixManager.getInputAndOutputDevices();
    }

    public void setInputAndOutputDevices() {
	if (configurationDialog != null) {
	    configurationDialog.setInputAndOutputDevices();
	}
    }

    public void configure() {
	// A new dialog replaces any previous one each time.
	configurationDialog = new ConfigurationDialog(this, false, false);
	configurationDialog.setVisible(true);
    }

    private void clearTextJButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_clearTextJButtonActionPerformed
	log("Action: DJJFrame: clear text chat");
        textChatTextArea.setText("");
    }//GEN-LAST:event_clearTextJButtonActionPerformed

    private void talkButtonKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_talkButtonKeyPressed
	log("Action: DJJFrame: talk button pressed");
    }//GEN-LAST:event_talkButtonKeyPressed

    private void talkButtonKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_talkButtonKeyReleased
	log("Action: DJJFrame: talk button released");
    }//GEN-LAST:event_talkButtonKeyReleased

    public void setBadNetwork(boolean badNetwork) {
    	this.badNetwork = badNetwork;
    }

    /**
     * Toggles the network status window. A second click calls stop() and drops it. Closing the
     * window also drops the reference, so setNetworkStatus() stops writing to it.
     */
    private void networkStatusButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_networkStatusButtonActionPerformed
	log("Action: DJJFrame: network status button ");

	if (networkStatusDialog != null) {
            networkStatusDialog.stop();
	    networkStatusDialog = null;
	    return;
	}

        networkStatusDialog = new NetworkStatusDialog(mixManager,
                bridgeRTPPort);

	networkStatusDialog.addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent event) {
		networkStatusDialog = null;
	    }
	});

        networkStatusDialog.setVisible(true);
    }//GEN-LAST:event_networkStatusButtonActionPerformed

    private void formKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_formKeyPressed
    }//GEN-LAST:event_formKeyPressed

    private void formKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_formKeyTyped
    }//GEN-LAST:event_formKeyTyped

    private void boxPanelKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_boxPanelKeyPressed
    }//GEN-LAST:event_boxPanelKeyPressed

    private void boxPanelKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_boxPanelKeyTyped
    }//GEN-LAST:event_boxPanelKeyTyped

    private void textChatTextAreaKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_textChatTextAreaKeyPressed
        // Both the key code and its key text must be N for the chat area to start a new session; a
        // failure is shown in a message dialog.
        log("text chat key pressed:  char " + evt.getKeyChar() + " code " +
            evt.getKeyCode() + " text " + KeyEvent.getKeyText(evt.getKeyCode()));

        /*
         * The N key starts a new session.
         */
        if (evt.getKeyCode() == KeyEvent.VK_N && KeyEvent.getKeyText(evt.getKeyCode()).equals("N")) {
            try {
                new NewSession();
            } catch (IOException e) {
                new MessageDialog(new JFrame(), e.getMessage());
            }
        }
    }//GEN-LAST:event_textChatTextAreaKeyPressed

    private void textChatTextAreaKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_textChatTextAreaKeyTyped
    }//GEN-LAST:event_textChatTextAreaKeyTyped

    private void newSessionMenuActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_newSessionMenuActionPerformed
	log("Action: DJJFrame: new session");

        // After a session starts, the menu item is disabled unless Args.enableMultiSessionMenu is
        // set; newSessionDone() enables it again.
        try {
            new NewSession();
            newSessionMenu.setEnabled(Args.enableMultiSessionMenu);
        } catch (IOException e) {
            new MessageDialog(new JFrame(), e.getMessage());
        }
    }//GEN-LAST:event_newSessionMenuActionPerformed

    public void newSessionDone() {
	log("Action: DJJFrame: new session done");
        newSessionMenu.setEnabled(true);
    }

    private void releaseNotesMenuActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_releaseNotesMenuActionPerformed
	log("Action: DJJFrame: release notes");
	String URL = "http://www.vendor.example/talk-release-notes";

        try {
            // Opens the page in the default browser. A bad URI or a missing browser is only
            // logged; the logo and problem-report handlers do the same.
            java.awt.Desktop.getDesktop().browse(new URI(URL));
        } catch (IOException e) {
	    log("Unable to launch browser:  " + e.getMessage());
        } catch (URISyntaxException e) {
	    log("Bad URI:  " + e.getMessage());
	}
    }//GEN-LAST:event_releaseNotesMenuActionPerformed

    private void configureMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_configureMenuItemActionPerformed
	log("Action: DJJFrame: configuration menu");
        // Goes through the singleton, which is this same frame.
        DJJFrame.getInstance().configure();
    }//GEN-LAST:event_configureMenuItemActionPerformed

    private void testAudioMenuActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_testAudioMenuActionPerformed
        log("Action: DJJFrame: test audio menu");

	// Each platform branch opens its system sound settings and runs the bridge line test. The
	// process handle is kept so shutdown() can destroy it. Other platforms only get the
	// whoHearsWho() call.
	mixManager.whoHearsWho("TestAudio");

	if (BackboneTalk.isMacOS()) {
	    try {
		testAudioProcess = Runtime.getRuntime().exec("open /System/Library/PreferencePanes/Sound.prefPane/");
	    } catch (IOException e) {
		log("Unable to exec audio control dialog " + e.getMessage());
	    }

            try {
                mixManager.testAudio();
            } catch (IOException e) {
                log("Unabled to perform linetest:  " + e.getMessage());
            }

            return;
        }

	if (BackboneTalk.isWindows()) {
	    try {
		testAudioProcess = Runtime.getRuntime().exec("control mmsys.cpl,,2");
	    } catch (IOException e) {
		log("Unable to exec audio control dialog " + e.getMessage());
	    }

            try {
                mixManager.testAudio();
            } catch (IOException e) {
                log("Unabled to perform linetest:  " + e.getMessage());
            }

            return;
        }

        if (BackboneTalk.isLinux()) {
	    try {
		testAudioProcess = Runtime.getRuntime().exec("/usr/bin/gnome-volume-control");
	    } catch (IOException e) {
		log("Unable to exec audio control dialog " + e.getMessage());
	    }

            try {
                mixManager.testAudio();
            } catch (IOException e) {
                log("Unabled to perform linetest:  " + e.getMessage());
            }

            return;
        }
    }//GEN-LAST:event_testAudioMenuActionPerformed

    private void showSoftphoneMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_showSoftphoneMenuItemActionPerformed
	log("Action: DJJFrame: show softphone " + showSoftphoneMenuItem.isSelected() + " " +
	     showSoftphoneMenuItem.getText());

	// The menu text, not a selection state, decides the direction. The Updater applies
	// Args.showSoftphone to the softphone within a second.
	if (showSoftphoneMenuItem.getText().equals("Show Softphone")) {
            ConfigurationDialog.setShowSoftphonePreference(
                showSoftphoneMenuItem.isSelected());
            Args.showSoftphone = true;
	    showSoftphoneMenuItem.setText("Hide Softphone");
	} else {
            ConfigurationDialog.setShowSoftphonePreference(
                showSoftphoneMenuItem.isSelected());
            Args.showSoftphone = false;
	    showSoftphoneMenuItem.setText("Show Softphone");
	}
    }//GEN-LAST:event_showSoftphoneMenuItemActionPerformed

    private void checkForUpdatesMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_checkForUpdatesMenuItemActionPerformed
	log("Action: DJJFrame: check for updates");
	new VersionCheckDialog(new JFrame(), true);
    }//GEN-LAST:event_checkForUpdatesMenuItemActionPerformed

    private void clearCustomerInfoMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_clearCustomerInfoMenuItemActionPerformed
	log("Action: DJJFrame: clear customer info");
        ConfigurationDialog.clearCustomerInfo();

        /*
         * Delete the CustomerIdList file that keeps 
         * track of Customer IDs.
         */
	String homeDir = System.getProperty("user.home");

        /*
         * Allow for the file to be put somewhere else.
         */
        if (Args.clientBackboneTalkDirectory != null) {
            homeDir = Args.clientBackboneTalkDirectory;
        }

        File file = new File(homeDir + File.separator +
                BACKBONE_TALK_USER_DIR + File.separator + ".CustomerIdList");

        // Deleting a missing file fails and is only logged, for both files.
        if (!file.delete()) {
            log("Unable to delele " + file.getAbsolutePath());
        }

        file = new File(homeDir + File.separator +
                BACKBONE_TALK_USER_DIR + File.separator + ".UserName");

        if (!file.delete()) {
            log("Unable to delele " + file.getAbsolutePath());
        }
    }//GEN-LAST:event_clearCustomerInfoMenuItemActionPerformed

    private void restartServerActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_restartServerActionPerformed
	log("Action: DJJFrame: restart server");
        new RestartServerJFrame();
    }//GEN-LAST:event_restartServerActionPerformed

    private void muteButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_muteButtonActionPerformed
	// Flips the shared mute flag, relabels the button, restores its border, and applies the flag
	// to this client's own call. callStatusChanged() re-applies it to staff calls when they are
	// established.
	isMuted = !isMuted;
	log("Action: DJJFrame: mute " + isMuted);

	if (isMuted) {
	    muteButton.setText("Unmute");
	} else {
	    muteButton.setText("Mute");
	}

        muteButton.setBorder(muteButtonBorder);

	try {
	    if (isMuted) {
		mixManager.setMute(myCallId, true);
	    } else {
		mixManager.setMute(myCallId, false);
	    }
	} catch (IOException e) {
	    log("Unable to set mute to " + isMuted + 
		" for " + myCallId);
	}
    }//GEN-LAST:event_muteButtonActionPerformed

    private void busyAllButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_busyAllButtonActionPerformed
	// Toggles busy-all, applies it locally through busyAll(), then tells the echo server.
	busyAll = !busyAll;
	log("Action: DJJFrame: busy all " + busyAll);
	busyAll(busyAll);

	try {
	    echoConnection.sendBusyAllMessage(busyAll);
	} catch (IOException e) {
	    log(Level.SEVERE, "Can't send BUSY ALL Message:  " + e.getMessage());
	}
    }//GEN-LAST:event_busyAllButtonActionPerformed

    private void setDtmfParametersMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_setDtmfParametersMenuItemActionPerformed
	log("Action: DJJFrame: set dtmf parameters");

	new DtmfJFrame(mixManager).setVisible(true);
    }//GEN-LAST:event_setDtmfParametersMenuItemActionPerformed

    private void clearPhoneNumbersMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_clearPhoneNumbersMenuItemActionPerformed
        log("Action: DJJFrame: clear phone numbers");

        // Clears the numbers in every panel and in the saved configuration.
        synchronized (callerPanels) {
            for (CallerPanel panel : callerPanels) {
                panel.clearPhoneNumbers();
            }
	}

        ConfigurationDialog.clearPhoneNumbers();
    }//GEN-LAST:event_clearPhoneNumbersMenuItemActionPerformed

    private void aboutMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_aboutMenuItemActionPerformed
        log("Action: DJJFrame: about menu item");

	// initialize(String[]) hides the About item on macOS, and this handler also does nothing
	// there.
	if (!BackboneTalk.isMacOS()) {
            new AboutJDialog(new JFrame(), false);
	}
    }//GEN-LAST:event_aboutMenuItemActionPerformed

    private void reportProblemMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_reportProblemMenuItemActionPerformed
	log("Action: DJJFrame: report problem");
        // Sent with no reason, so the reason filter does not apply.
        sendSMS("Problem reported by " + Args.conferenceId + ".  Check support email.");
	String URL = "http://vendor.example/talk-support";

        try {
            java.awt.Desktop.getDesktop().browse(new URI(URL));
        } catch (IOException e) {
	    log("Unable to launch browser:  " + e.getMessage());
        } catch (URISyntaxException e) {
	    log("Bad URI:  " + e.getMessage());
	}
    }//GEN-LAST:event_reportProblemMenuItemActionPerformed

    private void printSoftphonePreferencesMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_printSoftphonePreferencesMenuItemActionPerformed
        mixManager.printSoftphonePreferences();
    }//GEN-LAST:event_printSoftphonePreferencesMenuItemActionPerformed

    private void clearSoftphonePreferencesMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_clearSoftphonePreferencesMenuItemActionPerformed
        mixManager.clearSoftphonePreferences();
    }//GEN-LAST:event_clearSoftphonePreferencesMenuItemActionPerformed

    private void softphoneLogLevelMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_softphoneLogLevelMenuItemActionPerformed
	if (softphoneLogLevelJFrame == null) {
	    softphoneLogLevelJFrame = new SoftphoneLogLevelJFrame(mixManager);
	}

	softphoneLogLevelJFrame.setVisible(true);
    }//GEN-LAST:event_softphoneLogLevelMenuItemActionPerformed

    private void softphoneStackTraceMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_softphoneStackTraceMenuItemActionPerformed
        mixManager.softphoneStackTrace();
    }//GEN-LAST:event_softphoneStackTraceMenuItemActionPerformed

    private void talkDocumentationMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_talkDocumentationMenuItemActionPerformed
        log("Action: DJJFrame: Talk Documentaion");
	String documentationURL = "http://vendor.example/internet-talk-radio-phone-system-documentation";

	String osName = BackboneTalk.getOsName();

	// The documentation address gets a Windows, MacOS or Linux suffix based on the OS name.
	if (osName.startsWith("Windows")) {
	    documentationURL = documentationURL + "-Windows";
	} else if (osName.indexOf("Mac") >= 0) {
	    documentationURL = documentationURL + "-MacOS";
	} else {
	    documentationURL = documentationURL + "-Linux";
	}

	java.net.URL url;

	log("Documentation URL: " + documentationURL);

        /*
         * Make sure the documentation can be reached before
         * opening the browser.
         */
        try {
	    // The page is fetched once and closed before the browser opens, so an unreachable page
	    // shows the problem-report window instead.
	    url = new java.net.URL(documentationURL);
            url.openStream().close();
	} catch (IOException e) {
	    log("Unable to get documentation! " + e.getMessage());
            new ReportProblemJFrame("Unable to get documentation!\n\nPlease send this report...");

            return;
	}

        try {
            java.awt.Desktop.getDesktop().browse(new URI(documentationURL));
        } catch (IOException e) {
	    log("Unable to launch browser:  " + e.getMessage());
        } catch (URISyntaxException e) {
	    log("Bad URI:  " + e.getMessage());
	}
    }//GEN-LAST:event_talkDocumentationMenuItemActionPerformed

    private void backboneTalkStackTraceActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_backboneTalkStackTraceActionPerformed
        stackTrace();
    }//GEN-LAST:event_backboneTalkStackTraceActionPerformed

    private void usageButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_usageButtonActionPerformed
        usageButton.setBorder(usageButtonBorder);

        // Created lazily and shared with the Call Detail Records menu.
        if (callDetailRecordDialog == null) {
            callDetailRecordDialog = new CallDetailRecordDialog(this);
        }

        callDetailRecordDialog.setVisible(true);
    }//GEN-LAST:event_usageButtonActionPerformed

    private void logoLabelMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_logoLabelMouseClicked
	log("Action: DJJFrame: Logo Icon Clicked");
	String URL = "http://vendor.example";

        try {
            java.awt.Desktop.getDesktop().browse(new URI(URL));
        } catch (IOException e) {
	    log("Unable to launch browser:  " + e.getMessage());
        } catch (URISyntaxException e) {
	    log("Bad URI:  " + e.getMessage());
	}
    }//GEN-LAST:event_logoLabelMouseClicked

    private void configPrefsLabelMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_configPrefsLabelMouseClicked
	log("Action: DJJFrame: configuration button ");
        
        configure();
    }//GEN-LAST:event_configPrefsLabelMouseClicked

    private void smsMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_smsMenuItemActionPerformed
	openSms("");
    }//GEN-LAST:event_smsMenuItemActionPerformed

    public void openSms(String phoneNumber) {
	if (smsDialog == null) {
	    // Created once and placed 2 pixels to the right of the main window, top edges aligned.
	    // Later calls reuse it and only set the number.
	    smsDialog = new SMSDialog(this);
            Point location = getLocation();
            smsDialog.setLocation((int)location.getX() + getWidth() + 2,
                (int)location.getY());
	}

	smsDialog.setPhoneNumber(phoneNumber);
	smsDialog.setVisible(true);
    }

    private void cdrMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cdrMenuItemActionPerformed
        if (callDetailRecordDialog == null) {
            callDetailRecordDialog = new CallDetailRecordDialog(this);
        }

        callDetailRecordDialog.setVisible(true);
    }//GEN-LAST:event_cdrMenuItemActionPerformed

    private void showPhonebookMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_showPhonebookMenuItemActionPerformed
	phoneBookDialog.open();
    }//GEN-LAST:event_showPhonebookMenuItemActionPerformed

    private void callLogMenuItem2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_callLogMenuItem2ActionPerformed
	callLogDialog.open();
    }//GEN-LAST:event_callLogMenuItem2ActionPerformed

    private void recordButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_recordButtonActionPerformed
	// The flag and label change first, and without a MixManager the flag is flipped back.
	// Otherwise the state goes to the echo server and the conference recording is switched.
	record = !record;
	log("Action: DJJFrame: record button " + record);

	if (record) {
	    recordButton.setText("Recording");
	} else {
	    recordButton.setText("Record");
	}

        recordButton.setBorder(recordButtonBorder);

	if (mixManager == null) {
	    record = !record;

	    log("Can't toggle record, mixManager is null");
	    return;
	}

        try {
            echoConnection.sendRecordMessage(record);
        } catch (IOException e) {
            log("Unable to send message to echo server for recordButton");
        }

	mixManager.recordConference(record);
    }//GEN-LAST:event_recordButtonActionPerformed

    private void softphoneJitterBufferMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_softphoneJitterBufferMenuItemActionPerformed
        softphoneJitterBufferManagerJFrame.setVisible(true);
    }//GEN-LAST:event_softphoneJitterBufferMenuItemActionPerformed

    private void airTalkButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_airTalkButtonActionPerformed
        /*
         * Implemented in mouse pressed / released.
         */
    }//GEN-LAST:event_airTalkButtonActionPerformed

    private void airTalkButtonMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_airTalkButtonMousePressed
	log("Action: DJJFrame: Air talk button pressed");
        // Air talk is held down: pressing turns the label red and calls setScreenerAirTalk(true),
        // and releasing reverses both.
        airTalkButton.setForeground(Color.RED);
        mixManager.setScreenerAirTalk(true);
    }//GEN-LAST:event_airTalkButtonMousePressed

    private void airTalkButtonMouseReleased(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_airTalkButtonMouseReleased
	log("Action: DJJFrame: Air talk button released");
        airTalkButton.setForeground(Color.BLACK);
        mixManager.setScreenerAirTalk(false);
    }//GEN-LAST:event_airTalkButtonMouseReleased

    private void transferFilesMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_transferFilesMenuItemActionPerformed
        new FileTransferDialog(this, false);
    }//GEN-LAST:event_transferFilesMenuItemActionPerformed

    private void quitMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_quitMenuItemActionPerformed
	log("Action: DJJFrame: Quit");
        // Logs every thread's stack, then exits with status 0 directly.
        stackTrace();
	System.exit(0);
    }//GEN-LAST:event_quitMenuItemActionPerformed

    /**
     * Only fills a visible status window. Info looks like "NETWORKINFO:c1:2:30:50;c2:0:10:48".
     * Skipping 12 characters drops the 11-letter prefix and one separator. Each ";" entry then
     * becomes a line such as "c1: 2%, 30ms, avg recv 50".
     */
    private void setNetworkStatus(String info) {
        if (networkStatusDialog == null || !networkStatusDialog.isVisible()) {
            return;
        }

        if (info == null) {
            networkStatusDialog.setNetworkStatus(null);
            return;
        }

        /*
         * Skip the "NETWORKINFO" prefix.
         */
        String s = info.substring(12);
        String[] calls = s.split(";");
        String status = "";

        for (int i = 0; i < calls.length; i++) {
            String[] netInfo = calls[i].split(":");

            status += netInfo[0] + ": " + netInfo[1] + "%, " + netInfo[2] + "ms, avg recv " + netInfo[3] + "\n";
        }
    
        networkStatusDialog.setNetworkStatus(status);
    }

    public static String getTime() {
	// The compact 24-hour form used for chat lines.
	return getTime(false);
    }

    /**
     * Minutes and seconds are zero-padded; hours are not. Without spaces, 13:05:09 stays
     * "13:05:09". With spaces it becomes "1 : 05 : 09 PM", and hour 0 becomes 12 with " AM".
     */
    public static String getTime(boolean addSpaces) {
	Calendar calendar = Calendar.getInstance();

	String minute = String.valueOf(calendar.get(Calendar.MINUTE));

	if (minute.length() < 2) {
	    minute = "0" + minute;
	}

	String second = String.valueOf(calendar.get(Calendar.SECOND));

	if (second.length() < 2) {
	    second = "0" + second;
	}

	int hour = calendar.get(Calendar.HOUR_OF_DAY);

	String separator = "";
	String amPm = "";

	if (addSpaces) {
	    separator = " ";

	    amPm = " AM";

	    if (hour >= 12) {
		amPm = " PM";
	    }

	    if (hour > 12) {
		hour -= 12;
	    }

	    if (hour == 0) {
		hour = 12;
	    }
	}

        return hour + separator + ":" + separator + minute + separator + ":" + separator + second + amPm;
    }

    /**
     * Builds "<short weekday>_<short month><day>-<hour>_<minute>_<second>" with English names and
     * unpadded numbers, using only underscores and one hyphen as separators.
     */
    public static String getDate() {
	Calendar calendar = Calendar.getInstance();
			
	String date = calendar.getDisplayName(Calendar.DAY_OF_WEEK,
                Calendar.SHORT, java.util.Locale.US) + "_";
	date += calendar.getDisplayName(Calendar.MONTH,
                Calendar.SHORT, java.util.Locale.US);
	date += calendar.get(Calendar.DAY_OF_MONTH) + "-";
	date += calendar.get(Calendar.HOUR_OF_DAY) + "_";
	date += calendar.get(Calendar.MINUTE) + "_";
	date += calendar.get(Calendar.SECOND);

	return date;
    }

    /**
     * Meter data is accepted and ignored.
     */
    public void micVuMeterData(String data) {
    }

    /**
     * Background thread, started by its own constructor.
     */
    class MyNetworkTester extends Thread {

        public MyNetworkTester() {
            start();
        }

        public void run() {
            // Once a second it blinks the network button red and black while BridgeConnector
            // reports the network down, and turns it green on recovery. Every
            // Args.testNetworkPeriod seconds (read once at start) it runs a packet test against
            // the bridge SIP port. Loss under 1% with jitter under 50 ms is green; under 6% and
            // 100 ms is yellow; anything worse blinks red; badNetwork forces the red path. For
            // example, 100 sent and 97 received is 3% loss, which with jitter 40 gives yellow.
            int i = 0;

            int testNetworkPeriod = Args.testNetworkPeriod;
            boolean netUp = true;

            while (true) {
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    // EMPTY
                }

                i++;

                if (BridgeConnector.isNetworkDown()) {
                    netUp = false;

                    if (networkStatusButton.getBackground().equals(Color.RED)) {
                        setNetworkStatusButton(Color.BLACK);
                    } else {
                        setNetworkStatusButton(Color.RED);
                    }
                } else if (!netUp) {
                    netUp = true;
                    setNetworkStatusButton(Color.GREEN);
                }

                if (i % testNetworkPeriod != 0) {
                    continue;
                }

                com.sun.voip.NetworkTester networkTester = null;

                try {
                    networkTester = new com.sun.voip.NetworkTester(Args.bridgeIP,
                        Args.bridgeSIPPort, Args.testNetworkPackets);
                } catch (Exception e) {
                    log(Level.SEVERE, "Unable to start network tester: " +
                            e.getMessage());

                    continue;
                }

                NetworkTestResults results = networkTester.getNetworkTestResults();
                // If no packets were sent, the division yields NaN. Every comparison below is then
                // false, so the button goes red or black.
                double lostPercent = (results.packetsSent - results.packetsReceived) * 100.0 /
                        results.packetsSent;

                if (!badNetwork && lostPercent < 1 && results.stddev < 50) {
                    setNetworkStatusButton(Color.GREEN);
                    continue;
                }

                if (!badNetwork && lostPercent < 6 && results.stddev < 100) {
                    setNetworkStatusButton(Color.YELLOW);

                    log("NetworkTester:  packet loss " + lostPercent +
                        ", jitter " + results.stddev + " ms, longest " +
                        "elapsedTime " + longestElapsed(results.elapsedTimes) +
                        " ms");

                    continue;
                }

                if (networkStatusButton.getBackground().equals(Color.RED)) {
                    setNetworkStatusButton(Color.BLACK);
                } else {
                    setNetworkStatusButton(Color.RED);
                }

                log("NetworkTester:  packet loss " + lostPercent +
                    ", jitter " + results.stddev + " ms, longest " +
                    "elapsedTime " + longestElapsed(results.elapsedTimes) +
                    " ms");
            }
        }

        /**
         * Returns the largest elapsed time, or 0 for an empty array.
         */
        private long longestElapsed(long[] elapsedTimes) {
            long elapsed = 0;

            for (int i = 0; i < elapsedTimes.length; i++) {
                if (elapsedTimes[i] > elapsed) {
                    elapsed = elapsedTimes[i];
                }
            }

            return elapsed;
        }
    }

    /**
     * Background changes are queued on the event thread, since the callers run on worker threads.
     */
    private void setNetworkStatusButton(final Color color) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                networkStatusButton.setBackground(color);
            }
        });
    }

    /**
    * @param args the command line arguments
    */
    public static void main(String args[]) {
        // Only shows the singleton; initialize(String[]) builds the form and connections.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                DJJFrame.getInstance().setVisible(true);
            }
        });
    }

    /**
     * Refresh thread started by its constructor, which first starts a CDRUpdater.
     */
    class Updater extends Thread {

	public Updater() {
            new CDRUpdater();
	    start();
	}

	public void run() {
	    // Every second it updates the clock and blinks the talk button while talking. It flashes
	    // the record, mute and busy-all buttons when enabled and updates the connection field. It
	    // also applies softphone visibility and shows the usage minutes.
	    while (true) {
		timeLabel.setText(getTime(true));

		// The red check makes the button alternate between red and black on each tick while
		// talking, and stay black otherwise.
		if (isTalking && !talkButton.getForeground().equals(Color.RED)) {
		    talkButton.setForeground(Color.RED);
		} else {
		    talkButton.setForeground(Color.BLACK);
		}

                if (Args.flashDJButtons) {
                    if (record && !recordButton.getForeground().equals(Color.RED)) {
                        recordButton.setForeground(Color.RED);
                    } else {
                        recordButton.setForeground(Color.BLACK);
                    }

                    if (isMuted && !muteButton.getForeground().equals(Color.RED)) {
		        muteButton.setForeground(Color.RED);
                    } else {
		        muteButton.setForeground(Color.BLACK);
                    }

                    if (!busyAll) {
		        busyAllButton.setForeground(Color.BLACK);
                    } else {
		        busyAllButton.setForeground(Color.RED);
                    }
		}

		// A talent running with Args.noScreener counts as connected without a screener.
		boolean connected = areDJAndScreenerEchoConnected();

		/*
		 * Talent running without a Screener counts as connected.
		 */
		if (!Args.isScreener && Args.noScreener) {
		    connected = true;
		}

		// Connected requires both the bridge link and this client's own established call. The
		// field is then green when the other softphone is up, orange while it reconnects, and
		// orange with a waiting text when the other role is missing. Otherwise the field reads
		// "Connecting" and blinks orange and white.
		if (isConnectedToBridge && myCallEstablished) {
                    if (connected) {
		        connectedTextField.setText("Connected");

                        if (isOtherSoftphoneConnected) {
                            connectedTextField.setBackground(Color.GREEN);

                            connectedTextField.setToolTipText("<html>This means that the Talent and Screener are running and connected.</html>");
			} else {
			    connectedTextField.setBackground(Color.ORANGE);

                            String s = (Args.isScreener ? "Talent" : "Screener");
                            connectedTextField.setToolTipText("<html>This means that the " + s + " softphone is reconnecting.</html>");
			}
		    } else {
		        connectedTextField.setText(Args.isScreener ?
			    "Waiting for Talent" : "No Screener");
			connectedTextField.setBackground(Color.ORANGE);

                        if (Args.isScreener) {
                            connectedTextField.setToolTipText("<html>This means that there is no Talent client running and connected.</html>");
                        } else {
                            connectedTextField.setToolTipText("<html>This means that there is no Screener client running and connected.</html>");
                        }
		    }
		} else {
		    connectedTextField.setText("Connecting");

                    if (!isConnectedToBridge) {
                        connectedTextField.setToolTipText("<html>This means the client is unable to connect to the server.<br>\nThis may be due to a network problem or the server may be down.</html>");
                    } else {
                        connectedTextField.setToolTipText("<html>This means the client is unable to start the Softphone.<br>\nThis may be due to a network problem.</html>");
                    }
		    
		    if (connectedTextField.getBackground().equals(Color.ORANGE)) {
			connectedTextField.setBackground(Color.WHITE);
		    } else {
			connectedTextField.setBackground(Color.ORANGE);
		    }
		}

		showSoftphoneMenuItem.setText(Args.showSoftphone ? "Hide Softphone" :
                    "Show Softphone");

		// Pushed on every tick, so the menu toggle takes effect within a second.
		if (Args.showSoftphone) {
		    try {
			mixManager.setVisible(true);
		    } catch (IOException e) {
			log(Level.SEVERE, "Unable to make softphone visible: " +
			    e.getMessage());

		    }
		} else {
		    try {
			mixManager.setVisible(false);
		    } catch (IOException e) {
			log(Level.SEVERE, "Unable to hide softphone: " +
			    e.getMessage());

		    }
		}

                // Usage thresholds: 1500 minutes or more is red, 1200 to 1499 is yellow, and
                // anything less is green. Below 500, the label reads "< 500 Minutes".
                if (minutesSinceLastBilling >= 0) {
                    usageButton.setText("" + minutesSinceLastBilling);

                    usageButton.setText(minutesSinceLastBilling + " Minutes");

                    if (minutesSinceLastBilling >= 1500) {
                        usageButton.setBackground(Color.RED);
                    } else if (minutesSinceLastBilling >= 1200) {
                        usageButton.setBackground(Color.YELLOW);
                    } else {
                        usageButton.setBackground(Color.GREEN);

                        if (minutesSinceLastBilling < 500) {
                            usageButton.setText("< 500 Minutes");
                        }
                    }
                }

		try {
		    sleep(1000);
		} catch (InterruptedException e) {
		    // EMPTY
		}
	    }
	}
    }

    /**
     * Minutes from the latest CDR summary, as seconds divided by 60 with the remainder dropped.
     * The Updater shows it when it is non-negative.
     */
    private int minutesSinceLastBilling = 0;

    public static String getPreviousBillingDate() {
        return previousBillingDate;
    }

    /**
     * Start date of the billing period, in "yyyy-MM-dd" form, set when the BILLING_DATE message
     * arrives.
     */
    private static String previousBillingDate;

    /**
     * Worker started by its constructor and registered for CDR and billing-date messages.
     */
    class CDRUpdater extends Thread implements CDRListener, BillingDateListener {

        /**
         * Separate from the outer static voipAPIClient, and filled from
         * VoipAPIClient.getInstance() even when SMS is not configured.
         */
        private VoipAPIClient voipAPIClient;

	public CDRUpdater() {
            voipAPIClient = VoipAPIClient.getInstance();
            voipAPIClient.addCDRListener(this);
            voipAPIClient.addBillingDateListener(this);
	    start();
	}

	public void run() {
            // First phase: asks for the billing date every 60 seconds until it arrives. It retries
            // every second when the error message contains "not connected" after its first
            // character, and gives up on "invalid_account" or "ip_not_enabled".
            // billingDateMessage() interrupts the sleep, so the loop sees the date at once.
            while (previousBillingDate == null) {
                int sleepTime = 60000;

                try {
                    voipAPIClient.getPreviousBillingDate();
                } catch (IOException e) {
                    if (e.getMessage().equals("invalid_account") ||
                            e.getMessage().equals("ip_not_enabled")) {
                        log("Can't get billing date: " + e.getMessage());
                        break;
                    }

                    if (e.getMessage().indexOf("not connected") > 0) {
                        sleepTime = 1000;
                    }
                }

                try {
                    sleep(sleepTime);
                } catch (InterruptedException e) {
                    // EMPTY
                }
            }

            // Second phase: every two minutes it requests the CDR summary from the billing date to
            // today. Nothing is requested while the date is missing or "0000-00-00", which is the
            // case after giving up above.
            while (true) {
                if (previousBillingDate != null &&
                        !previousBillingDate.equals("0000-00-00")) {
                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    
                    try {
                        voipAPIClient.getCDR(previousBillingDate,
                            sdf.format(cal.getTime()), true);
                    } catch (IOException e) {
                        log("Can't get CDR:  " + e.getMessage());
                    }
                }

		try {
		    sleep(120000);
		} catch (InterruptedException e) {
		    // EMPTY
		}
	    }
	}

        /**
         * Accepts "BILLING_DATE`<yyyy-MM-dd>" and stores the date; other messages are ignored.
         */
        public void billingDateMessage(String billingDateMessage) {
            /*
             * Format:  BILLING_DATE`<yyyy-MM-dd>
             */
            String tokens[] = billingDateMessage.split("`");

            if (tokens[0].equals("BILLING_DATE")) {
                previousBillingDate = tokens[1];
                this.interrupt();
            }
        }

        /**
         * Accepts "CDR_SUMMARY`<method>`<seconds>"; for example, "CDR_SUMMARY`m`5430" sets
         * minutesSinceLastBilling to 90. Other message types are ignored, and non-numeric totals
         * are ignored with a log line.
         */
        public void cdrMessage(String cdrMessage) {
            /*
             * Format:  CDR_SUMMARY`<method>`<total time>
             */
            String tokens[] = cdrMessage.split("`");

            if (!tokens[0].equals("CDR_SUMMARY")) {
                /*
                 * We don't care about these
                 */
                return;
            }

            int totalSeconds;

            try {
                totalSeconds = Integer.parseInt(tokens[2]);
            } catch (NumberFormatException e) {
                log("Invalid number of minutes: " + tokens[2]);
                return;
            }

            if (tokens.length != 3) {
                // EMPTY
            }

            try {
                minutesSinceLastBilling = Integer.parseInt(tokens[2])/60;
            } catch (NumberFormatException e) {
                log("Bad total time: " + tokens[2]);
            }
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JMenuItem aboutMenuItem;
    private javax.swing.JButton airTalkButton;
    private javax.swing.JMenuItem backboneTalkStackTrace;
    /**
     * Container of the caller panels in list order; numberOfLines() adds and removes panels at its
     * end.
     */
    private javax.swing.JPanel boxPanel;
    private javax.swing.JButton busyAllButton;
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JMenuItem callLogMenuItem2;
    private javax.swing.JMenuItem cdrMenuItem;
    private javax.swing.JMenuItem checkForUpdatesMenuItem;
    private javax.swing.JMenuItem clearCustomerInfoMenuItem;
    private javax.swing.JMenuItem clearPhoneNumbersMenuItem;
    private javax.swing.JMenuItem clearSoftphonePreferencesMenuItem;
    private javax.swing.JButton clearTextJButton;
    private javax.swing.JLabel configPrefsLabel;
    private javax.swing.JMenuItem configureMenuItem;
    /**
     * Connection indicator, rewritten by the Updater every second.
     */
    private javax.swing.JTextField connectedTextField;
    private javax.swing.JMenu debugMenu;
    private javax.swing.JMenu fileMenu;
    private javax.swing.JMenu helpMenu;
    private javax.swing.JPopupMenu.Separator helpSeparator;
    private javax.swing.JMenu jMenu1;
    private javax.swing.JMenuBar jMenuBar1;
    private javax.swing.JMenuItem jMenuItem1;
    private javax.swing.JMenuItem jMenuItem3;
    private javax.swing.JPopupMenu jPopupMenu1;
    private javax.swing.JPopupMenu jPopupMenu2;
    private javax.swing.JPopupMenu jPopupMenu3;
    private javax.swing.JPopupMenu jPopupMenu4;
    private javax.swing.JPopupMenu.Separator jSeparator1;
    private javax.swing.JPopupMenu.Separator jSeparator2;
    private javax.swing.JLabel logoLabel;
    private javax.swing.JLabel monitorAirLabel;
    private javax.swing.JSlider monitorAirSlider;
    private javax.swing.JButton muteButton;
    private javax.swing.JButton networkStatusButton;
    private javax.swing.JMenuItem newSessionMenu;
    private javax.swing.JMenuItem printSoftphonePreferencesMenuItem;
    private javax.swing.JMenuItem quitMenuItem;
    private javax.swing.JButton recordButton;
    private javax.swing.JMenuItem releaseNotesMenu;
    private javax.swing.JMenuItem reportProblemMenuItem;
    private javax.swing.JMenuItem restartServer;
    private javax.swing.JTextField senderTextField;
    private javax.swing.JMenuItem setDtmfParametersMenuItem;
    private javax.swing.JMenuItem showPhonebookMenuItem;
    private javax.swing.JMenuItem showSoftphoneMenuItem;
    private javax.swing.JMenuItem smsMenuItem;
    private javax.swing.JCheckBoxMenuItem softphoneJitterBufferMenuItem;
    private javax.swing.JMenuItem softphoneLogLevelMenuItem;
    private javax.swing.JMenuItem softphoneStackTraceMenuItem;
    private javax.swing.JButton talkButton;
    private javax.swing.JMenuItem talkDocumentationMenuItem;
    private javax.swing.JMenuItem testAudioMenu;
    private javax.swing.JLabel textChatLabel;
    private javax.swing.JScrollPane textChatScrollPane;
    private javax.swing.JTextArea textChatTextArea;
    private javax.swing.JLabel timeLabel;
    private javax.swing.JMenu toolsMenu;
    private javax.swing.JPopupMenu.Separator toolsSeparator;
    private javax.swing.JMenuItem transferFilesMenuItem;
    private javax.swing.JButton usageButton;
    private javax.swing.JLabel waitingCallsLabel;
    private javax.swing.JTextField waitingCallsTextField;
    private javax.swing.JButton xAllButton;
    // End of variables declaration//GEN-END:variables
    private CallDetailRecordDialog callDetailRecordDialog;
    /**
     * Created by openSms(). While it is set, incoming and sent SMS callbacks are not forwarded to
     * SMSDialog.
     */
    private SMSDialog smsDialog;
    /**
     * Created in initialize(String) after the bridge connects, and given the EchoConnection in
     * connect().
     */
    private SoftphoneJitterBufferManagerJFrame softphoneJitterBufferManagerJFrame;
    private int previousMonitorVolume;

    public static boolean dontRemind;
    /**
     * These borders are captured in initialize(String[]) after initComponents() and restored after
     * label changes.
     */
    private Border muteButtonBorder;
    private Border recordButtonBorder;
    private Border busyAllButtonBorder;
    private Border usageButtonBorder;
    /**
     * Set by bridgeConnected() and read by log() and the Updater. It is static because log() is
     * static.
     */
    private static boolean isConnectedToBridge;
}
