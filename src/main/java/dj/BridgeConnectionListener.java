package dj;

/**
 * Told when the connection to the voice bridge comes up or goes down.
 */
public interface BridgeConnectionListener {
    void bridgeConnected(boolean isConnectedToBridge);
}
