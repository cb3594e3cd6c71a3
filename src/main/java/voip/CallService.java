package voip;

import android.os.IBinder;

import com.xcall.sipsdk.SipEngine;

import java.util.ArrayList;
import java.util.List;

import app.sipcall.SipCallListener;

/**
 * The app's side of the SIP engine: it hands the engine the account, places and controls the call,
 * and turns the engine's events (on the main thread) into CallEventListener calls for the event
 * listener and every added listener.
 */
public class CallService {
    /**
     * onCallEnded's code is 200 for a normal end; onCallCancelled means the call was dropped
     * before answer.
     */
    public interface CallEventListener {
        void onCallConnected();

        void onCallCancelled();

        void onRingingStarted();

        void onTalkingStarted();

        void onCallProgress(int code);

        void onCallFailed(int code);

        void onCallEnded(int code);

        void onCallDetails(String sessionId, String number, int rate, int balance, int duration,
                           int leg1Status, int leg1Reason, int leg2Status, int leg2Reason, int total);
    }

    protected static CallService instance;

    protected final SipEngine engine = new SipEngine();
    protected CallEventListener eventListener;
    protected final List<CallEventListener> listeners = new ArrayList<CallEventListener>();
    protected String phone = "";
    protected String user = "";
    protected String password = "";
    protected String server = "";
    // the last SIP status the engine reported for the call
    protected int code;

    protected final SipCallListener.Stub sipListener = new SipCallListener.Stub() {
        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void onCallProgress(int state) {
            code = state;
            for (CallEventListener l : targets()) l.onCallProgress(state);
        }

        @Override
        public void onRinging(String fromNumber) {
            for (CallEventListener l : targets()) l.onRingingStarted();
        }

        @Override
        public void onCallConnected() {
            for (CallEventListener l : targets()) l.onTalkingStarted();
        }

        @Override
        public void onCallFailed() {
            for (CallEventListener l : targets()) l.onCallFailed(code);
        }

        @Override
        public void onCallEnded() {
            for (CallEventListener l : targets()) l.onCallEnded(code);
        }

        @Override
        public void onCallHangup() {
            for (CallEventListener l : targets()) l.onCallCancelled();
        }

        @Override
        public void onCallDetails(String sessionId, String number, int rate, int balance, int duration, int leg1Status,
                                  int leg1Reason, int leg2Status, int leg2Reason, int total) {
            for (CallEventListener l : targets()) {
                l.onCallDetails(sessionId, number, rate, balance, duration, leg1Status, leg1Reason, leg2Status, leg2Reason, total);
            }
        }

        @Override
        public void onCallError(String message) {
        }

        @Override
        public void onCallMessage(String message) {
        }

        @Override
        public void onCallState(int state) {
        }

        @Override
        public void onHoldChanged(int hold) {
        }

        @Override
        public void onMuteChanged(int mute) {
        }
    };

    public static synchronized CallService getInstance() {
        if (instance == null) {
            instance = new CallService();
        }
        return instance;
    }

    /**
     * Hands the engine the listener and the account set so far. MainActivity runs it on a worker
     * thread.
     */
    public void init() {
        engine.setListener(sipListener.asBinder());
        register();
    }

    /** Ends a call still up and unregisters; the caller sets the next account. */
    public void reset() {
        engine.reset();
    }

    public void setPhone(String phone) {
        this.phone = phone;
        register();
    }

    public void setCredentials(String user, String password) {
        this.user = user;
        this.password = password;
        register();
    }

    public void setServerConfig(String sipAddress) {
        this.server = sipAddress;
        register();
    }

    protected void register() {
        engine.register(server, user, password, phone);
    }

    public void setEventListener(CallEventListener listener) {
        eventListener = listener;
    }

    public void addListener(CallEventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(CallEventListener listener) {
        listeners.remove(listener);
    }

    public void dial(String number) {
        engine.dial(number);
    }

    public void hangup() {
        engine.hangup();
    }

    public void setMuted(boolean muted) {
        engine.setMute(muted);
    }

    public boolean isMuted() {
        return engine.isMuted();
    }

    public void setSpeakerOn(boolean on) {
        engine.setSpeaker(on);
    }

    public boolean isSpeakerOn() {
        return engine.isSpeakerOn();
    }

    public void sendDtmf(String digits) {
        engine.sendDtmf(digits);
    }

    public boolean startRecording(String path) {
        return engine.startRecord(path);
    }

    public void stopRecording() {
        engine.stopRecord();
    }

    /** The call screen has taken the call's end: the next call starts with mute and speaker off. */
    public void notifyStateChanged() {
        engine.setMute(false);
        engine.setSpeaker(false);
    }

    protected List<CallEventListener> targets() {
        List<CallEventListener> all = new ArrayList<CallEventListener>(listeners);
        if (eventListener != null) {
            all.add(0, eventListener);
        }
        return all;
    }
}
