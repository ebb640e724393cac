/*
 * Logs a Talent in with -softphoneLogLevel 5 appended to the served configuration. It waits for
 * DJJFrame's private myCallEstablished flag, then kills the one child process whose command line
 * contains stubs.Softphone. Status listener events must then show the call ending with code 299
 * and coming back with 200. A new softphone process with a different pid must appear, and the log
 * must record the level being sent twice, once to each softphone.
 */
package dj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.sun.voip.client.connector.CallStatus;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Talent's softphone (a child process) joins the conference, and is started again when it dies.
 */
public class SoftphoneTest {

    @BeforeAll
    static void start() throws Exception {
        TestSupport.freshHome();
        int port = TestSupport.freePortBlock();
        Files.writeString(TestSupport.startStandIns(port + 5, port).resolve("BackboneTalk/CustomerConfig/demo_talent"),
            "-softphoneLogLevel 5\n", StandardOpenOption.APPEND);
        TestSupport.login(port + 5, "demo", "Alice", false);
    }

    /**
     * Reads a private field by reflection; it is false until DJJFrame has an instance.
     */
    private static boolean myCallEstablished() {
        try {
            java.lang.reflect.Field field = DJJFrame.class.getDeclaredField("myCallEstablished");
            field.setAccessible(true);
            return DJJFrame.getInstance() != null && field.getBoolean(DJJFrame.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static List<ProcessHandle> softphones() {
        // descendants() includes children of children; a process whose command line cannot be read
        // counts as an empty string and is left out.
        return ProcessHandle.current().descendants().filter(p -> p.isAlive()
            && p.info().commandLine().orElse("").contains("stubs.Softphone")).collect(Collectors.toList());
    }

    @Test
    void softphoneExitIsFollowedByARestart() throws Exception {
        TestSupport.waitFor("my call established", SoftphoneTest::myCallEstablished);
        List<ProcessHandle> before = softphones();
        assertEquals(1, before.size());

        // Copy-on-write because the listener adds from another thread while the polling lambda
        // iterates.
        List<CallStatus> statuses = new CopyOnWriteArrayList<CallStatus>();
        // Registered before the kill so the ending and re-establishing statuses are not missed.
        DJJFrame.getInstance().getMixManager().getBridgeConnector().addCallStatusListener(statuses::add);
        before.get(0).destroy();

        String myCallId = DJJFrame.getMyCallId();
        TestSupport.waitFor("my call ended and established again", () -> {
            // Remembers whether a 299 (ended) for this call has been seen. A 200 counts only after
            // one, so the first establishment does not satisfy the wait.
            int ended = -1;
            for (int i = 0; i < statuses.size(); i++) {
                CallStatus status = statuses.get(i);
                if (myCallId.equals(status.getCallId())) {
                    if (status.getCode() == 299) {
                        ended = i;
                    } else if (status.getCode() == 200 && ended >= 0) {
                        return true;
                    }
                }
            }
            return false;
        });
        // The flag is awaited again so the new softphone is fully in the call before counting
        // processes.
        TestSupport.waitFor("my call established", SoftphoneTest::myCallEstablished);
        List<ProcessHandle> after = softphones();
        assertEquals(1, after.size());
        assertNotEquals(before.get(0).pid(), after.get(0).pid());
        // With limit -1, split keeps trailing empty pieces, so the number of pieces is occurrences
        // + 1. Three pieces means exactly two log lines: "a X b X" gives "a ", " b " and "".
        TestSupport.waitFor("the log level sent to both", () -> logText().split("Log level set to 5", -1).length == 3);
    }

    private static String logText() {
        try {
            return Files.readString(Paths.get(BackboneTalk.getLogFilePath()));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
