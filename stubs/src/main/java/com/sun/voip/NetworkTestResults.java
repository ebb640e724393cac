/*
 * Stand-in for the jVoiceBridge library's NetworkTestResults (outside code).
 */
package com.sun.voip;

public class NetworkTestResults {
    public int packetsSent;
    public int packetsReceived;
    /** Standard deviation of the round trip times in ms. */
    public double stddev;
    /** Round trip time of each echoed packet in ms. */
    public long[] elapsedTimes;
}
