/*
 * Keeps a control connection to a voice bridge and a local softphone call into one conference, and
 * turns client actions into bridge commands. The constructor checks the bridge settings in Args,
 * creates the VoiceBridgeConnection and starts a timer. Every five seconds the timer reconnects
 * through connectToVoiceBridge and restarts the softphone through restartSoftphone when it is
 * closed. Most public methods build a text command such as "key=value:callId" and pass it to
 * sendMessage, which ends it with a newline. The shutdown flag, read across threads, stops the
 * timer work, the connect loop and restarts once shutdown or a SHUTDOWN call status sets it.
 */
package dj;

import com.sun.voip.CallParticipant;
import com.sun.voip.client.connector.CallStatus;
import com.sun.voip.client.connector.CallStatusListener;
import com.sun.voip.client.connector.impl.VoiceBridgeConnection;

import dj.softphone.MicrophoneInfoListener;
import dj.softphone.SoftphoneControlImpl;
import dj.softphone.SoftphoneListener;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Receives three kinds of callbacks. Softphone exits lead to a softphone restart, microphone data
 * goes to the frame's VU meter, and a bridge status containing SHUTDOWN ends the process.
 */
public class BridgeConnector
        implements SoftphoneListener, MicrophoneInfoListener,
        CallStatusListener {

    private static final Logger logger =
            Logger.getLogger(BridgeConnector.class.getName());

    public void log(String msg) {
        log(Level.INFO, msg);
    }

    /**
     * Messages go to DJJFrame.log at the given level; the one-argument form uses INFO.
     */
    public void log(Level level, String msg) {
        DJJFrame.log(level, msg);
    }

    /**
     * getNextCallId puts this prefix at the start of every id it builds, and isOutgoingCall only
     * matches it at index 0.
     */
    private static final String OUTGOING_CALLID_PREFIX = "OUTGOING_";

    private String voiceBridgeIPAddress;
    private int voiceBridgeSipPort;
    private int voiceBridgeControlPort;

    private String conferenceId;
    /**
     * Static, so isNetworkDown can read it without an instance; it stays null until the first
     * connector's constructor runs, so isNetworkDown must not be called before then.
     */
    private static VoiceBridgeConnection voiceBridgeConnection;

    /*
     * Softphone Info
     */
    private String sipURL;

    /**
     * Counter for getNextCallId; the current value is used first and then incremented.
     */
    private int outgoingCallNumber = 0;
    private BridgeConnectionListener bridgeConnectionListener;

    private SoftphoneControlImpl softphoneControl;
    /**
     * Volatile because the timer thread, listener callbacks and the Log thread read it, while
     * shutdown() and callStatusChanged set it from other threads.
     */
    private volatile boolean shutdown;
    private MonitorShowMix monitorShowMix;
    private Timer timer;
    private String phoneNumber;

    /**
     * Order matters here: the settings are checked first, the jitsi softphone may start, then the
     * connection is created and this object registers for call status, and only then is the timer
     * scheduled.
     */
    public BridgeConnector(BridgeConnectionListener bridgeConnectionListener)
            throws IOException {

        this.bridgeConnectionListener = bridgeConnectionListener;

        conferenceId = Args.conferenceId;

        voiceBridgeIPAddress = Args.bridgeIP;
        // An empty IP string is rejected; a null Args.bridgeIP would throw NullPointerException on
        // this call instead.
        if (voiceBridgeIPAddress.length() == 0) {
            throw new IOException("No voice bridge IP Address! "
                + "Reconfigure and try again.");
        }

        voiceBridgeSipPort = Args.bridgeSIPPort;
        if (voiceBridgeSipPort == 0) {
            throw new IOException("No voice bridge SIP Port! "
                + "Reconfigure and try again.");
        }

        voiceBridgeControlPort = Args.bridgeControlPort;
        if (voiceBridgeControlPort == 0) {
            throw new IOException("No voice bridge control port! "
                + "Reconfigure and try again.");
        }

        if (Args.jitsi) {
            restartSoftphone();
        }

        log("Bridge server " + voiceBridgeIPAddress
                + " sip " + voiceBridgeSipPort
                + " control " + voiceBridgeControlPort);

        // The connection is only created here; its first connect happens on the timer's first run,
        // which sees isConnected false.
        voiceBridgeConnection = new VoiceBridgeConnection(
                voiceBridgeIPAddress, voiceBridgeControlPort);

        voiceBridgeConnection.addCallStatusListener(this);

        /*
         * Every 5 seconds, reconnect to the voice bridge if the connection
         * is broken and restart the softphone if needed.
         */
        timer = new java.util.Timer();
        final BridgeConnectionListener listener = bridgeConnectionListener;
        log("SCHEDULE NEW TIMER TASK");
        // java.util.Timer runs this task on one background thread, first at delay 0 and then 5000
        // ms after each run ends. A run that blocks inside connectToVoiceBridge therefore delays
        // every later run.
        timer.schedule(new TimerTask() {
            public void run() {
                if (softphoneControl != null) {
                }

                if (shutdown) {
                    return;
                }

                // Set by connectToVoiceBridge while an attempt is in progress, so an overlapping
                // reconnect is skipped.
                if (isConnecting) {
                    return;
                }

                boolean reconnected = false;

                if (voiceBridgeConnection.isConnected() == false) {
                    log(Level.WARNING, "RECONNECTING TO VB");
                    log(Level.WARNING, "vb connected "
                            + voiceBridgeConnection.isConnected()
                            + " isConnecting " + isConnecting);

                    // The listener hears that the bridge is down before the reconnect.
                    // connectToVoiceBridge reports true itself once it is connected, and it loops
                    // until then or until shutdown, blocking this thread.
                    listener.bridgeConnected(false);
                    connectToVoiceBridge();
                    log("ReConnected to vb");

                    reconnected = true;
                }

                // connectToVoiceBridge returns early on shutdown or when another attempt is
                // running, so the connection can still be down here.
                if (voiceBridgeConnection.isConnected() == false) {
                    log(Level.SEVERE, "Something went wrong.  Can't connect to vb.");
                    return;
                }

                // After a reconnect the softphone is restarted even if it is open, because
                // connectToVoiceBridge removes and recreates the conference with rconf and
                // createConference, and a new call must join it.
                if (!reconnected && softphoneControl != null
                        && !softphoneControl.isClosed()) {

                    return;
                }

                restartSoftphone();
            }
        }, 0L, 5 * 1000L);
    }

    /**
     * Reports false while no softphone exists yet.
     */
    private boolean isRestarting() {
        if (softphoneControl == null) {
            return false;
        }

        return softphoneControl.isRestarting();
    }

    /**
     * Restarting is the only action taken; the new device setting in Args is only logged here.
     */
    public void setSpeaker() {
        log("setSpeaker:  " + Args.speaker + ", restart softphone");
        restartSoftphone();
    }

    public void setMicrophoneAndSpeaker() {
        log("setMicrophoneAndSpeaker:  " + Args.microphone + " " + Args.speaker + ", restart softphone");
        restartSoftphone();
    }

    /**
     * Does nothing but log when no show mix monitor is running.
     */
    public void setShowMixCallId(String showMixCallId) {
        if (monitorShowMix == null) {
            log("setShowMixCallId: monitorShowMix is null");
            return;
        }

        monitorShowMix.setCallId(showMixCallId);
    }

    /**
     * Stops and drops any running monitor, then creates a new one only when not shut down and
     * Args.monitorShowMix is set. shutdown() relies on this to stop the monitor without starting
     * another. A failed creation leaves the field null.
     */
    public void monitorShowMix() {
        log("monitorShowMix:  callId " + monitorShowMix
                + " isScreener " + Args.isScreener);

        if (monitorShowMix != null) {
            monitorShowMix.stop();
            monitorShowMix = null;
        }

        if (!shutdown && Args.monitorShowMix) {
            try {
                monitorShowMix = new MonitorShowMix(this);

            } catch (IOException e) {
                log("Unable to monitor show mix:  " + e.getMessage());
            }
        }
    }

    @SuppressWarnings("SynchronizeOnNonFinalField")
    private synchronized void restartSoftphone() {
        if (shutdown) {
            log("restartSoftphone:  dontRestart is true!");
            return;
        }

        // A restart is skipped whenever DJJFrame reports a duplicate.
        if (DJJFrame.isDuplicate()) {
            log("DUPLICATE not restarting softphone");
            return;
        }

        log("RESTART " + isRestarting() + " MonitorShowMix: "
        	+ Args.monitorShowMix);

        synchronized (this) {
            if (isRestarting()) {
                log("SOFTPHONE IS CURRENTLY RESTARTING");
                return;
            }
        }

        // The show mix monitor is started lazily the first time a restart finds it enabled but not
        // running.
        if (Args.monitorShowMix && monitorShowMix == null) {
            monitorShowMix();
        }

        log(Level.WARNING, "Starting softphone... softphoneControl " +
                softphoneControl);

        // The old softphone is detached from both listeners before it stops, so its exit does not
        // call softphoneExited and trigger another restart.
        if (softphoneControl != null) {
            softphoneControl.removeSoftphoneListener(this);
            softphoneControl.removeMicrophoneInfoListener(this);
            softphoneControl.stopSoftphone();
        }

        softphoneControl = new SoftphoneControlImpl();
        softphoneControl.addSoftphoneListener(this);
        softphoneControl.addMicrophoneInfoListener(this);

        InetAddress ia = DJJFrame.getLocalAddress();
        // Exit code 2: no softphone can start without a local address.
        if (ia == null) {
            log(Level.SEVERE, "Unable to determine local IP address!");
            System.exit(2);
        }

        String localAddress = ia.getHostAddress();

        log("Starting softphone with local address " + localAddress);

        // New path: the softphone dials the bridge itself. Old path: the softphone is started,
        // returns its SIP URL, and callSoftphone asks the bridge to call that URL.
        if (!Args.oldSoftphone) {
            try {
                String callId = Args.isScreener ? "SCREENER-" : "DJ-";
                callId += Args.conferenceId;

                // Example: not a screener, conferenceId "Show", bridge host "bridge", SIP port
                // 5060 gives "sip:DJ-Show@bridge:5060 c=*Show callId=DJ-Show".
                phoneNumber = "sip:" + callId + "@"
                    + Args.bridgeIP + ":" + Args.bridgeSIPPort;

                phoneNumber += " c=*" + Args.conferenceId;
                phoneNumber += " callId=" + callId;

                log("Softphone Calling voice bridge phone number: "
                	+ phoneNumber);

                softphoneControl.callVoiceBridge(
                	callId, localAddress, phoneNumber, false);
            } catch (IOException e) {
                log(Level.SEVERE, "Unable to start softphone: " + e.getMessage());
            }
        } else {
            try {
                // Kept in the field because callSoftphone dials this URL.
                sipURL = softphoneControl.startSoftphone(
                        DJJFrame.getMyCallId(), localAddress);
                callSoftphone();
            } catch (IOException e) {
                log(Level.SEVERE, "Unable to start softphone: " + e.getMessage());
            }
        }
    }

    public void sendComment(String comment) throws IOException {
        // Fails fast with IOException when there is no connection or it is down, so callers see
        // the comment text in the error.
        if (voiceBridgeConnection == null ||
                voiceBridgeConnection.isConnected() == false) {

            throw new IOException("Not connected to voice bridge, "
                + "can't send comment: " + comment);
        }

        // sendMessage ends each command with a newline, so an embedded newline would split the
        // comment into two commands; "a\nb" becomes "a b". Only \n is replaced.
        comment = comment.replaceAll("[\n]", " ");

        try {
            sendMessage("comment=" + DJJFrame.getMyCallId() + ": " + comment);
        } catch (IOException e) {
            throw new IOException("Unable to send comment: " + comment + ": "
                    + e.getMessage());
        }
    }

    /**
     * Voice Bridge Connection Listener
     */
    public void callStatusChanged(CallStatus status) {
        // Any status whose text contains SHUTDOWN is handled as a rejected password. The flag
        // stops the timer work first, then a dialog is shown and the process exits with code 4.
        if (status.toString().indexOf("SHUTDOWN") >= 0) {
            shutdown = true;

            new MessageDialog(new JFrame(), "Invalid voice bridge password");
            System.exit(4);
        }
    }

    public void addCallStatusListener(CallStatusListener csl)
            throws IOException {
        // Extra listeners register on the same static connection this connector uses.
        voiceBridgeConnection.addCallStatusListener(csl);
    }

    public void removeCallStatusListener(CallStatusListener csl)
            throws IOException {
        voiceBridgeConnection.removeCallStatusListener(csl);
    }

    private void callSoftphone() throws IOException {
        // In jitsi mode the softphone joins the conference itself, so the bridge places no call to
        // it.
        if (Args.jitsi) {
            return;
        }

        placeCall(sipURL);
    }

    public boolean isOutgoingCall(String callId) {
        // Example: "OUTGOING_3-Show" is outgoing, but "X_OUTGOING_3" is not, because the prefix
        // must be at index 0.
        return callId.indexOf(OUTGOING_CALLID_PREFIX) == 0;
    }

    public boolean isIncomingCall(CallStatus callStatus) {
        // Matches any status whose text contains "Incoming".
        return callStatus.toString().indexOf("Incoming") >= 0;
    }

    public void setMaxIncomingCalls(int maxIncomingCalls)
    	throws IOException {
        sendMessage("maxIncomingCalls=" + maxIncomingCalls);
    }

    public void placeCall(CallParticipant cp) throws IOException {
        voiceBridgeConnection.placeCall(cp);
    }

    /**
     * Call the phone number
     * @param phoneNumber String
     * @throws IOException
     */
    public void placeCall(String phoneNumber) throws IOException {
        placeCall(DJJFrame.getMyCallId(), phoneNumber, null);
    }

    public String getNextCallId() {
        // Example: conferenceId "Show" and counter 0 gives "OUTGOING_0-Show", and the next call
        // gives "OUTGOING_1-Show".
        String callId = OUTGOING_CALLID_PREFIX + outgoingCallNumber
                + "-" + conferenceId;
        outgoingCallNumber++;
        return callId;
    }

    /**
     * Static and cleared by the first placeCall in the process. Only that call can get the
     * joinBELL.au treatment, and only if its number contains "@" after index 0.
     */
    private static boolean firstTime = true;
    /**
     * Set by softphoneExited and cleared when the softphone reports connected; isNetworkDown reads
     * it.
     */
    private static boolean softphoneExited;
    /**
     * Guards against overlapping connect attempts; the timer reads it to skip a run.
     */
    private boolean isConnecting;

    public void placeCall(String callId, String phoneNumber, String name)
            throws IOException {
        // Builds the participant with voice detection on. An attenuation of 0 is passed through
        // here, while transferCall skips 0.
        CallParticipant cp = new CallParticipant();
        cp.setPhoneNumber(phoneNumber);
        cp.setName(name);
        cp.setConferenceId(conferenceId);
        cp.setCallId(callId);
        cp.setVoiceDetection(true);

        // Make sure we don't attenuate ourselves
        if (!callId.equals(DJJFrame.getMyCallId())
        	&& Args.attenuationWhenSpeaking >= 0) {

            cp.setAttenuationWhenSpeaking(Args.attenuationWhenSpeaking);
        }

        // A timeout of 0 leaves the participant's default timeout in place.
        if (Args.callTimeout != 0) {
            cp.setCallTimeout(Args.callTimeout);
        }

        if (firstTime) {
            firstTime = false;
            // A number that starts with "@" does not count, because the index must be greater than
            // 0.
            if (phoneNumber.indexOf("@") > 0) {
                cp.setCallEstablishedTreatment("joinBELL.au");
            }
        }
        log("place call " + cp);

        voiceBridgeConnection.placeCall(cp);
    }

    public void setOffThresh(String callId, int offThresh) throws IOException {
        // Example: callId "A" and offThresh 5 send "offThresh=5:A".
        sendMessage("offThresh=" + offThresh + ":" + callId);
    }

    public void whoHearsWho(String callId) throws IOException {
        // The callId is only logged; both commands are sent without it.
        log("WhoHearsWho: " + callId);

        sendMessage("gmd");
        sendMessage("swg");
    }

    public void setMute(String callId, boolean mute) throws IOException {
        // A null call id and the literal string "null" are both rejected with a printed stack
        // trace, and no command is sent.
        if (callId == null) {
            new Exception("setMute callId has value null").printStackTrace();
            return;
        }

        if (callId.equals("null")) {
            new Exception("setMute callId has String value null")
            	.printStackTrace();
            return;
        }

       // Example: "mute=true:A".
       sendMessage("mute=" + mute + ":" + callId);
    }

    public void sendConferenceInfo() throws IOException {
        sendMessage("sendConferenceInfo");
    }

    public void removeAllMixes(String callId) throws IOException {
        sendMessage("rmpmx=" + callId);
    }

    public void addMixFor(String srcCallId, String dstCallId)
    	throws IOException {
        addMixFor(srcCallId, dstCallId, 1.0f);
    }

    public void addMixFor(String srcCallId, String dstCallId, float level)
            throws IOException {
        // The destination comes before the source. Example: addMixFor("A", "B") sends
        // "pmx=1:0:0:1.0:B:A", and removeMixFor("A", "B") sends "pmx=0:0:0:0:B:A".
        sendMessage("pmx=1:0:0:" + level + ":" + dstCallId + ":" + srcCallId);
    }

    public void removeMixFor(String srcCallId, String dstCallId)
            throws IOException {
        sendMessage("pmx=0:0:0:0:" + dstCallId + ":" + srcCallId);
    }

    public void endCall(String callId) throws IOException {
        // The call's private mixes are removed before the bridge ends the call.
        removeAllMixes(callId);

        voiceBridgeConnection.endCall(callId);
    }

    public void transferCall(String callId) throws IOException {
        voiceBridgeConnection.transferCall(callId, conferenceId);

        /*
         * Apply the configured attenuation when speaking to this call.
         */
        if (Args.attenuationWhenSpeaking != 0) {
            // Skipped for 0, but negative values are sent, unlike placeCall, which applies only
            // values of 0 or more.
            sendMessage("attenuationWhenSpeaking=" +
            	Args.attenuationWhenSpeaking + ":" + callId);
        }
    }

    public void startInputTreatment(String callId, String treatment)
            throws IOException {
        // The treatment is started by placing a participant that has only a conference, a call id
        // and an input treatment, with no phone number. stopInputTreatment ends that call.
        CallParticipant cp = new CallParticipant();

        cp.setConferenceId(conferenceId);
        cp.setCallId(callId);
        cp.setInputTreatment(treatment);

        placeCall(cp);
    }

    public void restartInputTreatment(String callId)
            throws IOException {
        sendMessage("restartInputTreatment=" + callId);
    }

    public void stopInputTreatment(String callId) throws IOException {
        endCall(callId);
    }

    /**
     * This setter and the two DTMF setters below only log a send failure and do not throw it.
     */
    public void setDtmfVolume(int volume) {
        try {
            sendMessage("setDtmfVolume=" + volume);
        } catch (IOException e) {
            log("Can't set dtmf volume " + e.getMessage());
        }
    }

    public void setDtmfDuration(int duration) {
        try {
            sendMessage("setDtmfDuration=" + duration);
        } catch (IOException e) {
            log("Can't set dtmf duration " + e.getMessage());
        }
    }

    public void setDtmfPackets(int packets) {
        try {
            sendMessage("setDtmfPackets=" + packets);
        } catch (IOException e) {
            log("Can't set dtmf packets " + e.getMessage());
        }
    }

    public void sendDtmfKey(String callId, String key) throws IOException {
        sendMessage("sendDtmfKey=" + key + ":" + callId);
    }

    public void playTreatmentToCall(String callId, String treatment)
            throws IOException {
        voiceBridgeConnection.playTreatmentToCall(callId, treatment);
    }

    public void stopTreatmentToCall(String callId, String treatment)
            throws IOException {
        // When no treatment is named, only the call id is sent.
        if (treatment != null) {
            sendMessage("stopTreatmentToCall=" + callId + ":" + treatment);
        } else {
            sendMessage("stopTreatmentToCall=" + callId);
        }
    }

    public void playRingTone(String callId) throws IOException {
        // Private mixes are removed before the ring tone starts; stopRingTone names the same file.
        removeAllMixes(callId);

        voiceBridgeConnection.playTreatmentToCall(callId, "ring_tone.au");
    }

    public void stopRingTone(String callId) throws IOException {
        sendMessage("stopTreatmentToCall=" + callId + ":ring_tone.au");
    }

    private String getDate() {
        Calendar calendar = Calendar.getInstance();

        // Calendar.MONTH counts from 0, hence the +1. No field is zero-padded, so minute 7 appears
        // as "7", not "07".
        String date = (calendar.get(Calendar.MONTH) + 1) + ".";
        date += calendar.get(Calendar.DATE) + ".";
        date += calendar.get(Calendar.HOUR_OF_DAY) + ".";
        date += calendar.get(Calendar.MINUTE) + ".";
        date += calendar.get(Calendar.SECOND);

        return date;
    }

    public void doNotRecord(String callId, boolean doNotRecord)
            throws IOException {
        // The request is ignored; only a log line is written.
        log("For debugging, igroring doNotRecord for " + callId);
    }

    public void recordConference(boolean record)
            throws IOException {

        // Example: conferenceId "Show" starts recording with
        // "recordConference=true:Show:Show-<date>.au:Au", and stopping sends
        // "recordConference=false:Show".
        String fileName = conferenceId + "-" + getDate();

        if (record) {
            sendMessage("recordConference=true:" + conferenceId + ":"
                + fileName + ".au:Au");
        } else {
            sendMessage("recordConference=false:" + conferenceId);
        }
    }

    public void recordToCall(String callId)
            throws IOException {

        /*
         * recordToMember=true|false:callId:File:encoding
         */
        String filename = "To." + callId + "-" + getDate() + ".au";

        // "t" stands for true in the format above; the file name becomes "To.<callId>-<date>.au"
        // with Au encoding.
        sendMessage("recordToMember=t:" + callId + ":" + filename + ":Au");
    }

    public void recordFromCall(String callId)
            throws IOException {
        String fileName = "From." + callId + "-" + getDate() + ".au";

        sendMessage("recordFromMember=t:" + callId + ":" + fileName + ":Au");
    }

    /*
     * Softphone functions
     */
    public void recordReceivedAudio(String filename) throws IOException {
        // This method and the other softphone methods below throw IOException while no softphone
        // has been created.
        if (softphoneControl == null) {
            throw new IOException("softphoneControl is null!");
        }

        softphoneControl.recordReceivedAudio(filename);
    }

    public void stopRecordReceivedAudio() throws IOException {
        if (softphoneControl == null) {
            throw new IOException("softphoneControl is null!");
        }

        softphoneControl.stopRecordReceivedAudio();
    }

    public void recordSentAudio(String filename) throws IOException {
        if (softphoneControl == null) {
            throw new IOException("softphoneControl is null!");
        }

        softphoneControl.recordSentAudio(filename);
    }

    public void stopRecordSentAudio() throws IOException {
        if (softphoneControl == null) {
            throw new IOException("softphoneControl is null!");
        }

        softphoneControl.stopRecordSentAudio();
    }

    public void recordReceivedRtp(String filename) throws IOException {
        if (softphoneControl == null) {
            throw new IOException("softphoneControl is null!");
        }

        softphoneControl.recordReceivedRtp(filename);
    }

    public void recordIncomingCalls(boolean record) throws IOException {
        sendMessage("recordIncomingCalls=" + record);
    }

    public void recordIncomingCallTimeout(int timeout) throws IOException {
        // The timeout goes to the bridge under the key recordConferenceTimeout.
        sendMessage("recordConferenceTimeout=" + timeout);
    }

    public void getInputAndOutputDevices() throws IOException {
        if (softphoneControl == null) {
            throw new IOException("softphoneControl is null!");
        }

        softphoneControl.getInputAndOutputDevices();
    }

    /**
     * Turns the softphone's and the show mix monitor's perf monitors on or off together, then asks
     * the bridge for network info in both cases.
     */
    public void startPerfMonitor(boolean start) throws IOException {
        if (softphoneControl == null) {
            throw new IOException("softphoneControl is null!");
        }

        if (start) {
            softphoneControl.startPerfMonitor();
        } else {
            softphoneControl.stopPerfMonitor();
        }

        if (monitorShowMix != null) {
            if (start) {
                monitorShowMix.startPerfMonitor();
            } else {
                monitorShowMix.stopPerfMonitor();
            }
        }

        sendMessage("sendNetworkInfo");
    }

    public void setJitterBufferSize(boolean minSize, int size,
            boolean isShowMix) throws IOException {
        /*
         * Unless this is for the show mix, change the
         * size in the softphone.
         */
        if (!isShowMix) {
            // The call does nothing if the target softphone or show mix monitor is absent.
            if (softphoneControl != null) {
                softphoneControl.setJitterBufferSize(minSize, size);
            }
        } else {
            if (monitorShowMix != null) {
                monitorShowMix.setJitterBufferSize(minSize, size);
            }
        }
    }

    /**
     * Hide/Show the Softphone Dialog
     * @param visible
     */
    public void setVisible(boolean visible) throws IOException {
        // The monitor's visibility changes before the softphone check, so it still changes when
        // that check throws.
        if (monitorShowMix != null) {
            monitorShowMix.setVisible(visible);
        }

        if (softphoneControl == null) {
            throw new IOException("softphoneControl is null!");
        }

        // Nothing is done when the softphone is already in the wanted state.
        if (visible == softphoneControl.isVisible()) {
            return;
        }

        softphoneControl.setVisible(visible);
    }

    /**
     * Softphone Listener
     */

    public void softphoneVisible(boolean visible) {
    }

    public void softphoneMuted(boolean muted) {
    }

    public synchronized void softphoneConnected(boolean connected) {
        log("Softphone connected:  " + connected);

        // Only a successful connection clears the exited flag; a false report leaves it as it was.
        if (connected) {
            softphoneExited = false;
        }
    }

    public void testAudio() throws IOException {
        if (softphoneControl == null) {
            log("Can't test audio because softphone isn't running");
            return;
        }

        softphoneControl.testAudio();
    }

    /**
     * Return true if the softphone or the connection to the bridge is down.
     */
    public static boolean isNetworkDown() {
        // Reads only static state; voiceBridgeConnection must already be constructed.
        return softphoneExited || voiceBridgeConnection.isConnected() == false;
    }

    public void shutdown() {
        log("shutdown called!");
        // The flag is set first so that the timer task, restartSoftphone and the connect loop all
        // stop.
        shutdown = true;
        timer.cancel();

        // With shutdown already true, this stops the show mix monitor and does not start a new
        // one.
        monitorShowMix();

        if (softphoneControl != null) {
            softphoneControl.shutdown();
        }

        if (voiceBridgeConnection != null) {
            voiceBridgeConnection.disconnect();
        }
    }

    @SuppressWarnings("SynchronizeOnNonFinalField")
    public void softphoneExited() {
        log(Level.WARNING, "Softphone exited");

        // Marks the network as down for isNetworkDown until the next softphone reports connected.
        softphoneExited = true;

        // This softphone is detached first; restartSoftphone then ends the bridge call under this
        // client's id and starts a fresh one. The bridge call is ended before the restart.
        softphoneControl.removeSoftphoneListener(this);
        softphoneControl.removeMicrophoneInfoListener(this);

        try {
            endCall(DJJFrame.getMyCallId());
        } catch (IOException e) {
            log(Level.SEVERE, "Unable to end call " + DJJFrame.getMyCallId()
                + ":  " + e.getMessage());
        }

        restartSoftphone();
    }

    public void microphoneGainTooHigh() {
    }

    /**
     * Send a message to the voice bridge, terminated by a newline.
     *
     * @param message String
     * @throws IOException
     */
    public void sendMessage(String message) throws IOException {
        // One command per line on the bridge connection; a message that already ends with "\n"
        // does not get a second one.
        if (!message.endsWith("\n")) {
            message += "\n";
        }
        voiceBridgeConnection.sendMessage(message);
    }

    @SuppressWarnings("SynchronizeOnNonFinalField")
    public synchronized void connectToVoiceBridge() {

        boolean firstTime;

        synchronized (this) {
            // Check and set happen under the lock, so only one attempt runs. It returns at once on
            // shutdown, during another attempt, or when already connected.
            if (shutdown || isConnecting
                    || voiceBridgeConnection.isConnected()) {

                return;
            }
            isConnecting = true;
        }

        log("Trying to connect to the voice bridge...");

        firstTime = true;
        // There is no attempt limit. The loop blocks the caller until it connects or shutdown is
        // set, which also clears isConnecting.
        while (voiceBridgeConnection.isConnected() == false) {
            if (shutdown) {
                isConnecting = false;
                return;
            }
            // Each attempt starts from a disconnected connection. On failure the loop waits one
            // second and logs only the first failure.
            voiceBridgeConnection.disconnect();
            try {
                voiceBridgeConnection.connect();
            } catch (IOException ioe) {
                if (firstTime) {
                    firstTime = false;
                    log("Unable to connect to voice bridge, "
                        + "retrying once a second");
                }
                try {
                    // An interrupt is ignored and the retry loop continues.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
        }
        log("Connected to voice bridge.");

        // The password is the first line sent after connecting. A rejection arrives later as a
        // SHUTDOWN call status; a failed send exits with code 3.
        if (Args.bridgePassword != null) {
            log("Sending password to bridge");
            try {
                sendMessage(Args.bridgePassword);
            } catch (IOException e) {
                log(Level.SEVERE, "Unable to send password to bridge:  "
                    + e.getMessage());
                System.exit(3);
            }
        }

        // A value of -1 means not configured, so nothing is sent. This holds for this jitter
        // setting and the three below, and each failed send exits with code 3.
        if (Args.minJitterBufferSize != -1) {
            log("Sending minjitterbufferSize " + Args.minJitterBufferSize);
            try {
                sendMessage("minJb=" + Args.minJitterBufferSize);
            } catch (IOException e) {
                log(Level.SEVERE, "Unable to send minjb to bridge:  "
                    + e.getMessage());
                System.exit(3);
            }
        }

        if (Args.maxJitterBufferSize != -1) {
            log("Sending maxjitterbufferSize " + Args.maxJitterBufferSize);
            try {
                sendMessage("maxJb=" + Args.maxJitterBufferSize);
            } catch (IOException e) {
                log(Level.SEVERE, "Unable to send maxjb to bridge:  "
                    + e.getMessage());
                System.exit(3);
            }
        }

        if (Args.maxJitterBufferSilence != -1) {
            log("Sending maxjitterbufferSilence "
            	+ Args.maxJitterBufferSilence);

            try {
                sendMessage("maxJitterBufferSilence="
                	+ Args.maxJitterBufferSilence);
            } catch (IOException e) {
                log(Level.SEVERE, "Unable to send maxJitterBufferSilence to bridge:  "
                    + e.getMessage());
                System.exit(3);
            }
        }

        if (Args.jbFullAlgorithm != -1) {
            log("Sending jbFullAlgorithm " + Args.jbFullAlgorithm);

            try {
                sendMessage("jbFull=" + Args.jbFullAlgorithm);
            } catch (IOException e) {
                log(Level.SEVERE, "Unable to send jbFull to bridge:  "
                    + e.getMessage());
                System.exit(3);
            }
        }

        // The listener is told the bridge is up before the conference is set up; failures in the
        // setup below are only logged.
        bridgeConnectionListener.bridgeConnected(true);

        String encodedAudioQuality =
        	ConfigurationDialog.getEncodedAudioQuality(Args.
        	    conferenceAudioQuality);

        log("Conference audio quality " + encodedAudioQuality);

        try {
            // Any conference with this id is removed first, so the create starts from an empty
            // conference.
            sendMessage("rconf=" + conferenceId);	/* remove conference */
            sendMessage("createConference=" + conferenceId + ":"
                + encodedAudioQuality);

            sendMessage("whisperGroupOptions=" + conferenceId + ":"
                + conferenceId + ":noCommonMix=true");

            sendMessage("incomingConferenceId=IncomingConference:"
                + encodedAudioQuality);

            voiceBridgeConnection.monitorIncomingCalls(true);

            // The allowed user names are sent only when configured.
            if (Args.allowableIncomingUserNames != null) {
                sendMessage("allowableIncomingUserNames="
                	+ Args.allowableIncomingUserNames);
            }

            sendMessage("moc=true");
            sendMessage("allowShortNames=false");
            sendMessage("releaseCalls=t");

        } catch (IOException e) {
            log(Level.SEVERE, "Unable to create conference:  " + e.getMessage());
        }

        // Cleared so the timer can trigger later reconnects.
        isConnecting = false;
    }

    /**
     * MicrophoneInfoListener
     */
    public void microphoneData(String data) {
        // Forwards each microphone sample string to the frame's VU meter.
        DJJFrame.getInstance().micVuMeterData(data);
    }

    public void microphoneVolume(String data) {
    }

    public void printSoftphonePreferences() {
        if (softphoneControl != null) {
            softphoneControl.printPreferences();
        }
    }

    public void clearSoftphonePreferences() {
        if (softphoneControl != null) {
            softphoneControl.clearPreferences();
        }
    }

    public void setSoftphoneLogLevel(int logLevel) {
        if (softphoneControl != null) {
            softphoneControl.setLogLevel(logLevel);
        }
    }

    /**
     * Collects diagnostics. The softphone dumps its stack, a Log thread records audio for five
     * seconds and then restarts the softphone, and the bridge receives three query commands.
     */
    public void softphoneStackTrace() {
        if (softphoneControl != null) {
            softphoneControl.stackTrace();
        }

        new Log();

        try {
            sendMessage("gmd");
            sendMessage("swg");
            sendMessage("gcs");
        } catch (IOException ioe) {
            log(ioe.getMessage());
        }
    }

    /**
     * The constructor shows a non-modal dialog on the Swing event thread and starts the thread
     * itself, so creating a Log is enough to run the capture.
     */
    class Log extends Thread {
        private JFrame jFrame = new JFrame();

        public Log() {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    new MessageDialog(jFrame,
                        "Please keep talking while this dialog is visible."
                        + "\n\nThe softphone will automatically "
                        + "reconnect in 5 seconds.", false);
                }
            });
            start();
        }

        public void run() {
            String logDir = BackboneTalk.getLogDirPath();
            String date = DJJFrame.getDate();

            try {
                // The bridge log level is raised to 8 and received and sent audio are recorded,
                // with files in the log directory named by DJJFrame's date.
                sendMessage("logLevel=8");
                sendMessage("recordEverything=0");
                recordReceivedAudio(logDir
                    + File.separator + "Received-" + date + ".au");
                recordSentAudio(logDir
                    + File.separator + "Sent-" + date + ".au");
            } catch (IOException ioe) {
                log(ioe.getMessage());
            }

            try {
                // The five-second capture matches the dialog text; an interrupt just ends the wait
                // early.
                Thread.sleep(5 * 1000);
            } catch (InterruptedException e) {
            }

            jFrame.setVisible(false);

            try {
                // The bridge log level is restored to 3 and every recording started above is
                // stopped.
                sendMessage("logLevel=3");
                sendMessage("stopRecordEverything");
                stopRecordReceivedAudio();
                stopRecordSentAudio();
            } catch (IOException ioe) {
                log(ioe.getMessage());
            }

            // The softphone is restarted after the capture, as the dialog text says.
            restartSoftphone();
        }
    }
}
