// Stand-in for the SIP calling engine (it needs an audio device and a SIP network this machine lacks):
// it keeps the account it registers, plays an outgoing call through its SIP states with short delays
// on the main looper, reports them through SipCallListener, and records silence as a WAV file. As the
// SIP service, it bills a talked call to the backend stand-in's account of its SIP user.
package com.xcall.sipsdk;

import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.sipcall.SipCallListener;
import backend.BackendServer;

public class SipEngine {
    private static final long TRYING_DELAY = 100;
    private static final long RINGING_DELAY = 1000;
    private static final long ANSWER_DELAY = 3000;
    /** A failure and an end (BYE or CANCEL) are reported this long after they happen. */
    private static final long END_DELAY = 200;

    // how a call ends: onCallEnded, onCallFailed, or onCallHangup (dropped unanswered by reset)
    private static final int ENDED = 0;
    private static final int FAILED = 1;
    private static final int DROPPED = 2;

    // recordings are 8 kHz 16-bit mono PCM
    private static final int SAMPLE_RATE = 8000;
    private static final int BYTES_PER_SECOND = SAMPLE_RATE * 2;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private SipCallListener listener;
    private String server = "";
    private String user = "";
    private String password = "";
    private String callerId = "";
    private boolean muted;
    private boolean speakerOn;
    private int callCount;
    private Call call;
    private RandomAccessFile recording;
    private long recordStart;

    private static class Call {
        String id;
        String number;
        long dialAt = now();
        long ringAt;
        long answerAt;
    }

    private interface Event {
        void send(SipCallListener listener) throws RemoteException;
    }

    /** Events go to the listener behind this binder. */
    public void setListener(IBinder binder) {
        listener = SipCallListener.Stub.asInterface(binder);
    }

    /** The account calls go out with; an empty value leaves the engine unregistered. */
    public void register(String server, String user, String password, String callerId) {
        this.server = server == null ? "" : server;
        this.user = user == null ? "" : user;
        this.password = password == null ? "" : password;
        this.callerId = callerId == null ? "" : callerId;
    }

    /**
     * Places a call. Registered: 100 Trying, then 180 Ringing (onRinging), then 200 OK
     * (onCallConnected). Otherwise it fails with 503 (no server) or 401 (no credentials).
     */
    public void dial(String number) {
        final Call c = new Call();
        c.id = (++callCount) + "-" + callerId + "@" + server;
        c.number = number;
        call = c;
        if (server.length() == 0) {
            end(c, 503, FAILED);
        } else if (user.length() == 0 || password.length() == 0) {
            end(c, 401, FAILED);
        } else {
            handler.postDelayed(() -> send(l -> l.onCallProgress(100)), TRYING_DELAY);
            handler.postDelayed(() -> {
                c.ringAt = now();
                send(l -> {
                    l.onCallProgress(180);
                    l.onRinging(c.number);
                });
            }, RINGING_DELAY);
            handler.postDelayed(() -> {
                c.answerAt = now();
                send(l -> {
                    l.onCallProgress(200);
                    l.onCallConnected();
                });
            }, ANSWER_DELAY);
        }
    }

    /** Ends the call: BYE once answered (200), CANCEL before (487). */
    public void hangup() {
        if (call != null) {
            end(call, call.answerAt > 0 ? 200 : 487, ENDED);
        }
    }

    /** Unregisters; a call still up ends, and an unanswered one is reported as dropped. */
    public void reset() {
        if (call != null) {
            end(call, call.answerAt > 0 ? 200 : 487, call.answerAt > 0 ? ENDED : DROPPED);
        }
        register("", "", "", "");
    }

    /** Digits go to the far end while talking; nobody here hears them. */
    public void sendDtmf(String digits) {
    }

    public void setMute(boolean on) {
        muted = on;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setSpeaker(boolean on) {
        speakerOn = on;
    }

    public boolean isSpeakerOn() {
        return speakerOn;
    }

    /** Records the talking call to a WAV file at path; false when not talking or the file can't be made. */
    public boolean startRecord(String path) {
        if (call == null || call.answerAt == 0 || recording != null) {
            return false;
        }
        try {
            recording = new RandomAccessFile(path, "rw");
            recording.setLength(0);
            recording.write(wavHeader(0));
            recordStart = now();
            return true;
        } catch (IOException e) {
            recording = null;
            return false;
        }
    }

    /** Writes the recorded time (silence: nothing is heard here) and closes the file. */
    public void stopRecord() {
        if (recording == null) {
            return;
        }
        long millis = now() - recordStart;
        int size = (int) (millis * BYTES_PER_SECOND / 1000) & ~1;
        try {
            recording.write(new byte[size]);
            recording.seek(0);
            recording.write(wavHeader(size));
            recording.close();
        } catch (IOException e) {
            // the file keeps what was written
        }
        recording = null;
    }

    /**
     * Stops a recording and the pending events, bills the call on the backend (each started minute
     * of talk; nothing when it never reached talking), then reports the status code, the details
     * and the end. Details: call id, number, rate billed, balance after the bill, talk seconds, the
     * caller's leg (its INVITE's final status, the code it ended with), the callee's leg (its last
     * status, 0 when never reached; the end code once reached), total seconds.
     */
    private void end(final Call c, final int code, final int how) {
        stopRecord();
        handler.removeCallbacksAndMessages(null);
        call = null;
        final long endAt = now();
        final long talkMillis = c.answerAt > 0 ? endAt - c.answerAt : 0;
        final int[] bill = BackendServer.bill(user, c.number, c.answerAt > 0 ? (int) (talkMillis / 60000) + 1 : 0);
        final int callee = c.answerAt > 0 ? 200 : c.ringAt > 0 ? 180 : 0;
        handler.postDelayed(() -> send(l -> {
            l.onCallProgress(code);
            l.onCallDetails(c.id, c.number, bill[0], bill[1], (int) (talkMillis / 1000),
                    c.answerAt > 0 ? 200 : code, code, callee, callee == 0 ? 0 : code,
                    (int) ((endAt - c.dialAt) / 1000));
            if (how == FAILED) {
                l.onCallFailed();
            } else if (how == DROPPED) {
                l.onCallHangup();
            } else {
                l.onCallEnded();
            }
        }), END_DELAY);
    }

    private void send(Event event) {
        if (listener == null) {
            return;
        }
        try {
            event.send(listener);
        } catch (RemoteException e) {
            // the listener is gone
        }
    }

    private static byte[] wavHeader(int dataSize) {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(BYTES_PER_SECOND).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(dataSize);
        return b.array();
    }

    private static long now() {
        return SystemClock.uptimeMillis();
    }
}
