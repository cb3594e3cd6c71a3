/*
 * Drives the shared CallService instance through whole calls under Robolectric and records what
 * two listeners hear as short strings. start attaches the listeners and sets server, phone and
 * credentials; idle then advances the main looper's clock so the service's delayed events fire.
 * Each check compares the recorded lists in order, and the first test expects the listener set by
 * setEventListener and the one added by addListener to hear the same events.
 */
package voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallServiceTest {
    /** Writes down each call in the meaning CalloutActivity gives it. */
    static class Calls implements CallService.CallEventListener {
        final List<String> seen = new ArrayList<>();

        /**
         * Connection and progress events are not recorded, so the expected lists hold only the
         * events below.
         */
        public void onCallConnected() {}
        public void onCallProgress(int code) {}
        public void onCallCancelled() { seen.add("cancelled"); }
        public void onRingingStarted() { seen.add("ringing"); }
        public void onTalkingStarted() { seen.add("talking"); }
        public void onCallFailed(int code) { seen.add("failed " + code); }
        public void onCallEnded(int code) { seen.add("ended " + code); }
        /**
         * Only the number, rate, talk time and the two legs' status/reason pairs are recorded; id,
         * balance and total are dropped.
         */
        public void onCallDetails(String id, String number, int rate, int balance, int duration,
                                  int leg1Status, int leg1Reason, int leg2Status, int leg2Reason, int total) {
            seen.add("details " + number + " rate " + rate + " talk " + duration + " legs " + leg1Status + "/"
                    + leg1Reason + " " + leg2Status + "/" + leg2Reason);
        }
    }

    final CallService service = CallService.getInstance();
    final Calls main = new Calls();
    final Calls screen = new Calls();

    /**
     * The listeners are attached before init and reset; tearDown removes screen again because
     * every test uses the one shared service instance.
     */
    void start(String server, String user, String password) {
        service.setEventListener(main);
        service.addListener(screen);
        service.init();
        service.reset();
        service.setServerConfig(server);
        service.setPhone("5550100");
        service.setCredentials(user, password);
    }

    /**
     * Advances the main looper's clock by millis and runs each task posted to it that falls due.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @After
    public void tearDown() {
        service.reset();
        service.removeListener(screen);
    }

    @Test
    public void callRingsIsAnsweredRecordsAndEndsOnHangup() throws Exception {
        start("sip.localhost", "u100", "secret");
        service.dial("00919876543210");
        idle(1000);
        // Ringing is heard within 1 s of dialing, and talking follows by 3 s.
        assertEquals(List.of("ringing"), screen.seen);
        idle(2000);
        assertEquals(List.of("ringing", "talking"), screen.seen);

        service.sendDtmf("1");
        service.sendDtmf("#");
        File wav = new File(RuntimeEnvironment.getApplication().getFilesDir(), "call.wav");
        assertTrue(service.startRecording(wav.getPath()));
        assertTrue(wav.exists());
        idle(2000);
        service.stopRecording();
        byte[] head = new byte[12];
        try (FileInputStream in = new FileInputStream(wav)) {
            in.read(head);
        }
        assertEquals("RIFF", new String(head, 0, 4));
        assertEquals("WAVE", new String(head, 8, 4));
        // The expected size is a 44-byte WAV header plus 32000 data bytes for the 2 seconds
        // recorded.
        assertEquals(44 + 2 * 16000, wav.length());

        idle(3000);
        service.hangup();
        idle(200);
        // Talking begins by 3 s and hangup comes at 8 s, which gives the 5 seconds of talk in the
        // details line that precedes ended.
        List<String> call = List.of("ringing", "talking",
                "details 00919876543210 rate 120 talk 5 legs 200/200 200/200", "ended 200");
        assertEquals(call, screen.seen);
        assertEquals(call, main.seen);
    }

    @Test
    public void dialFailsWithoutCredentialsOrServerAndResetDropsARingingCall() {
        start("sip.localhost", "", "");
        service.dial("0091123");
        idle(200);
        // With empty credentials the dial fails with 401 on the first leg, and the second leg
        // stays 0/0.
        assertEquals(List.of("details 0091123 rate 120 talk 0 legs 401/401 0/0", "failed 401"), screen.seen);

        screen.seen.clear();
        service.setCredentials("u100", "secret");
        // With the credentials restored but no server, the dial fails with 503 instead.
        service.setServerConfig(null);
        service.dial("0091123");
        idle(200);
        assertEquals(List.of("details 0091123 rate 120 talk 0 legs 503/503 0/0", "failed 503"), screen.seen);

        screen.seen.clear();
        service.setServerConfig("sip.localhost");
        service.dial("0091123");
        idle(1000);
        // A reset while ringing gives 487 as both legs' reasons with a 180 status on the second
        // leg, and it is heard as cancelled rather than failed.
        service.reset();
        idle(200);
        assertEquals(List.of("ringing", "details 0091123 rate 120 talk 0 legs 487/487 180/487", "cancelled"), screen.seen);
    }
}
