package app.account;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;

import support.TestApp;

/**
 * The account core against the backend stand-in: results of AccountManager are collected by a
 * ResultListener.
 */
public abstract class BackendTestCase extends TestApp implements ResultListener {
	protected AccountManager am;
	protected Bundle data;
	private final List<Object[]> results = new CopyOnWriteArrayList<Object[]>();

	@Before
	public void setUp() throws Exception {
		am = AccountManager.currentInstance();
		am.initDeviceParams();
		am.addListener(this);
	}

	public boolean canHandle(int event, int callerTag) {
		return true;
	}

	public void onResult(int event, int code, Bundle bundle) {
		results.add(new Object[] {event, code, bundle});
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
		am.createAccount();
		assertEquals(0, await(1));
	}
}
