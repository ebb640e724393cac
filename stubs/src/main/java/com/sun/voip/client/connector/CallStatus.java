/*
 * Stand-in for the jVoiceBridge client library's CallStatus (outside code):
 * one status line of the voice bridge, parsed.
 * Form: SIPDialer/1.0 <code> <NAME> CallId='..' ConferenceId='..' CallInfo='..' <Key>='<value>' ...
 */
package com.sun.voip.client.connector;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CallStatus {

    private static final Pattern OPTION = Pattern.compile("(\\w+)='([^']*)'");

    private final String line;
    private final int code;
    private final Map<String, String> options = new HashMap<String, String>();

    public CallStatus(String line) {
        this.line = line;
        String[] tokens = line.trim().split("\\s+");
        int c = 0;
        try {
            c = Integer.parseInt(tokens[1]);
        } catch (RuntimeException e) {
        }
        code = c;
        Matcher m = OPTION.matcher(line);
        while (m.find()) {
            options.put(m.group(1), m.group(2));
        }
    }

    public int getCode() {
        return code;
    }

    public String getCallId() {
        return options.get("CallId");
    }

    public String getCallInfo() {
        return options.get("CallInfo");
    }

    public String getConferenceId() {
        return options.get("ConferenceId");
    }

    public String getDtmfKey() {
        return options.get("DTMFKey");
    }

    public String getOption(String key) {
        return options.get(key);
    }

    public String toString() {
        return line;
    }
}
