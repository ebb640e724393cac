/*
 * Stores, per conference id, a phone book and a call log, both as text files under
 * user.home/BackboneTalk/PhoneInfo/<id>/. Each is read lazily on first request and kept in a
 * static cache whose maps and lists are handed to callers as is. Each line is a '+'-separated
 * record, and the parser tells the forms apart by field count. New phone book entries and call log
 * entries are appended through per-conference writers that stay open. Replacing or removing a
 * phone book entry instead rewrites the whole file through a temporary file and a rename. Phone
 * book work synchronizes on phoneBookEntries and call log work on callLogEntries.
 */
package dj;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PhoneBookManager {

    private static final Logger logger = Logger.getLogger(PhoneBookManager.class.getName());

    private static void log(String msg) {
        logger.log(Level.INFO, msg);
    }

    private static final String PHONE_INFO_DIR = "BackboneTalk/PhoneInfo";
    private static final String CALL_LOG = "CallLog.txt";
    private static final String PHONE_BOOK = "PhoneBook.txt";
    /**
     * Conference id maps to a table keyed "name_phoneNumber". The outer map also serves as the
     * lock for every phone book operation.
     */
    private static HashMap<String, HashMap<String, PhoneBookEntry>> phoneBookEntries =
            new HashMap<String, HashMap<String, PhoneBookEntry>>();
    /**
     * Conference id maps to a list of call log entries, in file order followed by entries appended
     * later.
     */
    private static HashMap<String, ArrayList<CallLogEntry>> callLogEntries =
            new HashMap<String, ArrayList<CallLogEntry>>();
    /**
     * Open append-mode writers, one per conference. writePhoneBookInfo closes and removes the
     * phone book writer so that the next append reopens the rewritten file.
     */
    private static HashMap<String, FileWriter> phoneBookFileWriters = new HashMap<String, FileWriter>();
    private static HashMap<String, FileWriter> callLogFileWriters = new HashMap<String, FileWriter>();
    /**
     * One writer and one path shared by every conference. callLogPath holds whichever call log
     * path was set up most recently and is used only in messages.
     */
    private static BufferedWriter callLogWriter;
    private static String callLogPath;

    //Get phone book information for a given session
    public static HashMap<String, PhoneBookEntry> getPhoneBookInfo(String conferenceId) {
        // On the first request for an id, the file is read and the resulting table is cached, even
        // when it is empty because the file is missing, so the file is not read again. When two
        // lines share a key, the later one wins.
        synchronized (phoneBookEntries) {
            HashMap<String, PhoneBookEntry> ans = phoneBookEntries.get(conferenceId);
            if (ans == null) {
                ArrayList<CallLogEntry> phoneInfo = readPhoneInfo(conferenceId, true);
                ans = new HashMap<String, PhoneBookEntry>();
                for (PhoneBookEntry entry : phoneInfo) {
                    // The loop types entries as PhoneBookEntry, which means CallLogEntry must be a
                    // PhoneBookEntry. This "name_phoneNumber" key format must match the keys built
                    // in addPhoneBookEntry and removePhoneBookEntry.
                    ans.put(entry.name + "_" + entry.phoneNumber, entry);
                }
                phoneBookEntries.put(conferenceId, ans);
                log("PhoneBookEntries:  " + ans.size());
            }
            return ans;
        }
    }

    //Get call log information for a given session
    public static ArrayList<CallLogEntry> getCallLogInfo(String conferenceId) {
        // A missing or unreadable call log is cached as an empty list. Later additions go into
        // that same list.
        synchronized (callLogEntries) {
            ArrayList<CallLogEntry> ans = callLogEntries.get(conferenceId);
            if (ans == null) {
                ans = readPhoneInfo(conferenceId, false);
                callLogEntries.put(conferenceId, ans);
            }
            log("CALL LOG ENTRIES: " + ans.size());
            return ans;
        }
    }

    private static ArrayList<CallLogEntry> readPhoneInfo(String conferenceId, boolean isPhoneBook) {
        // Builds user.home/BackboneTalk/PhoneInfo/<conferenceId>/ and then adds PhoneBook.txt or
        // CallLog.txt.
        String filename = System.getProperty("user.home") + File.separator + PHONE_INFO_DIR + File.separator + conferenceId + File.separator;
        if (isPhoneBook) {
            filename += PHONE_BOOK;
        } else {
            filename += CALL_LOG;
        }

        try {
            log("path: " + filename);
            File file = new File(filename);
            try (Reader fileReader = new FileReader(file)) {
                return parsePhoneNumberInfo(fileReader);
            }
        } catch (IOException ex) {
            log("Unable to read call log: " + ex.getMessage());
            return new ArrayList<CallLogEntry>();
        } catch (ParseException ex) {
            log("Unable to parse call log: " + filename + ": " + ex.getMessage());
            return new ArrayList<CallLogEntry>();
        }
    }

    //Parse call log or phone book information
    private static ArrayList<CallLogEntry> parsePhoneNumberInfo(Reader fileReader) throws IOException, ParseException {
        // Reads the whole stream line by line, skipping blank lines and malformed ones, and closes
        // both readers before returning.
        ArrayList<CallLogEntry> ans = new ArrayList<CallLogEntry>();
        BufferedReader reader = new BufferedReader(fileReader);
        String line;
        int lineNumber = 0;
        while ((line = reader.readLine()) != null) {
            ++lineNumber;
            log("entry: '" + line + "'");
            if (line.length() == 0) {
                continue; // Empty line is a NOP
            }
            // String.split drops trailing empty strings, so "Ann+555++false" keeps its empty third
            // field (four fields), but a line that ends in empty fields comes out shorter and can
            // fall into the error branch.
            String[] fields = line.split("[+]");
            log("fields " + fields.length);
            CallLogEntry val;
            // Four fields are name, number, location and flag, the layout the phone book writers
            // produce. Only the exact text "true" sets a flag; anything else reads as false.
            if (fields.length == 4) { // phone book form.
                val = new CallLogEntry(fields[0], fields[1], fields[2], fields[3].equals("true"));
            } else if (fields.length == 5) {
                // The five-field form passes fields to the constructor in the order 0, 4, 1, 3, 2.
                // The eight-field form passes them in the same order that appendCallLogInfo writes
                // them.
                val = new CallLogEntry(fields[0], fields[4], fields[1], fields[3].equals("true"), fields[2]);
            } else if (fields.length == 8) {
                val = new CallLogEntry(fields[0], fields[1], fields[2],
                        fields[3].equals("true"), fields[4],
                        fields[5].equals("true"), fields[6], fields[7]);
            } else {
                // Lines with any other field count are logged with their 1-based line number and
                // skipped, so one bad line does not lose the rest of the file.
                log("Error at line " + lineNumber + ": " + line);
                continue;
            }
            ans.add(val);
        }
        try {
            reader.close();
        } catch (IOException ex) {
            log("Unable to close buffered reader:  " + ex.getMessage());
        }
        try {
            fileReader.close();
        } catch (IOException ex) {
            log("Unable to close reader:  " + ex.getMessage());
        }
        return ans;
    }

    public static void addPhoneBookEntry(String conferenceId, PhoneBookEntry entry) {
        // getPhoneBookInfo locks the same monitor again, which Java allows for the same thread.
        synchronized (phoneBookEntries) {
            HashMap<String, PhoneBookEntry> info = getPhoneBookInfo(conferenceId);
            String key = entry.name + "_" + entry.phoneNumber;
            PhoneBookEntry old = info.get(key);
            log("EEEEEE: " + key + ": " + old);

            // A second add of an identical entry, with name compared without regard to case, does
            // nothing, so the file does not gain a duplicate line.
            if (old != null) {
                if (old.equalsExactly(entry)) {
                    log("Entry already in phone book:  " + entry);
                    return;
                }
            }
            // put replaces any old entry under the same key in the cached table, which every
            // caller of getPhoneBookInfo sees.
            info.put(key, entry);
            log("PhoneBookEntries: " + info.size());
            ArrayList<PhoneBookEntry> l = new ArrayList<PhoneBookEntry>(info.values());
            for(PhoneBookEntry ee : l) {
                log(ee.toString());
            }

            //If updating an old phone book entry, must copy whole phone book file
            if (old != null && entry.equals(old)) {
                ArrayList<PhoneBookEntry> newList = new ArrayList<PhoneBookEntry>(info.values());
                Collections.sort(newList);
                writePhoneBookInfo(conferenceId, newList);
            } else {
                appendPhoneBookInfo(conferenceId, entry);
            }
        }
    }

    public static void removePhoneBookEntry(String conferenceId, String name, String phoneNumber) {
        synchronized (phoneBookEntries) {
            HashMap<String, PhoneBookEntry> info = getPhoneBookInfo(conferenceId);
            // With phoneNumber null the key is the bare name, so it matches only when that string
            // equals a stored "name_number" key.
            String key = name;
            if (phoneNumber != null) {
                key += "_" + phoneNumber;
            }
            PhoneBookEntry v = info.remove(key);
            if (v == null) {
                log("Entry is not in phone book: " + name + " " + phoneNumber);
                return;
            }

            log("PhoneBookEntries: " + info.size());
            // Removal always rewrites the file from the remaining entries, sorted by name and
            // number, because a line cannot be deleted in place.
            ArrayList<PhoneBookEntry> newList = new ArrayList<PhoneBookEntry>(info.values());
            Collections.sort(newList);
            writePhoneBookInfo(conferenceId, newList);
        }
    }

    public static void addCallLogEntry(String conferenceId, CallLogEntry entry) {
        // The file is appended before the cached list is updated, so file order and list order
        // stay the same. The list is updated even if the file write failed.
        synchronized (callLogEntries) {
            ArrayList<CallLogEntry> info = getCallLogInfo(conferenceId);
            //Must be called in same order as in call log file
            //as we don't support sorting
            appendCallLogInfo(conferenceId, entry);
            info.add(entry);
        }
    }

    private static void writePhoneBookInfo(String conferenceId, ArrayList<PhoneBookEntry> entries) {
        // The open append writer is closed and dropped first, so the next appendPhoneBookInfo
        // opens a new writer on the rewritten file.
        FileWriter phoneBookFileWriter = phoneBookFileWriters.remove(conferenceId);
        if (phoneBookFileWriter != null) {
            try {
                phoneBookFileWriter.close();
            } catch (IOException ex) {
                log("Unable to close phoneBookFileWriter: " + ex.getMessage());
            }
            phoneBookFileWriter = null;
        }
        String path = System.getProperty("user.home") + File.separator + PHONE_INFO_DIR + File.separator + conferenceId;
        File file = new File(path);
        file.mkdirs();
        // The new contents go to PhoneBook.txt.tmp. Any leftover temporary file is deleted first.
        String targetFile = path + File.separator + PHONE_BOOK + ".tmp";
        file = new File(targetFile);
        file.delete();
        try {
            file.createNewFile();
        } catch (IOException ex) {
            log("Unable to create " + targetFile + ": " + ex.getMessage());
            return;
        }
        FileWriter fileWriter;

        try {
            fileWriter = new FileWriter(file);
        } catch (IOException ex) {
            log("Unable to create file writer for " + targetFile + ": " + ex.getMessage());
            return;
        }

        BufferedWriter writer = new BufferedWriter(fileWriter);
        log("Phonebookentries:  " + entries.size());
        for (PhoneBookEntry phoneBookEntry : entries) {
            // Each line uses the four-field layout that parsePhoneNumberInfo reads back as the
            // phone book form.
            String entry = phoneBookEntry.name + "+" + phoneBookEntry.phoneNumber + "+"
                    + phoneBookEntry.location + "+" + phoneBookEntry.blackListed + "\n";
            log("PHONEENTRY: " + entry);
            try {
                writer.write(entry, 0, entry.length());
                writer.flush();
            } catch (IOException ex) {
                log("Unable to write to " + targetFile + ": " + ex.getMessage());
                try {
                    writer.close();
                } catch (IOException closeEx) {
                }
                return;
            }
        }
        try {
            writer.flush();
            writer.close();
        } catch (IOException ex) {
            log("Unable to close " + targetFile + ": " + ex.getMessage());
            return;
        }

        try {
            fileWriter.close();
        } catch (IOException ex) {
            log("Unable to close fileWriter: " + ex.getMessage());
        }

        // The swap runs in two steps: PhoneBook.txt is renamed to PhoneBook.txt.save, then .tmp is
        // renamed to PhoneBook.txt. If the first rename fails, the current file is deleted so the
        // second rename can take its name. When there is no current file yet, the first step only
        // logs.
        String bkupfname = path + File.separator + PHONE_BOOK + ".save";
        File bkupFile = new File(bkupfname);

        String oldFileName = path + File.separator + PHONE_BOOK;
        file = new File(oldFileName);
        File target = new File(targetFile);
        log("Current phone book size is " + file.length());
        log("New phone book size is " + target.length());
        if (!file.renameTo(bkupFile)) {
            log("Unable to rename " + oldFileName + " to " + bkupfname);
            file.delete();
        }

        if (!target.renameTo(file)) {
            log("Unable to rename " + targetFile + " to " + oldFileName);
        }
    }

    private static void appendPhoneBookInfo(String conferenceId, PhoneBookEntry v) {
        // The writer is opened lazily in append mode and cached per conference. createNewFile does
        // nothing to a file that already exists, so existing lines are kept.
        FileWriter phoneBookFileWriter = phoneBookFileWriters.get(conferenceId);
        if (phoneBookFileWriter == null) {
            String path = System.getProperty("user.home") + File.separator + PHONE_INFO_DIR + File.separator + conferenceId;
            File file = new File(path);
            file.mkdirs();
            String filename = path + File.separator + PHONE_BOOK;
            file = new File(filename);
            try {
                file.createNewFile();
            } catch (IOException ex) {
                log("Unable to create " + filename + ": " + ex.getMessage());
                return;
            }
            try {
                phoneBookFileWriters.put(conferenceId, phoneBookFileWriter = new FileWriter(file, true));
            } catch (IOException ex) {
                log("Unable to create file writer for " + filename + ": " + ex.getMessage());
                return;
            }
        }

        String entry = v.name + "+" + v.phoneNumber + "+" + v.location + "+" + v.blackListed + "\n";

        try {
            phoneBookFileWriter.write(entry);
            // The flush after every entry puts the line in the file at once, since the writer
            // stays open for later appends.
            phoneBookFileWriter.flush();
        } catch (IOException ex) {
            log("Unable to write to " + callLogPath + ": " + ex.getMessage());
            return;
        }
    }

    private static void writeCallLogInfo(String conferenceId, CallLogEntry v) {
        // The shared writer is created once. It opens CallLog.txt without append mode, which
        // truncates it, and later calls reuse that writer whatever conferenceId they pass.
        if (callLogWriter == null) {
            String path = System.getProperty("user.home") + File.separator + PHONE_INFO_DIR + File.separator + conferenceId;
            File file = new File(path);
            file.mkdirs();
            callLogPath = path + File.separator + CALL_LOG;
            file = new File(callLogPath);
            try {
                file.createNewFile();
            } catch (IOException ex) {
                log("Unable to create " + callLogPath + ": " + ex.getMessage());
                return;
            }
            FileWriter fileWriter;

            try {
                fileWriter = new FileWriter(file);
            } catch (IOException ex) {
                log("Unable to create file writer for " + callLogPath + ": " + ex.getMessage());
                return;
            }

            callLogWriter = new BufferedWriter(fileWriter);
            // The file was just truncated, so any cached entries for this conference are written
            // back first. If the log was never loaded into the cache, nothing is restored.
            ArrayList<CallLogEntry> existingEntries = callLogEntries.get(conferenceId);
            if (existingEntries != null) {
                for (CallLogEntry entry : existingEntries) {
                    String logEntry = entry.name + "+" + entry.phoneNumber + "+"
                            + entry.location + "+" + entry.blackListed + "+" + entry.topic + "+" + entry.incoming + "+"
                            + entry.startTime + "+" + entry.duration + "\n";
                    try {
                        callLogWriter.write(logEntry, 0, logEntry.length());
                        callLogWriter.flush();
                    } catch (IOException ex) {
                        // A failed write of an old entry returns before the new entry is written.
                        log("Unable to write to " + callLogPath + ": " + ex.getMessage());
                        return;
                    }
                }
            }
        }

        // The eight '+'-separated fields match the layout that parsePhoneNumberInfo reads as its
        // eight-field form.
        String logEntry = v.name + "+" + v.phoneNumber + "+"
                + v.location + "+" + v.blackListed + "+" + v.topic + "+" + v.incoming + "+"
                + v.startTime + "+" + v.duration + "\n";
        try {
            callLogWriter.write(logEntry, 0, logEntry.length());
            callLogWriter.flush();
        } catch (IOException ex) {
            log("Unable to write to " + callLogPath + ": " + ex.getMessage());
            return;
        }
    }

    private static void appendCallLogInfo(String conferenceId, CallLogEntry v) {
        // Works like appendPhoneBookInfo but for CallLog.txt, with its own per-conference writer.
        // Setting callLogPath here also changes the path shown in messages from writeCallLogInfo.
        FileWriter callLogFileWriter = callLogFileWriters.get(conferenceId);
        if (callLogFileWriter == null) {
            String path = System.getProperty("user.home") + File.separator + PHONE_INFO_DIR + File.separator + conferenceId;
            File file = new File(path);
            file.mkdirs();
            callLogPath = path + File.separator + CALL_LOG;
            file = new File(callLogPath);
            try {
                file.createNewFile();
            } catch (IOException ex) {
                log("Unable to create " + callLogPath + ": " + ex.getMessage());
                return;
            }
            try {
                callLogFileWriters.put(conferenceId, callLogFileWriter = new FileWriter(file, true));
            } catch (IOException ex) {
                log("Unable to create file writer for " + callLogPath + ": " + ex.getMessage());
                return;
            }
        }


        // Same eight-field line as in writeCallLogInfo, so appended lines parse back as the
        // eight-field form.
        String entry = v.name + "+" + v.phoneNumber + "+"
                + v.location + "+" + v.blackListed + "+" + v.topic + "+" + v.incoming + "+"
                + v.startTime + "+" + v.duration + "\n";
        try {
            callLogFileWriter.write(entry);
            callLogFileWriter.flush();
        } catch (IOException ex) {
            log("Unable to write to " + callLogPath + ": " + ex.getMessage());
            return;
        }
    }
}
