/*
 * Holds one contact, with a name, a number or SIP address, a location and a blacklist flag. Each
 * text field is normalized when it is built so that it can be stored in '+'-separated lines.
 * Ordering, equality and hashing all use the name and number joined together and compared without
 * regard to case. equalsExactly also checks location and the flag.
 */
package dj;

public class PhoneBookEntry implements Comparable {

    public String name;
    public String phoneNumber;
    public String location;
    public boolean blackListed;

    /**
     * Only location is defaulted when null. name and phoneNumber must be non-null because clean
     * calls String methods on them.
     */
    public PhoneBookEntry(String name, String phoneNumber, String location, boolean blackListed) {
        if (location == null) {
            location = "";
        }
        this.name = clean(name);
        this.phoneNumber = cleanPhoneNumber(phoneNumber);
        this.location = clean(location);
        this.blackListed = blackListed;
    }

    protected void clean() {
        name = clean(name);
        phoneNumber = cleanPhoneNumber(phoneNumber);
        location = clean(location);
    }

    /**
     * Quotes become spaces and '+' is removed, then the result is trimmed; for example ` "Bob"+ `
     * becomes `Bob`. This keeps the field from breaking the '+'-delimited line layout.
     */
    static public String clean(String v) {
        v = v.replaceAll("['\"]", " ");
        v = v.replaceAll("[+]", ""); // Because we use '+' as a delimiter
        return v.trim();
    }

    static public String cleanPhoneNumber(String pn) {
        pn = clean(pn);
        // Only values without '@' or ':' are treated as dialable numbers. Example: "+1 (555)
        // 123-4567" loses the '+' in clean, then '(', ')' and '-' here, then the spaces, giving
        // "15551234567"; that is 11 digits starting with 1, so it becomes "5551234567".
        if (pn.indexOf("@") < 0 && pn.indexOf(":") < 0) { // phone number, not sip address
            pn = pn.replaceAll("[.()+-]", "");
            pn = pn.replaceAll(" ", "");
            if (pn.length() == 11 && pn.startsWith("1")) {
                pn = pn.substring(1);
            }
        }
        return pn.trim();
    }

    @Override
    public int compareTo(Object o) {
        final PhoneBookEntry other = (PhoneBookEntry) o;
        final String thisKey = name + phoneNumber;
        final String otherKey = other.name + other.phoneNumber;
        return thisKey.compareToIgnoreCase(otherKey);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PhoneBookEntry)) {
            return false;
        }
        final PhoneBookEntry other = (PhoneBookEntry) o;
        final String thisKey = name + phoneNumber;
        final String otherKey = other.name + other.phoneNumber;
        return thisKey.equalsIgnoreCase(otherKey);
    }

    @Override
    public int hashCode() {
        // Lowercasing the same key used by equals makes entries that differ only in letter case
        // hash alike, as HashMap needs for equal objects.
        return (name + phoneNumber).toLowerCase().hashCode();
    }

    /**
     * Only the name is compared without regard to case; number, location and flag must match
     * exactly.
     */
    public boolean equalsExactly(PhoneBookEntry other) {
        return name.equalsIgnoreCase(other.name)
                && phoneNumber.equals(other.phoneNumber)
                && location.equals(other.location)
                && blackListed == other.blackListed;
    }

    @Override
    public String toString() {
        String ans = "name=" + name;
        ans += " phoneNumber " + phoneNumber;
        ans += " location " + location;
        ans += " blackListed " + blackListed;
        return ans;
    }

    /**
     * The copy goes through the constructor, so its fields are cleaned again rather than copied
     * bit for bit.
     */
    @Override
    public Object clone() {
        return new PhoneBookEntry(name, phoneNumber, location, blackListed);
    }
}
