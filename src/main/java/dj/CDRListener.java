package dj;

/**
 * Told of each CDR line from the VoIP API server.
 */
public interface CDRListener {
    void cdrMessage(String cdrMessage);
}
