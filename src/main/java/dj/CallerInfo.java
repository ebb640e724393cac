/*
 * A mutable record of one line's caller state. Fields are public and set directly or through the
 * full constructor, which turns a callId that is empty or "null" into null and falls back to a
 * default payload. initialize resets everything to idle values, and setBusy changes only the state
 * and the busy flag. toString prints each field but blanks caller details when the state is IDLE
 * or BUSY, and shows elapsed time as hh:mm:ss.
 */
package dj;

import java.util.Date;

public class CallerInfo {

    public String stateString;
    public String lineId;
    public String callId;
    public String name;
    public String location;
    public String topic;
    public boolean blackListed;
    public String phoneNumber;
    /**
     * Milliseconds since the epoch, since toString passes it to Date. 0 means no call has started,
     * and toString then omits the times.
     */
    public long startTime;
    public int volume;
    public boolean isBusy;
    /**
     * RTP payload text in the form encoding/clock rate/channels. The constructor and initialize
     * restore it whenever no usable value is given.
     */
    public String payload = "PCMU/8000/1";
    /**
     * Milliseconds; toString divides it by 1000 before splitting it into hours, minutes and
     * seconds.
     */
    public long elapsedTime;


    public CallerInfo() {
        initialize();
    }

    public CallerInfo(String stateString, String lineId, String callId, String name, String location, String topic, boolean blackListed, String phoneNumber, long startTime, int volume, boolean isBusy, String payload) {
        this.stateString = stateString;
        this.lineId = lineId;
        // A callId that is empty or the text "null" is stored as null. A null callId stays null.
        if (callId != null && (callId.length() == 0 || callId.equals("null"))) callId = null;
        this.callId = callId;
        this.name = name;
        this.location = location;
        this.topic = topic;
        this.blackListed = blackListed;
        this.phoneNumber = phoneNumber;
        this.startTime = startTime;
        this.volume = volume;
        this.isBusy = isBusy;
        if (payload == null || payload.length() == 0 || payload.equals("null")) {
            this.payload = "PCMU/8000/1";
        } else {
            this.payload = payload;
        }
    }

    /**
     * Returns the record to its idle values, with volume at 50 and no call in progress.
     */
    public void initialize() {
        stateString = "IDLE";
        lineId = "";
        callId = null;
        name = "";
        location = "";
        topic = "";
        blackListed = false;
        phoneNumber = "";
        startTime = 0;
        volume = 50;
        isBusy = false;
        payload = "PCMU/8000/1";
        elapsedTime = 0;
    }

    /**
     * Caller details stay in the fields; toString simply hides them while the state is BUSY.
     */
    public void setBusy() {
        stateString = "BUSY";
        isBusy = true;
    }

    @Override
    public String toString() {
        String s = ", startTime=";
        // With no start time, or in the IDLE or BUSY state, both labels are printed with empty
        // values.
        if (startTime == 0 || stateString.equals("IDLE") || stateString.equals("BUSY")) {
            s += ", elapsedTime=";
        } else {
            s += new Date(startTime).toString();
            // For example, 3725000 ms gives 3725 s: 1 hour, leaving 125 s, which is 2 minutes and
            // 5 seconds, so "01:02:05". Hours above 99 print with more digits.
            long elapsedSeconds = elapsedTime / 1000;
            long hours = elapsedSeconds / 3600;
            elapsedSeconds = elapsedSeconds % 3600;
            long minutes = elapsedSeconds / 60;
            elapsedSeconds = elapsedSeconds % 60;
            String h = String.valueOf(hours);
            if (hours < 10) h = "0" + h;
            String m = String.valueOf(minutes);
            if (minutes < 10) m = "0" + m;
            String seconds = String.valueOf(elapsedSeconds);
            if (elapsedSeconds < 10) seconds = "0" + seconds;
            s += ", elapsedTime=" + h + ":" + m + ":" + seconds;
        }
        String callId = this.callId;
        String payload = this.payload;
        String name = this.name;
        String location = this.location;
        String topic = this.topic;
        String phoneNumber = this.phoneNumber;
        // Only local copies are blanked, so the fields keep their values.
        if (stateString.equals("IDLE") || stateString.equals("BUSY")) {
            callId = "";
            name = "";
            location = "";
            topic = "";
            phoneNumber = "";
            payload = "";
        }
        return "stateString=" + stateString + ", lineId=" + lineId + ", callId=" + callId + ", name=" + name + ", blackListed=" + blackListed + ", phoneNumber=" + phoneNumber + ", location=" + location + ", topic=" + topic + s + ", volume=" + volume + ", isBusy=" + isBusy + ", payload=" + payload;
    }
}
