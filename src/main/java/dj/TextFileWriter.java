/*
 * Asks the user for a path with a save dialog and writes the given string to that file, all inside
 * the constructor. The dialog lists only names ending in the dot-extension in lower or upper case.
 * Null text or a cancelled dialog returns with nothing written.
 */
package dj;

import java.awt.FileDialog;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.logging.Level;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Hand a string consisting of text to this class along with an extension type
 * and it will pop up a Save As dialog to write the string to a text file of the
 * entered type.
 */
public class TextFileWriter {

    private JDialog dialog;

    private void log(String s) {
        log( Level.INFO, s );
    }
    
    private void log(Level level, String s) {
        s = "CallLogDialog " + s;
        DJJFrame.log(level, s);
    }

    /**
     * Builds no lasting state; the caller's dialog only owns the file chooser.
     */
    public TextFileWriter(JDialog dialog, String text, String extension) {
        if (text == null)
            return;

        FileDialog fd = new FileDialog(dialog, "Save", FileDialog.SAVE);
        FilenameFilter filter = new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                // With extension "txt", "a.txt" and "A.TXT" match but "A.Txt" does not.
                return name.endsWith("."+extension) || name.endsWith("." + extension.toUpperCase() );
            }
        };
        fd.setFilenameFilter(filter);

        fd.setDirectory(null);        
        fd.setVisible(true);
        String filename = fd.getFile();
        // getFile gives null when the user cancels.
        if (filename == null) {
            return;
        }
        else {
            System.out.println("You chose to open this file: " + fd.getDirectory() + filename);
        }

        File file = new File(fd.getDirectory() + filename);
        try {
            // An existing file makes this return false without error, so that file is kept and
            // then overwritten below.
            file.createNewFile();
        } catch (IOException ex) {
            log("Unable to create file: " + file.getName() + " " + ex.getMessage());
            new MessageDialog(new JFrame(), "Unable to get create file: " + file.getName() + " " + ex.getMessage());
            return;
        }

        System.out.println("FILE: " + file.getAbsolutePath() );
        
        // Try-with-resources closes and flushes the writer even if the write fails; each failure
        // is logged and shown in a message dialog.
        try (BufferedWriter br = new BufferedWriter(new FileWriter(file))) {
            br.write(text, 0, text.length());
        } catch (IOException e) {
            log("Unable to write file " + file.getName() + " " + e.getMessage() );
            new MessageDialog(new JFrame(), "Unable to write file: " + file.getName() + " " + e.getMessage());
        }

        
    }
}
