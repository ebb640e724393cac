package dj;

import dj.softphone.SoftphoneControlImpl;

import java.io.IOException;
import java.net.InetAddress;

/**
 * A second softphone, on the show mix devices (Args.showMixMicrophone/Speaker), that joins
 * the conference as <conf>-SHOWMIX so the on-air mix can be monitored.
 */
public class MonitorShowMix {

    private final SoftphoneControlImpl softphoneControl = new SoftphoneControlImpl();
    private String callId = Args.conferenceId + "-SHOWMIX";

    public MonitorShowMix(BridgeConnector bridgeConnector) throws IOException {
        InetAddress localAddress = DJJFrame.getLocalAddress();
        if (localAddress == null) {
            throw new IOException("Unable to determine local IP address!");
        }

        String phoneNumber = "sip:" + callId + "@" + Args.bridgeIP + ":" + Args.bridgeSIPPort
            + " c=*" + Args.conferenceId + " callId=" + callId;

        DJJFrame.log("Show mix softphone calling " + phoneNumber);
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
}
