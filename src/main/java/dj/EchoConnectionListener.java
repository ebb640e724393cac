/*
 * Declares the callbacks through which each kind of echo server message reaches the client. They
 * cover the connection coming up, per-caller-panel call state, chat, configuration and toggles,
 * and volumes. They also cover phone book and call log entries, special calls, jitter buffer
 * replies, duplicates and shutdown requests. Each message kind has its own method; the interface
 * holds no state.
 */
package dj;

import java.util.ArrayList;

/**
 * Told of the messages received from the echo server.
 */
public interface EchoConnectionListener {
    void echoConnected();

    void setName(String name);

    void setLocalState(String state, int callerPanelId);

    /**
     * phoneInfo carries the shared phone book as tab-separated lines, in the form
     * PhoneBookDialog's constructor parses.
     */
    void connected(boolean isScreener, String callId, boolean busyAll,
        boolean record, int airMonitorVolume, String phoneInfo);

    void disconnected(boolean isScreener, String callId, String reason);

    void established(String callId);

    void chatLine(String name, String line);

    void setConfigurationInfo(String mainId, String guestId,
        boolean autoAir, boolean autoHold, boolean allowTalkback,
        boolean allowTalkbackToDJ, boolean allowTalkbackToHQ,
        boolean allowTalkbackToLQ, boolean autoConference);

    void dial(String callId, int callerPanelId);

    void talk(boolean isTalking);

    void listen(boolean isListening);

    void micVolume(int micVolume, boolean isScreener);

    void handleSpecialCall(SpecialCall specialCall, boolean callStarted,
        boolean sendToEchoServer);

    void updateSpecialCallList(ArrayList<SpecialCall> specialCalls);

    void sendCallerInfo(int callerPanelId);

    void setCallerInfo(int callerPanelId, CallerInfo callerInfo);

    void callerVolume(int callerPanelId, int volume);

    void monitorVolume(int monitorVolume);

    void numberOfLines(int numberOfLines);

    void busyAll(boolean busyAll);

    void autoAir(boolean autoAir);

    void autoHold(boolean autoHold);

    void record(boolean record);

    void setAttenuation(int attenuation);

    void setOffThresh(int offThresh);

    void dump(boolean dump);

    void addPhoneBookEntry(PhoneBookEntry entry);

    /**
     * An entry is identified by its name and number together, the same pair PhoneBookDialog
     * matches on.
     */
    void removePhoneBookEntry(String name, String phoneNumber);

    void addCallLogEntry(CallLogEntry entry);

    void duplicate();

    void shutdownRequest();

    void setJitterBufferSize(String response, boolean isMin,
        int jbSize, boolean isScreener, boolean isShowMix);
}
