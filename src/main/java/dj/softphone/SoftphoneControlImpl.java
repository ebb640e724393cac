package dj.softphone;

import java.io.IOException;

/**
 * Starts and controls the local softphone program for one call.
 */
public class SoftphoneControlImpl {

    public SoftphoneControlImpl() {
    }

    public static void sendRecordings() {
    }

    public void addSoftphoneListener(SoftphoneListener listener) {
    }

    public void removeSoftphoneListener(SoftphoneListener listener) {
    }

    public void addMicrophoneInfoListener(MicrophoneInfoListener listener) {
    }

    public void removeMicrophoneInfoListener(MicrophoneInfoListener listener) {
    }

    public void callVoiceBridge(String callId, String localAddress, String phoneNumber,
            boolean isShowMix) throws IOException {
    }

    public String startSoftphone(String callId, String localAddress) throws IOException {
        return null;
    }

    public void stopSoftphone() {
    }

    public boolean isClosed() {
        return true;
    }

    public boolean isRestarting() {
        return false;
    }

    public void shutdown() {
    }

    public void printPreferences() {
    }

    public void clearPreferences() {
    }

    public void setLogLevel(int logLevel) {
    }

    public void stackTrace() {
    }

    public void recordReceivedAudio(String fileName) throws IOException {
    }

    public void stopRecordReceivedAudio() throws IOException {
    }

    public void recordSentAudio(String fileName) throws IOException {
    }

    public void stopRecordSentAudio() throws IOException {
    }

    public void recordReceivedRtp(String fileName) throws IOException {
    }

    public void getInputAndOutputDevices() throws IOException {
    }

    public void startPerfMonitor() throws IOException {
    }

    public void stopPerfMonitor() throws IOException {
    }

    public void setJitterBufferSize(boolean minSize, int size) throws IOException {
    }

    public boolean isVisible() {
        return false;
    }

    public void setVisible(boolean visible) throws IOException {
    }

    public void testAudio() throws IOException {
    }
}
