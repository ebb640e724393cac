/*
 * Drives one program run through its login window, with the three tests in a fixed order. First, a
 * configuration file holding an unknown option must show its error under the fields. Then customer
 * id "demo" must log in from the configuration served by the local web server. That login must set
 * the bridge ports from the block, and save the arguments and the customer id list under the home.
 * Last, Args.parseArgs must accept the autoHold and opus_48k options. The invalid-option test has
 * to run while the login window is still up, before test 2 logs in.
 */
package dj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JLabel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The login window against the web stand-in: one program run, as a user would try it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class LoginTest {

    private static Path home;
    /**
     * Base of a block where ports port..port+9 were free; the servers start at port and the web
     * server sits at port + 5.
     */
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        home = TestSupport.freshHome();
        port = TestSupport.freePortBlock();
        TestSupport.startStandIns(port + 5, port);
        // The program's own entry point, told only where to fetch configurations.
        BackboneTalk.main(new String[] {"-serverConfigURLList", "http://127.0.0.1:" + (port + 5)});
    }

    @Test
    @Order(1)
    void invalidOptionIsShownUnderTheFields() throws Exception {
        Path config = home.resolve("bad_config");
        Files.writeString(config, "-bridgeIP 127.0.0.1\n-noSuchOption 1\n");
        // A file URL is typed into the customer id field in place of an id, so the login reads
        // options from the file just written.
        TestSupport.enterLogin(config.toUri().toString().replace("file:/", "file:///"), "Alice", false);
        // find polls for up to 30 seconds until such a label is showing.
        JLabel error = TestSupport.find(JLabel.class, l -> l.getText() != null
            && l.getText().contains("Invalid argument -noSuchOption"));
        assertTrue(error.isShowing());
    }

    @Test
    @Order(2)
    void demoIsFetchedAndSaved() throws Exception {
        TestSupport.enterLogin("demo", "Alice", false);
        // Args.name is the polled sign that the login has finished.
        TestSupport.waitFor("the login", () -> "Alice".equals(Args.name));
        assertEquals("demo", Args.conferenceId);
        // The served files name this port as firstServerPort. The test expects SIP at that port,
        // bridge control at +2 and echo at +4.
        assertEquals(port, Args.bridgeSIPPort);
        assertEquals(port + 2, Args.bridgeControlPort);
        assertEquals(port + 4, Args.echoServerPort);
        assertTrue(Args.allowTalkbackToDJ);
        String saved = Files.readString(home.resolve("BackboneTalk/SavedArguments"));
        assertTrue(saved.contains("-conferenceId demo"), saved);
        // The id just used is expected first in the stored id list.
        assertTrue(Files.readString(home.resolve("BackboneTalk/.CustomerIdList")).startsWith("demo"));
    }

    @Test
    @Order(3)
    void documentedAutoHoldAndOpus48kOptionsAreTaken() throws Exception {
        // Options come as name/value pairs in one array, as on a command line.
        Args.parseArgs(new String[] {"-autoHold", "true", "-audioQuality", "opus_48k", "-conferenceAudioQuality", "opus_48k"});
        assertTrue(Args.autoHold);
        // opus_48k is expected to map to the encoded form "opus/48000/1" (48000 Hz, one channel).
        assertEquals("opus/48000/1", ConfigurationDialog.getEncodedAudioQuality(Args.conferenceAudioQuality));
    }
}
