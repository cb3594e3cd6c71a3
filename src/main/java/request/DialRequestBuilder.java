/*
 * Builds a "dial" event through chained setters, each putting one value under a snake_case key and
 * returning this. Both call legs get their own status and reason pair, kept apart from the number,
 * rate, balance, duration and total figures.
 */
package request;

import stats.EventBuilder;

/**
 * The details the SIP engine gives of a dialled call.
 */
public class DialRequestBuilder extends EventBuilder {
    public DialRequestBuilder() {
        super("dial");
    }

    /**
     * The session id is stored as a string.
     */
    public DialRequestBuilder sessionId(String sessionId) {
        put("session_id", sessionId);
        return this;
    }

    public DialRequestBuilder number(String number) {
        put("number", number);
        return this;
    }

    public DialRequestBuilder rate(int rate) {
        put("rate", rate);
        return this;
    }

    public DialRequestBuilder balance(int balance) {
        put("balance", balance);
        return this;
    }

    public DialRequestBuilder duration(int duration) {
        put("duration", duration);
        return this;
    }

    /**
     * Leg 1 and leg 2 are recorded separately, each as a status plus a reason code, all passed
     * through unchanged.
     */
    public DialRequestBuilder leg1Status(int leg1Status) {
        put("leg1_status", leg1Status);
        return this;
    }

    public DialRequestBuilder leg1Reason(int leg1Reason) {
        put("leg1_reason", leg1Reason);
        return this;
    }

    public DialRequestBuilder leg2Status(int leg2Status) {
        put("leg2_status", leg2Status);
        return this;
    }

    public DialRequestBuilder leg2Reason(int leg2Reason) {
        put("leg2_reason", leg2Reason);
        return this;
    }

    /**
     * The total is stored as given next to duration; no relation between the two is computed here.
     */
    public DialRequestBuilder total(int total) {
        put("total", total);
        return this;
    }
}
