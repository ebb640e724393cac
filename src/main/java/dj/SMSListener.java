package dj;

/**
 * Told of SMS messages received and sent through the VoIP API server.
 */
public interface SMSListener {
    /**
     * Both methods get the raw line TYPE`from`to`message, as SMSDialog parses it.
     */
    void smsMessageReceived(String message);

    void smsMessageSent(String message);
}
