package dj;

import java.io.IOException;

/**
 * A second softphone that joins the conference as <conf>-SHOWMIX to monitor the on-air mix.
 */
public class MonitorShowMix {

    public MonitorShowMix(BridgeConnector bridgeConnector) throws IOException {
    }

    public void setCallId(String callId) {
    }

    public void stop() {
    }

    public void startPerfMonitor() throws IOException {
    }

    public void stopPerfMonitor() throws IOException {
    }

    public void setJitterBufferSize(boolean minSize, int size) throws IOException {
    }

    public void setVisible(boolean visible) throws IOException {
    }
}
