package dj.softphone;

/**
 * Told of the state of the softphone program.
 */
public interface SoftphoneListener {
    void softphoneVisible(boolean visible);

    void softphoneMuted(boolean muted);

    /**
     * Called only on a change, never twice in a row with the same value.
     */
    void softphoneConnected(boolean connected);

    void softphoneExited();

    void microphoneGainTooHigh();
}
