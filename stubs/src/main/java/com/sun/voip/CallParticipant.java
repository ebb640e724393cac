/*
 * Stand-in for the jVoiceBridge library's CallParticipant (outside code): the
 * settings of one call, written as the bridge's call set-up request.
 */
package com.sun.voip;

import java.util.LinkedHashMap;
import java.util.Map;

public class CallParticipant {

    private final Map<String, String> settings = new LinkedHashMap<String, String>();

    public CallParticipant() {
    }

    private void set(String key, Object value) {
        settings.put(key, String.valueOf(value));
    }

    public void setPhoneNumber(String phoneNumber) {
        set("phoneNumber", phoneNumber);
    }

    public void setName(String name) {
        set("name", name);
    }

    public void setConferenceId(String conferenceId) {
        set("conferenceId", conferenceId);
    }

    public void setCallId(String callId) {
        set("callId", callId);
    }

    public void setVoiceDetection(boolean voiceDetection) {
        set("voiceDetection", voiceDetection);
    }

    public void setAttenuationWhenSpeaking(int attenuation) {
        set("attenuationWhenSpeaking", attenuation);
    }

    public void setCallTimeout(int callTimeout) {
        set("callTimeout", callTimeout);
    }

    public void setCallEstablishedTreatment(String treatment) {
        set("callEstablishedTreatment", treatment);
    }

    public void setInputTreatment(String treatment) {
        set("inputTreatment", treatment);
    }

    /**
     * The call set-up request: one key=value line for each setting, then an empty line.
     */
    public String getCallSetupRequest() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : settings.entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        return sb.append('\n').toString();
    }

    public String toString() {
        return settings.toString();
    }
}
