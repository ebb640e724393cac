package dj.softphone;

/**
 * Told of the microphone data the softphone reports.
 */
public interface MicrophoneInfoListener {
    /**
     * data is the rest of the MIC or MICVOLUME line, unparsed. It is called on the softphone
     * reader thread.
     */
    void microphoneData(String data);

    void microphoneVolume(String data);
}
