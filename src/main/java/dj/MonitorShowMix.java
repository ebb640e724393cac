package dj;

import dj.softphone.SoftphoneControlImpl;
import dj.softphone.SoftphoneListener;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A second softphone, on the show mix devices (Args.showMixMicrophone/Speaker), that joins
 * the conference as <conf>-SHOWMIX so the on-air mix can be monitored.
 */
public class MonitorShowMix implements SoftphoneListener {

    private final BridgeConnector bridgeConnector;
    private final SoftphoneControlImpl softphoneControl = new SoftphoneControlImpl();
    /**
     * Starts as <conf>-SHOWMIX; setCallId replaces it with the bridge's call id.
     */
    private String callId = Args.conferenceId + "-SHOWMIX";

    public MonitorShowMix(BridgeConnector bridgeConnector) throws IOException {
        this.bridgeConnector = bridgeConnector;

        InetAddress localAddress = DJJFrame.getLocalAddress();
        // Fails before any softphone is started.
        if (localAddress == null) {
            throw new IOException("Unable to determine local IP address!");
        }

        // E.g. conference 7, bridge host H, SIP port 5060 gives "sip:7-SHOWMIX@H:5060 c=*7
        // callId=7-SHOWMIX".
        String phoneNumber = "sip:" + callId + "@" + Args.bridgeIP + ":" + Args.bridgeSIPPort
            + " c=*" + Args.conferenceId + " callId=" + callId;

        DJJFrame.log("Show mix softphone calling " + phoneNumber);
        // The listener is added before the call so an early exit is still seen.
        softphoneControl.addSoftphoneListener(this);
        softphoneControl.callVoiceBridge(callId, localAddress.getHostAddress(), phoneNumber, true);
    }

    /**
     * The bridge's call id of the show mix call, once it is established.
     */
    public void setCallId(String callId) {
        DJJFrame.log("Show mix call id " + callId);
        this.callId = callId;
    }

    public void stop() {
        DJJFrame.log("Stopping show mix softphone " + callId);
        softphoneControl.stopSoftphone();
    }

    public void startPerfMonitor() throws IOException {
        softphoneControl.startPerfMonitor();
    }

    public void stopPerfMonitor() throws IOException {
        softphoneControl.stopPerfMonitor();
    }

    public void setJitterBufferSize(boolean minSize, int size) throws IOException {
        softphoneControl.setJitterBufferSize(minSize, size);
    }

    public void setVisible(boolean visible) throws IOException {
        softphoneControl.setVisible(visible);
    }

    /**
     * The show mix softphone ended by itself (e.g. the bridge restarted): start a new one
     * after the 5 seconds the main softphone also waits.
     */
    public void softphoneExited() {
        DJJFrame.log("Show mix softphone exited, restarting it");
        // A daemon timer, so a pending restart doesn't keep the program alive.
        new Timer(true).schedule(new TimerTask() {
            public void run() {
                bridgeConnector.monitorShowMix();
            }
        }, 5000);
    }

    /**
     * Visibility, mute, connection and gain events need no action for the monitor.
     */
    public void softphoneVisible(boolean visible) {
    }

    public void softphoneMuted(boolean muted) {
    }

    public void softphoneConnected(boolean connected) {
    }

    public void microphoneGainTooHigh() {
    }
}
