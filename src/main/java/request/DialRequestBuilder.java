package request;

import stats.EventBuilder;

/**
 * The details the SIP engine gives of a dialled call.
 */
public class DialRequestBuilder extends EventBuilder {
    public DialRequestBuilder() {
        super("dial");
    }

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

    public DialRequestBuilder status(int status) {
        put("status", status);
        return this;
    }

    public DialRequestBuilder reason(int reason) {
        put("reason", reason);
        return this;
    }

    public DialRequestBuilder code(int code) {
        put("code", code);
        return this;
    }

    public DialRequestBuilder attempts(int attempts) {
        put("attempts", attempts);
        return this;
    }

    public DialRequestBuilder retries(int retries) {
        put("retries", retries);
        return this;
    }
}
