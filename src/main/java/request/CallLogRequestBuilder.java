/*
 * Builds a "calllog" event through chained setters. Each setter stores one value under a fixed key
 * with EventBuilder.put and returns this, so the fields can be set in one expression in any order.
 */
package request;

import stats.EventBuilder;

/**
 * How a call ended, sent when the call screen closes. The duration is in seconds.
 */
public class CallLogRequestBuilder extends EventBuilder {
    public CallLogRequestBuilder() {
        super("calllog");
    }

    public CallLogRequestBuilder phone(String phone) {
        put("phone", phone);
        return this;
    }

    public CallLogRequestBuilder number(String number) {
        put("number", number);
        return this;
    }

    /**
     * The end state and end code are stored as separate fields, both passed through unchanged.
     */
    public CallLogRequestBuilder endState(int endState) {
        put("end_state", endState);
        return this;
    }

    public CallLogRequestBuilder endCode(int endCode) {
        put("end_code", endCode);
        return this;
    }

    /**
     * The value is stored as given; it is not converted here.
     */
    public CallLogRequestBuilder duration(int seconds) {
        put("duration", seconds);
        return this;
    }
}
