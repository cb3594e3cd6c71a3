/*
 * Runs the screen for one outgoing paid call. It checks the intent extras, registers as a
 * CallService listener and dials "00" + country code + number. Service callbacks mostly record the
 * phase, times and end code in fields. A self-rescheduling CalloutHandler tick reads those fields
 * to redraw the state text, the remaining balance and the recording time, and it hangs up once the
 * balance runs out. The ended and failed states post END_CALL, which logs and reports the call,
 * sets the result and finishes. Buttons drive mute, speaker, DTMF keypad and recording, and a
 * proximity sensor holds a screen-off wake lock while the phone is near.
 */
package me.freecall.callindia.ui;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.account.AccountManager;
import app.account.CallSettings;
import calllog.CallLogRecord;
import calllog.CallLogStore;
import request.CallLogRequestBuilder;
import request.DialRequestBuilder;
import voip.CallService;
import util.CrashReporter;
import util.DayUtils;
import util.DeviceUtil;
import util.RecordingFileHelper;

import me.freecall.callindia.CallIndiaApplication;

import net.whatscall.goodcall.R;

public class CalloutActivity extends Activity implements View.OnClickListener, CallService.CallEventListener {
    /**
     * National part of the callee number; it is dialed after "00" and the country code, and shown
     * with "+code" in international mode.
     */
    protected String number;
    /**
     * DTMF digits typed during the call, appended to the shown number; it starts empty, so
     * showNumber adds nothing at first.
     */
    protected String dialedDigits = "";
    /**
     * Cost per minute; onCreate rejects 0, since it is the divisor for every remaining-minutes
     * value.
     */
    protected int rate;
    /**
     * Balance when the call starts; ticks never lower it, they derive the current balance from it
     * and the charged minutes.
     */
    protected int balance;

    /**
     * Number of dots after the dialing or ringing text; each tick moves it through 1, 2, 0, 1 and
     * so on.
     */
    protected int dotCount = 0;

    protected TextView stateText;
    protected TextView numberText;
    protected TextView rateText;
    protected TextView balanceText;
    protected TextView remainTimeText;
    protected TextView muteText;
    protected TextView speakerText;
    protected TextView recordingText;

    protected ImageView hangupButton;
    protected ImageView keyboardButton;
    protected Button muteButton;
    protected Button speakerButton;
    protected Button recordButton;

    protected Vibrator vibrator;

    protected View voiceButtonArea;
    protected View roundRectArea;
    protected View numberArea;
    /**
     * Keypad view id to the digit string it sends; onClick checks it only after every named
     * control.
     */
    protected Map<Integer, String> numberButtons;

    /**
     * Created with the no-argument Handler constructor in onCreate, so its messages run on the
     * main thread's looper.
     */
    protected Handler handler;

    protected String countryCode;
    protected String countryName;

    // call state: 1 dialing, 2 ringing, 3 talking, 4 ended, 5 failed
    protected int callState;
    /**
     * Set only by onTalkingStarted, so the 603 end text can tell a hang-up before talking from one
     * after it.
     */
    protected boolean connected = false;
    /**
     * Set when talking starts; it is the base for the talk duration, the charged minutes and the
     * logged duration.
     */
    protected long startTime = 0;
    /**
     * Set once in onCreate and stored as the dial time of the call-log record.
     */
    protected long dialTime = 0;
    /**
     * Set on end or failure; endTime - startTime gives the shown and logged talk duration.
     */
    protected long endTime = 0;
    /**
     * Furthest phase reached (1 dialing, 2 ringing, 3 talking); failure leaves it unchanged, and
     * reportCallEnd counts duration only when it is 3.
     */
    protected int endState;
    /**
     * 603 for a local hang-up, 200 for a normal end, -111 for a cancel, otherwise whatever code
     * the service passed.
     */
    protected int endCode;
    /**
     * Whole minutes left at the rate; a tick redraws the balance only when this count changes.
     */
    protected int remainMinutes = 0;
    /**
     * Set by updateRemainTime once the charged minutes exceed the balance; the same tick then
     * calls hangUp.
     */
    protected boolean timeUp;
    protected boolean muted = false;
    protected boolean speakerOn = false;
    protected boolean recording = false;
    protected boolean keypadVisible = false;

