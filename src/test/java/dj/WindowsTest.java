/*
 * Runs a logged-in Talent through menu items and windows in a fixed order, sharing one client and
 * bridge. The served configuration gains a watchdog port, 4 lines and mix labels. The menu items
 * cover Configure with Auto Login and Monitor Show Mix, Clear Phone Numbers, Check for Updates and
 * Restart Server. The last test drives the idle auto-shutdown through WatchDogJFrame. A
 * SecurityManager there turns System.exit into a recorded exception, so the test JVM keeps
 * running. The shutdown test must stay last, since it ends the client that the others need.
 */
package dj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.Permission;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.StandIns;
import stubs.VoiceBridge;

/**
 * Configure, Clear Phone Numbers, the version check, Restart Server and the idle auto-shutdown
 * of a logged-in Talent.  The auto-shutdown runs last: it shuts the client down.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class WindowsTest {

    private static Path webRoot;
    /**
     * Set from checkExit, which may run on another thread than the test.
     */
    private static final AtomicBoolean exitCalled = new AtomicBoolean();

    @BeforeAll
    static void start() throws Exception {
        TestSupport.freshHome();
        int port = TestSupport.freePortBlock();
        webRoot = TestSupport.startStandIns(port + 5, port);
        // The same port startStandIns gives the watchdog, firstServerPort + 7.
        Files.writeString(webRoot.resolve("BackboneTalk/CustomerConfig/demo_talent"),
            "-watchdogServerPort " + (port + 7) + "\n-numberOfLines 4\n-showMixInputs Mix In\n-showMixOutputs Mix Out\n",
            StandardOpenOption.APPEND);
        TestSupport.login(port + 5, "demo", "Tess", false);
        // Waits until the main window is up.
        TestSupport.button("Net Status");
    }

    @AfterAll
    static void allowExit() {
        // Removes the exit-blocking manager so the test run can end normally.
        System.setSecurityManager(null);
    }

    /**
     * Every menu bar component is cast to JMenu. Only items directly in each menu are searched,
     * not submenus; a missing item fails the test.
     */
    private static JMenuItem menuItem(String text) {
        for (Component menu : DJJFrame.getInstance().getJMenuBar().getComponents()) {
            for (Component item : ((JMenu) menu).getMenuComponents()) {
                if (item instanceof JMenuItem && text.equals(((JMenuItem) item).getText())) {
                    return (JMenuItem) item;
                }
            }
        }
        throw new AssertionError("No menu item " + text);
    }

    private static void menu(String text) {
        // onEdt waits until doClick has returned on the event thread.
        TestSupport.onEdt(menuItem(text)::doClick);
    }

    @Test
    @Order(1)
    void configureOkKeepsValuesForTheNextStart() {
        // The configured 4 lines must be shown as idle callers before the dialog is changed.
        TestSupport.waitFor("the configuration's 4 lines",
            () -> DJJFrame.getInstance().getCallers(CallerPanel.State.IDLE).size() == 4);
        menu("Configure");
        // The line count field is found by its current value, "4".
        JTextField lines = TestSupport.find(JTextField.class, t -> "4".equals(t.getText()));
        TestSupport.onEdt(() -> lines.setText("5"));
        TestSupport.click("Auto Login");
        TestSupport.click("Monitor Show Mix");
        TestSupport.click("OK");
        TestSupport.waitFor("the show mix at the bridge", () -> VoiceBridge.state().contains("\n  demo-SHOWMIX "));
        // Clearing Args and reloading shows the two choices were stored, not just left in memory.
        Args.noSignOn = false;
        Args.monitorShowMix = false;
        ConfigurationDialog.initializeArgs();
        assertTrue(Args.noSignOn && Args.monitorShowMix);
        // The new line count of 5 is expected to be applied to the running window as well.
        assertEquals(5, DJJFrame.getInstance().getCallers(CallerPanel.State.IDLE).size());
        TestSupport.onEdt(() -> new ConfigurationDialog(DJJFrame.getInstance(), false, true).dispose());
    }

    @Test
    @Order(2)
    void clearPhoneNumbersClearsTheStoredNumbers() {
        ConfigurationDialog.setIncomingPhoneNumbers("5550001,5550002");
        ConfigurationDialog.setOutgoingPhoneNumbers("5550003,5550004");
        ConfigurationDialog.setSMSNumbers("5550005");
        menu("Clear Phone Numbers");
        assertEquals("", ConfigurationDialog.getIncomingPhoneNumbers());
        assertEquals("", ConfigurationDialog.getOutgoingPhoneNumbers());
        assertEquals("", ConfigurationDialog.getSMSNumbers());
    }

    @Test
    @Order(3)
    void versionCheckReportsNewerAndEqualVersions() throws Exception {
        String[] version = Version.getVersion().split("[.]");
        // Raises the last part by one, so "1.2.3" gives "1.2.4"; a version with fewer than three
        // numeric parts would fail here.
        String newer = version[0] + "." + version[1] + "." + (Integer.parseInt(version[2]) + 1);
        Path folder = webRoot.resolve("BackboneTalk");
        Files.writeString(folder.resolve("BackboneTalk_" + newer + ".Linux"), "client");
        Files.writeString(folder.resolve("StableClientVersion.Linux"), newer + "\n");
        // Queued rather than run through onEdt, because doClick may not return while the dialog it
        // opens is showing (as with a modal dialog).
        SwingUtilities.invokeLater(menuItem("Check for Updates")::doClick);
        TestSupport.find(JTextArea.class, t -> t.getText().startsWith("New version " + newer + " is available"));
        TestSupport.click("Defer");

        // The stable version now equals the running one, so the check must report that the system
        // is up to date.
        Files.writeString(folder.resolve("StableClientVersion.Linux"), Version.getVersion() + "\n");
        SwingUtilities.invokeLater(menuItem("Check for Updates")::doClick);
        TestSupport.find(JTextArea.class, t -> t.getText().equals("Your system is up to date with " + Version.getVersion()));
        TestSupport.click("OK");
    }

    @Test
    @Order(4)
    void restartServerRestartsTheBridge() {
        menu("Restart Server");
        TestSupport.click("Restart");
        TestSupport.find(JLabel.class, l -> "Voice bridge restarted".equals(l.getText()));
        TestSupport.click("Close");
        // After the restart both the Talent's call and the show mix must be back at the bridge.
        TestSupport.waitFor("the Talent and the show mix back at the bridge", () ->
            VoiceBridge.state().contains("\n  DJ-demo ") && VoiceBridge.state().contains("\n  demo-SHOWMIX "));
    }

    @Test
    @Order(5)
    void autoShutdownAfterTheIdleTimeAndContinue() throws Exception {
        // checkPermission allows everything; checkExit records the call and throws, so System.exit
        // does not stop the JVM.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission permission) {
            }

            public void checkExit(int status) {
                exitCalled.set(true);
                throw new SecurityException("exit " + status);
            }
        });
        DJJFrame frame = DJJFrame.getInstance();
        // Call times set 70000 ms back are expected to exceed this timeout and bring up the idle
        // prompt.
        Args.autoShutdownTimeout = 1;
        TestSupport.onEdt(() -> new WatchDogJFrame(frame));
        setCallTimes(frame, System.currentTimeMillis() - 70000);
        AbstractButton continueButton = TestSupport.button("Continue");
        TestSupport.onEdt(continueButton::doClick);
        // Continue is expected to reset the last-call-ended time to now, within 5 seconds.
        assertTrue(System.currentTimeMillis() - frame.getTimeLastCallEnded() < 5000);
        Thread.sleep(2000);
        assertTrue(!continueButton.isShowing() && !exitCalled.get());

        // A ringing line counts as activity, so even with old call times no prompt may appear.
        StandIns.command("callin 5551001");
        TestSupport.waitFor("the ringing line", () -> !frame.getCallers(CallerPanel.State.RING).isEmpty());
        setCallTimes(frame, System.currentTimeMillis() - 70000);
        Thread.sleep(2000);
        assertTrue(!continueButton.isShowing());
        // Once the line is free again with old call times, the countdown and then the exit are
        // expected.
        StandIns.command("hangup 5551001");
        TestSupport.waitFor("the line to free", () -> frame.getCallers(CallerPanel.State.RING).isEmpty());
        setCallTimes(frame, System.currentTimeMillis() - 70000);
        TestSupport.find(JLabel.class, l -> String.valueOf(l.getText()).endsWith("shuts down in 5 seconds."));
        TestSupport.waitFor("shutdown", exitCalled::get);
    }

    /**
     * As if the last call had ended at that time.
     */
    private static void setCallTimes(DJJFrame frame, long ended) throws Exception {
        // Both times are moved back, so neither a recent start nor a recent end keeps the client
        // awake.
        for (String name : new String[] {"timeLastCallStarted", "timeLastCallEnded"}) {
            Field field = DJJFrame.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setLong(frame, ended);
        }
    }
}
