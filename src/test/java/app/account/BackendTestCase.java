package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import me.freecall.callindia.CallIndiaApplication;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric makes a new Application for each test but keeps statics, so the app's singletons
 * are dropped around each test: each test's Application.onCreate makes its own. The backend
 * stand-in runs once per class; results of AccountManager are collected by a ResultListener.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestCase implements ResultListener {
	protected CallIndiaApplication app;
	protected AccountManager am;
	protected Bundle data;
	private final List<Object[]> results = new CopyOnWriteArrayList<Object[]>();

	@BeforeClass
	@AfterClass
	public static void dropSingletons() throws Exception {
		for (Class<?> c : new Class<?>[] {AccountManager.class, CallSettings.class, TipPrefs.class, CountryList.class,
				SeenSet.class, app.billing.BillingManager.class, ads.AdInfoManager.class}) {
			java.lang.reflect.Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	@AfterClass
	public static void stopServer() {
		BackendServer.stop();
	}

	@Before
	public void setUp() throws Exception {
		app = (CallIndiaApplication) RuntimeEnvironment.getApplication();
		BackendServer.start(app);
		am = AccountManager.currentInstance();
		am.initDeviceParams();
		am.addListener(this);
	}

	@After
	public void tearDown() throws Exception {
		am.removeListener(this);
		dropSingletons();
	}

	public boolean canHandle(int event, int callerTag) {
		return true;
	}

	public void onResult(int event, int code, Bundle bundle) {
		results.add(new Object[] {event, code, bundle});
	}

	protected void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end)
				fail("timed out");
		}
	}

	/** Waits for the next result of this event: its code; its bundle goes to data. */
	protected int await(final int event) throws InterruptedException {
		final Object[][] found = new Object[1][];
		waitFor(() -> {
			for (Object[] r : results) {
				if ((Integer) r[0] == event && results.remove(r)) {
					found[0] = r;
					return true;
				}
			}
			return false;
		});
		data = (Bundle) found[0][2];
		return (Integer) found[0][1];
	}

	/** A new account on the backend, as the first start makes one. */
	protected void newAccount() throws InterruptedException {
		am.logout();
		assertEquals(0, await(1));
	}
}
