/*
 * Shared by the stand-ins: the calls that the voice bridge stand-in reported ended,
 * which the VoIP API stand-in answers CDR and CDR_SUMMARY from.
 */
package stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CallRecords {

    public static class Call {
        public final String conferenceId;
        public final String number;
        public final long startMillis;
        public final int durationSeconds;

        Call(String conferenceId, String number, long startMillis, int durationSeconds) {
            this.conferenceId = conferenceId;
            this.number = number;
            this.startMillis = startMillis;
            this.durationSeconds = durationSeconds;
        }
    }

    private static final List<Call> calls = new CopyOnWriteArrayList<Call>();

    private CallRecords() {
    }

    public static void add(String conferenceId, String number, long startMillis, int durationSeconds) {
        calls.add(new Call(conferenceId, number, startMillis, durationSeconds));
    }

    /**
     * @return the calls of the conference that started in [fromMillis, toMillis)
     */
    public static List<Call> between(String conferenceId, long fromMillis, long toMillis) {
        List<Call> result = new ArrayList<Call>();
        for (Call call : calls) {
            if (call.conferenceId.equals(conferenceId) && call.startMillis >= fromMillis
                    && call.startMillis < toMillis) {
                result.add(call);
            }
        }
        return result;
    }
}
