/*
 * Pairs a call id with one of two special kinds; toString renders it as id, colon, kind.
 */
package dj;

/**
 * Represents special callers such as TalkBack.
 */
public class SpecialCall {
    public enum Type { SHOWMIX, TALKBACK };

    public String callId;
    public Type type;

    public SpecialCall(String callId, Type type) {
        this.callId = callId;
        this.type = type;
    }

    public String toString() {
        return callId + ": " + type;
    }

}
