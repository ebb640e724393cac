package dj;

/**
 * Told of the billing date reply from the VoIP API server.
 */
public interface BillingDateListener {
    void billingDateMessage(String billingDateMessage);
}
