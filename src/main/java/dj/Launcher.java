package dj;

import java.io.File;

/**
 * Helpers for starting programs and keeping the machine tidy.
 */
public class Launcher {

    /** Prefix of the temporary files this program makes. */
    public static final String TEMP_FILE_PREFIX = "BackboneTalk";

    private Launcher() {
    }

    public static void logDiskSpace() {
        File userDir = new File(System.getProperty("user.home"));
        // Bytes become whole MB by integer division, e.g. 1572864000 bytes shows 1500 MB.
        DJJFrame.log("Disk space in " + userDir + ": free " + (userDir.getUsableSpace() / (1024 * 1024))
            + " MB of " + (userDir.getTotalSpace() / (1024 * 1024)) + " MB");
    }

    /**
     * Delete the temporary files this program made, but not a log written there.
     */
    public static void deleteTempFiles() {
        File[] files = new File(System.getProperty("java.io.tmpdir")).listFiles(
            (dir, name) -> name.startsWith(TEMP_FILE_PREFIX) && !name.endsWith(".log"));
        // listFiles gives null when the temp folder can't be listed.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Folders are skipped and files that won't delete are left without a message.
            if (file.isFile() && file.delete()) {
                DJJFrame.log("Deleted temp file " + file);
            }
        }
    }

    /**
     * @return the path of the java program running this one, or null if absent
     */
    public static String getJavaPath() {
        File java = new File(System.getProperty("java.home"), "bin" + File.separator
            + (BackboneTalk.isWindows() ? "java.exe" : "java"));
        // Null when the runtime has no java launcher at that path.
        return java.exists() ? java.getPath() : null;
    }
}
