package app.account;

import android.os.Bundle;

/**
 * canHandle reports whether onResult should receive the results of this request code and caller tag.
 */
public interface ResultListener
{
    boolean canHandle(int requestCode, int callerTag);

    void onResult(int requestCode, int resultCode, Bundle data);
}
