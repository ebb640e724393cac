package dj;

/**
 * Tests the network to the voice bridge and reports through DJJFrame.setBadNetwork().
 */
public class NetworkTester {

    public NetworkTester() {
    }

    public NetworkTester(int bridgeRTPPort) {
    }
}
