/*
 * Adds topic, call direction, start time and duration to a phone book entry. Each shorter
 * constructor passes its defaults to the full constructor, which fills missing values: empty or
 * missing times and durations become a single space, and start times lose any fractional part.
 * toString lists every field and marks the call as incoming or outgoing.
 */
package dj;

public class CallLogEntry extends PhoneBookEntry {

    public String topic;
    public boolean incoming;
    public String startTime;
    public String duration;


    /**
     * Defaults are an empty location, not blacklisted, no topic and outgoing.
     */
    public CallLogEntry(String name, String phoneNumber) {
        this(name, phoneNumber, "", false, "", false, "", "");
    }

    public CallLogEntry(PhoneBookEntry entry) {
        this(entry.name, entry.phoneNumber, entry.location, entry.blackListed);
    }

    public CallLogEntry(String name, String phoneNumber, String location, boolean blackListed) {
        this(name, phoneNumber, location, blackListed, "", false, "", "");
    }

    public CallLogEntry(String name, String phoneNumber, String location, boolean blackListed, String topic) {
        this(name, phoneNumber, location, blackListed, topic, false, "", "");
    }

    /**
     * A null topic becomes "" before PhoneBookEntry.clean is applied. A start time that is null or
     * empty, or a duration that is null or empty, becomes " ". The start time is cut at its first
     * dot, so "10:15:42.875" gives "10:15:42".
     */
    public CallLogEntry(String name, String phoneNumber, String location, boolean blackListed, String topic, boolean incoming, String startTime, String duration) {
        super(name, phoneNumber, location, blackListed);
        if (topic == null) topic = "";
        if (startTime == null || startTime.length() == 0) startTime = " ";
        int ix = startTime.indexOf(".");
        if (ix > 0) startTime = startTime.substring(0, ix);
        if (duration == null || duration.length() == 0) duration = " ";
        this.topic = PhoneBookEntry.clean(topic);
        this.incoming = incoming;
        this.startTime = startTime;
        this.duration = duration;
    }

    @Override
    public String toString() {
        return "name=" + name + " phoneNumber " + phoneNumber + " location " + location + " blackListed " + blackListed + " topic " + topic + (incoming ? "(incoming)" : "(outgoing)") + " startTime " + startTime + " duration " + duration;
    }
}
