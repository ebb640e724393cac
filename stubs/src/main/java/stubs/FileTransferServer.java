/*
 * Stand-in for the file transfer server (an outside server at the voice bridge's address, port
 * firstServerPort + 8) that receives the client's log file and recordings (dj.FileTransferClient):
 * per connection the type, the file name, the length (DataInputStream UTF, UTF, long) and the
 * bytes; it writes them to <java.io.tmpdir>/bt-file-transfer-<port>/<type>/<name> and answers
 * "OK <bytes written>" or "Failed: <reason>".
 */
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

public class FileTransferServer extends Thread {

    private final ServerSocket serverSocket;
    private final File folder;

    public FileTransferServer(int port) throws IOException {
        super("FileTransferServer " + port);
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        folder = folder(port);
        StandIns.log("file transfer: port " + port + ", files go to " + folder);
        setDaemon(true);
        start();
    }

    /**
     * The folder the stand-in on that port writes to.
     */
    public static File folder(int port) {
        return new File(System.getProperty("java.io.tmpdir"), "bt-file-transfer-" + port);
    }

    public void run() {
        while (true) {
            try {
                Socket socket = serverSocket.accept();
                new Thread(() -> receive(socket)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void receive(Socket socket) {
        try (Socket s = socket) {
            DataInputStream input = new DataInputStream(s.getInputStream());
            DataOutputStream output = new DataOutputStream(s.getOutputStream());
            String answer;
            try {
                String type = input.readUTF();
                String name = new File(input.readUTF()).getName();
                byte[] data = new byte[(int) input.readLong()];
                input.readFully(data);
                File file = new File(new File(folder, new File(type).getName()), name);
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), data);
                answer = "OK " + file.length();
                StandIns.log("file transfer: received " + type + " " + file + " (" + data.length + " bytes)");
            } catch (IOException | RuntimeException e) {
                answer = "Failed: " + e;
                StandIns.log("file transfer: " + answer);
            }
            output.writeUTF(answer);
        } catch (IOException e) {
        }
    }
}
