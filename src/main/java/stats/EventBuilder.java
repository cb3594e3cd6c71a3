package stats;

import java.util.HashMap;
import java.util.Map;

import app.account.AccountManager;

/**
 * One stats record: chained setters fill its fields, send() hands them to the report host
 * through AccountManager.reportInfos. The report builders extend it with their own fields.
 */
public class EventBuilder {
    protected Map<String, Object> params = new HashMap<String, Object>();

    public EventBuilder() {
        this("event");
    }

    protected EventBuilder(String report) {
        params.put("report", report);
    }

    protected EventBuilder put(String key, Object value) {
        params.put(key, value);
        return this;
    }

    public EventBuilder setEvent(int event) {
        return put("event", event);
    }

    public EventBuilder setUrl(String url) {
        return put("url", url);
    }

    public EventBuilder setSuccess(boolean success) {
        return put("success", success ? 1 : 0);
    }

    public EventBuilder setCode(int code) {
        return put("code", code);
    }

    public EventBuilder setMessage(String message) {
        return put("msg", message);
    }

    /** False when there is no account manager yet or nothing was sent. */
    public boolean send() {
        AccountManager manager = AccountManager.currentInstance();
        return manager != null && manager.reportInfos(params);
    }
}
