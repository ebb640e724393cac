/*
 * Builds a home whose SavedArguments is the served demo_talent text with the conference id changed
 * to "saved". It then deletes the served file, so fetching demo cannot succeed, and logs in with
 * "*". Getting conference id "saved" shows where the settings came from. The id list set
 * beforehand must still begin with "demo".
 */
package dj;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Customer id "*" logs in from the copy of the configuration that an earlier login saved, fetching none.
 */
public class SavedLoginTest {

    @Test
    void starLogsInFromTheSavedConfiguration() throws Exception {
        Path home = TestSupport.freshHome();
        int port = TestSupport.freePortBlock();
        Path webRoot = TestSupport.startStandIns(port + 5, port);
        String served = Files.readString(webRoot.resolve("BackboneTalk/CustomerConfig/demo_talent"));
        // With the served file gone, only the saved copy can supply the settings.
        Files.delete(webRoot.resolve("BackboneTalk/CustomerConfig/demo_talent"));
        Files.createDirectories(home.resolve("BackboneTalk"));
        Files.writeString(home.resolve("BackboneTalk/SavedArguments"),
            served.replace("-conferenceId demo", "-conferenceId saved"));
        // Seeded so the test can check that logging in with "*" does not push itself to the front
        // of the list.
        ConfigurationDialog.setCustomerIdList("demo");

        TestSupport.login(port + 5, "*", "Bob", false);
        TestSupport.waitFor("the login", () -> "Bob".equals(Args.name));
        assertEquals("saved", Args.conferenceId);
        assertEquals(port, Args.bridgeSIPPort);
        assertEquals("demo", ConfigurationDialog.getCustomerIdList()[0]);
    }
}
