package report;

import stats.EventBuilder;

/**
 * A billing event: its type (1 server list, 2 store connection, 4 store details, 5 purchase flow,
 * 6 purchase report) and code.
 */
public class EventReport extends EventBuilder {
    public EventReport() {
        super("billing");
    }

    public EventReport setType(int type) {
        put("type", type);
        return this;
    }
}
