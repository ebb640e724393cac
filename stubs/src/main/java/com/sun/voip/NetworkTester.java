/*
 * Stand-in for the jVoiceBridge library's NetworkTester (outside code).
 */
package com.sun.voip;

public class NetworkTester {

    private final NetworkTestResults results = new NetworkTestResults();

    public NetworkTester(String host, int port, int packets) {
    }

    public NetworkTestResults getNetworkTestResults() {
        return results;
    }
}
