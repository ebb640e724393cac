package dj;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Version {
    private static final String VERSION = "resources/version.txt";
    private static final String BUILD_DATE = "resources/builddate.txt";
    private static String version;

    private static void log(String s) {
        DJJFrame.log(s);
    }

    private Version() {
    }

    /**
     * Returns the trimmed version resource, or the error message when it cannot be read, so
     * callers get a string rather than an exception.
     */
    public static String getVersion() {
        if (version != null)
            return version;
        
        try {
            String s = readFile(VERSION);
            log(VERSION + ": " + s);
            return s;
        } catch (IOException ex) {
            log( ex.getMessage() );
            return ex.getMessage();
        }
    }

    public static String getBuildDate() {
        try {
            String s = readFile(BUILD_DATE);
            log(BUILD_DATE + ":" + s);
            return s;
        } catch (IOException ex) {
            log( ex.getMessage() );
            return ex.getMessage();
        }
    }

    /**
     * Reads a classpath resource in one read sized by available(). A missing resource becomes an
     * IOException naming it.
     */
    private static String readFile(String fileName) throws IOException {
        ClassLoader cl = Version.class.getClassLoader();
        InputStream in = cl.getResourceAsStream(fileName);
        if (in == null) {
            throw new IOException("Can't read " + fileName);
        }
        in = new BufferedInputStream(in);
        int howMuch = 0;
        try {
            howMuch = in.available();
        } catch (IOException e) {
            throw new IOException(e.getMessage());
        }

        byte[] buf = new byte[howMuch];

        try {
            in.read(buf, 0, howMuch);
        } catch (IOException e) {
            throw new IOException(e.getMessage());
        }

        // A failure on close is ignored because the bytes are already read.
        try {
            in.close();
        } catch (IOException e) {
        }

        // new String(buf) decodes with the platform default charset; trim drops a trailing
        // newline.
        return (new String(buf)).trim();
    }

    /**
     * Compare two versions
     *
     * @param version1
     * @param version2
     * @return -1 if version1 is less than version2, 1 if version2 is less than
     * version1, 0 if they are equal.
     */
    public static int compare(String version1, String version2) {
        System.out.println("VERSIONS: " + version1 + " " + version2);
        // split takes a regex, so the dot sits in a character class to match literally.
        String[] tokens1 = version1.split("[.]");
        String[] tokens2 = version2.split("[.]");
        // Anything but exactly three parts, such as "2.0", compares as equal, so no update is
        // reported.
        if (tokens1.length != 3 || tokens2.length != 3) {
            System.out.println("Invalid version string: " + version1 + " " + version2);
            return 0;
        }
        int major1, minor1, dot1, major2, minor2, dot2;
        // Non-numeric parts also compare as equal.
        try {
            major1 = Integer.parseInt(tokens1[0]);
            minor1 = Integer.parseInt(tokens1[1]);
            dot1 = Integer.parseInt(tokens1[2]);
            major2 = Integer.parseInt(tokens2[0]);
            minor2 = Integer.parseInt(tokens2[1]);
            dot2 = Integer.parseInt(tokens2[2]);
        } catch (NumberFormatException ex) {
            System.out.println("Invalid version string: " + version1 + " " + version2);
            return 0;
        }
        // Parts compare numerically, so 2.0.10 is newer than 2.0.9, unlike a string comparison.
        if (major1 < major2) {
            return -1;
        } else if (major1 > major2) {
            return 1;
        } else {
            // Major versions are equal
            if (minor1 < minor2) {
                return -1;
            } else if (minor1 > minor2) {
                return 1;
            } else {
                // Minor versions are equal
                if (dot1 < dot2) {
                    return -1;
                } else if (dot1 > dot2) {
                    return 1;
                } else {
                    // Versions are identical
                    return 0;
                }
            }
        }
    }

    /**
     * Is the given latest version newer than our current version?
     *
     * @return true if new version. If something wrong, assume no new version.
     */
    public static boolean isNewVersionAvailable(String latestVersion) {
        return isNewVersionAvailable(getVersion(), latestVersion);
    }

    /**
     * Is the given latest version newer than the version string passed as a parameter?
     *
     * @param currentVersion
     * @param latestVersion
     * @return true if latestVersion is newer than currentVersion
     */
    public static boolean isNewVersionAvailable(String currentVersion, String latestVersion) {
        // True only when latestVersion is strictly greater; equal or invalid strings give false.
        return compare(currentVersion, latestVersion) < 0;
    }

    public static void main(String[] args) {
        System.out.println("Versions 2.0.0 2.0.10 " + Version.compare("2.0.0", "2.0.10") );
    }
}
