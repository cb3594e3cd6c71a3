package request;

import stats.EventBuilder;

/**
 * The session report sent at each start; the flag marks the first launch.
 */
public class RequestBuilder extends EventBuilder {
    public RequestBuilder() {
        super("session");
    }

    public RequestBuilder withSession() {
        put("start_time", System.currentTimeMillis());
        return this;
    }

    public RequestBuilder withFlag(int flag) {
        put("flag", flag);
        return this;
    }
}
