package util;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Logs an uncaught exception with the last keys pressed in a call before the process dies.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {
    protected static CrashReporter instance;
    protected final Deque<String> digits = new ArrayDeque<String>();
    protected Thread.UncaughtExceptionHandler previous;

    public static synchronized CrashReporter getInstance() {
        if (instance == null) {
            instance = new CrashReporter();
        }
        return instance;
    }

    /** Installs the handler once; the one before it still runs after. */
    public static void init(Activity activity) {
        CrashReporter reporter = getInstance();
        if (reporter.previous == null && Thread.getDefaultUncaughtExceptionHandler() != reporter) {
            reporter.previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(reporter);
        }
    }

    /** Keeps the last 20 keys. */
    public synchronized void recordDigit(String digit) {
        digits.addLast(digit);
        if (digits.size() > 20) {
            digits.removeFirst();
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        synchronized (this) {
            Log.e("CrashReporter", "crash after keys " + digits, e);
        }
        if (previous != null) {
            previous.uncaughtException(thread, e);
        }
    }
}
