package dj;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Sends files to the file transfer server at the voice bridge's address, one connection a file:
 * the type, the file name and the length (DataOutputStream UTF, UTF, long) and the bytes; the
 * server answers "OK" with the byte count it wrote, or an error text.
 */
public class FileTransferClient {

    /**
     * The file transfer server listens on this port of the server block: bridge SIP port + 8.
     */
    public static final int FILE_TRANSFER_PORT_OFFSET = 8;

    private final FileTransferListener listener;

    public FileTransferClient(FileTransferListener listener) {
        this.listener = listener;
    }

    /**
     * Sends the file and returns when the server has it; the listener is told the outcome, and a
     * failure is thrown as well.
     */
    public void sendFile(String path, String type) throws IOException {
        File file = new File(path);
        String status;
        boolean done = false;
        // The port is derived from the bridge's SIP port, e.g. SIP port 5060 gives 5068.
        try (Socket socket = new Socket(Args.bridgeIP, Args.bridgeSIPPort + FILE_TRANSFER_PORT_OFFSET)) {
            // The whole file is read before sending, so the length written matches the bytes that
            // follow.
            byte[] data = Files.readAllBytes(file.toPath());
            DataOutputStream output = new DataOutputStream(socket.getOutputStream());
            output.writeUTF(type);
            output.writeUTF(file.getName());
            output.writeLong(data.length);
            output.write(data);
            output.flush();
            status = new DataInputStream(socket.getInputStream()).readUTF();
            // Success only when the server confirms the exact byte count, e.g. "OK 1024" for 1024
            // bytes; any other reply fails.
            done = status.equals("OK " + data.length);
        } catch (IOException e) {
            status = "Failed: " + e.getMessage();
        }
        status = "Send " + type + " " + path + ": " + status;
        DJJFrame.log(status);
        // The listener is told before the throw, so a caller that ignores the exception still
        // shows the outcome.
        listener.fileTransferDone(status);
        if (!done) {
            throw new IOException(status);
        }
    }
}
