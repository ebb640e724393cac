package dj;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import stubs.StandIns;

/**
 * Shared by the tests: an own user.home and preferences root, free loopback ports,
 * the stand-ins, and finding and driving the program's windows.
 */
public class TestSupport {

    private TestSupport() {
    }

    /**
     * Points user.home and the preferences root at a new folder; call before the program's classes run.
     */
    public static Path freshHome() throws IOException {
        // Created under java.io.tmpdir explicitly.
        Path home = Files.createTempDirectory(Paths.get(System.getProperty("java.io.tmpdir")), "bt-home");
        System.setProperty("user.home", home.toString());
        // Points the preferences store under this home, so settings stored by one test class do
        // not carry over to the next.
        System.setProperty("java.util.prefs.userRoot", home.resolve("prefs").toString());
        return home;
    }

    /**
     * @return N such that TCP ports N..N+9 and UDP port N are free on this machine
     */
    public static int freePortBlock() {
        // Starts at a block derived from the pid, so JVMs running at the same time probe different
        // blocks first; pid 12345 gives 20000 + 345 × 10 = 23450.
        for (int base = 20000 + (int) (ProcessHandle.current().pid() % 1000) * 10; ; base += 10) {
            try {
                for (int port = base; port < base + 10; port++) {
                    // Binding and closing shows only that the port was free at that moment.
                    new ServerSocket(port).close();
                }
                new DatagramSocket(base).close();
                return base;
            } catch (IOException e) {
            }
        }
    }

    /**
     * Starts the stand-ins on loopback: the web stand-in on webPort, serving a copy of stubs/web
     * whose configurations name firstServerPort; the servers from firstServerPort, the watchdog
     * on firstServerPort + 7.
     * @return the web root, where a test may change the served files
     */
    public static Path startStandIns(int webPort, int firstServerPort) throws IOException {
        Path webRoot = Files.createTempDirectory("bt-web");
        Path source = Paths.get("stubs/web");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = webRoot.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    // Every file is read as text, and 5070 in the configurations is replaced so
                    // clients reach this run's servers.
                    Files.writeString(copy, Files.readString(file).replace(
                        "-firstServerPort 5070", "-firstServerPort " + firstServerPort));
                }
            }
        }
        // Static fields, so each call replaces the settings of the previous one.
        StandIns.webPort = webPort;
        StandIns.firstServerPort = firstServerPort;
        StandIns.watchdogPort = firstServerPort + 7;
        StandIns.webRoot = webRoot.toFile();
        StandIns.start();
        return webRoot;
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        // Gives up after 30 s; the condition is checked before each 100 ms sleep, so one that is
        // already true returns at once.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void onEdt(Runnable runnable) {
        try {
            // Must not be called on the event dispatch thread, where invokeAndWait throws an Error
            // that this catch does not wrap.
            SwingUtilities.invokeAndWait(runnable);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Depth first, the component itself before its children; this order decides which match find
     * returns.
     */
    private static <T> void collect(Component component, Class<T> type, Predicate<T> predicate, List<T> found) {
        if (type.isInstance(component) && predicate.test(type.cast(component))) {
            found.add(type.cast(component));
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                collect(child, type, predicate, found);
            }
        }
    }

    /**
     * Waits for a showing component of that type, in any window, that the predicate accepts.
     */
    public static <T> T find(Class<T> type, Predicate<T> predicate) {
        List<T> found = new ArrayList<T>();
        waitFor(type.getSimpleName(), () -> {
            // Cleared on each poll, so matches from an earlier poll do not remain.
            found.clear();
            for (Window window : Window.getWindows()) {
                if (window.isShowing()) {
                    collect(window, type, predicate, found);
                }
            }
            return !found.isEmpty();
        });
        // The first match in window order, then depth-first order.
        return found.get(0);
    }

    public static AbstractButton button(String text) {
        // A showing window can hold a hidden button, so the button's own isShowing is checked as
        // well.
        return find(AbstractButton.class, b -> text.equals(b.getText()) && b.isShowing());
    }

    public static void click(String text) {
        AbstractButton button = button(text);
        onEdt(button::doClick);
    }

    /**
     * As if a key had been typed in the field.
     */
    public static void typed(JTextField field) {
        // Dispatched synchronously to the field's key listeners, as a released key.
        field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
            KeyEvent.VK_A, 'a'));
    }

    /**
     * Starts the program as its main does and logs in from the login window.
     */
    public static void login(int webPort, String customerId, String name, boolean screener) {
        BackboneTalk.main(new String[] {"-serverConfigURLList", "http://127.0.0.1:" + webPort});
        enterLogin(customerId, name, screener);
    }

    /**
     * Fills the login window's fields as a user would and presses Login.
     */
    public static void enterLogin(String customerId, String name, boolean screener) {
        // The editable combo box is taken to be the customer id field.
        JComboBox<?> customerIdComboBox = find(JComboBox.class, c -> c.isEditable());
        // The combo box's editor is also a JTextField, so text fields inside a JComboBox are
        // skipped to find the name field.
        JTextField nameTextField = find(JTextField.class,
            t -> t.getParent() != null && !(t.getParent() instanceof JComboBox));
        JTextField idTextField = (JTextField) customerIdComboBox.getEditor().getEditorComponent();
        onEdt(() -> nameTextField.dispatchEvent(new FocusEvent(nameTextField, FocusEvent.FOCUS_GAINED)));
        // All field changes run in one task on the event dispatch thread.
        onEdt(() -> {
            idTextField.setText(customerId);
            typed(idTextField);
            customerIdComboBox.setSelectedItem(customerId);
            nameTextField.setText(name);
            typed(nameTextField);
            button(screener ? "Producer / Screener" : "Talent").setSelected(true);
        });
        click("Login");
    }
}
