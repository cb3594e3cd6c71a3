package calllog;

/**
 * One finished call of an account.
 */
public class CallLogRecord {
    public String uid;
    public String number;
    /** The state the call reached: 1 dialing, 2 ringing, 3 talking. */
    public int endState;
    public int endCode;
    /** Talking time in milliseconds; 0 when the call was not answered. */
    public int duration;
    public long dialTime;
    public String countryCode;
    public String countryName;
}
