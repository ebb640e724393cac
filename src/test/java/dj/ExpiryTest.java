package dj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The expiry and -disableClient checks show their message and end the program.
 */
public class ExpiryTest {

    private static String serverConfigURLList;

    @BeforeAll
    static void start() throws Exception {
        TestSupport.freshHome();
        int port = TestSupport.freePortBlock();
        TestSupport.startStandIns(port + 5, port);
        serverConfigURLList = "http://127.0.0.1:" + (port + 5);
    }

    @Test
    void expiredClientShowsItsMessageAndExits() throws Exception {
        String[] result = PressOk.run("-serverConfigURLList", serverConfigURLList, "-expirationDate", "1/1/2020",
            "-expirationMessage", "Sorry %n,<br>this client has expired.");
        assertEquals("255", result[0], result[1]);
        assertTrue(result[1].contains("MESSAGE: Sorry , this client has expired."), result[1]);
    }

    @Test
    void disabledClientShowsItsReasonAndExits() throws Exception {
        String[] result = PressOk.run("-serverConfigURLList", serverConfigURLList, "-disableClient", "Moved to<br>another service");
        assertEquals("255", result[0], result[1]);
        assertTrue(result[1].contains("MESSAGE: This client has been disabled.  Moved to another service"), result[1]);
    }
}
