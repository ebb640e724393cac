package dj;

/**
 * Told of the outcome of a file transfer.
 */
public interface FileTransferListener {
    /**
     * Called once per file sent, after success or failure, on the sending thread.
     */
    void fileTransferDone(String status);
}
