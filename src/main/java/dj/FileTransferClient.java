package dj;

import java.io.IOException;

/**
 * Sends files to the file transfer server.
 */
public class FileTransferClient {

    private final FileTransferListener listener;

    public FileTransferClient(FileTransferListener listener) {
        this.listener = listener;
    }

    public void sendFile(String path, String type) throws IOException {
    }
}