    /**
     * Start of the current recording, not of the call. It is 0 while nothing is being recorded,
     * and then updateRecordingDuration leaves recordingText alone.
     */
    protected long recordingStartTime = 0;
    /**
     * Time of the last accepted record click, used for a 300 ms debounce.
     */
    protected long lastRecordClickTime = 0;
    /**
     * Name of the recording file being written; while it is non-empty, saveRecording still has a
     * file to hand over.
     */
    protected String recordingFileName = "";

    /**
     * These are nulled when there is no proximity sensor or registration fails, so onDestroy only
     * unregisters what was registered.
     */
    protected SensorManager sensorManager;
    protected Sensor sensor;
    protected SensorEventListener sensorListener;
    protected PowerManager.WakeLock wakeLock;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_callout);
        // The handler must exist before anything that posts to it, such as the first tick
        // scheduled at the end of onCreate.
        handler = new CalloutHandler();
        stateText = (TextView) findViewById(R.id.callout_state);
        numberText = (TextView) findViewById(R.id.callout_number);
        rateText = (TextView) findViewById(R.id.callout_rate_value);
        balanceText = (TextView) findViewById(R.id.callout_balance_value);
        remainTimeText = (TextView) findViewById(R.id.callout_remain_time_value);
        muteText = (TextView) findViewById(R.id.callout_mute_text);
        speakerText = (TextView) findViewById(R.id.callout_speaker_text);
        recordingText = (TextView) findViewById(R.id.callout_recording_text);
        hangupButton = (ImageView) findViewById(R.id.callout_hangup);
        hangupButton.setOnClickListener(this);
        keyboardButton = (ImageView) findViewById(R.id.keyboard);
        keyboardButton.setOnClickListener(this);
        muteButton = (Button) findViewById(R.id.callout_mute);
        muteButton.setOnClickListener(this);
        speakerButton = (Button) findViewById(R.id.callout_speaker);
        speakerButton.setOnClickListener(this);
        recordButton = (Button) findViewById(R.id.callout_recording);
        recordButton.setOnClickListener(this);
        voiceButtonArea = findViewById(R.id.voice_btn_area);
        roundRectArea = findViewById(R.id.callout_round_rect_area);
        numberArea = findViewById(R.id.number_area);
        setupNumberPad();

        // Registered before dialing, so no early call event is missed; onDestroy removes it again.
        CallService.getInstance().addListener(this);

        timeUp = false;
        callState = 1;
        dotCount = 0;
        // Every call starts in the dialing phase; the ringing and talking callbacks raise it.
        endState = 1;
        dialTime = System.currentTimeMillis();
        Bundle extras = getIntent().getExtras();
        number = extras.getString("number");
        countryCode = extras.getString("ccode");
        countryName = extras.getString("cname");
        rate = extras.getInt("call_rate");
        balance = extras.getInt("balance");
        extras.getInt("from");

        // invalid argument, finish
        if (rate == 0 || number == null || number.length() == 0 || countryCode == null
                || countryCode.length() == 0 ||
                balance == 0 || countryName == null || countryName.length() == 0) {
            finish();
            return;
        }

        // Integer division, e.g. balance 1000 at rate 30 gives 33 minutes.
        remainMinutes = balance / rate;
        showNumber();
        rateText.setText(rate + " " + getString(R.string.callout_call_rate_unit));
        // force draws the full balance and minutes at once, before any talking time exists.
        updateRemainTime(true);

        CallService callService = CallService.getInstance();

        connected = false;

        // Reads the service's current speaker and mute state so the buttons match it rather than
        // assuming off.
        speakerOn = callService.isSpeakerOn();
        updateSpeakerButton(speakerOn);
        muted = callService.isMuted();
        updateMuteButton(muted);
        // The record button starts dimmed; autoStartRecording enables it when talking begins.
        updateRecordButton(false, false);

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (sensor != null) {
            // A PROXIMITY_SCREEN_OFF_WAKE_LOCK turns the screen off while it is held and the
            // sensor reports near.
            wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "Call:CalloutActivity");
            sensorListener = new SensorEventListener() {
                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                    // We don't care accuracy
                }

                @Override
                public void onSensorChanged(SensorEvent event) {
                    if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                        // back big value if far from sensor
                        if (event.values[0] <= 1.0) {
                            // near, light off the screen
                            if (wakeLock != null && !wakeLock.isHeld()) {
                                wakeLock.acquire();
                            }
                        } else {
                            // far away, light on the screen
                            if (wakeLock != null && wakeLock.isHeld()) {
                                wakeLock.release();
                            }
                        }
                    }
                }
            };
            // When registration fails, both fields are nulled so onDestroy does not unregister.
            if (!sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_UI)) {
                sensor = null;
                sensorManager = null;
            }
        } else {
            sensorManager = null;
        }

        // For example, country code 91 and number 12345 dial "009112345".
        callService.dial("00" + countryCode + number);
        // The first tick fires after 1000 ms; updateCallState then reschedules every 500 ms.
        handler.sendEmptyMessageDelayed(CalloutHandler.UPDATE_CALL_STATE, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops service callbacks into a destroyed activity.
        CallService.getInstance().removeListener(this);
        // Stops the ticks, which would otherwise reschedule themselves on the gone screen.
        handler.removeCallbacksAndMessages(null);

        // Both are non-null only when registerListener succeeded in onCreate.
        if (sensorManager != null && sensor != null) {
            sensorManager.unregisterListener(sensorListener, sensor);
        }

        // A held lock would leave the screen off after the activity is gone.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        // Hands over any file still named in recordingFileName, e.g. when the screen closes before
        // recording was stopped.
        saveRecording();
    }

    @Override
    public void onBackPressed() {
        // back key is ignored during a call
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.callout_hangup) {
            hangUp();
        } else if (id == R.id.callout_mute) {
            toggleMute();
        } else if (id == R.id.callout_speaker) {
            toggleSpeaker();
        } else if (id == R.id.callout_recording) {
            onRecordClick();
        } else if (id == R.id.keyboard) {
            toggleKeypad();
        } else if (numberButtons.containsKey(id)) {
            appendDigit(numberButtons.get(id));
        }
    }

    @Override
    public void onCallDetails(String sessionId, String number, int rate, int balance, int duration, int leg1Status, int leg1Reason, int leg2Status, int leg2Reason, int total) {
        // Passes the service's billing details for the session unchanged into a request and sends
        // it.
        new DialRequestBuilder().sessionId(sessionId)
                .number(number)
                .rate(rate)
                .balance(balance)
                .duration(duration)
                .leg1Status(leg1Status)
                .leg1Reason(leg1Reason)
                .leg2Status(leg2Status)
                .leg2Reason(leg2Reason)
                .total(total)
                .send();
    }

    @Override
    public void onCallEnded(int reason) {
        if (callState == 4) return;             // duplicated ended signal
        // The code is stored first so the next tick can choose the end text from it.
        endCode = reason;
        callState = 4;
        // The talk duration is fixed here; later ticks show endTime - startTime, not the running
        // clock.
        endTime = System.currentTimeMillis();
        ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(200);
        // Tells the service the state changed; hangUp reaches here too with code 603.
        CallService.getInstance().notifyStateChanged();
    }

    @Override
    public void onCallConnected() {
    }

    @Override
    public void onCallCancelled() {
        // -111 tells onCallFailed to mark failure without calling notifyStateChanged.
        onCallFailed(-111);
    }

    @Override
    public void onRingingStarted() {
        // Clears the times so the ringing phase carries no duration until talking starts.
        startTime = 0;
        endTime = 0;
        callState = 2;
        endState = 2;
    }

    @Override
    public void onTalkingStarted() {
        // The clock for the talk duration and the charged minutes starts only here, not at dial.
        startTime = System.currentTimeMillis();
        callState = 3;
        connected = true;
        endState = 3;
        // Auto recording is started through the handler, so it runs in handleMessage on the
        // handler's looper.
        handler.sendEmptyMessage(CalloutHandler.AUTO_START_RECORDING);
        vibrator.vibrate(200);
    }

    @Override
    public void onCallFailed(int callCode) {
        // State 5 makes the next tick show the failure text and post END_CALL; endState keeps the
        // last phase reached.
        callState = 5;
        endCode = callCode;
        endTime = System.currentTimeMillis();
        if (callCode != -111) {
            CallService.getInstance().notifyStateChanged();
        }
    }

    @Override
    public void onCallProgress(int code) {
    }

    /**
     * For n from 0 to 2 this returns "", "." or "..".
     */
    protected String makeDots(int n) {
        String dots = "";
        for (int i = 0; i < n; ++i) {
            dots += ".";
        }
        return dots;
    }

    protected void setupNumberPad() {
        numberButtons = new HashMap<>();
        numberButtons.put(R.id.number_one, getString(R.string.number_one));
        numberButtons.put(R.id.number_two, getString(R.string.number_two));
        numberButtons.put(R.id.number_three, getString(R.string.number_three));
        numberButtons.put(R.id.number_four, getString(R.string.number_four));
        numberButtons.put(R.id.number_five, getString(R.string.number_five));
        numberButtons.put(R.id.number_six, getString(R.string.number_six));
        numberButtons.put(R.id.number_seven, getString(R.string.number_seven));
        numberButtons.put(R.id.number_eight, getString(R.string.number_eight));
        numberButtons.put(R.id.number_nine, getString(R.string.number_nine));
        numberButtons.put(R.id.number_zero, getString(R.string.number_zero));
        numberButtons.put(R.id.number_star, getString(R.string.number_star));
        numberButtons.put(R.id.number_pound, getString(R.string.number_pound));
        // Keys without a matching view in the layout are skipped.
        for (Integer key : numberButtons.keySet()) {
            View view = findViewById(key);
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
    }

    protected void showNumber() {
        String showNumber;
        // For example, code 91 and number 12345 show "+91 12345"; digits typed later are added
        // after a space.
        if (CallIndiaApplication.isInternational()) {
            showNumber = "+" + countryCode + " " + number;
        } else {
            showNumber = number;
        }
        if (dialedDigits != null && dialedDigits.length() > 0) {
            showNumber += " " + dialedDigits;
        }
        numberText.setText(showNumber);
    }

    public String formatNumber(int n) {
        // Groups thousands, e.g. 1234567 becomes "1,234,567".
        DecimalFormat format = new DecimalFormat("#,###");
        return format.format(n);
    }

    protected void updateMuteButton(boolean muted) {
        if (muted) {
            muteButton.setBackgroundResource(R.drawable.mute_press);
        } else {
            muteButton.setBackgroundResource(R.drawable.mute);
        }
    }

    protected void updateSpeakerButton(boolean on) {
        if (on) {
            speakerButton.setBackgroundResource(R.drawable.speaker_press);
        } else {
            speakerButton.setBackgroundResource(R.drawable.speaker);
        }
    }

    /**
     * Disabled dims the button and label to 20%; enabled shows full opacity, and pressed keeps the
     * label text so ticks can write the recording time into it.
     */
    protected void updateRecordButton(boolean enabled, boolean pressed) {
        if (!enabled) {
            recordButton.setBackgroundResource(R.drawable.recording);
            recordButton.getBackground().setAlpha(51); // 20% of 255
            recordingText.setText(R.string.callout_recording_text);
            recordingText.setAlpha(0.2f);
        } else {
            recordButton.getBackground().setAlpha(255);
            recordingText.setAlpha(1);
            if (pressed) {
                recordButton.setBackgroundResource(R.drawable.recording_press);
            } else {
                recordButton.setBackgroundResource(R.drawable.recording);
                recordingText.setText(R.string.callout_recording_text);
            }
        }
    }

    /**
     * force recomputes from the starting balance. Otherwise minutes are charged rounded up: 90 s
     * is 1 + 1 = 2 minutes, so balance 100 at rate 30 leaves 40, which is 1 minute.
     */
    protected void updateRemainTime(boolean force) {
        if (force) {
            balanceText.setText(formatNumber(balance));
            remainMinutes = balance / rate;
            remainTimeText.setText(remainMinutes + getString(R.string.callout_reamin_time_unit));
        } else {
            // Before talking starts, startTime is 0 and nothing is recomputed.
            if (startTime > 0) {
                int minutes = (int) ((System.currentTimeMillis() - startTime) / 60000) + 1;
                int currBalance = balance - minutes * rate;
                // With balance 100 at rate 30, 3 min 10 s charges 4 minutes, 120 > 100, so timeUp
                // is set and 0 is shown.
                if (currBalance < 0) {
                    // notify call activity to end current call
                    timeUp = true;

                    // show 0 if balance not enough
                    currBalance = 0;
                }
                minutes = currBalance / rate;
                if (minutes != remainMinutes) {
                    balanceText.setText(formatNumber(currBalance));
                    remainMinutes = minutes;

                    // new minute
                    if (remainMinutes == 0) {
                        remainTimeText.setText(getString(R.string.callout_tip_no_enough_one_minute));
                    } else {
                        remainTimeText.setText(remainMinutes + getString(R.string.callout_reamin_time_unit));
                    }
                }
            }
        }
    }

    protected void updateRecordingDuration() {
        long recordingDuration = 0;
        // The label shows the elapsed recording time through DayUtils.formatDuration.
        if (recordingStartTime > 0) {
            recordingDuration = System.currentTimeMillis() - recordingStartTime;
            recordingText.setText(DayUtils.formatDuration(recordingDuration));
        }
    }

    /**
     * Hides the in-call controls and moves straight to the ended state. The service's own end
     * signal is then dropped by onCallEnded.
     */
    protected void hangUp() {
        // The service hangs up first; the local end state is set by onCallEnded below.
        CallService.getInstance().hangup();  // hang up current call
        hangupButton.setVisibility(View.INVISIBLE);
        keyboardButton.setVisibility(View.INVISIBLE);
        muteButton.setVisibility(View.INVISIBLE);
        speakerButton.setVisibility(View.INVISIBLE);
        muteText.setVisibility(View.INVISIBLE);
        speakerText.setVisibility(View.INVISIBLE);
        recordButton.setVisibility(View.INVISIBLE);
        recordingText.setVisibility(View.INVISIBLE);
        // The round-rect area is shown again in case the keypad had hidden it.
        roundRectArea.setVisibility(View.VISIBLE);
        numberArea.setVisibility(View.INVISIBLE);
        keypadVisible = false;
        onCallEnded(603);
    }

    protected void toggleKeypad() {
        // Flips between the voice controls and the number pad; the two never show at the same
        // time.
        keypadVisible = !keypadVisible;
        if (keypadVisible) {
            voiceButtonArea.setVisibility(View.INVISIBLE);
            roundRectArea.setVisibility(View.INVISIBLE);
            numberArea.setVisibility(View.VISIBLE);
        } else {
            voiceButtonArea.setVisibility(View.VISIBLE);
            roundRectArea.setVisibility(View.VISIBLE);
            numberArea.setVisibility(View.INVISIBLE);
        }
    }

    protected void toggleMute() {
        muted = !muted;
        // The service is told first; the button then shows the new state.
        CallService.getInstance().setMuted(muted);
        updateMuteButton(muted);
    }

    protected void toggleSpeaker() {
        speakerOn = !speakerOn;
        CallService.getInstance().setSpeakerOn(speakerOn);
        updateSpeakerButton(speakerOn);
    }

    protected void appendDigit(String digit) {
        // The digit is shown locally before it is sent to the service as DTMF.
        CrashReporter.getInstance().recordDigit(digit);
        vibrator.vibrate(200);
        dialedDigits += digit;
        showNumber();
        CallService.getInstance().sendDtmf(digit);
    }

    protected void onRecordClick() {
        long now = System.currentTimeMillis();
        long timeInterval = now - lastRecordClickTime;
        // Clicks within 300 ms of the last accepted one are ignored; outside talking, an accepted
        // click still restarts the 300 ms window but toggles nothing.
        if (timeInterval > 300) {
            lastRecordClickTime = now;
            if (callState == 3) {
                recording = !recording;
                toggleRecording();
            }
        }
    }

    // true is started
    protected void toggleRecording() {
        if (recording) {
            // If the service cannot start, recording is reset to false, so the button below stays
            // unpressed.
            if (CallService.getInstance().startRecording(createRecordingPath())) {
                recordingStartTime = System.currentTimeMillis();
            } else {
                recording = false;
            }
        } else {
            CallService.getInstance().stopRecording();
            recordingStartTime = 0;
            // The finished file is saved as soon as recording stops.
            saveRecording();
        }
        updateRecordButton(true, recording);
    }

    protected void saveRecording() {
        // save recorded file to recording dir
        if (recordingFileName.length() > 0) {
            RecordingFileHelper.save(DeviceUtil.getRecordingDir(this), recordingFileName);

            // Cleared so the same file is not saved twice, e.g. again in onDestroy.
            recordingFileName = "";
        }
    }

    protected String createRecordingPath() {
        // The file is named after the local start time in the pattern "yyyy-MM-dd_HH:mm:ss" plus
        // ".wav".
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
        recordingFileName = df.format(new Date()) + ".wav";

        // create recording dir if not exists
        String recordingDir = DeviceUtil.getRecordingDir(this);
        File file = new File(recordingDir);
        if (!file.exists()) {
            // File.mkdir creates only the last directory level, not missing parents.
            file.mkdir();
        }

        return DeviceUtil.getRecordingDir(this) + File.separator + recordingFileName;
    }

    protected void autoStartRecording() {
        // The value of isAutoRecordEnabled decides whether recording starts by itself when talking
        // begins.
        recording = CallSettings.peekInstance().isAutoRecordEnabled();
        updateRecordButton(true, recording);
        if (recording) {
            toggleRecording();

            // toast tip
            Toast.makeText(this, R.string.auto_recording_on, Toast.LENGTH_SHORT).show();
        }
    }

    protected void updateCallState() {
        // The dots cycle on every tick, whatever the state.
        dotCount = (dotCount + 1) % 3;
        switch (callState) {
            case 1: // dialing
                stateText.setText(getString(R.string.call_state_dial) + makeDots(dotCount));
                handler.sendEmptyMessageDelayed(CalloutHandler.UPDATE_CALL_STATE, 500);
                break;
            case 2: // ringing
                stateText.setText(getString(R.string.call_state_ring) + makeDots(dotCount));
                updateRecordingDuration();
                handler.sendEmptyMessageDelayed(CalloutHandler.UPDATE_CALL_STATE, 500);
                break;
            case 3: // talking
                // update call duration
                stateText.setText(getString(R.string.call_state_duration) + " " +
                        DayUtils.formatDuration(System.currentTimeMillis() - startTime));
                // Recomputes the remaining balance, and it may set timeUp in this same tick.
                updateRemainTime(false);
                updateRecordingDuration();
                handler.sendEmptyMessageDelayed(CalloutHandler.UPDATE_CALL_STATE, 500);

                // balance used up, hang up current call
                if (timeUp) {
                    hangUp();
                }
                break;
            case 4: // ended
                // 603 after talking shows the duration; 603 before talking shows the hang-up text,
                // and any code other than 603 or 200 shows failure.
                if (endCode == 603) {
                    if (connected) {
                        stateText.setText(getString(R.string.call_state_end) + " " + DayUtils.formatDuration(endTime - startTime));
                    } else {
                        stateText.setText(R.string.call_state_hangup);
                    }
                } else if (endCode == 200) {
                    stateText.setText(getString(R.string.call_state_end) + " " + DayUtils.formatDuration(endTime - startTime));
                } else {
                    stateText.setText(R.string.call_state_failed);
                }
                // No further UPDATE_CALL_STATE is posted here, so the ticks stop, and the ended
                // text stays for 3 seconds before reportCallEnd.
                handler.sendEmptyMessageDelayed(CalloutHandler.END_CALL, 3000);
                break;
            case 5: // failed
                stateText.setText(R.string.call_state_failed);
                handler.sendEmptyMessageDelayed(CalloutHandler.END_CALL, 3000);
                break;
        }
    }

    protected void reportCallEnd() {
        CallLogRecord record = new CallLogRecord();
        record.uid = AccountManager.currentInstance().getUid();
        record.number = number;
        record.endState = endState;
        record.endCode = endCode;
        // Duration is in milliseconds and only counts when talking was reached; the request below
        // sends it in whole seconds.
        if (endState == 3) {
            record.duration = (int) (endTime - startTime);
        } else {
            record.duration = 0;
        }
        record.dialTime = dialTime;
        record.countryCode = countryCode;
        record.countryName = countryName;
        CallLogStore.getInstance().add(record);
        CallLogRequestBuilder reqBuilder = new CallLogRequestBuilder();
        reqBuilder.phone(AccountManager.currentInstance().getPhone())
                .number(number)
                .endState(endState)
                .endCode(endCode)
                .duration(record.duration / 1000)
                .send();
        Intent rsp = new Intent(this, MainActivity.class);
        rsp.putExtra("callTime", record.duration);
        rsp.putExtra("endState", record.endState);
        // Result code 0 carries the call time and end state back to MainActivity.
        setResult(0, rsp);
        finish();
    }

    /**
     * Message codes for the periodic state tick, the delayed end report and the one-time
     * auto-record start.
     */
    protected class CalloutHandler extends Handler {
        public static final int UPDATE_CALL_STATE = 1;

        public static final int END_CALL = 2;

        public static final int AUTO_START_RECORDING = 3;

        public CalloutHandler() {

        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_CALL_STATE:
                    updateCallState();
                    break;

                case END_CALL:
                    reportCallEnd();
                    break;

                // Posted once by onTalkingStarted. It falls into default, which does nothing.
                case AUTO_START_RECORDING:
                    autoStartRecording();

                default:
                    break;
            }
        }
    }
}
