// Stand-in for the push messaging service: a plain stand-in; start() registers, no message arrives.
package push;

import android.app.Activity;

public class PushManager {
    public interface PushListener {
        /** A call invitation arrived: keep the call service alive for it. */
        void keepCallAlive();
    }

    protected Activity activity;
    protected PushListener listener;
    protected boolean registered;

    public PushManager(Activity activity) {
        this.activity = activity;
    }

    public void setListener(PushListener listener) {
        this.listener = listener;
    }

    public void start() {
        registered = true;
    }
}
