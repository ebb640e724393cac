/*
 * Stand-in for the jVoiceBridge client library's CallStatusListener (outside code).
 */
package com.sun.voip.client.connector;

public interface CallStatusListener {
    void callStatusChanged(CallStatus status);
}
