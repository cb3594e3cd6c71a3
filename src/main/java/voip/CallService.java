package voip;

/**
 * Compile-level placeholder; the call service comes with the calling work.
 */
public class CallService {
    public interface CallEventListener {
        void onCallConnected();

        void onCallCancelled();

        void onCallMuted();

        void onCallHangup();

        void onCallProgress(int code);

        void onCallRinging(int code);

        void onCallError(int code);

        void onCallDetails(String a, String b, int c, int d, int e, int f, int g, int h, int i, int j);
    }

    private static CallService instance;

    public static synchronized CallService getInstance() {
        if (instance == null) {
            instance = new CallService();
        }
        return instance;
    }

    public void init() {}
    public void reset() {}
    public void setPhone(String phone) {}
    public void setCredentials(String user, String password) {}
    public void setServerConfig(String address) {}
    public void setEventListener(CallEventListener l) {}
    public void addListener(CallEventListener l) {}
    public void removeListener(CallEventListener l) {}
    public void dial(String number) {}
    public void hangup() {}
    public void setMuted(boolean m) {}
    public boolean isMuted() { return false; }
    public void setSpeakerOn(boolean on) {}
    public boolean isSpeakerOn() { return false; }
    public void sendDtmf(String d) {}
    public boolean startRecording(String path) { return false; }
    public void stopRecording() {}
    public void notifyStateChanged() {}
}
