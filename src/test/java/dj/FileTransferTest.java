/*
 * Checks FileTransferClient.sendFile against the receiving server that TestSupport.startStandIns
 * runs in this JVM. In one case a large file must arrive byte for byte, under a folder named by
 * its type. In the other, a port where nothing listens must make the client throw IOException.
 * Both cases expect exactly one outcome string passed to the consumer given to the client. The
 * port and home are set once for the class. The outcome list is per instance, and JUnit by default
 * creates a new instance for each test method.
 */
package dj;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.FileTransferServer;

public class FileTransferTest {

    private static Path home;
    private static int firstServerPort;
    /**
     * Fresh for each test method under JUnit's default lifecycle, so the size() == 1 checks count
     * only this test's outcomes.
     */
    private final List<String> outcomes = new ArrayList<String>();

    @BeforeAll
    static void setUp() throws Exception {
        // The home must be in place before any program class reads user.home or the preferences.
        home = TestSupport.freshHome();
        firstServerPort = TestSupport.freePortBlock();
        // The web server gets any free port; this test only needs the servers numbered from
        // firstServerPort.
        TestSupport.startStandIns(freePort(), firstServerPort);
        Args.bridgeIP = "127.0.0.1";
    }

    /**
     * The socket is closed on return, so the port is free at that moment but not reserved.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void fileArrivesWholeWithItsType() throws Exception {
        byte[] data = new byte[300000];
        // The product wraps to a byte, so i = 37 gives 259, stored as 3, and the content varies
        // along the file.
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        Path file = Files.write(home.resolve("call-" + firstServerPort + ".au"), data);
        Args.bridgeSIPPort = firstServerPort;
        new FileTransferClient(outcomes::add).sendFile(file.toString(), "recording");
        File received = new File(FileTransferServer.folder(firstServerPort + FileTransferClient.FILE_TRANSFER_PORT_OFFSET), "recording/" + file.getFileName());
        assertArrayEquals(data, Files.readAllBytes(received.toPath()));
        // With 300000 bytes the single outcome must end with "OK 300000".
        assertTrue(outcomes.size() == 1 && outcomes.get(0).endsWith("OK " + data.length), outcomes.toString());
    }

    @Test
    void refusedConnectionIsAFailedOutcome() throws Exception {
        Path file = Files.writeString(home.resolve("refused.log"), "log line\n");
        // Subtracting the offset makes the client's target exactly the just-freed port, where
        // nothing listens.
        Args.bridgeSIPPort = freePort() - FileTransferClient.FILE_TRANSFER_PORT_OFFSET;
        assertThrows(java.io.IOException.class,
            () -> new FileTransferClient(outcomes::add).sendFile(file.toString(), "log"));
        assertTrue(outcomes.size() == 1 && outcomes.get(0).contains("Failed"), outcomes.toString());
    }
}
