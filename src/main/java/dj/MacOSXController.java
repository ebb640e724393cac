/*
 * On macOS, routes the application menu's About, Preferences and Quit to this program's About
 * dialog, DJJFrame.configure() and DJJFrame.shutdown(). On any other system, or where Desktop is
 * unavailable, the constructor does nothing. Each handler is set only if that action is supported.
 */
package dj;

import java.awt.Desktop;

import javax.swing.JFrame;

/**
 * On macOS, the application menu's About, Preferences and Quit.
 */
public class MacOSXController {

    public MacOSXController() {
        if (!BackboneTalk.isMacOS() || !Desktop.isDesktopSupported()) {
            return;
        }
        Desktop desktop = Desktop.getDesktop();
        if (desktop.isSupported(Desktop.Action.APP_ABOUT)) {
            desktop.setAboutHandler(e -> new AboutJDialog(new JFrame(), false));
        }
        if (desktop.isSupported(Desktop.Action.APP_PREFERENCES)) {
            desktop.setPreferencesHandler(e -> DJJFrame.getInstance().configure());
        }
        if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
            // The quit response object is not used here; quitting is left to shutdown().
            desktop.setQuitHandler((e, response) -> DJJFrame.getInstance().shutdown());
        }
    }
}
