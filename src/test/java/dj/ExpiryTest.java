package dj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The expiry and -disableClient checks show their message and end the program.
 */
public class ExpiryTest {

    private static String serverConfigURLList;
    private static Path configs;

    @BeforeAll
    static void start() throws Exception {
        TestSupport.freshHome();
        int port = TestSupport.freePortBlock();
        configs = TestSupport.startStandIns(port + 5, port).resolve("BackboneTalk/CustomerConfig");
        serverConfigURLList = "http://127.0.0.1:" + (port + 5);
    }

    @Test
    void expiredClientShowsItsMessageAndExits() throws Exception {
        Files.writeString(configs.resolve("expired_talent"), "-bridgeIP 127.0.0.1\n-expirationDate 1/1/2020\n"
            + "-expirationMessage Sorry %n,<br>this client has expired.\n");
        String[] result = PressOk.run(ExpiryTest.class, serverConfigURLList);
        assertEquals("255", result[0], result[1]);
        assertTrue(result[1].contains("MESSAGE: Sorry Ann, this client has expired."), result[1]);
    }

    /**
     * The child of expiredClientShowsItsMessageAndExits: Ann logs in to the expired customer.
     */
    public static void main(String[] args) throws Exception {
        PressOk.main(new String[] {"-serverConfigURLList", args[0]});
        TestSupport.enterLogin("expired", "Ann", false);
    }

    @Test
    void disabledClientShowsItsReasonAndExits() throws Exception {
        String[] result = PressOk.run(PressOk.class, "-serverConfigURLList", serverConfigURLList, "-disableClient", "Moved to<br>another service");
        assertEquals("255", result[0], result[1]);
        assertTrue(result[1].contains("MESSAGE: This client has been disabled.  Moved to another service"), result[1]);
    }
}
