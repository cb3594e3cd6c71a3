package support;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.function.BooleanSupplier;

import app.account.AccountManager;
import backend.BackendServer;
import me.freecall.callindia.CallIndiaApplication;
import me.freecall.callindia.ui.MainActivity;
import net.whatscall.goodcall.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A test of the started app against the backend stand-in, which runs once per class. Robolectric
 * makes a new Application for each test but keeps statics, so the app's singletons are dropped
 * before each class and after each test, and each test's Application.onCreate makes its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestApp {
    protected CallIndiaApplication app;
    protected ActivityController<MainActivity> controller;

    @Before
    public void startBackend() throws Exception {
        app = (CallIndiaApplication) RuntimeEnvironment.getApplication();
        BackendServer.start(app);
    }

    @After
    public void dropAfterTest() throws Exception {
        dropSingletons();
    }

    /** Test runs of other work trees on this machine use the same ports: one class at a time. */
    private static FileLock portsLock;

    @BeforeClass
    public static void lockPorts() throws Exception {
        portsLock = FileChannel.open(Paths.get("/tmp/backend-stand-in-ports.lock"), StandardOpenOption.CREATE,
                StandardOpenOption.WRITE).lock();
        dropSingletons();
    }

    public static void dropSingletons() throws Exception {
        for (Class<?> c : new Class<?>[] {AccountManager.class, app.account.CallSettings.class, app.account.TipPrefs.class,
                app.account.CountryList.class, app.account.SeenSet.class, app.billing.BillingManager.class,
                ads.AdInfoManager.class, ads.AdManager.class, calllog.CallLogStore.class, voip.CallService.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        BackendServer.stop();
        portsLock.channel().close();
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
        }
    }

    /**
     * Starts the launcher activity as Android does and waits until its account exists, with the
     * SIP credentials and server handed to the call service.
     */
    protected MainActivity startMain() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        final AccountManager am = AccountManager.currentInstance();
        final TextView uid = controller.get().findViewById(R.id.uid);
        waitFor(() -> am.getUid().length() > 0 && am.getSipIp() != null && am.getSipIp().length() > 0
                && uid.getText().toString().endsWith(am.getUid()));
        return controller.get();
    }
}
